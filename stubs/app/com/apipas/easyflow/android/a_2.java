// Stand-in for the easyflow step-flow library, which no registry serves: only the members the app calls.
package com.apipas.easyflow.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow of steps. It enters its first step (or a restored one) when started, moves on the events
 * of its transitions and ends at a step reached by a finishing transition.
 */
public final class a_2 {
    private final e_2 start;
    private final String name;
    private final List<Transition> transitions = new ArrayList<>();
    private final FlowContext context = new FlowContext(this);
    private e_2 current;
    private boolean finished;
    private boolean restored;

    a_2(e_2 start, String name) {
        this.start = start;
        this.name = name;
    }

    /** Adds the transitions that leave the first step. */
    public a_2 f(Transition... from) {
        for (Transition t : from)
            add(start, t);
        return this;
    }

    private void add(e_2 from, Transition t) {
        t.from = from;
        transitions.add(t);
        for (Transition n : t.next)
            add(t.to, n);
    }

    /** Ends the building of the flow. */
    public a_2 a() {
        return this;
    }

    /** The context in which this flow's events are fired. */
    public FlowContext i() {
        return context;
    }

    /** Starts the flow: at the restored step if one was restored and not finished, else at the first. */
    public void p() {
        if (!restored || current == null || finished) {
            current = start;
            finished = false;
        }
        restored = false;
        current.enter(context);
    }

    void fire(b_2 event) {
        if (current == null || finished)
            return;
        for (Transition t : transitions) {
            if (t.event == event && t.from == current) {
                current = t.to;
                finished = t.last;
                current.enter(context);
                return;
            }
        }
    }

    /** Saves the current step under the flow's name. */
    public void l(Bundle bundle) {
        if (current != null && !finished)
            bundle.putString(name, current.name);
    }

    /** Restores the step saved by l. */
    public void k(Bundle bundle) {
        String step = bundle.getString(name);
        if (step == null)
            return;
        if (step.equals(start.name)) {
            current = start;
        } else {
            for (Transition t : transitions) {
                if (step.equals(t.to.name))
                    current = t.to;
            }
        }
        finished = false;
        restored = current != null;
    }
}
