/*
 * Checks the app's custom views and layout helpers under Robolectric with native graphics, so
 * drawing into a Bitmap produces real pixels. Growth bars and square cells are inflated from the
 * app's layouts inside a themed context, and the circle layout is drawn into a bitmap. A
 * LockBottomSheetBehavior is dragged with synthetic touch events, and both scrolling layout
 * managers run over an eighty-row adapter. Time moves only when the main looper is idled, so each
 * test idles it after layout or after starting an animation, before it asserts.
 */
package com.valrinia.android.potagerconnecte.veritable.Controls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.*;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.valrinia.android.potagerconnecte.veritable.R;
import com.valrinia.android.potagerconnecte.veritable.ViewHolders.BlankCellViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
    /**
     * Layouts are inflated through this AppTheme wrapper so that the theme attributes they
     * reference resolve against the app's theme.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private int color(int id) {
        return context.getResources().getColor(id);
    }

    /**
     * Reads the plain colour of a child's background. It throws ClassCastException when that
     * background is not a ColorDrawable, so it only suits views filled with a solid colour.
     */
    private static int fill(View view, int id) {
        return ((ColorDrawable) view.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void growthBarsFromTheDashboardLayoutTakeTheirAttributesThenTheirStep() {
        View home = LayoutInflater.from(context).inflate(R.layout.fragment_home, null);
        int[] bars = {R.id.home_plant_one_growth_bar, R.id.home_plant_two_growth_bar, R.id.home_plant_three_growth_bar, R.id.home_plant_four_growth_bar};
        int[] colors = {R.color.germinationColor, R.color.croissanceColor, R.color.recolteColor, R.color.remplacementColor};
        int[] labels = {R.string.label_home_slot_1, R.string.label_home_slot_2, R.string.label_home_slot_3, R.string.label_home_slot_4};
        // Bars, colours and labels are parallel arrays: bar i must show label i and fill both its
        // body and its circle with colour i.
        for (int i = 0; i < 4; i++) {
            GrowthBar bar = home.findViewById(bars[i]);
            assertEquals(context.getString(labels[i]), ((TextView) bar.findViewById(R.id.view_growth_bar_title_text_view)).getText().toString());
            assertEquals(color(colors[i]), fill(bar, R.id.view_growth_bar_body_linear_layout));
            GradientDrawable circle = (GradientDrawable) bar.findViewById(R.id.view_growth_bar_main_circle).getBackground();
            assertEquals("circle of bar " + (i + 1), color(colors[i]), circle.getColor().getDefaultColor());
            ImageView icon = bar.findViewById(R.id.view_growth_bar_icon_image_view);
            assertEquals(R.drawable.new_status_lingot_ok, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // 30 px of legend and a 6 px first row: thirds of 8 px below the replacement row.
        GrowthBar bar = home.findViewById(R.id.home_plant_one_growth_bar);
        View main = bar.findViewById(R.id.view_growth_bar_main_relative_layout);
        // Traced with a legend of 30 and a first row of 6: the remaining 24 px split into rows of
        // 8, so R sits at 6, C at 6 + 8 = 14 and G at 6 + 16 = 22, while X goes to 0. The unknown
        // codes "?" and "Z" also get 0, with no fill and an invisible bar.
        String[] codes = {"R", "C", "G", "X", "?", "Z"};
        int[] margins = {6, 14, 22, 0, 0, 0};
        int[] stepColors = {color(R.color.recolteColor), color(R.color.croissanceColor), color(R.color.germinationColor), color(R.color.remplacementColor), 0, 0};
        int[] visibility = {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE};
        for (int i = 0; i < codes.length; i++) {
            // The same bar is reused, so colour and visibility must follow each call: after X, "?"
            // must clear the fill to 0 and hide the bar.
            bar.setStep(codes[i], 30, 6);
            assertEquals(codes[i], margins[i], ((RelativeLayout.LayoutParams) main.getLayoutParams()).topMargin);
            assertEquals(codes[i], stepColors[i], fill(bar, R.id.view_growth_bar_body_linear_layout));
            assertEquals(codes[i], visibility[i], bar.getVisibility());
        }
    }

    @Test
    public void squareLayoutsTakeTheirWidthAsHeightAndTheCircleIsFilledFromXml() {
        // The width is EXACTLY 240 and the height a looser AT_MOST 900. A measured height of 240
        // shows the cell copies its width instead of filling the available height.
        int exactly240 = View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY);
        View cell = LayoutInflater.from(context).inflate(R.layout.device_cell, null);
        cell.measure(exactly240, View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));
        assertEquals(240, cell.getMeasuredHeight());

        CircleRelativeLayout circle = new CircleRelativeLayout(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.circleFillColor, "#FF3366CC").build());
        circle.layout(0, 0, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        circle.draw(new Canvas(bitmap));
        // The centre and a point 115 px above it lie inside the 120 px radius. The corner (5, 5)
        // is about 163 px from the centre, outside the circle, so it stays transparent 0.
        assertEquals(0xFF3366CC, bitmap.getPixel(120, 120));
        assertEquals(0xFF3366CC, bitmap.getPixel(120, 5));
        assertEquals(0, bitmap.getPixel(5, 5));
    }

    @Test
    public void aLockedBottomSheetIgnoresADrag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        FrameLayout sheet = new FrameLayout(activity);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LockBottomSheetBehavior<FrameLayout> behavior = new LockBottomSheetBehavior<>();
        // A peek of 200 in an 800 px parent puts the collapsed sheet's top at 800 - 200 = 600,
        // which is checked once layout has run.
        behavior.setPeekHeight(200);
        params.setBehavior(behavior);
        parent.addView(sheet, params);
        activity.setContentView(parent, new ViewGroup.LayoutParams(400, 800));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, sheet.getTop());

        long down = SystemClock.uptimeMillis();
        // The finger goes down at y 700 and moves up in 50 px steps to 200, each event stamped 700
        // - y ms after the down, and it lifts at 600 ms.
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 700, 0));
        for (int y = 650; y >= 200; y -= 50) {
            parent.dispatchTouchEvent(MotionEvent.obtain(down, down + 700 - y, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 200, 200, 0));
        // A second of looper time lets any settling finish, so the unchanged top and the collapsed
        // state are final values rather than a frame in the middle of an animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(600, sheet.getTop());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
    }

    /** Eighty cells of 100 px. */
    private static RecyclerView.Adapter<BlankCellViewHolder> eightyCells() {
        // Each cell is a bare View 100 px tall and binding does nothing, so in a single column
        // position 40 starts 4000 px down an 8000 px list.
        return new RecyclerView.Adapter<BlankCellViewHolder>() {
            @Override
            public BlankCellViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View cell = new View(parent.getContext());
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new BlankCellViewHolder(cell);
            }

            @Override
            public void onBindViewHolder(BlankCellViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 80;
            }
        };
    }

    @Test
    public void bothScrollingLayoutManagersScrollAPositionToTheTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView.LayoutManager[] managers = {
                new ScrollingLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false, 800),
                new ScrollingGridLayoutManager(activity, 2, LinearLayoutManager.VERTICAL, false, 800)};
        for (RecyclerView.LayoutManager manager : managers) {
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(manager);
            list.setAdapter(eightyCells());
            // Setting a new content view on each pass replaces the previous list, so each manager
            // is checked on its own fresh RecyclerView in a 500 px tall window.
            activity.setContentView(list, new ViewGroup.LayoutParams(400, 500));
            shadowOf(Looper.getMainLooper()).idle();
            list.smoothScrollToPosition(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            View first = list.getChildAt(0);
            // Position 40 must end up as the first child with its top at 0, which means the scroll
            // aligned it to the list's start and not just into view. Enough rows remain below it
            // to fill the 500 px window, so nothing stops it reaching the top.
            assertEquals(manager.getClass().getSimpleName(), 40, list.getChildAdapterPosition(first));
            assertEquals(0, first.getTop());
        }
    }

    @Test
    public void theLinearLayoutManagerScrollsAListNotLaidOutYet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ScrollingLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false, 800));
        list.setAdapter(eightyCells());
        activity.setContentView(list, new ViewGroup.LayoutParams(400, 500));
        // The scroll is requested before the main looper has been idled, so the list has no layout
        // yet when the request arrives.
        list.smoothScrollToPosition(40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(40, list.getChildAdapterPosition(list.getChildAt(0)));
    }
}
