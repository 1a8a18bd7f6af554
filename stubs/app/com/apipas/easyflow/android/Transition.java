// Stand-in for the easyflow step-flow library, which no registry serves: only the members the app calls.
package com.apipas.easyflow.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A transition: on an event, from a step to another.
 */
public final class Transition {
    final b_2 event;
    final e_2 to;
    final boolean last;
    final List<Transition> next = new ArrayList<>();
    e_2 from;

    Transition(b_2 event, e_2 to, boolean last) {
        this.event = event;
        this.to = to;
        this.last = last;
    }

    /** The transitions that leave the step this one goes to. */
    public Transition c(Transition... transitions) {
        next.addAll(Arrays.asList(transitions));
        return this;
    }
}
