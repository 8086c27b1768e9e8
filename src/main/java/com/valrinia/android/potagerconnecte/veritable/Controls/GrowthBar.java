/*
 * Draws one growth bar: a title, an icon or vegetable picture, and a colored body and circles,
 * moved down by a top margin that depends on the growth step. setup inflates the bar's layout into
 * this view and reads XML attributes into fields. onFinishInflate then finds the child views,
 * applies the stored title, picture and color, and marks the bar as inflated. Setters called
 * before that only store values; later calls update the views at once. setStep picks color,
 * visibility and margin from a step code, and the bar also carries a vegetable id and a slot index
 * for its owner.
 */
package com.valrinia.android.potagerconnecte.veritable.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrinia.android.potagerconnecte.veritable.Models.VPGrowthStep2;
import com.valrinia.android.potagerconnecte.veritable.R;

/**
 * Custom view for step view
 *
 */
public class GrowthBar extends RelativeLayout {

    /**
     * Found in onFinishInflate and null before it, which the setters check.
     */
    private TextView            mTitleTextView;
    private ImageView           mIconImageView;

    // body
    private LinearLayout        mBodyLinearlayout;

    private RelativeLayout      mWhiteCircleRelativeLayout;
    private RelativeLayout      mMainCircleRelativeLayout;
    private LinearLayout        mBottomCircleColor;
    private RelativeLayout      mMainRelativelayout;

    private LinearLayout        mDividerTextLinearLayout;

    /**
     * Pending title, color and icon resource, coming from attributes or setters and applied in
     * onFinishInflate.
     */
    private String              mTitle;
    private int                 mColor;
    private int                 mIcon;

    /**
     * When set, shown instead of mIcon.
     */
    private Bitmap              mVegetableBitmap;
    private String              mVegetableId;
    private int                 mSlotIndex;


    /**
     * True once onFinishInflate has found the views; setColor applies colors only then, since
     * updateColor uses the views without null checks.
     */
    private boolean             isInflated = false;

    /**
     * Last code passed to setStep.
     */
    private String              mStepCode;

    /**
     * Default init
     * @param context
     */
    public GrowthBar(Context context) {
        super(context);

        // Nothing inflates a bar made in code, so its layout is set up and its views found here.
        setup(null);
        onFinishInflate();
    }

    /***
     * Initialize with attr
     *
     * @param context
     * @param attrs
     */
    public GrowthBar(Context context, AttributeSet attrs) {
        // When inflated from XML, the framework calls onFinishInflate after this constructor, and
        // it finds the views that setup has just created.
        super(context, attrs);

        setup(attrs);
    }

