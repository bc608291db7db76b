/*
 * A view holder tied to a KGAdapter, whose T is the holder's own type so setAdapter can be
 * chained; onClick passes the click and layout position to the adapter's listener.
 */
package com.lorlabex.tools.widget.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class KGHolder<T> extends RecyclerView.ViewHolder {

    private KGAdapter adapter;

    public KGHolder(View iv) {
        super(iv);
    }

    public T setAdapter(KGAdapter adp) {
        adapter = adp;
        return (T) this;
    }

    public KGAdapter getAdapter() {
        return adapter;
    }

    /**
     * setAdapter must have been called first, because the adapter field is read without a null
     * check.
     */
    public void onClick(View v) {
        if (adapter.mItemClickListener != null) {
            adapter.mItemClickListener.onItemClick(this, v, getLayoutPosition());
        }
    }
}
