/*
 * Presents a bottom share sheet: a white panel holding a grid of share-target activities, laid
 * over a transparent full-screen view. The caller fills it with setShareData, then showShareView
 * slides it up into the activity's content view unless a window for this class is already
 * registered. Each cell shows a target's icon and label. Tapping a cell builds a share intent
 * through ShareUtil according to the target's package, launches it, closes the sheet and reports
 * the channel tag to the closed listener. A tap that reaches this view outside a grid item only
 * closes the sheet.
 */
package com.lorlabex.cms.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlabex.cms.R;
import com.lorlabex.cms.utils.ShareUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.tools.widget.OnKGViewClosedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KGShareView extends KGViewGroup implements AdapterView.OnItemClickListener {

    /**
     * Only onItemClick calls this listener; closing by an outside tap never reaches it.
     */
    private OnKGViewClosedListener         mClosedViewListener;

    /**
     * The title, text and file come from setShareData and are read only when an item is clicked;
     * shareFile goes only to the branches that pass it.
     */
    private String                         shareTitle;
    private String                         shareContent;
    private File                           shareFile;

    /**
     * Backs the grid adapter; setShareData refills this same list in place, so the adapter keeps
     * its single reference.
     */
    private List<ActivityInfo> mData           = new ArrayList<ActivityInfo>();

    /**
     * Skips with a warning log when KGWindowManager already returns a window for this class.
     * Posting lets content.getHeight() return the laid-out height, so the animation starts one
     * full content height below and slides up over 200 ms.
     */
    public static void showShareView(final Activity activity, final KGShareView shareView) {
        if (KGWindowManager.getNativeWindow(KGShareView.class) == null) {
            final ViewGroup content = KGTools.getActivityContentView(activity);
            content.post(new Runnable() {
                @Override
                public void run() {
                    Animation anim = new TranslateAnimation(0, 0, content.getHeight(), 0);
                    anim.setDuration(200);
                    anim.setRepeatCount(0);
                    anim.setFillAfter(false);
                    shareView.startAnimation(anim);
                    content.addView(shareView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    KGLog.d("[sdk-log-cms]", "[KGShareView | showShareView] ==> create share window succeed");
                }
            });
        }
        else {
            KGLog.w("[sdk-log-cms]", "[KGShareView | showShareView] ==> already created share window, do not create again");
        }
    }


    public KGShareView(final Activity activity) {
        super(activity);

        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(Color.TRANSPARENT);

        // Sizes the panel to fit whole columns. Example, if dp2px gives 330, 90 and 6 px on a 1080
        // px wide screen: vW is 972, columnCount gets 882 and settles on 2 columns (3 × 330 = 990
        // is too wide), and realW = 330 × 2 + 90 + 6 = 756.
        int normalSize = UIUtil.dp2px(activity, 110);
        final int padding = UIUtil.dp2px(activity, 30);
        double vW = UIUtil.scWidth() * 0.9d;
        int columnsW = UIUtil.dp2px(activity, 2);
        final int columns = columnCount(normalSize, (int) vW - padding, 5);
        int realW = normalSize * columns + padding + columnsW;
        LinearLayout root = new LinearLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        root.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(realW, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rp.topMargin = UIUtil.dp2px(activity, 50);
        addView(root, rp);

        GridView gridView = new GridView(activity);
        gridView.setCacheColorHint(Color.TRANSPARENT);
        gridView.setClipToPadding(false);
        gridView.setColumnWidth(UIUtil.dp2px(activity, 120));
        gridView.setHorizontalFadingEdgeEnabled(false);
        gridView.setVerticalFadingEdgeEnabled(false);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        int hp = UIUtil.dp2px(activity, 15);
        int tp = UIUtil.dp2px(activity, 20);
        gridView.setPadding(hp, tp, hp, tp);
        // Spacing between the fixed normalSize columns stretches evenly to fill the grid width.
        gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        gridView.setNumColumns(columns);
        gridView.setColumnWidth(normalSize);
        root.addView(gridView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public Object getItem(int position) {
                return mData.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled convertView keeps its Holder in its tag; only new cells build the
                // icon and two-line label views.
                Holder holder;
                if (convertView == null) {
                    LinearLayout root = new LinearLayout(activity);
                    convertView = root;
                    root.setOrientation(LinearLayout.VERTICAL);
                    root.setGravity(Gravity.CENTER_HORIZONTAL);
                    int normal = UIUtil.dp2px(activity, 110);
                    // Each cell is a fixed 110dp square, the same size columnCount used to fit the
                    // columns.
                    root.setLayoutParams(new AbsListView.LayoutParams(normal, normal));

                    int iconSize = UIUtil.dp2px(activity, 50);
                    int vPadding = UIUtil.dp2px(activity, 10);
                    ImageView iv_app_icon = new ImageView(activity);
                    iv_app_icon.setScaleType(ImageView.ScaleType.CENTER);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iconSize, iconSize);
                    llp.bottomMargin = vPadding;
                    llp.topMargin = vPadding;
                    root.addView(iv_app_icon, llp);

                    TextView tv_app_label = new TextView(activity);
                    tv_app_label.setLines(2);
                    tv_app_label.setTextColor(0xff666666);
                    tv_app_label.setTextSize(10);
                    tv_app_label.setGravity(Gravity.CENTER_HORIZONTAL);
                    root.addView(tv_app_label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                    holder = new Holder(iv_app_icon, tv_app_label);
                    convertView.setTag(holder);
                }
                else {
                    holder = (Holder) convertView.getTag();
                }

                // The icon and label are reloaded from the PackageManager on every bind, whether
                // the cell is new or recycled.
                PackageManager packageManager = activity.getPackageManager();
                ActivityInfo info = mData.get(position);
                holder.iv_app_icon.setImageDrawable(info.loadIcon(packageManager));
                // Two specific activity names get string-resource labels instead of the app's own
                // label.
                if ("com.tencent.mm.ui.tools.ShareImgUI".equals(info.name)) {
                    // 分享到微信好友
                    holder.tv_app_label.setText(R.string.kg_cms__wechat);
                }
                else if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(info.name)) {
                    // 分享到微信朋友圈
                    holder.tv_app_label.setText(R.string.kg_cms__wechat_moments);
                }
                else {
                    holder.tv_app_label.setText(info.loadLabel(packageManager));
                }
                return convertView;
            }
        });
        gridView.setOnItemClickListener(this);

        // Clicks that reach this full-screen view rather than a grid item close the sheet without
        // calling the listener.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeCurrentWindow();
            }
        });

    }

    /**
     * Recurses from maxColumns down and returns the first count whose total width fits realWidth,
     * so the caller's limit of 5 caps the grid; if even one column is too wide, it reaches 0,
     * which fits any non-negative width.
     */
    private int columnCount(int normalSize, int realWidth, int maxColumns) {
        if (normalSize * maxColumns <= realWidth) {
            return maxColumns;
        }
        return columnCount(normalSize, realWidth, maxColumns - 1);
    }

    public void setOnKGViewClosedListener(OnKGViewClosedListener listener) {
        this.mClosedViewListener = listener;
    }

    /**
     * Nothing happens if the view has no ViewGroup parent. The 200 ms slide toward the screen
     * height starts and the view is removed from its parent in the same posted run.
     * mClosedViewListener is not called here.
     */
    @Override
    public void closeCurrentWindow() {
        post(new Runnable() {
            public void run() {
                ViewParent parent = getParent();
                if (parent instanceof ViewGroup) {
                    Animation anim = new TranslateAnimation(0, 0, 0, UIUtil.scHeight());
                    anim.setDuration(200);
                    anim.setRepeatCount(0);
                    anim.setFillAfter(false);
                    startAnimation(anim);
                    ((ViewGroup) parent).removeView(KGShareView.this);
                }
            }
        });
    }

    /**
     * Replaces the share texts, file and target list. Call it before showShareView so the grid
     * lays out with this data, since nothing here notifies the adapter of changes.
     */
    void setShareData(String shareTitle, String shareContent,
                      File shareFile, List<ActivityInfo> data) {
        this.shareTitle = shareTitle;
        this.shareContent = shareContent;
        this.shareFile = shareFile;

        mData.clear();
        mData.addAll(data);
    }

    /**
     * Caches a cell's views in its convertView's tag, so rebinding skips creating them.
     */
    class Holder {
        ImageView iv_app_icon;
        TextView  tv_app_label;

        Holder(ImageView iv_app_icon, TextView tv_app_label) {
            this.iv_app_icon = iv_app_icon;
            this.tv_app_label = tv_app_label;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // 跳转到分享api
        Intent intent = null;
        // The intent is chosen by the clicked target's package name. Some branches send the title
        // and content joined by a space: a shareTitle of "Sale" and a shareContent of "50% off"
        // give "Sale 50% off".
        ActivityInfo info = mData.get(position);
        String packageName = info.packageName;
        Context context = getContext();
        String channel = null;
        // For this package only the two activity names labelled in getView produce an intent; any
        // other activity in it leaves both intent and channel null.
        if ("com.tencent.mm".equals(packageName)) {
            if ("com.tencent.mm.ui.tools.ShareImgUI".equals(info.name)) {
                // 微信好友
                channel = "wechat";
                String text = shareTitle + " " + shareContent;
                intent = ShareUtil.createShareIntent(context, info, "text/plain", shareTitle, text, null);
            }
            else if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(info.name)) {
                // 微信朋友圈
                channel = "wechat";
                String text = shareTitle + " " + shareContent;
                intent = ShareUtil.createShareIntent(context, info, "image/*", shareTitle, text, shareFile);
            }
        }
        else if ("com.sina.weibo".equals(packageName)) {
            channel = "weibo";
            String text = shareTitle + " " + shareContent;
            intent = ShareUtil.createShareIntent(context, info, "image/*, text/plain", shareTitle, text, shareFile);
        }
        else if ("com.twitter.android".equals(packageName)) {
            channel = "twitter";
            String text = shareTitle + " " + shareContent;
            intent = ShareUtil.createShareIntent(context, info, "image/*, text/plain", shareTitle, text, shareFile);
        }
        else if ("com.facebook.katana".equals(packageName)) {
            // This branch and the next two send shareContent alone as the text, with shareTitle
            // only as the title argument and no file.
            channel = "facebook";
            intent = ShareUtil.createShareIntent(context, info, "text/plain", shareTitle, shareContent, null);
        }
        else if ("com.vkontakte.android".equals(packageName)) {
            channel = "vk";
            intent = ShareUtil.createShareIntent(context, info, "text/plain", shareTitle, shareContent, null);
        }
        else if ("com.kakao.story".equals(packageName)) {
            channel = "kakaostory";
            intent = ShareUtil.createShareIntent(context, info, "text/plain", shareTitle, shareContent, null);
        }
        else if ("jp.naver.line.android".equals(packageName)) {
            channel = "line";
            String text = shareTitle + " " + shareContent;
            intent = ShareUtil.createShareIntent(context, info, "text/plain", shareTitle, text, null);
        }

        // A package outside these branches starts nothing, yet the sheet still closes and the
        // listener is still called.
        if (intent != null) {
            context.startActivity(intent);
        }
        closeCurrentWindow();

        if (mClosedViewListener != null) {
            // channel is null when no branch matched, so listeners must accept null.
            mClosedViewListener.onClosed(channel);
        }
    }

}
