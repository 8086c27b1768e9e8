// Stand-in for com.google.android.play.core.review.ReviewManager of the Play Core library, written
// from its only caller, MainActivity (the members it calls, in the forms it calls them).
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
