/*
 * Called when a KG view closes, with whatever data it hands back.
 */
package com.lorlabex.tools.widget;

public interface OnKGViewClosedListener {

    void onClosed(Object data);
}
