package com.google.android.gms.c;

/**
 * Stand-in for the task completion listener, under the name its caller uses.
 */
public interface a_2<T> {
    /** Called when the task completes. */
    void a(b<T> task);
}
