package cm.stRock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Specialized ImageView that scales its width and/or height proportionately to
 * a parent view (and not necessarily its own parent view).
 */
public class AspectRatioImageView extends ImageView
{
    // Width ratio to maintain to the given parent.
    final private double widthRatio;

    // Height ratio to maintain to the given parent.
    final private double heightRatio;

    // 1 => scale view height proportionately to view width
    // 2 => scale view width proportionately to view height
    // 3 => scale both height and width to maintain view aspect ratio
    final private boolean scaleWidthByHeight, scaleHeightByWidth;

    // ID of parent, or -1 if none given.
    final private int parentId;

    /**
     * Inflation constructor; defStyle 0 means no default style attribute, so only the layout's
     * attributes and the theme apply.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The scale mode is a bit mask read twice: bit 1 sets scaleHeightByWidth and bit 2 sets
        // scaleWidthByHeight, so 3 sets both and the default 0 sets neither.
        scaleHeightByWidth = (a.getInt(
            R.styleable.AspectRatioImageView_scaleMode, 0
        ) & 1) == 1;

        scaleWidthByHeight = (a.getInt(
            R.styleable.AspectRatioImageView_scaleMode, 0
        ) & 2) == 2;

        // -1 means no ancestor limit, and onMeasure then skips the ancestor walk.
        parentId = a.getResourceId(
            R.styleable.AspectRatioImageView_parentId, -1
        );

        // Both ratios default to 1.0; while both stay 1.0 the ancestor limit is skipped even when
        // a parent ID is given.
        widthRatio = a.getFloat(
            R.styleable.AspectRatioImageView_widthRatio, 1.0f
        );

        heightRatio = a.getFloat(
            R.styleable.AspectRatioImageView_heightRatio, 1.0f
        );

        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        a.recycle();
    }

    /**
     * Starts from the spec sizes less padding, optionally capped by an ancestor's size times the
     * ratios, then sizes one or both sides from the drawable's intrinsic aspect ratio. Every path
     * ends in super.onMeasure, which sets the measured dimension.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Content size. It goes negative when padding exceeds the spec size.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // If we have a parent, adjust our size there (if they're non-unity)
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up from the direct parent and stops at the first ancestor whose ID matches. If
            // none matches, no cap applies.
            ViewParent ancestor = getParent();
            // The walk ends at the root, whose parent is no View.
            while (ancestor instanceof View) {
                final View parent = (View)ancestor;
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        final double widthRatioMax;
                        // A positive layout size is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured size is used
                        // instead. E.g. 400 * 0.5 - 20 padding = 180.
                        if (lp.width > 0) {
                            widthRatioMax = lp.width * widthRatio - horizontalPadding;
                        }
                        else {
                            widthRatioMax = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
                        }
                        final double heightRatioMax;
                        if (lp.height > 0) {
                            heightRatioMax = lp.height * heightRatio - verticalPadding;
                        }
                        else {
                            heightRatioMax = parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // A cap of 0 or less, as from an ancestor not yet measured, is ignored.
                        // The cap only shrinks: width 300 with cap 180 becomes 180.
                        if (widthRatioMax > 0 && width > widthRatioMax) {
                            width = widthRatioMax;
                        }
                        if (heightRatioMax > 0 && height > heightRatioMax) {
                            height = heightRatioMax;
                        }
                    }
                    break;
                }
                ancestor = parent.getParent();
            }
        }

        // Get the displayed image.
        final Drawable drawable = getDrawable();

        if (drawable != null) {
            if (scaleHeightByWidth && scaleWidthByHeight) {
                // Scale the image to fit both dimensions while keeping its
                // aspect ratio.
                final double imageWidth  = drawable.getIntrinsicWidth();
                final double imageHeight = drawable.getIntrinsicHeight();

                // Intrinsic sizes are -1 for drawables without one; default measuring is used
                // then.
                if (imageWidth <= 0 || imageHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The smaller factor makes the image fit both sides. E.g. content 200x300, image
                // 100x50: factors 2 and 6, scale 2, result 200x100 plus padding.
                final double factorWidth = Math.abs(width / imageWidth);
                final double factorHeight = Math.abs(height / imageHeight);
                // An UNSPECIFIED side, as in a scroll container, sets no limit: the other side's
                // factor alone decides.
                final double scale = wMode == MeasureSpec.UNSPECIFIED ? factorHeight
                    : hMode == MeasureSpec.UNSPECIFIED ? factorWidth
                    : Math.min(factorWidth, factorHeight);

                // Adding 0.5 before the int cast rounds to nearest for non-negative sizes. Padding
                // is added back because specs include it.
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(
                        (int)(scale * imageWidth + 0.5) + horizontalPadding,
                        MeasureSpec.EXACTLY
                    ),

                    MeasureSpec.makeMeasureSpec(
                        (int)(scale * imageHeight + 0.5) + verticalPadding,
                        MeasureSpec.EXACTLY
                    )
                );
            }
            else if (scaleHeightByWidth) {
                // The width spec passes through unchanged and height = width * intrinsic height /
                // intrinsic width, e.g. 300 * 400 / 600 = 200, plus padding.
                final double imageWidth = drawable.getIntrinsicWidth();

                if (imageWidth > 0) {
                    super.onMeasure(
                        widthMeasureSpec,

                        MeasureSpec.makeMeasureSpec(
                            (int)(width *
                                drawable.getIntrinsicHeight() / imageWidth + 0.5
                                ) + verticalPadding,
                            MeasureSpec.EXACTLY
                        )
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (scaleWidthByHeight) {
                // Mirrors the case above: the height spec passes through and width = height *
                // intrinsic width / intrinsic height.
                final double imageHeight = drawable.getIntrinsicHeight();

                if (imageHeight > 0) {
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                            (int)(height *
                                drawable.getIntrinsicWidth() / imageHeight + 0.5
                            ) + horizontalPadding,
                            MeasureSpec.EXACTLY
                        ),
                        heightMeasureSpec
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
