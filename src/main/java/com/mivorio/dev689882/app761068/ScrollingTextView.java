/*
 * A TextView that always reports itself focused and ignores focus loss, so focus-dependent
 * TextView behaviour such as marquee scrolling keeps running.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context) {
    super(context);
  }

  @Override
  public boolean isFocused() {
    // Always true, whatever the real focus state, so TextView acts as if this view held focus.
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    // Focus-lost events never reach the superclass, so it never reacts to losing focus.
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    if (focused) {
      super.onWindowFocusChanged(focused);
    }
  }
}
