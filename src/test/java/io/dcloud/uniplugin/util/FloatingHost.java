package io.dcloud.uniplugin.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * The host's part, which Android's service manager does and Robolectric leaves undone: it creates
 * the real FloatingService, delivers the started intent to its onStartCommand and hands the binder
 * from its onBind to the helper's bindService.
 */
final class FloatingHost {
    final Application app = RuntimeEnvironment.getApplication();
    final FloatingHelper helper;
    final FloatingService service;

    FloatingHost(FloatingHelper helper) {
        this.helper = helper;
        service = Robolectric.buildService(FloatingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FloatingService.class), service.onBind(null));
    }

    /** helper.prepare(), then the started intent and the binder are delivered. */
    FloatingHost prepare() {
        helper.prepare(app);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
        return this;
    }

    /** Runs the main looper for a second: posts, layout and animations. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The container in the overlay window, or null when no window is shown. */
    FloatingContainer window() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager())).getViews()) {
            if (view instanceof FloatingContainer) return (FloatingContainer) view;
        }
        return null;
    }

    Point screen() {
        Point size = new Point();
        windowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) window().getLayoutParams();
    }

    private WindowManager windowManager() {
        return (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    }
}
