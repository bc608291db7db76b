/*
 * Reports a click on a list item, with its holder, the clicked view and its position.
 */
package com.lorlabex.tools.widget.recyclerview;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(KGHolder holder, View view, int position);
}
