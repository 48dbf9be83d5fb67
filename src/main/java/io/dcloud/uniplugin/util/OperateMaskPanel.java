/*
 * Subclasses redraw in updatePanel for the docked side and the expanded state; the constructor
 * takes layout attributes, which may be null.
 */
package io.dcloud.uniplugin.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 停靠在屏幕边缘时盖在内容上的遮罩面板
 */
public abstract class OperateMaskPanel extends FrameLayout {

    public OperateMaskPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void updatePanel(boolean isRightSide, boolean expand);
}
