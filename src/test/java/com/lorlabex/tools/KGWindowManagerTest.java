/*
 * Drives KGWindowManager through windows shown with KGTools.showKGView on a Robolectric activity.
 * The tests cover lookup and closing by class, identifier and group, back-key handling on the top
 * window, lifecycle hooks, and a mask that closes itself on a timer. The manager's window list is
 * static, so it is emptied before each test.
 */
package com.lorlabex.tools;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.lorlabex.sdk.TestGame;

import com.lorlabex.tools.widget.KGMaskView;
import com.lorlabex.tools.widget.KGViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KGWindowManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Windows registered by earlier tests would otherwise still be counted here.
        KGWindowManager.cleanAllNativeWindow();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KGTools.setCurrentActivity(activity);
    }

    private <T extends KGViewGroup> T show(T window) {
        KGTools.showKGView(activity, window);
        return window;
    }

    @Test
    public void windowsAreFoundAndClosedByClassIdentifierAndGroup() {
        // Four windows are shown: plain with no identifier or group, a KGMaskView, gift with both
        // an identifier and group "cms", and news with only group "cms".
        KGViewGroup plain = show(new KGViewGroup(activity));
        KGMaskView mask = show(new KGMaskView(activity));
        KGViewGroup gift = new KGViewGroup(activity);
        gift.setWindowIdentifier("cms_gift");
        gift.setWindowGroup("cms");
        show(gift);
        KGViewGroup news = new KGViewGroup(activity);
        news.setWindowGroup("cms");
        show(news);
        assertEquals(4, KGWindowManager.getNativeWindowCount());
        assertSame(mask, KGWindowManager.getNativeWindow(KGMaskView.class));
        assertSame(gift, KGWindowManager.getNativeWindow("cms_gift"));
        // Three windows are exactly KGViewGroup. A lookup by that class returns news, the most
        // recently shown of them.
        assertSame(news, KGWindowManager.getNativeWindow(KGViewGroup.class));

        // Closing by class removes the window from its parent, marks it detached and drops it from
        // the registry.
        KGWindowManager.closeWindow(KGMaskView.class);
        assertNull(mask.getParent());
        assertTrue(mask.isDetached());
        assertNull(KGWindowManager.getNativeWindow(KGMaskView.class));

        // Closing group "cms" closes gift and news. plain has no group and stays attached.
        KGWindowManager.closeWindowsByGroup("cms");
        assertFalse(KGWindowManager.isContainsGroup("cms"));
        assertNotNull(plain.getParent());

        // The String overload closes by class name and takes the last window, leaving a count of
        // 0.
        KGWindowManager.closeWindow(KGViewGroup.class.getName());
        assertEquals(0, KGWindowManager.getNativeWindowCount());
        assertNull(plain.getParent());
    }

    @Test
    public void backKeyGoesToTheTopVisibleWindow() {
        // The back-key test uses the game activity from TestGame instead of the plain activity
        // made in setUp.
        activity = TestGame.start(null).get();
        KGViewGroup bottom = show(new KGViewGroup(activity));
        KGViewGroup top = show(new KGViewGroup(activity));
        // Back closes only the top window.
        back();
        assertNull(top.getParent());
        assertNotNull(bottom.getParent());

        // A window that is not cancelable stays open when back is pressed.
        bottom.setCancelable(false);
        back();
        assertNotNull(bottom.getParent());

        // an invisible window above is passed over
        bottom.setCancelable(true);
        // hidden is above bottom but invisible, so back skips it and closes bottom.
        KGViewGroup hidden = show(new KGViewGroup(activity));
        hidden.setVisibility(View.INVISIBLE);
        back();
        assertNotNull(hidden.getParent());
        assertNull(bottom.getParent());
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Runs main-looper work queued while the key event was handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void windowHearsPauseAndIsDestroyedOnceBeforeItsChildrenLeave() throws Exception {
        final List<String> calls = new ArrayList<>();
        // The overrides record the order in which the lifecycle hooks run.
        KGViewGroup window = new KGViewGroup(activity) {
            @Override
            protected void onPause() {
                calls.add("pause");
            }

            @Override
            protected void onDestroy() {
                calls.add("destroy, child attached=" + getChildAt(0).isAttachedToWindow());
            }

            @Override
            protected void onDetached() {
                calls.add("detached");
            }
        };
        window.addView(new View(activity));
        show(window);
        // The window is open, so it hears this pause.
        KGActivityLifecycle.instance().onPaused(activity);

        Thread worker = new Thread(window::closeCurrentWindow);
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        // A second close after the window is gone must not call onDestroy again.
        window.closeCurrentWindow();
        // A pause after closing must not reach the window: calls holds a single "pause".
        KGActivityLifecycle.instance().onPaused(activity);

        assertNull(window.getParent());
        // onDestroy runs while the child view is still attached, and onDetached runs after it.
        assertEquals("[pause, destroy, child attached=true, detached]", calls.toString());
    }

    @Test
    public void maskClosesItselfAfterItsSeconds() {
        KGMaskView mask = new KGMaskView(activity);
        // The mask is registered at once and closes after 3 s: it is still there at 2 s and gone
        // at 3 s.
        mask.showAndAutoClose(3);
        assertSame(mask, KGWindowManager.getNativeWindow(KGMaskView.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(mask.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(mask.getParent());
    }
}
