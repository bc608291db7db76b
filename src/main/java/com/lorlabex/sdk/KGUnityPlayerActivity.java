/*
 * Unity host activity that creates a UnityPlayer as its whole content view and, in each lifecycle
 * step, calls KGActivityLifecycle and KGSDK, pausing, resuming and quitting the player along the
 * way. New intents are stored with setIntent before KGSDK sees them. Intents carrying a Firebase
 * message are written on a background thread to Firebase's C++ messaging layer. Key, touch and
 * generic motion events are injected into the player, and KGWindowManager can swallow the back
 * key.
 */
package com.lorlabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.MessageWriter;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGPermissions;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.ThreadPools;
import com.unity3d.player.UnityPlayer;

public class KGUnityPlayerActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /** UnityPlayer对象 */
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // 请求隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 如果不为空，则退出引擎
        if (mUnityPlayer != null)
        {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        // The title feature is requested before super.onCreate and setContentView, since Android
        // accepts window features only before content is added.
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);

        // 设置当前的Activity
        KGTools.setCurrentActivity(this);

        // The SDK lifecycle runs before the player exists, so KGSDK and its listeners already hold
        // this activity when Unity starts.
        KGActivityLifecycle.instance().onCreated(this, savedInstanceState);
        KGSDK.getInstance().onCreate(this);

        // 创建UnityPlayer
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);

        // UnityPlayer焦点
        mUnityPlayer.requestFocus();

        // Android 9.0 API 28 安全刘海
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Short-edges cutout mode lets the player draw into the display cutout on API 28 and
            // later; older versions skip this because the field is absent there.
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        // setIntent comes first so getIntent in the following onResume, which Android calls after
        // onNewIntent, returns this intent's extras and action.
        setIntent(intent);
        KGSDK.getInstance().onNewIntent(intent);

        // Firebase Messaging
        if (intent != null) {
          final Bundle extras = intent.getExtras();
          // Without extras there is no message to write, so the method ends here.
          if (extras == null) {
            return;
          }

          final RemoteMessage msg = new RemoteMessage(extras);
          // Only extras carrying both a sender and a message ID count as a Firebase message. The
          // write runs off the UI thread, and any failure is only logged.
          if ((msg.getFrom() != null) && (msg.getMessageId() != null)) {
            ThreadPools.getInstance().start(new Runnable() {
              @Override
              public void run() {
                try {
                  MessageWriter.defaultInstance().writeMessage(getApplicationContext(), msg, true, intent.getData());
                } catch (Exception exception) {
                  KGLog.e("[sdk-log]", "[KGUnityPlayerActivity|onNewIntent]==> write message failed", exception);
                }
              }
            });
          }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        KGSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // Analyze the result of permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to KGPermissions; KGSDK.onRequestPermissionResult is not called
        // from this class.
        KGPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // 设置当前的Activity
        KGTools.setCurrentActivity(this);

        // Runs after the current activity is set, so KGSDK.onStart and its listeners see this
        // activity.
        KGActivityLifecycle.instance().onStarted(this);
        KGSDK.getInstance().onStart(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The player pauses after the framework pause and before the SDK marks the app as in the
        // background.
        mUnityPlayer.pause();

        KGActivityLifecycle.instance().onPaused(this);
        KGSDK.getInstance().onPause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        KGActivityLifecycle.instance().onStopped(this);
        KGSDK.getInstance().onStop(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The player resumes before KGSDK.onResume delivers deep links and notification payloads.
        mUnityPlayer.resume();

        KGActivityLifecycle.instance().onResumed(this);
        KGSDK.getInstance().onResume(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        KGActivityLifecycle.instance().onDestroyed(this);
        KGSDK.getInstance().onDestroy(this);

        // The player quits last, after the SDK and its listeners have handled destroy.
        mUnityPlayer.quit();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // Only the critical running level reaches the player; lower trim levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    // When Configuration changes, onConfigurationChanged is called.
    // We need to pass new configuration to player.
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only the player receives the new configuration; KGSDK.onConfigurationChanged is not
        // called here.
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events bypass onKeyDown and onKeyUp, so they are injected here; all
        // other keys take normal dispatch to the handlers below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is swallowed only on key-down; the matching key-up still reaches the player through
        // onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK && KGWindowManager.isConsumeBackPressed())
        {
            return true;
        }
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }
}
