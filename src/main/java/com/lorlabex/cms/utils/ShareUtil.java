/*
 * Picks share targets among the installed apps and builds the explicit intent for each.
 * getShareTargetInfo asks the package manager for activities that take ACTION_SEND of text or
 * images, and keeps only those of the listed packages. createShareIntent aims ACTION_SEND at one
 * chosen activity and attaches a file through a content uri when one is given. An ActivityInfo
 * returned by the first method is what the second method takes.
 */
package com.lorlabex.cms.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.lorlabex.tools.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the installed apps that KGShareView can share to, and builds the intents it starts.
 */
public class ShareUtil {

    // the packages KGShareView has a channel for; of WeChat only its two share activities
    private static final List<String> TARGETS = Arrays.asList("com.tencent.mm", "com.sina.weibo",
            "com.twitter.android", "com.facebook.katana", "com.vkontakte.android", "com.kakao.story",
            "jp.naver.line.android");
    /**
     * These are activity class names, checked only for the com.tencent.mm package; its other
     * ACTION_SEND activities are dropped.
     */
    private static final List<String> WECHAT_TARGETS = Arrays.asList(
            "com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI");

    /**
     * The activities that take a shared text, or a picture when withImage; never null.
     */
    public static List<ActivityInfo> getShareTargetInfo(Context context, boolean withImage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(withImage ? "image/*" : "text/plain");
        List<ActivityInfo> targets = new ArrayList<>();
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : list) {
            ActivityInfo info = resolveInfo.activityInfo;
            // A target passes when its package is in TARGETS and, for com.tencent.mm, its activity
            // is in WECHAT_TARGETS. An activity of an unlisted package never passes.
            if (TARGETS.contains(info.packageName)
                    && (!"com.tencent.mm".equals(info.packageName) || WECHAT_TARGETS.contains(info.name))) {
                targets.add(info);
            }
        }
        return targets;
    }

    public static Intent createShareIntent(Context context, ActivityInfo info, String mimeType,
                                           String subject, String text, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Setting the component makes the system start this one activity directly instead of
        // showing a chooser.
        intent.setComponent(new ComponentName(info.packageName, info.name));
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (file != null) {
            intent.putExtra(Intent.EXTRA_STREAM, FileUtil.getUriForFile(context, file));
            // Grants the receiving activity read access to the uri from FileUtil.getUriForFile.
            // Without a file, neither the stream nor the grant is added.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }
}
