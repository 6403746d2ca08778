/*
 * ImageView that tints its drawable with a colour state list read from the tint attribute, using
 * the SRC_IN mode. The constructors that take an AttributeSet resolve the tint in init and apply
 * it at once. drawableStateChanged reapplies the tint when the view's state changes, so the colour
 * follows states such as pressed or selected.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * This constructor skips init, so tint stays null and no colour filter is set.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    private void applyTint() {
        if (tint != null) {
            // A state with no matching colour falls back to 0, which under SRC_IN draws the image
            // fully transparent.
            final int colorForState = tint.getColorForState(getDrawableState(), 0);
            setColorFilter(colorForState, tintMode);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // A Resources.NotFoundException thrown while resolving the colour is caught and dropped,
        // so tint stays null and the image draws untinted.
        try {
            if (context != null) {
                TintTypedArray styledAttributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // The tint is tried as a resource id first so AppCompatResources resolves it.
                // Otherwise it is read as an inline colour.
                int tintId = styledAttributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintId != 0) {
                    tint = AppCompatResources.getColorStateList(context, tintId);
                } else {
                    tint = styledAttributes.getColorStateList(R.styleable.TintableImageView_tint);
                }
                styledAttributes.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can yield a different colour for the new state, so stateless tints
        // are not reapplied.
        if (tint != null && tint.isStateful()) applyTint();
    }
}
