package targets;

/**
 * What an action.Action is executed on.
 */
public interface ActionTarget {
}
