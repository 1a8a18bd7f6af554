/*
 * Abstract base for an action with a fixed type and level, executed against an ActionTarget.
 */
package action;

import targets.ActionTarget;

public abstract class Action {
    public final int type;
    public final int level;

    public Action(int type, int level) {
        this.type = type;
        this.level = level;
    }

    public abstract void execute(ActionTarget target);
}
