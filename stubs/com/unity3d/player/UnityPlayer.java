package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player view (com.unity3d.player.UnityPlayer): a plain view with the members
 * the SDK calls. UnitySendMessage prints each message and keeps them in order for tests to read.
 */
public class UnityPlayer extends FrameLayout {

    /** The host activity, set when the player is created, as Unity does. */
    public static Activity currentActivity;

    private static final List<String[]> messages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /** Unity's message to a game object's method; here printed and kept. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
        synchronized (messages) {
            messages.add(new String[] {gameObject, method, message});
        }
    }

    /** The messages sent so far, each {gameObject, method, message}, in order. */
    public static List<String[]> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public static void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /** The engine takes every key and motion event it is given. */
    public boolean injectEvent(InputEvent event) {
        return true;
    }
}
