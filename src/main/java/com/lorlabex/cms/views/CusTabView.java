/*
 * Draws one tab as a FrameLayout stack of four children: an edge piece, a rectangular body, a
 * centered title and a small red-dot marker. The constructor picks left or right artwork by
 * position and loads on and off drawables for edge and body. It positions the pieces with margins
 * so that edge and body together span tabWidth. CusTabLayout then drives the tab through
 * updateSelected, which swaps the stored drawables and text color, and through setHasRedDot, which
 * shows or hides the marker. Position must be POSITION_LEFT or POSITION_RIGHT, because only those
 * branches create the child views the other methods use.
 */
package com.lorlabex.cms.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorlabex.cms.KGCMS;
import com.lorlabex.cms.TabInfo;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.UIUtil;

public class CusTabView extends FrameLayout {
    public static final  int POSITION_LEFT   = -1;
    public static final  int POSITION_RIGHT  = 1;

    /**
     * Current selection state, compared by updateSelected to skip repaints that change nothing.
     */
    private boolean mIsSelected;

    private int selectColor;
    private int noSelectColor;

    /**
     * On and off drawables are loaded once here, so a selection change only swaps references.
     */
    private Drawable drawableEdgeOn;
    private Drawable drawableEdgeOff;
    private View     viewEdge;

    private Drawable drawableRectOn;
    private Drawable drawableRectOff;
    private View     viewRect;

    private TextView textView;

    private View viewRedDot;

