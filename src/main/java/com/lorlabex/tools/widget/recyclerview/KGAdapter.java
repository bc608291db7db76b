/*
 * A base RecyclerView adapter whose subclasses supply the backing list through getData(), from
 * which the item count is taken. It also holds the item-click listener, which KGHolder reads
 * directly to forward clicks.
 */
package com.lorlabex.tools.widget.recyclerview;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class KGAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Protected so that KGHolder, in the same package, can read it without the getter; it may be
     * null, and KGHolder checks for that.
     */
    protected OnItemClickListener mItemClickListener;

    /**
     * 设置item点击事件
     *
     * @param itemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    /**
     * 得到item监听
     *
     * @return {@link #mItemClickListener}
     */
    public OnItemClickListener getItemClickListener() {
        return mItemClickListener;
    }

    /**
     * 全部数据更新, 需子类实现 {@link #getData()}
     *
     * @param data
     */
    public void updateAllData(List<?> data) {
        // The list from getData() is cleared and refilled in place, so it must be mutable and be
        // the same instance getData() returns later; a null argument leaves it empty.
        List list = getData();
        list.clear();
        if (data != null)
            list.addAll(data);
    }

    /**
     * 需子类实现
     *
     * @return 数据源
     */
    public abstract List<?> getData();

    /**
     * The count is read from getData() on every call, so it follows in-place changes such as
     * updateAllData.
     */
    public int getItemCount() {
        return getData().size();
    }
}
