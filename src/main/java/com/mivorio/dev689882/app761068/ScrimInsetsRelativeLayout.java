/*
 * A RelativeLayout that keeps the latest system window insets and, after drawing its children,
 * covers each inset edge with a scrim drawable. The drawable comes from the insetForeground
 * attribute of the shared ScrimInsetsFrameLayout styleable. Drawing is off until fitSystemWindows
 * provides insets and finds a drawable. The drawable is given this view as its callback only while
 * the view is attached.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

  private Drawable scrimDrawable;	    // drawable shown around the perimeter
  /**
   * Reused for each of the four strips so draw allocates nothing.
   */
  private Rect scrimBounds = new Rect();
  /**
   * Null before the first fitSystemWindows, so no scrim is drawn until then.
   */
  private Rect insets;
  private InsetsCallback insetsCallback;

  // Constructors
  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  // Initialise
  private void initAttributes(Context context, AttributeSet attributes, int defStyle) {
    TypedArray attributeArray = context.obtainStyledAttributes(attributes,
            R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (attributeArray != null) {
      // The drawable is null when the attribute is unset, and the
      // layout then never draws a scrim.
      this.scrimDrawable = attributeArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
      attributeArray.recycle();
      // fitSystemWindows re-enables drawing when a drawable is present.
      setWillNotDraw(true);  // No need to draw
    }
  }

  @Override
  public void draw(Canvas canvas) {
    // Drawing the children first puts the scrim above them.
    super.draw(canvas);
    final int width = getWidth();
    final int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      final int savedCount = canvas.save();
      // Translating by the scroll keeps the strips fixed to the visible edges.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);
      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);
      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      // Like the right strip, the left one stops at the top and bottom insets, so the corners are
      // painted only by the top and bottom strips.
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);
      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(savedCount);
    }
  }

  // Process WindowInsets
  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Copies the insets so the caller's Rect can be reused without changing them.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null); // only draw when there is a scrim
    // Triggers a redraw on the next animation frame with the new insets.
    ViewCompat.postInvalidateOnAnimation(this);
    return true;  // consume all window insets without passing them up the hierarchy
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // Lets the drawable invalidate this view; the link is removed again in onDetachedFromWindow.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    // The callback is only stored; InsetsCallback has no methods.
    this.insetsCallback = insetsCallback;
  }

  public static interface InsetsCallback {
  }
}
