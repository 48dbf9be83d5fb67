/*
 * Supplies the floating window's content. Subclasses build the view and the edge panel, and the
 * provide methods cache what they build. The other abstract hooks cover attaching, detaching, the
 * click jump, pausing and resuming rendering, and rendering new voice lists. The slide callback is
 * only stored here, for subclasses to use.
 */
package io.dcloud.uniplugin.util;

import android.content.Context;
import android.view.View;

/**
 * 悬浮窗内容提供者，视图和操作面板各创建一次并保留，直到 performDestroy
 */
public abstract class BaseFloatingProvider {

    protected FloatingService.SlideCallback slideCallback;

    private View view;
    private OperateMaskPanel panel;

    public View provideView(Context context) {
        if (view == null) {
            view = onCreateView(context);
        }
        return view;
    }

    /**
     * onCreatePanel may give null; it is asked again on the next call.
     */
    public OperateMaskPanel providePanel(Context context) {
        if (panel == null) {
            panel = onCreatePanel(context);
        }
        return panel;
    }

    public void performDestroy() {
        // onDestroy runs while both caches are still held; clearing them afterwards makes the next
        // provide call build new instances.
        onDestroy();
        view = null;
        panel = null;
    }

    public void setSlideCallback(FloatingService.SlideCallback slideCallback) {
        this.slideCallback = slideCallback;
    }

    protected abstract View onCreateView(Context context);

    protected abstract OperateMaskPanel onCreatePanel(Context context);

    protected abstract void onDestroy();

    public abstract void onAttachedToWindow();

    public abstract void onDetachedFromWindow();

    public abstract void jump();

    public abstract void resumeRender();

    public abstract void pauseRender();

    public abstract void render(AudioSet audio);
}
