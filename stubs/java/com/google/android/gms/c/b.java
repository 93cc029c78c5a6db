package com.google.android.gms.c;

/**
 * Stand-in for a completed task, under the names its caller uses.
 */
public class b<T> {
    private final boolean successful;

    public b(boolean successful) {
        this.successful = successful;
    }

    /** Adds a completion listener; the task is already complete, so it is called at once. */
    public b<T> a(a_2<T> listener) {
        listener.a(this);
        return this;
    }

    /** Whether the task succeeded. */
    public boolean a() {
        return successful;
    }
}
