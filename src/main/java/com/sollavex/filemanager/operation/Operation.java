/*
 * Base for objects that collect input and then produce one Command through createJob. It holds the
 * callback the command reports through, a fill state, and a serial number issued by CommandManager
 * during construction.
 */
package com.sollavex.filemanager.operation;

import java.util.ArrayList;

public abstract class Operation {
    private Callback callback;
    private State state = State.NOT_FILLED;
    private long serial;

    public Operation() {
        serial = CommandManager.issueId(this);
    }

    public void clear() {
        // Marks the state CLEARED and drops the callback, so later getCallback calls return null.
        setState(State.CLEARED);
        callback = null;
    }

    public long getSerial() {
        return serial;
    }

    public Callback getCallback() {
        return callback;
    }

    public State getState() {
        return state;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setState(State state) {
        this.state = state;
    }

    public abstract Command createJob();

    public enum Result {
        UNDEFINED, SUCCESS, FAILURE, CANCELLED
    }

    public enum State {
        NOT_FILLED, FILLED, CLEARED
    }

    public interface Callback {
        void onResult(Result result, String title, String summary, ArrayList<String> errors);
        void onCleared();
    }

}
