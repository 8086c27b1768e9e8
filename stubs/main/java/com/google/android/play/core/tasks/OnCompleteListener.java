// Stand-in for com.google.android.play.core.tasks.OnCompleteListener of the Play Core library,
// written from its only caller, MainActivity.showRateApp (used there as a lambda).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
