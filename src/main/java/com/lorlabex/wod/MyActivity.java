/*
 * A Unity player activity that adds a clipboard-copy method.
 */
package com.lorlabex.wod;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import com.lorlabex.sdk.KGUnityPlayerActivity;

public class MyActivity extends KGUnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void CopyToClipBoard(final Context activity, final String data) throws Exception {
        // The copy is posted to the UI thread so callers on other threads can use it, and the
        // method may return before the copy is done.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("data", data));
            }
        });
    }
}
