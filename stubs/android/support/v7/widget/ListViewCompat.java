// Stand-in for appcompat's ListViewCompat (gone from appcompat 28), the base class of rey material's
// ListView (the drop-down list of its Spinner): a ListView with the constructors and helpers it calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewCompat extends ListView {
    public ListViewCompat(Context context) {
        super(context);
    }

    public ListViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Whether items show their pressed state in touch mode; a subclass may say so. */
    protected boolean touchModeDrawsInPressedStateCompat() {
        return false;
    }

    /** The first enabled position from position towards lookDown, or INVALID_POSITION. */
    public int lookForSelectablePosition(int position, boolean lookDown) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || isInTouchMode()) return INVALID_POSITION;
        while (position >= 0 && position < adapter.getCount() && !adapter.isEnabled(position)) {
            position += lookDown ? 1 : -1;
        }
        return position >= 0 && position < adapter.getCount() ? position : INVALID_POSITION;
    }

    /** Height of the items from startPosition to endPosition (-1: the last) with padding and dividers, at most maxHeight. */
    public int measureHeightOfChildrenCompat(int widthMeasureSpec, int startPosition, int endPosition, int maxHeight,
                                             int disallowPartialChildPosition) {
        ListAdapter adapter = getAdapter();
        int height = getListPaddingTop() + getListPaddingBottom();
        if (adapter == null) return height;
        int divider = getDivider() != null ? getDividerHeight() : 0;
        int last = endPosition == -1 ? adapter.getCount() - 1 : endPosition;
        View child = null;
        int viewType = -1;
        for (int i = startPosition; i <= last; i++) {
            if (adapter.getItemViewType(i) != viewType) child = null;
            viewType = adapter.getItemViewType(i);
            child = adapter.getView(i, child, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            child.measure(widthMeasureSpec, lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += (i > startPosition ? divider : 0) + child.getMeasuredHeight();
            // disallowPartialChildPosition is ignored in this stub, so reaching maxHeight always
            // returns maxHeight; Android's ListView height measurement can instead return the
            // height of the rows before the one that would be cut off, when that argument allows
            // it.
            if (height >= maxHeight) return maxHeight;
        }
        return height;
    }
}
