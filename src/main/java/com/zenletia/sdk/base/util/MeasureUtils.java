/*
 * Static helpers for the measure pass that CenteredDialog's frame uses. shrinkSpec and
 * childMeasureSpec turn the parent's limit into child measure specs. The two
 * getMeasured...WithMargins methods read back a child's size including its margins, and
 * resolveSize applies the parent spec to the final size.
 */
package com.zenletia.sdk.base.util;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

public class MeasureUtils {

    /**
     * Keeps the mode and subtracts padding from the size, with 0 as the lowest result. Example:
     * AT_MOST 800 with padding 100 gives AT_MOST 700.
     */
    public static int shrinkSpec(int measureSpec, int padding) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        return MeasureSpec.makeMeasureSpec(Math.max(0, size - padding), mode);
    }

    public static int getMeasuredWidthWithMargins(View child) {
        int width = child.getMeasuredWidth();
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Margins count only when the params are MarginLayoutParams; otherwise the bare measured
        // width is returned.
        if (lp instanceof ViewGroup.MarginLayoutParams)
            width += ((ViewGroup.MarginLayoutParams) lp).leftMargin + ((ViewGroup.MarginLayoutParams) lp).rightMargin;
        return width;
    }

    public static int getMeasuredHeightWithMargins(View child) {
        int height = child.getMeasuredHeight();
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams)
            height += ((ViewGroup.MarginLayoutParams) lp).topMargin + ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
        return height;
    }

    /**
     * Example with spec AT_MOST 700 and margins 40: MATCH_PARENT gives EXACTLY 660, WRAP_CONTENT
     * gives AT_MOST 660, and 300 gives EXACTLY 300. A fixed value stays EXACTLY even if it exceeds
     * the available 660.
     */
    public static int childMeasureSpec(int spec, int value, int padding) {
        int size = Math.max(MeasureSpec.getSize(spec) - padding, 0);
        if (value == ViewGroup.LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        if (value == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int mode = MeasureSpec.getMode(spec);
            if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
                return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
            }
            // Under an UNSPECIFIED parent, WRAP_CONTENT stays unbounded but still carries the
            // reduced size.
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.UNSPECIFIED);
        }
        return MeasureSpec.makeMeasureSpec(value, MeasureSpec.EXACTLY);
    }

    /**
     * Example with desired size 900: AT_MOST 800 gives 800, EXACTLY 800 gives 800, and UNSPECIFIED
     * gives 900.
     */
    public static int resolveSize(int size, int spec) {
        int mode = MeasureSpec.getMode(spec);
        int _size = MeasureSpec.getSize(spec);

        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(_size, size);
        }

        if (mode == MeasureSpec.EXACTLY) {
            return _size;
        }

        return size;
    }
}
