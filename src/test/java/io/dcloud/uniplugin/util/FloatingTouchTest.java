/*
 * Each test collapses the window to its bubble, then dispatches down, move and up events straight
 * into the container. It checks the layout params, the translation and the operate mask. The
 * drawer provider adds a real panel and records resumeRender, so that docking at the edge can be
 * told apart from a plain snap to a side.
 */
package io.dcloud.uniplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uni.dcloud.io.uniplugin_module.R;

/** Tapping and dragging the bubble, and the edge drawer. */
@RunWith(RobolectricTestRunner.class)
public class FloatingTouchTest {
    /**
     * Only the drawer provider's resumeRender sets this; the tests expect it after the docked
     * bubble is tapped open.
     */
    private boolean resumed;
    /**
     * Unlike the plain provider, this one returns a panel, so docking at the edge has a mask to
     * show.
     */
    private final SimpleFloatingProvider drawerProvider = new SimpleFloatingProvider(null, null) {
        @Override
        protected OperateMaskPanel onCreatePanel(Context context) {
            return new SimpleOperatePanel(context, null);
        }

        @Override
        public void resumeRender() {
            resumed = true;
        }
    };
    /**
     * Set by bubble and used by touch, mask and the assertions, so bubble must run first in each
     * test.
     */
    private FloatingHost host;

    /** Shows the provider's panel and collapses it to the bubble, which slides to the left edge. */
    private FloatingContainer bubble(SimpleFloatingProvider provider) {
        host = new FloatingHost(new FloatingHelper.Builder().useProvider(provider).build());
        host.helper.showFloat();
        host.prepare();
        host.window().findViewById(R.id.ll_title).performClick();
        FloatingHost.idle();
        return host.window();
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // The event is recycled right after dispatch, so the container must not keep a reference
        // to it.
        host.window().dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        // A single move jumps straight to the target, then idling lets the snap or dock animation
        // finish.
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
        FloatingHost.idle();
    }

    private View mask() {
        return host.window().getOperateMask();
    }

    @Test
    public void tapExpandsTheBubble() {
        FloatingContainer window = bubble(new SimpleFloatingProvider(null, null));
        // A down and an up only two pixels apart still count as a tap.
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 22, 21);

        assertEquals(View.GONE, window.findViewById(R.id.iv_appIcon).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.rl_main).getVisibility());
    }

    @Test
    public void dragMovesTheWindowThenSnapsToTheNearerSide() {
        bubble(new SimpleFloatingProvider(null, null));
        int startX = host.params().x;
        int startY = host.params().y;
        touch(MotionEvent.ACTION_DOWN, 20, 200);
        // Moving 200 pixels right and 50 pixels up shifts x by -200 and y by -50.
        touch(MotionEvent.ACTION_MOVE, 220, 150);
        // x counts from the right: a finger moving right lowers it.
        assertEquals(startX - 200, host.params().x);
        assertEquals(startY - 50, host.params().y);

        // Released nearer the right side, the bubble settles 10 pixels in from the right. The drag
        // back ends at the screen width minus 10.
        touch(MotionEvent.ACTION_UP, 220, 150);
        FloatingHost.idle();
        assertEquals(10, host.params().x);

        drag(220, 150, 20, 150);
        assertEquals(host.screen().x - 10, host.params().x);
    }

    @Test
    public void dragKeepsTheWindowBetweenTheTopAndBottomMargins() {
        FloatingContainer window = bubble(new SimpleFloatingProvider(null, null));
        touch(MotionEvent.ACTION_DOWN, 20, 200);
        // Far upward moves stop at y 100. Far downward moves stop at the height minus the window's
        // height minus 140, so a 470-pixel screen with a 50-pixel window stops at 280.
        touch(MotionEvent.ACTION_MOVE, 20, -500);
        assertEquals(100, host.params().y);

        touch(MotionEvent.ACTION_MOVE, 20, 2000);
        assertEquals(host.screen().y - window.getMeasuredHeight() - 140, host.params().y);
    }

    @Test
    public void releasePastTheEdgeDocksAndATapOpensTheDrawer() {
        FloatingContainer window = bubble(drawerProvider);
        // The first drag takes the bubble to the right side, x 10.
        drag(20, 200, 320, 200);
        assertEquals(10, host.params().x);

        // A 40-pixel push toward the right edge with no vertical travel docks it. x becomes 0 and
        // the content shifts right by 72% of its width, 72 pixels for a 100-pixel window. The mask
        // shows with its arrow unrotated, and rendering has not resumed yet.
        drag(20, 200, 60, 200);
        assertEquals(0, host.params().x);
        assertEquals(window.getMeasuredWidth() * 0.72f, window.getTranslationX(), 0.01f);
        assertTrue(window.isOperateMaskShown());
        assertEquals(0f, ((FrameLayout) mask()).getChildAt(0).getRotation(), 0f);
        assertFalse(resumed);

        // A tap on the docked bubble undocks it: the mask goes, the translation returns to 0, x
        // lands at 20 and resumeRender is called.
        touch(MotionEvent.ACTION_DOWN, 20, 200);
        touch(MotionEvent.ACTION_UP, 20, 200);
        FloatingHost.idle();
        assertEquals(View.GONE, mask().getVisibility());
        assertEquals(0f, window.getTranslationX(), 0f);
        assertEquals(20, host.params().x);
        assertTrue(resumed);
    }

    @Test
    public void releasePastTheEdgeThatAlsoMovedVerticallyDoesNotDock() {
        FloatingContainer window = bubble(drawerProvider);
        drag(20, 200, 320, 200);

        // The same push with 30 pixels of vertical travel is a plain drag, so the mask stays
        // hidden and x ends at 20.
        drag(20, 200, 60, 170);
        assertEquals(View.GONE, mask().getVisibility());
        assertEquals(0f, window.getTranslationX(), 0f);
        assertEquals(20, host.params().x);
    }

    @Test
    public void arrowTurnsAndSitsOnTheInnerEdgeForEachSide() {
        SimpleOperatePanel panel = new SimpleOperatePanel(RuntimeEnvironment.getApplication(), null);
        View arrow = panel.getChildAt(0);
        assertNotNull(((ImageView) arrow).getDrawable());
        // Each row holds isRightSide, expand and the rotation. The arrow turns 180 exactly when
        // both flags are equal. It sits at START on the right side and at END on the left, the
        // inner edge.
        float[][] expected = {{1, 0, 0}, {1, 1, 180}, {0, 0, 180}, {0, 1, 0}};
        for (float[] c : expected) {
            panel.updatePanel(c[0] == 1, c[1] == 1);
            assertEquals(c[2], arrow.getRotation(), 0f);
            assertEquals((c[0] == 1 ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL,
                    ((FrameLayout.LayoutParams) arrow.getLayoutParams()).gravity);
        }
    }

    @Test
    public void containerTakesAViewFromItsOldParent() {
        Context context = RuntimeEnvironment.getApplication();
        FloatingContainer container = new FloatingContainer(context, null);
        container.addView(new View(context));
        FrameLayout oldParent = new FrameLayout(context);
        View content = new View(context);
        oldParent.addView(content);

        // addContent detaches the view from its old parent and replaces the child the container
        // already had.
        container.addContent(content);
        assertEquals(0, oldParent.getChildCount());
        assertEquals(1, container.getChildCount());
        assertSame(content, container.getChildAt(0));
    }
}
