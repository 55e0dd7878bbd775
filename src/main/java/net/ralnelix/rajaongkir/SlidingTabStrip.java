/*
 * Draws the decorations of a tab row over its child tab views: a thick colored bar under the
 * selected tab, a thin border along the whole bottom edge, and short vertical dividers between
 * tabs. setScrollPosition stores the current tab index and the fraction scrolled toward the next
 * tab, then invalidates. onDraw reads that state to slide the bar and blend its color between two
 * tabs. Colors come from a custom TabColorizer when one is set, otherwise from the built-in
 * SimpleTabColorizer. Setting indicator or divider colors directly clears the custom colorizer.
 */
package net.ralnelix.rajaongkir;

import static android.graphics.Color.argb;
import static android.graphics.Color.blue;
import static android.graphics.Color.green;
import static android.graphics.Color.red;
import static android.graphics.Color.rgb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    /**
     * Pixel heights are converted once from dp in the constructor. With a density of 2.0 the
     * border is 4 px and the indicator 12 px.
     */
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final Paint dividerPaint;
    /**
     * A fraction of the strip height, clamped to 0..1 in onDraw. On a 48 px strip, 0.5 gives 24 px
     * dividers.
     */
    private final float dividerHeight;
    /**
     * position is the index of the selected child. positionOffset is how far, from 0 to 1, the bar
     * has moved toward the next child.
     */
    private int position;
    private float positionOffset;
    private SlidingTabLayout.TabColorizer customTabColorizer;
    /**
     * Used whenever customTabColorizer is null.
     */
    private final SimpleTabColorizer defaultTabColorizer;

    SlidingTabStrip(Context context) { this(context, null); }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout, being a ViewGroup, skips onDraw by default. Without this call none of
        // the bar, border or dividers would be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // Passing true follows attribute references, so outValue.data holds the resolved value
        // used below as the base color.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        // (byte) (0.15f * 255) truncates 38.25 to 38, so the border is the foreground color at
        // alpha 38 of 255.
        final int defaultBottomBorderColor = SlidingTabStrip.withAlpha(themeForegroundColor, (byte) (0.15f * 255));

        this.defaultTabColorizer = new SimpleTabColorizer();
        // A single color means every tab index maps to this same indicator color.
        this.defaultTabColorizer.setIndicatorColors(0xFF33B5E5);
        this.defaultTabColorizer.setDividerColors(SlidingTabStrip.withAlpha(themeForegroundColor, (byte) 32));

        this.bottomBorderThickness = (int) (2.0f * density);
        this.bottomBorderPaint = new Paint();
        this.bottomBorderPaint.setColor(defaultBottomBorderColor);

        this.selectedIndicatorThickness = (int) (6.0f * density);
        this.selectedIndicatorPaint = new Paint();

        this.dividerHeight = 0.5f;
        this.dividerPaint = new Paint();
        // The 1 dp width is truncated to whole pixels, so a density of 1.5 still gives a 1 px
        // line.
        this.dividerPaint.setStrokeWidth((int) (1.0f * density));
    }

    /**
     * Weights color1 by ratio and color2 by the rest, channel by channel, and drops alpha so the
     * result is opaque. With ratio 0.25, red channels of 200 and 100 give 200*0.25 + 100*0.75 =
     * 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float ratio2 = 1.0F - ratio;
        final float r = red(color1) * ratio + red(color2) * ratio2;
        final float g = green(color1) * ratio + green(color2) * ratio2;
        final float b = blue(color1) * ratio + blue(color2) * ratio2;
        return rgb((int)r,(int)g,(int)b);
    }

    @SuppressWarnings("deprecation")
    private static int withAlpha(int color, byte alpha) {
        return argb(alpha, red(color), green(color), blue(color));
    }

    void setScrollPosition(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * onDraw prefers a non-null custom colorizer, so it has to be cleared for these colors to
     * appear.
     */
    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        this.customTabColorizer = null;
        this.defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        // Make sure that the custom colorizer is removed
        this.customTabColorizer = null;
        this.defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // A dividerHeight outside 0..1 is clamped first, so the dividers never exceed the strip
        // height.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // position has to index an existing child here.
            View selectedTitle = getChildAt(position);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(position);

            // The bar only moves when there is a next tab. On the last tab the offset is ignored.
            if (positionOffset > 0f && position < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(position + 1);
                if (color != nextColor) {
                    // Blends with the next color weighted by the offset. At offset 0.3 the bar is
                    // 30% next color and 70% current color.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(position + 1);
                // Linear interpolation of both edges. A current left of 0, a next left of 100 and
                // an offset of 0.4 give 0.4*100 + 0.6*0 = 40.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            // The bar rises from the bottom edge by its thickness. The border drawn next paints
            // over its lowest rows.
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // Each child but the last gets a divider on its right edge, centered vertically, so n tabs
        // get n-1 lines.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Colors cycle by index modulo the array length. With three colors, position 4 uses index 1.
     * Setters store the passed varargs array as is.
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) { return indicatorColors[position % indicatorColors.length]; }

        @Override
        public final int getDividerColor(int position) { return dividerColors[position % dividerColors.length]; }

        void setDividerColors(int... colors) { dividerColors = colors; }

        void setIndicatorColors(int... colors) { indicatorColors = colors; }
    }
}
