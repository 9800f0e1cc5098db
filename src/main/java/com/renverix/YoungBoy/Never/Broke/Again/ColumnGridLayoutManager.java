/*
 * A GridLayoutManager that, on large screens, raises the column count so that each column comes
 * close to a reference cell width, based on the RecyclerView's measured width. When the view is
 * attached, the count is recomputed from the count the manager was created with. If the view has
 * no width yet, a one-time global-layout listener recomputes the count after layout. The view is
 * held through a weak reference that is cleared on detach.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager
       extends GridLayoutManager
{
    /**
     * Weak, so the manager does not keep a detached view alive; computeSpanCount returns the hint
     * when the reference is empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
                            new WeakReference<RecyclerView>( null );
    protected int spanCount;
    public ColumnGridLayoutManager( Context ctx, int columnCount)
    {
        super( ctx, columnCount );
    }

    /**
     * Returns the hint unchanged when there is no view or the screen is not large; with width 0 it
     * also registers a listener and returns the hint for now. Example: width 1200, reference width
     * 600 and hint 2 give a cell of 300; 2 columns differ by 300, 3 by 100, 4 by 0, and 5 by 60,
     * which is larger than the previous 0, so the loop stops and 4 is returned.
     */
    protected final int computeSpanCount ( int spanCountHint )
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCountHint;

        int newSpanCount = spanCountHint;

        if (recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                                 new ColumnSpanListener (recyclerView) );
        }
        else
        {
            Context ctx = recyclerView.getContext();

            if (ScreenUtils.isLargeScreen( ctx ))
            {
                int recyclerViewWidth = recyclerView.getWidth();
                int cellApproxWidth = ScreenUtils.getReferenceWidth( ctx );

                cellApproxWidth /= spanCountHint;
                int spanCountIncrement = 0;
                // Limits the search to the hint plus 0 to 8 more columns.
                int maxSpanCountIncrement = 9;
                int minRemainingSpace = Integer.MAX_VALUE;
                int previousRemainingSpace = Integer.MAX_VALUE;

                // Try a few larger span counts and keep the one whose column
                // width comes closest to the approximate cell width.
                while (spanCountIncrement < maxSpanCountIncrement)
                {
                    int candidateSpanCount = spanCountHint + spanCountIncrement;
                    int columnWidth = recyclerViewWidth / candidateSpanCount;
                    int remainingSpace = Math.abs(
                                    columnWidth - cellApproxWidth );

                    if (remainingSpace < minRemainingSpace)
                    {
                        newSpanCount = candidateSpanCount;
                        minRemainingSpace = remainingSpace;
                    }
                    else if (remainingSpace > previousRemainingSpace )
                        break;

                    spanCountIncrement++;
                    previousRemainingSpace = remainingSpace;
                }
            }
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow( RecyclerView recyclerView )
    {
        super.onAttachedToWindow( recyclerView );

        // The reference has to be set before computeSpanCount, which reads it.
        recyclerViewRef = new WeakReference<RecyclerView>( recyclerView );
        int newSpanCount = computeSpanCount( spanCount);
        setSpanCount( newSpanCount );
    }

    @Override
    public void onDetachedFromWindow (RecyclerView recyclerView,
                                      RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow( recyclerView, recycler );

        // Clear the reference to the detached view.
        recyclerViewRef = new WeakReference<RecyclerView>( null );
    }

    @Override
    public void setSpanCount( int spanCount )
    {
        super.setSpanCount( spanCount );
        // Only the constructor's count is kept: every recomputation starts from it, so a view
        // attached again does not raise an already raised count.
        if ( 0 == this.spanCount )
            this.spanCount = spanCount;
    }

    /**
     * Holds a strong reference to the view only until the first layout, when it removes itself.
     */
    protected final class ColumnSpanListener
              implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnSpanListener( RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Remove the listener when executed the first time.
            // removeOnGlobalLayoutListener() exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(
                                                               this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
                                                               this);
            }

            GridLayoutManager lm = (GridLayoutManager) recyclerView.
                                                       getLayoutManager();
            // Starts again from the stored count; if the view has been detached in the meantime,
            // the reference is empty and the stored count is applied.
            lm.setSpanCount( computeSpanCount( spanCount ));
        }
    }
}
