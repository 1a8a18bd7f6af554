// Stand-in for the easyflow step-flow library, which no registry serves: only the members the app calls.
package com.apipas.easyflow.android;

/**
 * A step; its handler runs each time the flow enters it.
 */
public final class e_2 {
    final String name;
    private f_2 handler;

    e_2(String name) {
        this.name = name;
    }

    /** Sets the on-enter handler. */
    public void i(f_2 handler) {
        this.handler = handler;
    }

    void enter(FlowContext context) {
        if (handler != null)
            handler.onEnter(this, context);
    }
}
