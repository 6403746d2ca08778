/*
 * LinearLayout that reads an animation duration from its XML attributes and loads a fade animation
 * when it is constructed. Its AnimationListener sets the panel to GONE when an animation it is
 * attached to ends, so the view leaves the layout instead of only turning invisible. SavedState
 * carries a single int through a Parcel after the base view state.
 */
package com.mivorio.dev689882.app761068;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationStart(Animation animation) {
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.SlidingPanel, 0, 0);
		// The default of 300 matches the field initializer, so a
		// missing attribute leaves the value unchanged.
		duration = styledAttrs.getInt(R.styleable.SlidingPanel_android_duration, 300);
		// The TypedArray is a pooled object, so it is recycled right after the duration is read
		// and must not be used again.
		styledAttrs.recycle();

		// The fade animation from R.anim.fade is loaded once here and kept for the view's
		// lifetime.
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState {
		int value;

		private SavedState(Parcel in) {
			super(in);
			value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The int is written after the base state and read back in that same order in the
			// Parcel constructor; changing only one side breaks restoring.
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		/**
		 * Android looks up this static CREATOR field to rebuild SavedState objects from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
