// Stand-in for the easyflow step-flow library, which no registry serves: only the members the app calls.
package com.apipas.easyflow.android;

/**
 * Called when a flow enters a step.
 */
public interface StepHandler {
    void onEnter(e_2 step, FlowContext context);
}
