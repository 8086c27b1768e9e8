// Stand-in for com.google.android.play.core.review.ReviewInfo of the Play Core library, written
// from its only caller, MainActivity.showRateApp. An opaque token; this stand-in never makes one.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
