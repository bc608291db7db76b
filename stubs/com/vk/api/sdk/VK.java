package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.internal.ApiCommand;

import java.util.Collection;

/**
 * Stand-in for VK SDK's VK entry point. login opens VK's login screen (action
 * com.vkontakte.android.action.SDK_AUTH) for result; onActivityResult reads its answer (the token
 * extras, see VKAccessToken); execute runs an API command on a worker thread and answers on the
 * main thread.
 */
public final class VK {

    public static final int VK_APP_AUTH_CODE = 282;

    private static VKApiManager apiManager;

    /**
     * The SDK reads the app's VK app id here; this stub ignores the context and only makes a new
     * API manager.
     */
    public static void initialize(Context context) {
        apiManager = new VKApiManager();
    }

    public static VKApiManager getApiManager() {
        return apiManager;
    }

    /**
     * Unlike the SDK, there is no web login fallback, so without the VK app this throws
     * ActivityNotFoundException.
     */
    public static void login(Activity activity, Collection<VKScope> scopes) {
        Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH").setPackage("com.vkontakte.android");
        intent.putExtra("scope", scopes.toString().toLowerCase());
        activity.startActivityForResult(intent, VK_APP_AUTH_CODE);
    }

    public static void logout() {
        if (apiManager != null) {
            apiManager.accessToken = null;
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != VK_APP_AUTH_CODE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            callback.onLoginFailed(VKAuthCallback.AUTH_CANCELED);
            return true;
        }
        VKAccessToken token = new VKAccessToken(data.getExtras());
        // The token lives only in memory here; the SDK also saves it.
        apiManager.accessToken = token.getAccessToken();
        callback.onLogin(token);
        return true;
    }

    public static <T> void execute(final ApiCommand<T> command, final VKApiCallback<? super T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = command.execute(apiManager);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(result);
                        }
                    });
                } catch (Exception e) {
                    final VKApiExecutionException error = e instanceof VKApiExecutionException
                            ? (VKApiExecutionException) e : new VKApiExecutionException(-1, "execute", e.toString());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.fail(error);
                        }
                    });
                }
            }
        }).start();
    }
}
