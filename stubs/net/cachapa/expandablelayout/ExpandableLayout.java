/*
 * Stand-in for net.cachapa.expandablelayout.ExpandableLayout, which no registry here serves: a
 * container that is collapsed (hidden) at first, with expand() showing its content and collapse()
 * hiding it, without the animation. Only the members this app uses.
 */
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void expand() {
        setVisibility(VISIBLE);
    }

    public void collapse() {
        setVisibility(GONE);
    }
}
