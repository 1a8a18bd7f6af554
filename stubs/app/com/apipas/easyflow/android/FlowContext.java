// Stand-in for the easyflow step-flow library, which no registry serves: only the members the app calls.
package com.apipas.easyflow.android;

/**
 * The context handed to step handlers; events are fired in it.
 */
public class FlowContext {
    final a_2 flow;

    FlowContext(a_2 flow) {
        this.flow = flow;
    }
}
