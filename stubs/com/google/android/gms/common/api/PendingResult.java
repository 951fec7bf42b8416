/*
 * Stand-in for the games-services client (com.google.android.gms), which is not served: a plain
 * replacement with only the members this app calls, under the shrunk names it calls them by.
 */
package com.google.android.gms.common.api;

/**
 * The result of a games call, handed to a callback.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Hands the result to the callback.
     */
    public void a(ResultCallback<R> callback) {
        // Calls back at once on the calling thread, whereas the library calls back on the main
        // thread.
        callback.onResult(result);
    }
}
