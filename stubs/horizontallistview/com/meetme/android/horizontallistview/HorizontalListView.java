// Stand-in for HorizontalListView (com.meetme.android.horizontallistview), a horizontal list library that cannot be
// had here: a working small replacement. An AdapterView<ListAdapter> that lays the adapter's views side by side
// (only those on screen, recycling the others), scrolls and flings with touch (GestureDetector + Scroller), reports
// taps on an item through performItemClick, and lays itself out anew when the adapter's data change.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /** Recycled item views, one list per view type. */
    private final List<List<View>> recycled = new ArrayList<List<View>>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    /** Scroll offset asked for (applied at the next layout). */
    private int nextX = 0;
    /** Largest scroll offset; known once the last item has been laid out. */
    private int maxX = Integer.MAX_VALUE;
    /** Adapter position of the first child, and its left edge in content coordinates. */
    private int firstPosition = 0;
    private int firstLeft = 0;
    private boolean dataChanged = false;
    private int selectedPosition = INVALID_POSITION;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    /**
     * This stub reads nothing from attrs beyond what AdapterView itself takes, so it sets and
     * draws no divider between items, unlike the library's HorizontalListView, which reads a
     * divider and its width from the layout XML.
     */
    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                nextX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                            && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        removeAllViewsInLayout();
        recycled.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        reset();
        nextX = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        int index = selectedPosition - firstPosition;
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    @Override
    public void setSelection(int position) {
        selectedPosition = position;
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return firstPosition + getChildCount() - 1;
    }

    private void reset() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            recycle(getChildAt(i), firstPosition + i);
        }
        removeAllViewsInLayout();
        firstPosition = 0;
        firstLeft = 0;
        maxX = Integer.MAX_VALUE;
        dataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null
                && adapter.getCount() > 0) {
            // wrap the height of the first item
            View child = obtainView(0);
            measureItem(child, heightMeasureSpec);
            int wanted = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            recycle(child, 0);
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height)
                    : wanted;
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (adapter == null) {
            return;
        }
        if (dataChanged || changed) {
            reset();
        }
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }
        if (nextX < 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX > maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }
        fill();
        if (nextX > maxX) {
            // the end of the data came before the asked offset (fewer items now)
            nextX = maxX;
            scroller.forceFinished(true);
            fill();
        }
        int x = firstLeft - nextX + getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childTop = getPaddingTop();
            child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        if (!scroller.isFinished()) {
            post(layoutRunnable);
        }
    }

    /** Adds the items that come on screen at offset nextX and removes those that left it. */
    private void fill() {
        int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int count = adapter.getCount();

        int rightEdge = firstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            rightEdge += getChildAt(i).getMeasuredWidth();
        }
        int position = firstPosition + getChildCount();
        while (rightEdge < nextX + visibleWidth && position < count) {
            View child = obtainView(position);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            if (getChildCount() == 1 && rightEdge <= nextX) {
                // wholly left of the screen: skip it
                removeViewInLayout(child);
                recycle(child, position);
                firstPosition = position + 1;
                firstLeft = rightEdge;
            }
            position++;
        }
        if (position >= count) {
            maxX = Math.max(0, rightEdge - visibleWidth);
        }

        while (firstLeft > nextX && firstPosition > 0) {
            View child = obtainView(firstPosition - 1);
            addAndMeasureChild(child, 0);
            firstPosition--;
            firstLeft -= child.getMeasuredWidth();
        }

        while (getChildCount() > 0 && firstLeft + getChildAt(0).getMeasuredWidth() <= nextX) {
            View child = getChildAt(0);
            firstLeft += child.getMeasuredWidth();
            removeViewInLayout(child);
            recycle(child, firstPosition);
            firstPosition++;
        }
        int lastLeft = rightEdge;
        while (getChildCount() > 0) {
            int last = getChildCount() - 1;
            View child = getChildAt(last);
            lastLeft = rightEdge - child.getMeasuredWidth();
            if (lastLeft < nextX + visibleWidth) {
                break;
            }
            removeViewInLayout(child);
            recycle(child, firstPosition + last);
            rightEdge = lastLeft;
        }
    }

    private View obtainView(int position) {
        int type = adapter.getItemViewType(position);
        View convertView = null;
        if (type >= 0 && type < recycled.size() && !recycled.get(type).isEmpty()) {
            List<View> views = recycled.get(type);
            convertView = views.remove(views.size() - 1);
        }
        return adapter.getView(position, convertView, this);
    }

    private void recycle(View child, int position) {
        if (adapter == null || position >= adapter.getCount()) {
            return;
        }
        int type = adapter.getItemViewType(position);
        if (type < 0) {
            return;
        }
        while (recycled.size() <= type) {
            recycled.add(new ArrayList<View>());
        }
        recycled.get(type).add(child);
    }

    private void addAndMeasureChild(View child, int index) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);
        measureItem(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
    }

    private void measureItem(View child, int parentHeightSpec) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        int heightSpec = getChildMeasureSpec(parentHeightSpec, getPaddingTop() + getPaddingBottom(),
                params.height);
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }
}
