// Stand-in for the easyflow step-flow library, which no registry serves: only the members the app calls.
package com.apipas.easyflow.android;

/**
 * A step; its handler runs each time the flow enters it.
 */
public final class e_2 {
    final String name;
    private StepHandler handler;

    e_2(String name) {
        this.name = name;
    }

    /** Sets the on-enter handler. */
    public void i(StepHandler handler) {
        this.handler = handler;
    }

    void enter(FlowContext context) {
        if (handler != null)
            handler.onEnter(this, context);
    }
}
