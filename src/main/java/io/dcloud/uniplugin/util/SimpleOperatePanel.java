/*
 * Draws a 30 by 30 pixel arrow inside the floating mask and turns it to match the panel's state.
 * updatePanel places the arrow on the edge away from the docked side, and rotates it 180 degrees
 * when switching between expanded and collapsed.
 */
package io.dcloud.uniplugin.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import uni.dcloud.io.uniplugin_module.R;

/**
 * 简单浮窗遮罩，显示一个方向箭头
 */
public final class SimpleOperatePanel extends OperateMaskPanel {

    private AppCompatImageView arrowImageView;

    public SimpleOperatePanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        arrowImageView = new AppCompatImageView(context);
        arrowImageView.setImageResource(R.drawable.icon_back);
        addView(arrowImageView, 30, 30);
    }

    @Override
    public void updatePanel(boolean isRightSide, boolean expand) {
        if (arrowImageView == null) return;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) arrowImageView.getLayoutParams();

        // Docked on the right, the arrow sits at the start edge, rotated 180 when expanded and 0
        // when collapsed. Docked on the left, both the edge and the rotations are mirrored.
        if (isRightSide){
            if (expand){
                arrowImageView.setRotation(180F);
            } else {
                arrowImageView.setRotation(0F);
            }
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        } else {
            if (expand){
                arrowImageView.setRotation(0F);
            } else {
                arrowImageView.setRotation(180F);
            }
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        }

        arrowImageView.setLayoutParams(params);
    }
}
