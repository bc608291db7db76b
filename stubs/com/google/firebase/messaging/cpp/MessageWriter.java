package com.google.firebase.messaging.cpp;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Firebase Unity plugin's MessageWriter, which stores a message in the app's
 * files for the game's side to read: here one JSON line per message, appended to
 * files/firebase-messages.
 */
public class MessageWriter {

    private static final MessageWriter DEFAULT = new MessageWriter();

    public static MessageWriter defaultInstance() {
        return DEFAULT;
    }

    public void writeMessage(Context context, RemoteMessage message, boolean notificationOpened, Uri linkUrl) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("from", message.getFrom());
            json.put("message_id", message.getMessageId());
            json.put("data", new JSONObject(message.getData()));
            json.put("notification_opened", notificationOpened);
            json.put("link", linkUrl == null ? null : linkUrl.toString());
        } catch (Exception e) {
            throw new IOException(e);
        }
        synchronized (DEFAULT) {
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "firebase-messages"), true)) {
                out.write((json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
