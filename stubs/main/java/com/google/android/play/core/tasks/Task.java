// Stand-in for com.google.android.play.core.tasks.Task of the Play Core library (not served by any
// registry here), written from its only caller, MainActivity.showRateApp. Not the real API.
package com.google.android.play.core.tasks;

/**
 * An already finished task. A listener added to it is called at once, synchronously, on the
 * calling thread.
 */
public class Task<ResultT> {
    private final boolean successful;
    private final ResultT result;

    public Task(boolean successful, ResultT result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** The result; null for an unsuccessful task. */
    public ResultT getResult() {
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }
}
