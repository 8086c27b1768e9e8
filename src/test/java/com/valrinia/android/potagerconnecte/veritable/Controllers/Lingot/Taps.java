package com.valrinia.android.potagerconnecte.veritable.Controllers.Lingot;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A user's finger and eyes on the lingot screens. */
class Taps {
    /**
     * Taps the garden image inside slot 0..3 (4: the gap between slots 2 and 3), in the 894 x 1101
     * space that LingotsFragment maps touches to.
     */
    static void slot(View garden, int slot) {
        float x = new float[] {141, 318, 579, 756, 448}[slot] * garden.getWidth() / 894f;
        float y = 591f * garden.getHeight() / 1101f;
        long now = SystemClock.uptimeMillis();
        garden.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        garden.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The text of each row the list shows, in order (blank rows left out). */
    static List<String> shown(View list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            String text = text(((ViewGroup) list).getChildAt(i));
            if (!text.isEmpty()) rows.add(text);
        }
        return rows;
    }

    /** The shown row of a list with the given text. */
    static View row(View list, String text) {
        RecyclerView rows = (RecyclerView) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i)).equals(text)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + shown(list));
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
