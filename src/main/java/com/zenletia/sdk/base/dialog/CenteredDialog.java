/*
 * Dialog whose window is centered and sized to wrap its content. The three setContentView
 * overrides put the content inside a single ContentFrame. That frame's onMeasure limits the
 * content to the real display size minus contentPadding, then raises the limit to the min fields
 * and lowers it to the max fields. onSizeChanged then writes the measured size back into the
 * window attributes. The min/max setters and setContentPadding request a new layout, so limits
 * changed in a subclass's onCreate take effect on the next pass.
 */
package com.zenletia.sdk.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenletia.sdk.base.R;
import com.zenletia.sdk.base.util.MeasureUtils;

public class CenteredDialog extends Dialog {

    /**
     * Root view created once in initWindow; every setContentView override replaces its children
     * instead of the window's content.
     */
    public ContentFrame contentLayout;
    /**
     * Only subtracted from the display size in onMeasure; it is not applied as view padding on the
     * frame.
     */
    public Rect contentPadding = new Rect();
    /**
     * Applied after the minimums, so a max smaller than a min wins; MAX_VALUE means no cap.
     */
    public int maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;
    /**
     * Zero by default, meaning no floor beyond what the display and padding allow.
     */
    public int minWidth, minHeight;

    public CenteredDialog(@NonNull Context context) {
        super(context, R.style.Zenletia_DialogStyle);
        initWindow();
    }

    private void initWindow() {
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.horizontalMargin = 0;
        lp.verticalMargin = 0;
        win.setAttributes(lp);
        // Calls super because the overrides below add to contentLayout, which is still null until
        // this assignment completes.
        super.setContentView(contentLayout = new ContentFrame(getContext()));
        Context context = getContext();
        // Copies the host activity's system UI visibility flags onto the dialog window, so bar and
        // fullscreen flags match the screen behind it.
        if (context instanceof Activity) {
            int visibility = ((Activity) context).getWindow().getDecorView().getSystemUiVisibility();
            win.getDecorView().setSystemUiVisibility(visibility);
        }
    }

    public void setMinWidth(int minWidth) {
        // Negative values are ignored and keep the previous limit; the same rule holds in the
        // other three setters.
        if (minWidth < 0) return;
        this.minWidth = minWidth;
        if (contentLayout != null) contentLayout.requestLayout();
    }

    public void setMinHeight(int minHeight) {
        if (minHeight < 0) return;
        this.minHeight = minHeight;
        if (contentLayout != null) contentLayout.requestLayout();
    }

    public void setMaxWidth(int maxWidth) {
        if (maxWidth < 0) return;
        this.maxWidth = maxWidth;
        if (contentLayout != null) contentLayout.requestLayout();
    }

    public void setMaxHeight(int maxHeight) {
        if (maxHeight < 0) return;
        this.maxHeight = maxHeight;
        if (contentLayout != null) contentLayout.requestLayout();
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        this.contentPadding.set(left, top, right, bottom);
        contentLayout.requestLayout();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating against contentLayout without attaching gives the view FrameLayout params
        // taken from the XML, which onMeasure casts to MarginLayoutParams.
        contentLayout.removeAllViews();
        View view = getLayoutInflater().inflate(layoutResID, contentLayout, false);
        contentLayout.addView(view);
    }

    @Override
    public void setContentView(@NonNull View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }

    @Override
    public void setContentView(@NonNull View view, @Nullable ViewGroup.LayoutParams params) {
        contentLayout.removeAllViews();
        contentLayout.addView(view, params);
    }

    public class ContentFrame extends FrameLayout {

        public ContentFrame(@NonNull Context context) {
            super(context);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Window win = CenteredDialog.this.getWindow();
            DisplayMetrics metrics = new DisplayMetrics();
            win.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            // Example with a 1080 px wide display, 100 px padding on each side, minWidth 520 and
            // maxWidth 800: max(880, 520) is 880, which the cap below lowers to 800.
            int width = Math.max(metrics.widthPixels - contentPadding.left - contentPadding.right, minWidth);
            int height = Math.max(metrics.heightPixels - contentPadding.top - contentPadding.bottom, minHeight);
            if (width > maxWidth)
                width = maxWidth;
            if (height >= maxHeight)
                height = maxHeight;
            // These specs are AT_MOST, so the frame shrinks to its content up to the limit.
            int limitWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            // These limits use the real display size, including any system bar areas.
            int limitHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

            // The frame's own view padding is separate from contentPadding and is taken out before
            // measuring children.
            int paddingHorizontal = (getPaddingLeft() + getPaddingRight());
            int paddingVertical = (getPaddingTop() + getPaddingBottom());
            int contentWidthSpec = MeasureUtils.shrinkSpec(limitWidthSpec, paddingHorizontal);
            int contentHeightSpec = MeasureUtils.shrinkSpec(limitHeightSpec, paddingVertical);
            int maxWidthUsed = 0;
            int maxHeightUsed = 0;

            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // GONE children are neither measured nor counted in the frame's size.
                if (child.getVisibility() == View.GONE) continue;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                // Each child gets the padded limit minus its margins;
                // MeasureUtils.childMeasureSpec decides the mode from the child's width or height
                // value.
                int widthSpec = MeasureUtils.childMeasureSpec(contentWidthSpec, lp.width, (lp.leftMargin + lp.rightMargin));
                int heightSpec = MeasureUtils.childMeasureSpec(contentHeightSpec, lp.height, (lp.topMargin + lp.bottomMargin));
                child.measure(widthSpec, heightSpec);
                int measuredWidth = MeasureUtils.getMeasuredWidthWithMargins(child);
                int measuredHeight = MeasureUtils.getMeasuredHeightWithMargins(child);
                if (measuredWidth > maxWidthUsed)
                    maxWidthUsed = measuredWidth;
                if (measuredHeight > maxHeightUsed)
                    maxHeightUsed = measuredHeight;
            }
            // The final size is the largest child plus its margins and the frame's padding, capped
            // at the computed limits.
            width = MeasureUtils.resolveSize(maxWidthUsed + paddingHorizontal, limitWidthSpec);
            // With an AT_MOST limit the frame never exceeds the computed height, even if a child
            // measured larger.
            height = MeasureUtils.resolveSize(maxHeightUsed + paddingVertical, limitHeightSpec);
            setMeasuredDimension(width, height);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            Window win = CenteredDialog.this.getWindow();
            // The window may already be gone when a late layout pass runs, so the resize is
            // skipped then.
            if (win == null) return;
            WindowManager.LayoutParams lp = win.getAttributes();
            // Resizing the window to the measured frame size makes the centered window wrap its
            // content; this runs only when the size actually changes.
            lp.width = getMeasuredWidth();
            lp.height = getMeasuredHeight();
            win.setAttributes(lp);
        }
    }
}
