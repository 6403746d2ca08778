package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView that reports vertical touch drags to a nested-scrolling parent. The parent may take part
 * of each drag before the WebView scrolls, and the remainder after it.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
    // class variables
    /**
     * A String representing the Logcat tag used for logging.
     */
    @SuppressWarnings("unused")
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    // member variables
    /**
     * Nested scrolling child helper for this View
     */
    private NestedScrollingChildHelper childHelper;
    /**
     * Scroll Offset Variable for this View
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Scroll Consumed Variable for this View
     */
    private final int[] scrollConsumed = new int[2];
    /**
     * Latest Touch Position Y
     */
    private int lastMotionY;
    /**
     * Nested Offset Y
     */
    private int nestedOffsetY;

    // constructors
    /**
     * Constructor that is called when inflating view from XML.
     *
     * @param context The Context the view is running in, through which it can access the current
     *      theme and resources.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public NestedScrollWebView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        this.initChildHelper();
    }

    /**
     * Perform inflation from XML.
     *
     * @param context The Context the view is running in, through which it can access the current
     *      theme and resources.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style
     *      resource that supplies default values for the view. Can be 0 to not look for defaults.
     */
    public NestedScrollWebView(final Context context, final AttributeSet attrs,
                               final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        this.initChildHelper();
    }

    /**
     * Initialization method called by constructors to prevent code duplication.
     */
    private void initChildHelper()
    {
        // This must run in every constructor before setNestedScrollingEnabled, because that call
        // forwards to the helper.
        this.childHelper = new NestedScrollingChildHelper(this);

        this.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(final float velocityX, final float velocityY,
                                       final boolean consumed)
    {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY)
    {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed,
                                           final int[] offsetInWindow)
    {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed,
                                        final int dxUnconsumed,
                                        final int dyUnconsumed,
                                        final int[] offsetInWindow)
    {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        return this.childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        boolean handled = false;

        // The copy is taken before the offset below, so it keeps raw coordinates. On moves, only
        // the copy reaches WebView.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN)
        {
            // A new gesture starts with no offset carried over from an earlier parent movement.
            this.nestedOffsetY = 0;
        }

        // y is read before the offset is applied, so lastMotionY follows the raw finger position.
        final int y = (int) event.getY();
        // Shifts the event by the total distance the parent has moved this view during the
        // gesture.
        event.offsetLocation(0.0F, this.nestedOffsetY);

        switch (action)
        {
            case MotionEvent.ACTION_MOVE:
            {
                // A positive deltaY means the finger moved up. For example, last 500 and now 480
                // gives 20.
                int deltaY = this.lastMotionY - y;

                // Start with nested pre scrolling
                if (this.dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset))
                {
                    // Whatever the parent used up front is removed. For example, deltaY 20 with 8
                    // consumed leaves 12 for the WebView.
                    deltaY -= this.scrollConsumed[1];
                    trackedEvent.offsetLocation(0.0F, this.scrollOffset[1]);
                    this.nestedOffsetY += this.scrollOffset[1];
                }

                // Scroll WebView if necessary and scroll parent if scrolling is unconsumed
                final int oldY = this.getScrollY();
                // Removing the view's own shift keeps the next delta from counting that shift as
                // finger movement.
                this.lastMotionY = y - this.scrollOffset[1];
                // Scrolling is clamped at the top only. For example, scrollY 5 and deltaY -12 give
                // newScrollY 0, dyConsumed -5 and dyUnconsumed -7.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                // The part the WebView could not take, such as the -7 at the top, is offered to
                // the parent.
                if (this.dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset))
                {
                    // Scrolling is unconsumed, so we'll need to track some things
                    this.lastMotionY -= this.scrollOffset[1];
                    trackedEvent.offsetLocation(0.0F, this.scrollOffset[1]);
                    this.nestedOffsetY += this.scrollOffset[1];
                }

                // Force Super Class to consume event
                handled = super.onTouchEvent(trackedEvent);
                break;
            }

            case MotionEvent.ACTION_DOWN:
                this.lastMotionY = y;
                // Each gesture asks for a vertical nested-scroll parent on ACTION_DOWN.
                this.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                handled = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_UP:
            // Lifting, cancelling, or adding or removing a finger ends the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                this.stopNestedScroll();
                handled = super.onTouchEvent(event);
                break;
            }

            // Other actions return false without reaching WebView.
            default:
                break;
        }

        // The copy is released once the event has been handled, whatever its action.
        trackedEvent.recycle();
        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(final boolean enabled)
    {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(final int axes)
    {
        return this.childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll()
    {
        this.childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
