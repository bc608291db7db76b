/*
 * UI actions the verification flow triggers: auth input, success window, not-authenticated hint.
 */
package com.lorlabex.userverify;

public interface IKGHelper {

    void showAuthInputWindow();

    void showAuthSucceedWindow(String fpid, String name, String idCard);

    void showNotAuthHintView();
}
