// Stand-in for the RotateLoading view library, which no registry serves: only the members the app calls.
package com.victor.loading.rotate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class RotateLoading extends ProgressBar {

    private boolean started;

    public RotateLoading(Context context) {
        this(context, null);
    }

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void start() {
        started = true;
        setVisibility(VISIBLE);
    }

    public void stop() {
        started = false;
        setVisibility(GONE);
    }

    public boolean isStart() {
        return started;
    }
}
