// Stand-in for uk.co.deanwild.flowtextview.FlowTextView (a library no registry serves here),
// written from its callers: the cell_growth_step layout and VegetableDetailActivity, which call
// setText, setTextSize and setTextColor. It draws its text wrapped to its width (StaticLayout)
// and measures its height to the text; children, if any, are laid out as in a RelativeLayout but
// the text does not flow around them.
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

public class FlowTextView extends RelativeLayout {

    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private StaticLayout layout;

    public FlowTextView(Context context) {
        this(context, null);
    }

    public FlowTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        changed();
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * Size in pixels (VegetableDetailActivity passes Tools.convertSpToPx(context, 14), which
     * scales 14 by scaledDensity, that is 14 sp expressed in pixels).
     */
    public void setTextSize(float sizePx) {
        paint.setTextSize(sizePx);
        changed();
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    private void changed() {
        layout = null;
        requestLayout();
        invalidate();
    }

    @SuppressWarnings("deprecation")
    private StaticLayout layoutFor(int textWidth) {
        if (layout == null || layout.getWidth() != textWidth) {
            layout = new StaticLayout(text, paint, Math.max(0, textWidth),
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }
        return layout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int hPad = getPaddingLeft() + getPaddingRight();
        int desired = (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + hPad;
        int width = View.resolveSize(Math.max(desired, getMeasuredWidth()), widthMeasureSpec);
        int textHeight = layoutFor(width - hPad).getHeight() + getPaddingTop() + getPaddingBottom();
        int height = View.resolveSize(Math.max(textHeight, getMeasuredHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int hPad = getPaddingLeft() + getPaddingRight();
        StaticLayout l = layoutFor(getWidth() - hPad);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        l.draw(canvas);
        canvas.restore();
    }
}
