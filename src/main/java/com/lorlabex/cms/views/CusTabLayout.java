/*
 * Shows a row of CusTabView tabs built from a KGCMSConfig and tracks which one is selected.
 * setData must run first: it stores the config, resets the selection to the config's initial index
 * and rebuilds one child view per TabInfo, with this layout as each tab's click listener. A click
 * goes through onClick, which repaints every tab's selected state. Only when the index actually
 * changes does it notify the OnTabSelectedListener and report a BI event. When the screen
 * orientation changes, the tabs are rebuilt at a size recomputed from the new display metrics.
 */
package com.lorlabex.cms.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.lorlabex.cms.KGCMSConfig;
import com.lorlabex.cms.TabInfo;
import com.lorlabex.cms.utils.CmsBiUtil;

import java.util.ArrayList;
import java.util.List;

public class CusTabLayout extends LinearLayout implements CusTabView.OnClickListener {
    private KGCMSConfig    config;
    private OnTabSelectedListener tabSelectedListener;

    /**
     * Screen orientation last seen, not the LinearLayout's own orientation. onConfigurationChanged
     * compares against it so that other configuration changes skip the rebuild.
     */
    private int mOrientation;
    private List<CusTabView> tabViews;
    /**
     * Index of the selected tab. setData sets it from the config, and onClick and selectedTabView
     * update it.
     */
    private int currentTabIndex;
    private CmsBiUtil biUtil = new CmsBiUtil();

    public CusTabLayout(Context context) {
        super(context);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public CusTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public CusTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads config below, so setData must already have been called before any orientation
        // change arrives.
        int oldOrientation = mOrientation;
        mOrientation = newConfig.orientation;
        if (mOrientation != oldOrientation) {
            Context context = getContext();
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();

            // All tabs together take half the screen width, e.g. 1080 px wide with 2 tabs gives
            // 0.5 * 1080 / 2 = 270 px per tab.
            int tabWidth = (int)(0.5F * metrics.widthPixels / config.getTabInfos().size());
            Paint paint = new Paint();
            // The height is one 13sp text line plus 13dp above and 13dp below, plus 1 px to cover
            // truncation.
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13F, metrics);
            paint.setTextSize(textSize);
            // The 13dp padding is truncated to int before doubling, e.g. 39 px at density 3 adds
            // 78 px to the font's ascent-to-descent span.
            int tabHeight = (int)(paint.descent() - paint.ascent() + 2 * (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13F, metrics)) + 1;
            // Rebuilding resets the selection to the config's initial tab index, so the tab
            // selected before rotation is not kept.
            setData(config, tabWidth, tabHeight);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener){
        tabSelectedListener = listener;
    }

    public void setData(KGCMSConfig config, int tabWidth, int tabHeight) {
        this.config = config;
        this.currentTabIndex = config.getInitTabIndex();
        List<TabInfo> infos = config.getTabInfos();
        int length = infos.size();
        // The first call allocates the list; later calls drop the old children and list entries so
        // tabs are not duplicated.
        if (tabViews == null) {
            tabViews = new ArrayList<CusTabView>(length);
        }
        else {
            removeAllViews();
            tabViews.clear();
        }
        Context context = getContext();
        int position;
        for (int i = 0; i < length; i++) {
            TabInfo info = infos.get(i);
            boolean selected = currentTabIndex == i;
            // Only the first tab gets the left-side artwork; every later tab uses the right-side
            // shape.
            position = i == 0 ? CusTabView.POSITION_LEFT : CusTabView.POSITION_RIGHT;
            CusTabView view = new CusTabView(context, info, tabWidth, tabHeight, selected, position);
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tabViews.add(view);
            view.setOnClickListener(this);
        }
    }

    public CusTabView getTabView(int index){
        // Returns null before setData; after that, an out-of-range index throws from the list.
        return tabViews == null ? null : tabViews.get(index);
    }

    @Override
    public void onClick(View v) {
        CusTabView selectedView = null;
        int oldIndex = currentTabIndex;
        int length = tabViews.size();
        // Matches by identity and repaints each tab; updateSelected does nothing for tabs whose
        // state is unchanged.
        for (int i = 0; i < length; i++) {
            CusTabView view = tabViews.get(i);
            boolean selected = view == v;
            view.updateSelected(selected);
            if (selected) {
                currentTabIndex = i;
                selectedView = view;
            }
        }
        // If v is none of the tabs, every tab ends up unselected, currentTabIndex keeps its old
        // value and nothing is reported.
        if (selectedView == null) return;
        int newIndex = currentTabIndex;
        // Tapping the already selected tab stops here, with no callback or event.
        if (newIndex != oldIndex) {
            if(tabSelectedListener != null) {
                tabSelectedListener.onTabSelected(selectedView, newIndex);
            }
            // BI events are sent only for indices 0 and 1; later tabs are not reported.
            if(currentTabIndex == 0){
                biUtil.clickCmsTabView("news_click_event");
            }else if(currentTabIndex == 1){
                biUtil.clickCmsTabView("recommend_click_event");
            }
        }
    }

    /**
     * Same repaint as onClick but silent: no listener callback and no BI event. A view not in the
     * list deselects every tab and leaves currentTabIndex unchanged.
     */
    void selectedTabView(CusTabView view) {
        int length = tabViews.size();
        for (int i = 0; i < length; i++) {
            CusTabView tab = tabViews.get(i);
            boolean selected = view == tab;
            tab.updateSelected(selected);
            if (selected) {
                currentTabIndex = i;
            }
        }
    }

    public interface OnTabSelectedListener{
        void onTabSelected(CusTabView newTab, int newIndex);
    }
}