    /**
     * Generic override
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public GrowthBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup(attrs);
    }

    /**
     * Generic override
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     * @param defStyleRes
     */
    public GrowthBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setup(attrs);
    }

    /**
     * Must run after setup has inflated the layout, since every lookup searches that content.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // get view
        mTitleTextView = findViewById(R.id.view_growth_bar_title_text_view);
        mIconImageView = findViewById(R.id.view_growth_bar_icon_image_view);
        mBodyLinearlayout = findViewById(R.id.view_growth_bar_body_linear_layout);
        mWhiteCircleRelativeLayout = findViewById(R.id.view_growth_bar_white_circle_relative_layout);
        mMainCircleRelativeLayout = findViewById(R.id.view_growth_bar_main_circle);
        mBottomCircleColor = findViewById(R.id.circle_color_bottom);
        mDividerTextLinearLayout = findViewById(R.id.growth_bar_divider_text_linear_layout);
        mMainRelativelayout = findViewById(R.id.view_growth_bar_main_relative_layout);

        // setup
        if( mTitle != null ) mTitleTextView.setText(mTitle);
        // A bitmap takes priority; otherwise the icon resource is used, which is still 0 when no
        // attribute or setter supplied one.
        if( mVegetableBitmap != null )
            mIconImageView.setImageBitmap(mVegetableBitmap);
        else
            mIconImageView.setImageResource(mIcon);

        updateColor();

        isInflated = true;
    }

    /**
     * Init Custom view
     * @param attrs
     */
    private void setup(AttributeSet attrs) {

        // Attach the layout before reading attributes, so the views exist by the time
        // onFinishInflate looks them up.
        inflate(getContext(), R.layout.view_growth_bar, this);

        // Only indices that carry data are visited; any attribute not present leaves its field at
        // the default (null title, 0 icon, 0 color).
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GrowthBar);
        int count = a.getIndexCount();

        for (int i = 0; i < count; i++)
        {
            int attr = a.getIndex(i);
            switch (attr) {

                // title
                case R.styleable.GrowthBar_growthBarLabel:
                    String title = a.getString(attr);
                    if( title != null ) mTitle = title;
                    break;

                // icon
                case R.styleable.GrowthBar_growthBarPicture:
                    mIcon = a.getResourceId(attr, R.drawable.menu_home);
                    break;

                // color
                case R.styleable.GrowthBar_growthBarColor:
                    mColor = a.getColor(attr, getResources().getColor(R.color.colorPrimary));
                    break;
            }
        }

        a.recycle();
    }

    //
    //  Setter / Getter
    //
    /**
     * Change title display
     * @param title
     */
    public void setTitle(String title) {

        // Before the views exist the title is stored for onFinishInflate; afterwards the text view
        // is updated directly and mTitle is left unchanged.
        if( mTitleTextView != null )
            mTitleTextView.setText(title);
        else
            mTitle = title;
    }

    /**
     * Change icon display
     * @param icon
     */
    public void setIcon(int icon) {

        // Same pattern as setTitle: store the icon before inflation, apply it directly after.
        if( mIconImageView != null )
            mIconImageView.setImageResource(icon);
        else
            mIcon = icon;
    }

    /**
     * Change body-bar, circle background, titleview background and growth bar divider color
     * @param color
     */
    public void setColor(int color) {

        // Always stored, so a color set before inflation is still applied by onFinishInflate.
        mColor = color;

        if( isInflated ) updateColor();
    }

    /**
     * Record vegetableId associated with the bar
     * @param vegetableId
     */
    public void setVegetableId(String vegetableId) {

        mVegetableId = vegetableId;
    }

    public String getVegetableId() {

        return mVegetableId;
    }

    /**
     * Remeber slot index associated with bar
     * @param slotIndex
     */
    public void setSlotIndex(int slotIndex) {

        mSlotIndex = slotIndex;
    }

    public int getSlotIndex() {

        return mSlotIndex;
    }

    public void setVegetableBitmap(Bitmap vegetableBitmap) {

        // Stored for onFinishInflate and shown at once if the views exist; from then on it takes
        // priority over mIcon.
        mVegetableBitmap = vegetableBitmap;

        if( mIconImageView != null ) mIconImageView.setImageBitmap(vegetableBitmap);
    }

    /**
     * Requires both circle backgrounds to be GradientDrawable instances, because of the casts.
     * mutate gives this bar its own copy of the main circle's drawable state, so recoloring one
     * bar does not recolor others sharing that background resource. The white circle is reset to
     * white on every call.
     */
    private void updateColor(){

        // body
        mBodyLinearlayout.setBackgroundColor(mColor);
        // rounted bar
        mBottomCircleColor.setBackgroundColor(mColor);
        // title bar
        mTitleTextView.setBackgroundColor(mColor);
        // growth bar divider
        mDividerTextLinearLayout.setBackgroundColor(mColor);
        ((GradientDrawable) mMainCircleRelativeLayout.getBackground().mutate()).setColor(mColor);
        ((GradientDrawable) mWhiteCircleRelativeLayout.getBackground()).setColor(Color.WHITE);
    }

    public String getStepCode() {
        return mStepCode;
    }

    /**
     * Apply the step color and move the bar down according to the step
     *
     * @param stepCode
     * @param numberOfSlot
     * @param numberOfJump
     */
    public void setStep(String stepCode, int numberOfSlot, int numberOfJump) {

        mStepCode = stepCode;
        // Integer third of the slots not jumped. Example: 10 slots with 1 jump gives 9 / 3 = 3 and
        // a base margin of 1. That makes croissance 4, germination 7 and recolte 1, while
        // remplacement and none give 0.
        int stepHeight = (numberOfSlot - numberOfJump) / 3;
        int margin = numberOfJump;

        int color;

        // A switch on a String throws NullPointerException for a null code. An unknown code gives
        // transparent, margin 0, and visibility left as it was.
        switch (stepCode) {
            case VPGrowthStep2.GROWSTEP_NONE:
                color = Color.TRANSPARENT;
                margin = 0;
                this.setVisibility(View.INVISIBLE);
                break;
            case VPGrowthStep2.GROWSTEP_CROISSANCE:
                color = getResources().getColor(R.color.croissanceColor);
                margin += stepHeight;
                this.setVisibility(View.VISIBLE);
                break;
            case VPGrowthStep2.GROWSTEP_GERMINATION:
                color = getResources().getColor(R.color.germinationColor);
                margin += stepHeight * 2;
                this.setVisibility(View.VISIBLE);
                break;
            case VPGrowthStep2.GROWSTEP_RECOLTE:
                color = getResources().getColor(R.color.recolteColor);
                this.setVisibility(View.VISIBLE);
                break;
            case VPGrowthStep2.GROWSTEP_REMPLACEMENT:
                color = getResources().getColor(R.color.remplacementColor);
                margin = 0;
                this.setVisibility(View.VISIBLE);
                break;
            default:
                color = Color.TRANSPARENT;
                margin = 0;
                break;
        }

        // Goes through setColor, so the color only reaches the views once they are inflated.
        setColor(color);

        // New MATCH_PARENT params with only a top margin replace the previous ones on each call;
        // setMargins takes pixels, so the slot counts act as pixel offsets.
        LayoutParams mainRelativelayoutLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainRelativelayoutLayoutParams.setMargins(0, margin, 0, 0);
        mMainRelativelayout.setLayoutParams(mainRelativelayoutLayoutParams);

        invalidate();
    }
}
