/*
 * Each test wraps a helper in a FloatingHost, using one provider whose onDestroy only counts
 * calls. It then checks the overlay window, the service and the application's bindings through
 * Robolectric shadows. The cases covered are first placement, foreground notifications, a repeated
 * prepare, a second helper built without a provider, and the service being destroyed directly.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import uni.dcloud.io.uniplugin_module.R;

/** Showing, the foreground notification, hiding and releasing. */
@RunWith(RobolectricTestRunner.class)
public class FloatingHelperTest {
    /**
     * JUnit makes a new test instance for every test, so this count starts at zero each time.
     */
    private int destroyed;
    private final SimpleFloatingProvider provider = new SimpleFloatingProvider(null, null) {
        @Override
        protected void onDestroy() {
            destroyed++;
        }
    };

    /**
     * Shows the window, then lets the host deliver the start and the binder, so the window is
     * already up when this returns.
     */
    private FloatingHost shown(FloatingHelper.Builder builder) {
        FloatingHost host = new FloatingHost(builder.useProvider(provider).build());
        host.helper.showFloat();
        return host.prepare();
    }

    @Test
    public void showBeforeTheBindIsReplayedIntoAnOverlayWindow() {
        FloatingHost host = new FloatingHost(new FloatingHelper.Builder()
                .useProvider(provider).jumpWhenClick(FloatingExample.class).build());
        host.helper.showFloat();
        // Before the binder arrives, showFloat is only recorded; prepare then replays it into a
        // real overlay.
        assertFalse(host.helper.isFloating());

        host.prepare();
        assertTrue(host.helper.isFloating());
        assertTrue(FloatingService.isAlive());
        assertSame(FloatingExample.class, host.service.getTargetClazz());
        // The container's first child is the provider's cached view, the same instance that
        // provideView returns.
        assertSame(provider.provideView(host.app), host.window().getChildAt(0));
        WindowManager.LayoutParams params = host.params();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(Gravity.TOP | Gravity.END, params.gravity);
        assertEquals(host.screen().x, params.x);
        // y is three fifths of the screen height, multiplied first. A 473-pixel height gives 283,
        // where dividing first would give 282.
        assertEquals(host.screen().y * 3 / 5, params.y);
    }

    @Test
    public void foregroundRunsWithTheGivenNotificationAndId() {
        Notification notification = new Notification.Builder(
                RuntimeEnvironment.getApplication(), "app").build();
        // The service goes foreground with the id and notification that were given to notify.
        FloatingHost host = shown(new FloatingHelper.Builder().foreground().notify(notification, 7));

        ShadowService service = shadowOf(host.service);
        assertEquals(7, service.getLastForegroundNotificationId());
        assertSame(notification, service.getLastForegroundNotification());
    }

    @Test
    public void foregroundWithoutNotificationUsesTheDefaultChannel() {
        FloatingHost host = new FloatingHost(new FloatingHelper.Builder().foreground().build());
        // A null notification makes the service build its own on the default channel, still under
        // id 5.
        host.helper.setNotification(5, null);
        host.prepare();

        ShadowService service = shadowOf(host.service);
        assertEquals(5, service.getLastForegroundNotificationId());
        assertEquals("floating_notification_channel",
                service.getLastForegroundNotification().getChannelId());
    }

    @Test
    public void prepareBindsOnlyWhileNoBinderIsHeld() {
        FloatingHost host = shown(new FloatingHelper.Builder());
        // A second prepare while the binder is held adds no second connection.
        host.helper.prepare(host.app);

        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void hiddenWindowShowsTheSameViewAgain() {
        FloatingHost host = shown(new FloatingHelper.Builder());
        View content = host.window().getChildAt(0);

        // Hiding removes the overlay but keeps the provider, so the next show reuses the same view
        // and destroy is never called.
        host.helper.hideFloatingWindow();
        FloatingHost.idle();
        assertNull(host.window());
        assertFalse(host.helper.isFloating());

        host.helper.showFloat();
        assertSame(content, host.window().getChildAt(0));
        assertEquals(0, destroyed);
    }

    @Test
    public void aHelperWithoutProviderShowsTheServiceProvider() {
        FloatingHost host = shown(new FloatingHelper.Builder());
        View content = host.window().getChildAt(0);
        host.helper.hideFloatingWindow();
        FloatingHost.idle();

        // A helper built without a provider, once prepared against the running service, shows the
        // view that the service already holds.
        FloatingHelper other = new FloatingHelper.Builder().build();
        other.prepare(host.app);
        FloatingHost.idle();
        other.showFloat();
        assertSame(content, host.window().getChildAt(0));
    }

    @Test
    public void releaseDestroysTheProviderAndClearsTheNotification() {
        FloatingHost host = shown(new FloatingHelper.Builder().foreground());
        View content = host.window().getChildAt(0);
        // Tapping the title on the entry screen collapses to the bubble and hides rl_main. A
        // visible rl_main after release therefore shows that the view was rebuilt, not restored.
        content.findViewById(R.id.ll_title).performClick();

        // Release destroys the provider once, stops the foreground state, removes the notification
        // and unbinds.
        host.helper.releaseAndClearNotify();
        FloatingHost.idle();
        assertNull(host.window());
        assertEquals(1, destroyed);
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertTrue(shadowOf(host.service).getNotificationShouldRemoved());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());

        host.helper.showFloat();
        View again = host.window().getChildAt(0);
        assertNotSame(content, again);
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_main).getVisibility());
    }

    @Test
    public void serviceDestroyRemovesTheWindowAndTheProvider() {
        FloatingHost host = shown(new FloatingHelper.Builder());

        // Destroying the service directly, bypassing the helper, also removes the window, destroys
        // the provider and clears isAlive.
        host.service.onDestroy();
        FloatingHost.idle();
        assertNull(host.window());
        assertEquals(1, destroyed);
        assertFalse(FloatingService.isAlive());
    }
}
