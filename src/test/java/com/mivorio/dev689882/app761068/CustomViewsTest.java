/*
 * Checks the app's custom views one at a time, with Robolectric's native graphics, so that drawing
 * into a real Bitmap yields actual pixels. Each view is built directly through its (Context,
 * AttributeSet) constructor with one attribute from attrs. layOut stands in for a parent's layout
 * pass by giving the view an exact size at the origin. The activity field is the context for every
 * view, and JUnit creates it anew for each test.
 */
package com.mivorio.dev689882.app761068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Insets;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

/**
 * NATIVE graphics mode is what lets getPixel read back real drawn colours in the scrim test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    private final Activity activity = Robolectric.setupActivity(Activity000.class);

    /**
     * Builds a set holding one attribute, with its value in the string form XML would use.
     */
    private AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    /**
     * EXACTLY specs force the given size whatever the content asks for, and layout places the view
     * at 0,0.
     */
    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void scrimLayoutsDrawTheirForegroundOverTheInsetsOnly() {
        // The three scrim layouts must behave alike, so the same checks run on each.
        List<BiFunction<Activity, AttributeSet, ViewGroup>> layouts = Arrays.asList(
                ScrimInsetsFrameLayout::new, ScrimInsetsLinearLayout::new, ScrimInsetsRelativeLayout::new);
        for (BiFunction<Activity, AttributeSet, ViewGroup> make : layouts) {
            ViewGroup layout = make.apply(activity, attrs(R.attr.insetForeground, "#ffff0000"));
            // Before any insets arrive, the layout skips drawing altogether.
            assertTrue(layout.willNotDraw());
            // Insets of 10 px at the top and 20 px at the bottom, none at the sides; receiving
            // them turns drawing on.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build());
            assertFalse(layout.willNotDraw());
            layOut(layout, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // In a 100 px tall view, y=5 lies in the 10 px top inset and y=90 in the bottom band
            // from 80 to 100, so both are red. y=50 lies between the insets and stays transparent,
            // 0.
            assertEquals(Color.RED, bitmap.getPixel(50, 5));
            assertEquals(0, bitmap.getPixel(50, 50));
            assertEquals(Color.RED, bitmap.getPixel(50, 90));
        }
    }

    @Test
    public void tintableImageViewLaysTheTintOverItsImage() {
        TintableImageView view = new TintableImageView(activity, attrs(R.attr.tint, "#ff00ff00"));
        // The tint attribute turns into a SRC_IN colour filter. The assertion relies on
        // PorterDuffColorFilter equality comparing colour and mode.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelLeavesTheLayoutWhenItsFadeEnds() {
        SlidingPanel panel = new SlidingPanel(activity, attrs(android.R.attr.duration, "500"));
        // The end callback is called directly with null, so no animation has to run for the panel
        // to become GONE.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void scrollingTextViewKeepsFocusForItsMarquee() {
        // With a marquee ellipsis the view reports itself focused even though it holds no focus in
        // the hierarchy.
        TextView text = new ScrollingTextView(activity, attrs(android.R.attr.ellipsize, "marquee"));
        assertFalse(text.hasFocus());
        assertTrue(text.isFocused());
    }

    @Test
    public void maxTextureSizeLayoutReadsTheHardwareLimitsOnceAndStopsDrawing() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        assertFalse(layout.willNotDraw());
        // A Canvas that claims hardware acceleration and reports limits of 4096 by 2048. After one
        // draw, those limits sit in TextureLimits' static fields and the layout has switched
        // drawing off, so onDraw is not reached again.
        layout.onDraw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void nestedScrollWebViewHasItsScrollingParentFromDownToUpAndTellsItWhatItScrolled() {
        // A one-element array lets the anonymous parent record the dyConsumed it was last told
        // about.
        final int[] consumed = new int[1];
        NestedScrollView parent = new NestedScrollView(activity) {
            @Override public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
                consumed[0] = dyConsumed;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        assertTrue(web.isNestedScrollingEnabled());
        // A DOWN at y=500 starts nested scrolling and attaches the NestedScrollView as parent.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        assertTrue(web.hasNestedScrollingParent());
        // Scrolling to 100 first gives the content room to move. The MOVE from y=500 to 480 is a
        // 20 px drag, which the web view reports to its parent as 20 consumed.
        web.scrollTo(0, 100);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 480, 0));
        assertEquals(20, consumed[0]);
        // UP ends nested scrolling and detaches the parent.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(web.hasNestedScrollingParent());
    }

    /**
     * Holder whose divider answer is fixed when it is constructed.
     */
    static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        final boolean divider;
        Row(View view, boolean divider) { super(view); this.divider = divider; }
        @Override public boolean isDividerVisible() { return divider; }
    }

    @Test
    public void dividerIsLeftOutBeforeARowThatAsksSo() {
        // Indexed by view type. getItemViewType returns the position, so each row gets its own
        // holder built with dividers[position].
        final boolean[] dividers = {true, true, false, true};
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override public Row onCreateViewHolder(ViewGroup parent, int type) {
                return new Row(new View(activity), dividers[type]);
            }
            @Override public void onBindViewHolder(Row row, int position) {
                // Each row is 100 by 10 px.
                row.itemView.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
            }
            @Override public int getItemViewType(int position) { return position; }
            @Override public int getItemCount() { return dividers.length; }
        });
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        layOut(list, 100, 500);
        RecyclerView.LayoutManager rows = list.getLayoutManager();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Row 3's top decoration minus one padding gives the divider's own thickness, so the test
        // needs no drawable size.
        int line = rows.getTopDecorationHeight(list.getChildAt(3)) - padding;
        // Row 2 asked for no divider and gets no top decoration at all.
        assertEquals(0, rows.getTopDecorationHeight(list.getChildAt(2)));
        // With padding p and thickness l, row 1 gets 2p + l above it, row 3 gets p + l above it,
        // and row 3, the last row, gets p below it.
        assertEquals(2 * padding + line, rows.getTopDecorationHeight(list.getChildAt(1)));
        assertEquals(padding, rows.getBottomDecorationHeight(list.getChildAt(3)));
    }
}