    /**
     * init is the initial selected state; tabWidth and tabHeight are pixel sizes computed by
     * CusTabLayout.
     */
    CusTabView(Context context, TabInfo tabInfo, int tabWidth, int tabHeight, boolean init, int position) {

        super(context);
        mIsSelected = init;

        selectColor = UIUtil.getColor(context,"kg_cms__tab_text_selected");
        noSelectColor = UIUtil.getColor(context,"kg_cms__tab_text_no_selected");

        if (position == POSITION_LEFT) {
            drawableEdgeOn = UIUtil.getDrawable(context, "kg_cms__tab_on_2_left");
            drawableEdgeOff = UIUtil.getDrawable(context, "kg_cms__tab_off_2_left");
            Drawable backDrawable = init ? drawableEdgeOn : drawableEdgeOff;
            viewEdge = new View(context);
            // The edge is anchored at x = 0 and the body starts right after it, e.g. tabWidth 270
            // and edgeWidth 60 give a 210 px body at x 60.
            int edgeWidth = UIUtil.getRatioWidth(backDrawable, tabHeight);
            addView(viewEdge, new LayoutParams(edgeWidth, tabHeight));
            viewEdge.setBackgroundDrawable(backDrawable);

            drawableRectOn = UIUtil.getDrawable(context, "kg_cms__tab_on_1_left");
            drawableRectOff = UIUtil.getDrawable(context, "kg_cms__tab_off_1_left");
            backDrawable = init ? drawableRectOn : drawableRectOff;
            viewRect = new View(context);
            LayoutParams lpRect = new LayoutParams(tabWidth - edgeWidth, tabHeight);
            lpRect.leftMargin = edgeWidth;
            addView(viewRect, lpRect);
            viewRect.setBackgroundDrawable(backDrawable);

            textView = new TextView(context);
            // The unit is sp, since TextView.setTextSize defaults to it, matching the 13sp line
            // CusTabLayout uses to size the tab height.
            textView.setTextSize(13F);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(init? selectColor : noSelectColor);
            textView.setText(tabInfo.getTitle());
            textView.setBackgroundDrawable(null);
            // The text box starts two thirds of the way into the edge and runs to the tab's right
            // end: edgeWidth 60 gives a 40 px margin and a 230 px width.
            int margin_left = edgeWidth*2/3;
            LayoutParams lp = new LayoutParams(tabWidth - margin_left, tabHeight);
            lp.leftMargin = margin_left;
            addView(textView, lp);

            viewRedDot = new View(context);
            // The dot is a square one third of the tab height, at the top, inset 2 px from the
            // right: tabHeight 90 and tabWidth 270 give a 30 px dot at x 238.
            int red_size = tabHeight/3;
            LayoutParams lpDot = new LayoutParams(red_size, red_size);
            lpDot.leftMargin = tabWidth-red_size-2;
            addView(viewRedDot,lpDot);
            viewRedDot.setBackgroundResource(UIUtil.getDrawableId(context,"kg_cms__red_point"));
        } else if (position == POSITION_RIGHT) {
            drawableEdgeOn = UIUtil.getDrawable(context, "kg_cms__tab_on_2_right");
            drawableEdgeOff = UIUtil.getDrawable(context, "kg_cms__tab_off_2_right");
            Drawable backDrawable = init ? drawableEdgeOn : drawableEdgeOff;
            viewEdge = new View(context);
            int widthEdge = UIUtil.getRatioWidth(backDrawable, tabHeight);
            LayoutParams lp = new LayoutParams(widthEdge, tabHeight);
            // Mirror of the left layout: the body sits at x 0 with width tabWidth minus the edge,
            // and the edge follows it.
            int rectWidth = tabWidth - widthEdge;
            lp.leftMargin = rectWidth;
            addView(viewEdge, lp);
            viewEdge.setBackgroundDrawable(backDrawable);

            drawableRectOn = UIUtil.getDrawable(context, "kg_cms__tab_on_1_right");
            drawableRectOff = UIUtil.getDrawable(context, "kg_cms__tab_off_1_right");
            backDrawable = init ? drawableRectOn : drawableRectOff;
            viewRect = new View(context);
            addView(viewRect, new LayoutParams(rectWidth, tabHeight));
            viewRect.setBackgroundDrawable(backDrawable);

            textView = new TextView(context);
            textView.setTextSize(13F);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(init? selectColor : noSelectColor);
            textView.setText(tabInfo.getTitle());
            textView.setBackgroundDrawable(null);
            int marginRight = widthEdge*2/3;
            // No left margin here; the text width stops two thirds of the edge short of the tab's
            // right end.
            LayoutParams lpText = new LayoutParams(tabWidth - marginRight, tabHeight);
            addView(textView, lpText);

            viewRedDot = new View(context);
            int red_size = tabHeight/3;
            LayoutParams lpDot = new LayoutParams(red_size, red_size);
           // The dot's x depends on the GAME_NAME string fetched through KGTools.getField. With
           // widthEdge 60, rectWidth 210 and red_size 30: "ss" gives 240, "koa" gives 225 and
           // "gog" gives 217. Any other value, or null, leaves leftMargin at 0.
           String gameName = (String) KGTools.getField("com.lorlabex.cms.resource.BuildConfig","GAME_NAME");
           if("ss".equals(gameName)){
               lpDot.leftMargin = tabWidth-widthEdge/2;
           }else if("koa".equals(gameName)){
               lpDot.leftMargin = rectWidth+ red_size/2;
           }else if("gog".equals(gameName)){
               lpDot.leftMargin = rectWidth+red_size/4;
           }
            addView(viewRedDot,lpDot);
            viewRedDot.setBackgroundResource(UIUtil.getDrawableId(context,"kg_cms__red_point"));
        }

        // The left tab also shows the dot when the CMS config's shared red-dot flag is set. The
        // non-short-circuit | means that flag is always queried for left tabs.
        boolean hasRedDot = position == POSITION_LEFT?  tabInfo.isHasRedDot() | KGCMS.getInstance().getCmsConfig().isHasShareRedDot() : tabInfo.isHasRedDot();

        setHasRedDot(hasRedDot);
    }

    /**
     * Returns early when the state is unchanged; otherwise it swaps both backgrounds and the text
     * color to match the new state.
     */
    void updateSelected(boolean selected) {
        if (mIsSelected == selected) return;
        mIsSelected = selected;
        Drawable backDrawable;
        if(mIsSelected){
            backDrawable = drawableEdgeOn;
        }else{
            backDrawable = drawableEdgeOff;
        }
        Drawable rectDrawable;
        if(mIsSelected){
            rectDrawable = drawableRectOn;
        }else{
            rectDrawable = drawableRectOff;
        }

        viewEdge.setBackgroundDrawable(backDrawable);
        viewRect.setBackgroundDrawable(rectDrawable);

        textView.setTextColor(mIsSelected? selectColor : noSelectColor);
    }


    /**
     * Hiding uses INVISIBLE, so the dot keeps its layout slot. Visibility is only set when it
     * would actually change.
     */
    void setHasRedDot(boolean hasRedDot) {
        if (hasRedDot) {
            if (viewRedDot.getVisibility() != View.VISIBLE) viewRedDot.setVisibility(View.VISIBLE);
        } else if (viewRedDot.getVisibility() == View.VISIBLE) {
            viewRedDot.setVisibility(View.INVISIBLE);
        }
    }
}
