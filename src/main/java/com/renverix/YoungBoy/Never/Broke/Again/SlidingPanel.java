/*
 * A LinearLayout that reads its duration from the SlidingPanel XML attributes and loads the fade
 * animation when it is inflated. Its listener sets the panel to GONE when an animation it is
 * attached to ends. SavedState carries a visibility int through a Parcel.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean shown = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styled array must be recycled after the last read, and reading from it after recycle
        // is not allowed.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is not set.
        duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);
        typedArray.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Hides the panel once the animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };

    /**
     * The Parcel constructor and writeToParcel must use the same order: the superclass state
     * first, then the visibility int.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel pc) {
            super(pc);
            visibility = pc.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android rebuilds a SavedState from a Parcel through this static CREATOR field.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel pc) {
                return new SavedState(pc);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
