/*
 * Drives the real-name verification dialogs in sequence: a notice that the guest time is used up,
 * the input form, and a reconfirm dialog showing the entered name and ID number. Each step builds
 * a fresh view and chains its setters before show. The reconfirm dialog's submit button passes the
 * values to KGApi.submitAuthInfo. showAuthSucceedWindow is not called here; it closes earlier
 * windows by class and then shows a success notice.
 */
package com.lorlabex.userverify.impl;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.userverify.IKGHelper;
import com.lorlabex.userverify.KGApi;
import com.lorlabex.userverify.views.InputUserInfoView;
import com.lorlabex.userverify.views.KGHintView;

public class KGHelper implements IKGHelper {

    @Override
    public void showNotAuthHintView() {
        KGHintView hintView = new KGHintViewImpl();
        hintView.setTitleText("实名认证提醒")
                .setMessage("您的游客体验时间已用完,请尽快进行实名认证")
                .setFirstBtnText("退出游戏")
                .setFirstBtnBackground("android_asset://kg-user-verify/sdk__pop_btn_2.png")
                .setFirstBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Kills this process and then calls System.exit, so both the exit button
                        // and the close button end the app instead of dismissing the notice.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                })
                .setSecondBtnText("前往认证")
                .setSecondBtnBackground("android_asset://kg-user-verify/sdk__pop_btn_1.png")
                .setSecondBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the input form; the notice itself is not closed here.
                        showAuthInputWindow();
                    }
                })
                .setCloseBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                })
                .show();
    }

    @Override
    public void showAuthInputWindow() {
        InputUserInfoView inputView = new InputUserInfoViewImpl();
        inputView.setFirstBtnText("确定")
                .setFirstBtnBackground("android_asset://kg-user-verify/sdk__pop_btn_1.png")
                .setFirstBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads both fields at click time, already trimmed by the getters, and
                        // passes them on as they are; the input view stays open behind the
                        // reconfirm dialog.
                        showReconfirmAuthWindow(inputView.getUserName(), inputView.getIdCardNum());
                    }
                })
                .show();
    }

    private void showReconfirmAuthWindow(String name, String idCard) {
        KGHintView hintView = new KGHintViewImpl();

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("姓名:");
        // s marks where the value starts, so the colour span covers only the value and not its
        // label; with the 3-character label and a 2-character name, the span is [3, 5).
        int s = ssb.length();
        ssb.append(name);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the newline, from picking up
        // the colour.
        ssb.setSpan(new ForegroundColorSpan(Color.rgb(0xe5, 0xae, 0x75)), s, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append('\n');
        ssb.append("身份证号码:");
        s = ssb.length();
        ssb.append(idCard);
        ssb.setSpan(new ForegroundColorSpan(Color.rgb(0xe5, 0xae, 0x75)), s, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append('\n').append('\n');
        ssb.append("实名信息设置成功后无法修改,请再次确认.");

        hintView.setTitleText("实名认证提醒")
                .setMessage(ssb)
                .setFirstBtnText("返回重填")
                .setFirstBtnBackground("android_asset://kg-user-verify/sdk__pop_btn_2.png")
                .setFirstBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes only this reconfirm dialog, which leaves the input form open to
                        // be edited again.
                        hintView.closeCurrentWindow();
                    }
                })
                .setSecondBtnText("确认提交")
                .setSecondBtnBackground("android_asset://kg-user-verify/sdk__pop_btn_1.png")
                .setSecondBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the dialog before submitting. A new KGApi is created for each
                        // submit, and nothing here waits on its result.
                        hintView.closeCurrentWindow();
                        KGApi api = new KGApi();
                        api.submitAuthInfo(name, idCard);
                    }
                })
                .show();
    }

    @Override
    public void showAuthSucceedWindow(String fpid, String name, String idCard) {
        // Closed by class because this method holds no reference to the input view it replaces,
        // nor to the not-verified notice under it.
        KGWindowManager.closeWindow(InputUserInfoView.class);
        // These closes run before the new hint view is created, so the success notice is not among
        // the windows they close.
        KGWindowManager.closeWindow(KGHintView.class);
        KGHintView hintView = new KGHintViewImpl();
        StringBuilder sb = new StringBuilder();
        // The message names the account by fpid.
        sb.append("您的账号").append(fpid);
        sb.append("实名信息已提交!\n\n");
        sb.append("您的实名信息已设置,感谢您对我们工作的支持和配合.");

        hintView.setTitleText("防沉迷提示")
                .setMessage(sb.toString())
                .setFirstBtnText("确认")
                .setFirstBtnBackground("android_asset://kg-user-verify/sdk__pop_btn_1.png")
                .setFirstBtnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hintView.closeCurrentWindow();
                    }
                }).show();
    }

}
