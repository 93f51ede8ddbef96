/*
 * Sizes an ImageView so its content box keeps the drawable's width-to-height proportion. The
 * constructor reads the match flags, an optional ancestor id and two ratios from XML attributes.
 * onMeasure starts from the spec sizes minus padding. When an ancestor id and a ratio other than
 * 1.0 are set, it caps those sizes at a fraction of that ancestor's size. It then derives one or
 * both dimensions from the drawable's intrinsic size and hands EXACTLY specs to
 * ImageView.onMeasure.
 */
package com.ralvitro.tidur;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * A subclass of ImageView that auto-resizes to match aspect ratio of its
 * drawable.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * When only this flag is set, the height is derived from the available width; with both flags
     * set, the drawable is fitted inside both dimensions.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * The named view is searched for among this view's ancestors only, not among its siblings.
     */
    private final int parentId;
    /**
     * Fraction of the ancestor's width used as a cap. When both ratios are 1.0 the ancestor search
     * is skipped, even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Inflation from XML reaches this constructor, which passes a defStyle of 0.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // Match dimension flags (bit 1 = width, bit 2 = height).
        matchWidth = (0 != (a.getInt(R.styleable.AspectRatioImageView_aspectMatch,
                0) & 0x01));
        matchHeight = (0 != (a.getInt(R.styleable.AspectRatioImageView_aspectMatch,
                0) & 0x02));
        // NO_ID means no ancestor was named; the ancestor clamp below is then skipped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // The float attribute widens to double; a missing attribute gives 1.0, which means the
        // full ancestor size.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The values are copied into final fields first, because a recycled TypedArray must not be
        // read again.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();

        // The content-box size may be negative when the padding is larger than the spec size; the
        // abs() below absorbs that in the two-flag case.
        double layout_width = MeasureSpec.getSize(widthMeasureSpec)
                - paddingHorizontal;
        double layout_height = MeasureSpec.getSize(heightMeasureSpec)
                - paddingVertical;

        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The walk ends at the top view, whose parent is the window's, not a View.
            for (ViewParent parent = this.getParent(); parent instanceof View; parent = parent
                    .getParent()) {
                final View aView = (View) parent;
                if (aView.getId() == parentId) {
                    final ViewGroup.LayoutParams params = aView.getLayoutParams();
                    if (params != null) {
                        final double newWidth;
                        final double newHeight;
                        // A positive value is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                        // are negative constants and fall back to the ancestor's last measured
                        // size. Example: width 400, widthRatio 0.5, padding 20 gives newWidth 180.
                        if (params.width > 0) {
                            newWidth = params.width * widthRatio
                                    - paddingHorizontal;
                        }
                        else {
                            newWidth = aView.getMeasuredWidth() * widthRatio
                                    - paddingHorizontal;
                        }
                        if (params.height > 0) {
                            newHeight = params.height * heightRatio
                                    - paddingVertical;
                        }
                        else {
                            newHeight = aView.getMeasuredHeight()
                                    * heightRatio - paddingVertical;
                        }
                        // The cap only ever shrinks the available size. A zero or negative cap, as
                        // from an ancestor not yet measured, leaves the size unchanged.
                        layout_height = newHeight > 0 && layout_height > newHeight ? newHeight
                                : layout_height;
                        layout_width = newWidth > 0 && layout_width > newWidth ? newWidth
                                : layout_width;
                    }
                    // Only the nearest ancestor with the id is used.
                    break;
                }
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            // The smaller of the two scales fits the drawable inside the box. Example: a 300x300
            // box and a 200x100 drawable give scales 1.5 and 3.0, so the size is 300x150 plus
            // padding; the +0.5 rounds to the nearest pixel.
            if (matchHeight && matchWidth) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                // A drawable with no intrinsic size reports -1 and falls through to ImageView's
                // normal measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    final double scaleWidth = layout_width / intrinsicWidth;
                    final double scaleHeight = layout_height / intrinsicHeight;
                    final double scale = Math
                            .min(Math.abs(scaleWidth), Math.abs(scaleHeight));
                    final int width = (int) (intrinsicWidth * scale + 0.5)
                            + paddingHorizontal;
                    final int height = (int) (intrinsicHeight * scale + 0.5)
                            + paddingVertical;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                            height, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidth) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // Height = width × intrinsicHeight / intrinsicWidth. Example: 300 px of width
                    // and a 200x100 drawable give 150 plus the vertical padding, while the width
                    // spec passes through unchanged.
                    final int height = (int) (layout_width
                            * d.getIntrinsicHeight() / intrinsicWidth + 0.5)
                            + paddingVertical;
                    super.onMeasure(widthMeasureSpec, MeasureSpec
                            .makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeight) {
                final double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirror of the width case: a 400 px height and a 200x100 drawable give a
                    // width of 800 plus the horizontal padding.
                    final int width = (int) (layout_height
                            * d.getIntrinsicWidth() / intrinsicHeight + 0.5)
                            + paddingHorizontal;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // normal
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // normal
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
