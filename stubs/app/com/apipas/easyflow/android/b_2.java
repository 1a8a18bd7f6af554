// Stand-in for the easyflow step-flow library, which no registry serves: only the members the app calls.
package com.apipas.easyflow.android;

/**
 * An event that moves a flow from one step to another.
 */
public final class b_2 {
    final String name;

    b_2(String name) {
        this.name = name;
    }

    /** A transition on this event to step, from which more transitions may follow. */
    public Transition g(e_2 step) {
        return new Transition(this, step, false);
    }

    /** A transition on this event to step that ends the flow. */
    public Transition d(e_2 step) {
        return new Transition(this, step, true);
    }

    /** Fires this event in the flow of context; ignored unless it leaves the current step. */
    public void h(FlowContext context) {
        context.flow.fire(this);
    }
}
