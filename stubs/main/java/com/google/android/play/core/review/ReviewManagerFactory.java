// Stand-in for com.google.android.play.core.review.ReviewManagerFactory of the Play Core library,
// written from its only caller, MainActivity. There is no store service on this machine, so the
// review request finishes at once, unsuccessful, and the caller takes its failure branch.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return new Task<>(false, null);
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                // Nothing to show without a store; completes at once.
                return new Task<>(true, null);
            }
        };
    }
}
