/*
 * Checks that a click on a RecyclerView row reaches KGAdapter's item click listener with the
 * holder, the clicked view and its position. A small adapter shows three strings in TextViews, and
 * each holder forwards its item's clicks.
 */
package com.lorlabex.tools.widget.recyclerview;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KGAdapterTest {

    static class Adapter extends KGAdapter<KGHolder> {
        /**
         * Three rows, at positions 0 to 2.
         */
        final List<String> data = new ArrayList<>(Arrays.asList("wechat", "line", "vk"));

        @Override
        public List<?> getData() {
            return data;
        }

        @Override
        public KGHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView item = new TextView(parent.getContext());
            // setAdapter ties the holder to this adapter, so its onClick can reach the adapter's
            // listener.
            KGHolder<KGHolder> holder = new KGHolder<KGHolder>(item).setAdapter(this);
            // Routes the row's click into the holder.
            item.setOnClickListener(holder::onClick);
            return holder;
        }

        @Override
        public void onBindViewHolder(KGHolder holder, int position) {
            ((TextView) holder.itemView).setText(data.get(position));
        }
    }

    @Test
    public void clickedItemReportsItsHolderViewAndPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        Adapter adapter = new Adapter();
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Rows are only created once the list is measured and laid out, here at 320 x 400 px.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        List<String> clicks = new ArrayList<>();
        adapter.setOnItemClickListener((holder, view, position) ->
                clicks.add(position + " " + ((TextView) view).getText() + " " + (holder.itemView == view)));

        // The second child is position 1, "line", and the clicked view is the holder's itemView.
        list.getChildAt(1).performClick();
        assertEquals("[1 line true]", clicks.toString());
    }
}
