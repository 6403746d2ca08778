/*
 * A RecyclerView item decoration that draws the theme's listDivider before chosen items of a
 * linear list. A view holder that implements DividerAware decides for its own item; other items
 * use defaultDividerVisible. getItemOffsets reserves room for the divider plus padding, and adds
 * an edge offset at the first counted item and at the last item. onDraw paints each divider at the
 * leading edge of the chosen attached children.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

  /**
   * Implemented by view holders that decide per item whether a divider appears before them.
   */
  public static interface DividerAware {
    boolean isDividerVisible();
  }

  private Drawable divider;
  private int orientation;
  /**
   * Left at its default of false, so items whose holders don't implement DividerAware get no
   * divider.
   */
  private boolean defaultDividerVisible;
  /**
   * With this true, position 1 rather than 0 gets the leading edge offset.
   */
  private boolean skipFirstItem;
  private int dividerPadding;
  private int dividerOffset;

  public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {

    final TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet,
            new int[]{android.R.attr.listDivider});
    // Index 0 is the position of listDivider in the single-entry attribute array.
    divider = styledAttributes.getDrawable(0);
    styledAttributes.recycle();

    if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
    this.skipFirstItem = true;
    // The same pixel value serves as the divider padding and the edge offset.
    dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    dividerOffset = dividerPadding;
  }

  private boolean shouldDrawDivider(View view, RecyclerView parent) {
    RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
    return viewHolder instanceof DividerAware ? ((DividerAware) viewHolder).isDividerVisible() :
            defaultDividerVisible;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int itemPosition = parent.getChildLayoutPosition(view);
    parent.getAdapter().getItemCount();
    // Picks the leading and trailing space. The counted first item gets dividerOffset in front;
    // the last item gets it behind; others get none. If one item is both, the first branch wins.
    int start = skipFirstItem ? 1 : 0;
    int end = 0;
    if (itemPosition == start) {
      start = dividerOffset;
      end = 0;
    } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
      start = 0;
      end = dividerOffset;
    } else {
      start = 0;
    }
    // Position 0 never gets divider space. For example, a vertical list with padding 16 and a 2px
    // divider gives position 1 with a divider a top offset of 16 + 16 + 2 = 34, while a middle
    // item gets 18.
    if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
      start += dividerPadding;
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        outRect.set(0, start + divider.getIntrinsicHeight(), 0, end);
      } else {
        outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
        outRect.set(start + divider.getIntrinsicWidth(), 0, end, 0);
      }
    } else {
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, start, 0, end);
      } else {
        outRect.set(start, 0, end, 0);
      }
    }
  }

  @Override
  public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    if (orientation == LinearLayoutManager.VERTICAL) {
      int left = parent.getPaddingLeft();
      int right = parent.getWidth() - parent.getPaddingRight();

      int childCount = parent.getChildCount();
      // Index 1 counts among the currently attached children, not adapter positions, so the first
      // visible child never gets a divider drawn.
      int startingChild = 1;

      int height = divider.getIntrinsicHeight();

      for (int i = startingChild; i < childCount; i++) {
        View child = parent.getChildAt(i);
        if (shouldDrawDivider(child, parent)) {
          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
          // Starts at the child's top edge, moved back by its top margin and forward by its
          // translation, which the +0.5f rounds to the nearest pixel for non-negative values.
          int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
          int bottom = top + height;
          divider.setBounds(left, top, right, bottom);
          divider.draw(canvas);
        }
      }
    } else {
      int top = parent.getPaddingTop();
      int bottom = parent.getHeight() - parent.getPaddingBottom();

      int childCount = parent.getChildCount();
      int startingChild = 1;

      int width = divider.getIntrinsicWidth();

      for (int i = startingChild; i < childCount; i++) {
        View child = parent.getChildAt(i);
        if (shouldDrawDivider(child, parent)) {
          RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
          // The horizontal case mirrors the vertical one: the divider's left edge sits at the
          // child's left, adjusted by margin and translation.
          int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
          int right = left + width;
          divider.setBounds(left, top, right, bottom);
          divider.draw(canvas);
        }
      }
    }
  }
}
