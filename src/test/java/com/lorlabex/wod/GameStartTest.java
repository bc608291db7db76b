/*
 * Tests the game activity on Robolectric. TestGame.start gives an ActivityController, and the
 * first test checks three things: KGSDK, KGTools and UnityPlayer all hold that same activity, a
 * UnityPlayer view sits first in the content view, and KGSDK reports the app in the foreground.
 * The controller then drives the lifecycle, and a Recorder registered with KGSDK logs each
 * forwarded callback in order. A second test copies text through the activity and reads it back
 * from the system clipboard.
 */
package com.lorlabex.wod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;

import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.sdk.TestGame;
import com.lorlabex.tools.KGTools;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void gameStartsTheSdkAndForwardsTheLifecycle() {
        ActivityController<MyActivity> game = TestGame.start(null);
        MyActivity activity = game.get();
        assertSame(activity, KGSDK.getInstance().getContext());
        assertSame(activity, KGTools.getActivity());
        assertSame(activity, UnityPlayer.currentActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertTrue(KGSDK.getInstance().isAppInForeground());

        // The recorder is registered only after setup, so create, start and the first resume are
        // not recorded; the expected list therefore begins with pause.
        final List<String> events = new ArrayList<>();
        KGSDK.getInstance().setActivityCallback(new Recorder(events));
        game.pause();
        // Pausing alone must flip the foreground flag that setup turned on.
        assertTrue(!KGSDK.getInstance().isAppInForeground());
        // newIntent is delivered before resume, so "newIntent" must come before "resume" in the
        // log.
        game.newIntent(new Intent(Intent.ACTION_VIEW)).resume();
        // Request code 7 is what Recorder writes as "result 7".
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
        game.pause().stop().destroy();
        // The expected text is List.toString of the names Recorder adds, so renaming a Recorder
        // entry or changing the call order above breaks this assertion.
        assertEquals("[pause, newIntent, resume, result 7, pause, stop, destroy]", events.toString());
    }

    @Test
    public void copyToClipBoardPutsTheText() throws Exception {
        MyActivity activity = TestGame.start(null).get();
        activity.CopyToClipBoard(activity, "invite 7F3K");
        // Idling the main looper runs anything CopyToClipBoard posted there before the clipboard
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite 7F3K", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Maps each IActivityCallback method to a short name in the shared list; entries never
     * triggered after registration, such as create or back, stay out of the expected string.
     */
    private static class Recorder implements IActivityCallback {
        private final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        public void onCreate() { events.add("create"); }
        public void onStart() { events.add("start"); }
        public void onResume() { events.add("resume"); }
        public void onPause() { events.add("pause"); }
        public void onStop() { events.add("stop"); }
        public void onRestart() { events.add("restart"); }
        public void onDestroy() { events.add("destroy"); }
        public void onNewIntent(Intent intent) { events.add("newIntent"); }
        public void onBackPressed() { events.add("back"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }
        public void onConfigurationChanged(Configuration newConfig) { events.add("configuration"); }
        public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) { events.add("permission"); }
    }
}
