package tv.melsadex.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the in-read ad view of the ad SDK, whose ad service can't be reached here: a plain
 * view that loads nothing. A load gets no ad, so the view stays empty and gone.
 */
public class InReadAdView extends FrameLayout {

    private int pid;

    public InReadAdView(Context context) {
        super(context);
    }

    public InReadAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The placement the next load asks for.
     */
    public void setPid(int pid) {
        this.pid = pid;
    }

    public void load() {
        removeAllViews();
        setVisibility(GONE);
    }

    /**
     * Drops the shown ad before the view is bound to another placement.
     */
    public void clean() {
        removeAllViews();
    }

    public void release() {
        removeAllViews();
        pid = 0;
    }
}
