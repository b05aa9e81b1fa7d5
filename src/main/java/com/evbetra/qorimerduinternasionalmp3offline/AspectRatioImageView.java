package com.evbetra.qorimerduinternasionalmp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can maintain its aspect ratio when resized. The aspect ratio used when
 * resizing is derived from the current Drawable's intrinsic width and height. If these properties
 * are not set in the Drawable, then the aspect ratio is not used. The proposed size can also be
 * limited to a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from one int attribute read as bits: 0x1 sets adjustWidth, 0x2 sets
     * adjustHeight, and 3 sets both.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * View.NO_ID means no ancestor was named, which turns the ancestor size limit off.
     */
    private final int parentId;
    /**
     * Both ratios default to 1. When both are 1 the ancestor limit is skipped even if parentId is
     * set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Obtain a typed array of attributes
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Extract custom attributes into member variables
        int adjustComponent = attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = ((adjustComponent & 0x1) == 1);
        adjustHeight = ((adjustComponent & 0x2) == 2);
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // TypedArray objects are shared and must be recycled.
        attributes.recycle();
    }

    /**
     * Sizes are worked out for the content area, capped by the named ancestor, then forced to
     * EXACTLY specs that keep the drawable's ratio. Falls back to the default measure when the
     * needed intrinsic size is unknown.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the measure specifications passed in
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Work out the paddings to derive content areas
        int paddingsWidth = getPaddingLeft() + getPaddingRight();
        int paddingsHeight = getPaddingTop() + getPaddingBottom();
        // Padding is taken off here and added back to the final spec. If the padding exceeds the
        // spec size, these values go negative.
        double proposedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingsWidth;
        double proposedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingsHeight;

        // Limit the proposed size by the size of an ancestor view
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Traverse the view tree until the target parent is found
            ViewParent parent = getParent();
            View targetParent = (View) parent;
            // The walk stops at the first ancestor whose id matches, or at the window root, whose
            // parent is not a View.
            while (targetParent != null) {
                if (targetParent.getId() == parentId) {
                    // We found the parent. Obtain relevant dimensions to process
                    ViewGroup.LayoutParams lp = targetParent.getLayoutParams();
                    if (lp != null) {
                        double maxWidth = -1;
                        double maxHeight = -1;
                        // Determine the width of the parent
                        if (lp.width > 0) {
                            maxWidth = lp.width;
                        } else {
                            maxWidth = targetParent.getMeasuredWidth();
                        }
                        // Example: an ancestor 1000 px wide, widthRatio 0.5 and padding 20 give a
                        // maximum content width of 480.
                        maxWidth = maxWidth * widthRatio - paddingsWidth;

                        // Determine the height of the parent
                        if (lp.height > 0) {
                            maxHeight = lp.height;
                        } else {
                            maxHeight = targetParent.getMeasuredHeight();
                        }
                        maxHeight = maxHeight * heightRatio - paddingsHeight;

                        // A maximum of 0 or less leaves the proposed size unlimited.
                        if (maxWidth > 0 && proposedWidth > maxWidth) {
                            proposedWidth = maxWidth;
                        }
                        if (maxHeight > 0 && proposedHeight > maxHeight) {
                            proposedHeight = maxHeight;
                        }
                    }
                    // The search ends at the first match, even when that ancestor has no layout
                    // params.
                    break;

                } else {
                    // Try with this parent
                    parent = targetParent.getParent();
                    targetParent = parent instanceof View ? (View) parent : null;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Get intrinsic bounds
            if (adjustWidth && adjustHeight) {
                //  Adjust both height and width proportionally
                double iw = drawable.getIntrinsicWidth();
                double ih = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so no ratio can be kept.
                if (iw <= 0 || ih <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The smaller scale fits the drawable inside both bounds. Example: 300x400
                // proposed and 100x50 intrinsic give scales 3 and 8, so the result is 300x150 plus
                // padding.
                double rWidth = Math.abs(proposedWidth / iw);
                double rHeight = Math.abs(proposedHeight / ih);
                double ratio = Math.min(rWidth, rHeight);
                // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
                int newWidth = (int) (ratio * iw + 0.5) + paddingsWidth;
                int newHeight = (int) (ratio * ih + 0.5) + paddingsHeight;

                // Override any input constraint preventing proportions to be fulfilled
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);

            } else if (adjustWidth) {
                //  Adjust height proportional to width (keeping the proposed width)
                double iw = drawable.getIntrinsicWidth();
                double ih = drawable.getIntrinsicHeight();

                // Only iw is divided by in this branch, so only iw is checked.
                if (iw <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                double newWidth = proposedWidth;
                // Example: width 300 with a 200x100 drawable gives height 150, plus the vertical
                // padding.
                double newHeight = newWidth * ih / iw;
                int newHeightInt = (int) (newHeight + 0.5) + paddingsHeight;

                // Override any input constraint preventing proportions to be fulfilled, and the
                // width spec too where an ancestor capped the proposed width
                if (newWidth < width - paddingsWidth) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + paddingsWidth, MeasureSpec.EXACTLY);
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeightInt, MeasureSpec.EXACTLY);
            } else if (adjustHeight) {
                //  Adjust width proportional to height (keeping the proposed height)
                double iw = drawable.getIntrinsicWidth();
                double ih = drawable.getIntrinsicHeight();

                if (ih <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                double newHeight = proposedHeight;
                // Example: height 150 with a 200x100 drawable gives width 300, plus the horizontal
                // padding.
                double newWidth = newHeight * iw / ih;
                int newWidthInt = (int) (newWidth + 0.5) + paddingsWidth;

                // Override any input constraint preventing proportions to be fulfilled, and the
                // height spec too where an ancestor capped the proposed height
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidthInt, MeasureSpec.EXACTLY);
                if (newHeight < height - paddingsHeight) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + paddingsHeight, MeasureSpec.EXACTLY);
                }
            }
        }

        // The specs reach this line unchanged when there is no drawable or neither adjust flag is
        // set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
