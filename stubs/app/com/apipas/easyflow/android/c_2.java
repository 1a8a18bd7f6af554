// Stand-in for the easyflow step-flow library, which no registry serves: only the members the app calls.
package com.apipas.easyflow.android;

/**
 * Factory of steps, events and flows.
 */
public final class c_2 {
    private c_2() {
    }

    /** A step of a flow. */
    public static e_2 e(String name) {
        return new e_2(name);
    }

    /** A named event. */
    public static b_2 c(String name) {
        return new b_2(name);
    }

    /** An unnamed event. */
    public static b_2 b() {
        return new b_2(null);
    }

    /** A flow that begins at start and is saved under flowName. */
    public static a_2 d(e_2 start, String flowName) {
        return new a_2(start, flowName);
    }
}
