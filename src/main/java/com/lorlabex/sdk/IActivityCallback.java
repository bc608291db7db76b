package com.lorlabex.sdk;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The host activity's events that KGSDK passes on to the sdk's helpers.
 */
public interface IActivityCallback
{
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onRestart();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onBackPressed();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
