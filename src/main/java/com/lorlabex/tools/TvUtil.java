/*
 * Shrinks a TextView's text size until the given content fits a width-and-height box. Every method
 * first removes the view's padding and TEXT_SPACE from the box, and skips shrinking when either
 * remaining side is not positive or the content is empty. Single-line variants lower the size in
 * steps of scaledDensity until the measured width fits, then until the glyph-bounds height fits.
 * Multi-line variants rebuild a StaticLayout after each step and return its final line count. One
 * deprecated variant shrinks during pre-draw passes instead. All except autoFitTextSize then set
 * the content on the view.
 */
package com.lorlabex.tools;

import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class TvUtil {

    /**
     * Pixels removed once from each side of the box, e.g. width 300 with left and right padding of
     * 8 leaves 300 - 8 - 8 - 10 = 274 usable pixels.
     */
    public static final int TEXT_SPACE = 10;

    public static void autoFitText(TextView tv, String tips, float width, float height) {
        // 可用宽度 = 总宽度 - 左内边距 - 右内边距 - 左右缝隙
        float availableWidth = width - tv.getPaddingLeft() - tv.getPaddingRight() - TEXT_SPACE;

        // 可用高度 = 总高度 - 上内边距 - 下内边距 - 上下缝隙
        float availableHeight = height - tv.getPaddingTop() - tv.getPaddingBottom() - TEXT_SPACE;

        // When either usable side is zero or negative, the size is left alone, but the text is
        // still set at the end.
        if (availableWidth > 0 && availableHeight > 0) {
            // 如果 Tips 不为空
            if (!TextUtils.isEmpty(tips)) {
                TextPaint paint = tv.getPaint();
                // Each step lowers the size by scale * scaledDensity pixels, which is one sp. For
                // example, at density 3 a 48px size goes 45, 42, and so on until the text fits.
                float scale = 1, beforeSize, afterSize;
                beforeSize = afterSize = tv.getTextSize();
                float density = tv.getResources().getDisplayMetrics().scaledDensity;

                // 测试文本在当前设置下的宽度，超过最大宽度之后，需要被缩小
                while (paint.measureText(tips) > availableWidth) {
                    afterSize -= (scale * density);
                    paint.setTextSize(afterSize);
                }
                Rect rect = new Rect();
                // The height check starts from the size already reduced for width. The bounds
                // cover only the drawn glyphs, not line spacing or font padding.
                paint.getTextBounds(tips, 0, tips.length(), rect);
                // 测试当前设置下文本的高度，超过最大高度后，需要被缩小
                while (rect.height() > availableHeight) {
                    afterSize -= (scale * density);
                    paint.setTextSize(afterSize);
                    paint.getTextBounds(tips, 0, tips.length(), rect);
                }
                // Logs the text, the starting and final pixel sizes, and the raw width and height
                // passed in, before padding was subtracted.
                KGLog.format(Log.VERBOSE,
                        "[TvUtil|autoFitText]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                        tips, beforeSize, afterSize, width, height);
            }
        } // if end
        // The size was changed on the view's own TextPaint, so the new size applies when this text
        // is drawn.
        tv.setText(tips);
    }

    public static void autoFitHtml(TextView tv, Spanned html, float width, float height) {
        // 可用宽度 = 总宽度 - 左内边距 - 右内边距 - 左右缝隙
        float availableWidth = width - tv.getPaddingLeft() - tv.getPaddingRight() - TEXT_SPACE;

        // 可用高度 = 总高度 - 上内边距 - 下内边距 - 上下缝隙
        float availableHeight = height - tv.getPaddingTop() - tv.getPaddingBottom() - TEXT_SPACE;

        if (availableWidth > 0 && availableHeight > 0) {
            // 如果 Tips 不为空
            if (!TextUtils.isEmpty(html)) {
                // Fitting measures the plain string, so spans such as bold or relative-size
                // styling do not affect the computed size.
                String tips = html.toString();
                TextPaint paint = tv.getPaint();
                float scale = 1, beforeSize, afterSize;
                beforeSize = afterSize = tv.getTextSize();
                float density = tv.getResources().getDisplayMetrics().scaledDensity;

                // 测试文本在当前设置下的宽度，超过最大宽度之后，需要被缩小
                while (paint.measureText(tips) > availableWidth) {
                    afterSize -= (scale * density);
                    paint.setTextSize(afterSize);
                }
                Rect rect = new Rect();
                paint.getTextBounds(tips, 0, tips.length(), rect);
                // 测试当前设置下文本的高度，超过最大高度后，需要被缩小
                while (rect.height() > availableHeight) {
                    afterSize -= (scale * density);
                    paint.setTextSize(afterSize);
                    paint.getTextBounds(tips, 0, tips.length(), rect);
                }
                KGLog.format(Log.VERBOSE,
                        "[TvUtil|autoFitHtml]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                        tips, beforeSize, afterSize, width, height);
            }
        } // if end
        // Sets the original Spanned, so the spans still show at the fitted size.
        tv.setText(html);
    }

    /**
     * Resizes asynchronously: the listener runs before each draw. Returning false cancels that
     * draw, so the view lays out again at the smaller size and the check repeats.
     */
    @Deprecated
    public static void moreLineAutoFitText(TextView tv, CharSequence text, float width, float height) {
        // 可用宽度 = 总宽度 - 左内边距 - 右内边距 - 左右缝隙
        float availableWidth = width - tv.getPaddingLeft() - tv.getPaddingRight() - TEXT_SPACE;

        // 可用高度 = 总高度 - 上内边距 - 下内边距 - 上下缝隙
        final float availableHeight = height - tv.getPaddingTop() - tv.getPaddingBottom() - TEXT_SPACE;

        if (availableWidth > 0 && availableHeight > 0) {
            // 如果 Tips 不为空
            if (!TextUtils.isEmpty(text)) {
                float density = tv.getContext().getResources().getDisplayMetrics().scaledDensity;
                final float beforeSize = tv.getTextSize();

                // Registered before setText, so the first pre-draw pass already measures the new
                // text's line count.
                tv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // 测试当前设置下文本的总高度，超过最大高度后，需要被缩小
                        float currHeight = tv.getLineHeight() * tv.getLineCount();
                        if (currHeight > availableHeight) {
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() - density);
                            return false;
                        }

                        // Removed only once the text fits, so the listener keeps firing on every
                        // draw until then.
                        tv.getViewTreeObserver().removeOnPreDrawListener(this);
                        KGLog.format(Log.VERBOSE,
                                "[TvUtil|moreLineAutoFitText]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                                text, beforeSize, tv.getTextSize(), width, height);
                        return true;
                    }
                });
            }
        }
        tv.setText(text);
    }

    /**
     * @param tips 待显示内容
     * @param width 最大宽度
     * @param height 最大高度
     * @return 最终使用的行数
     */
    public static int autoFitMoreLineHtml(TextView tv, Spannable tips, float width, float height) {
        // The plain string is used only for measuring; the Spannable itself is what gets
        // displayed.
        String text = tips.toString();

        // 可用宽度 = 总宽度 - 左内边距 - 右内边距 - 左右缝隙
        float availableWidth = width - tv.getPaddingLeft() - tv.getPaddingRight() - TEXT_SPACE;

        // 可用高度 = 总高度 - 上内边距 - 下内边距 - 上下缝隙
        float availableHeight = height - tv.getPaddingTop() - tv.getPaddingBottom() - TEXT_SPACE;

        // Returned as is when shrinking is skipped, including for empty text.
        int finalLines = 1;

        if (availableWidth > 0 && availableHeight > 0) {
            // 如果 Tips 不为空
            if (!TextUtils.isEmpty(text)) {
                TextPaint paint = tv.getPaint();
                float density = tv.getContext().getResources().getDisplayMetrics().scaledDensity;
                float beforeSize, afterSize;
                beforeSize = afterSize = tv.getTextSize();

                // The step is scaledDensity capped at 1.5px. For example, density 3 gives 1.5px
                // steps and density 1 gives 1px, which is finer than the single-line methods'
                // one-sp steps.
                final float scale = density > 1.5f ? 1.5f : density;

                // Wraps at the truncated usable width and uses the view's own line spacing and
                // font-padding settings, so the layout height matches what the view would draw.
                StaticLayout staticLayout = new StaticLayout(text,
                        paint,
                        (int) availableWidth,
                        Layout.Alignment.ALIGN_NORMAL,
                        tv.getLineSpacingMultiplier(),
                        tv.getLineSpacingExtra(),
                        tv.getIncludeFontPadding());

                // 测试当前设置下文本的总高度，超过最大高度后，需要被缩小
                while (staticLayout.getHeight() > availableHeight) {
                    afterSize -= scale;
                    paint.setTextSize(afterSize);
                    staticLayout = new StaticLayout(text,
                            paint,
                            (int) availableWidth,
                            Layout.Alignment.ALIGN_NORMAL,
                            tv.getLineSpacingMultiplier(),
                            tv.getLineSpacingExtra(),
                            tv.getIncludeFontPadding());
                }
                // Line count at the final size, after wrapping at the usable width.
                finalLines = staticLayout.getLineCount();
                KGLog.format(Log.VERBOSE,
                        "[TvUtil|autoFitMoreLineHtml]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                        text, beforeSize, afterSize, width, height);
            }
        } // if end
        tv.setText(tips);
        return finalLines;
    }

    /**
     * @param text 待显示内容
     * @param width 最大宽度
     * @param height 最大高度
     * @return 最终使用的行数
     */
    public static int autoFitMoreLine(TextView tv, String text, float width, float height) {
        // 可用宽度 = 总宽度 - 左内边距 - 右内边距 - 左右缝隙
        float availableWidth = width - tv.getPaddingLeft() - tv.getPaddingRight() - TEXT_SPACE;

        // 可用高度 = 总高度 - 上内边距 - 下内边距 - 上下缝隙
        float availableHeight = height - tv.getPaddingTop() - tv.getPaddingBottom() - TEXT_SPACE;

        int finalLines = 1;

        if (availableWidth > 0 && availableHeight > 0) {
            // 如果 Tips 不为空
            if (!TextUtils.isEmpty(text)) {
                TextPaint paint = tv.getPaint();
                float density = tv.getContext().getResources().getDisplayMetrics().scaledDensity;
                float beforeSize, afterSize;
                beforeSize = afterSize = tv.getTextSize();

                // Same capped step as autoFitMoreLineHtml, so both multi-line variants give the
                // same result for the same plain text.
                final float scale = density > 1.5f ? 1.5f : density;

                StaticLayout staticLayout = new StaticLayout(text,
                        paint,
                        (int) availableWidth,
                        Layout.Alignment.ALIGN_NORMAL,
                        tv.getLineSpacingMultiplier(),
                        tv.getLineSpacingExtra(),
                        tv.getIncludeFontPadding());

                // 测试当前设置下文本的总高度，超过最大高度后，需要被缩小
                while (staticLayout.getHeight() > availableHeight) {
                    afterSize -= scale;
                    paint.setTextSize(afterSize);
                    staticLayout = new StaticLayout(text,
                            paint,
                            (int) availableWidth,
                            Layout.Alignment.ALIGN_NORMAL,
                            tv.getLineSpacingMultiplier(),
                            tv.getLineSpacingExtra(),
                            tv.getIncludeFontPadding());
                }
                finalLines = staticLayout.getLineCount();
                KGLog.format(Log.VERBOSE,
                        "[TvUtil|autoFitMoreLine]==> [{0}][{1} -> {2}] & maxW={3} & maxH={4}",
                        text, beforeSize, afterSize, width, height);
            }
        } // if end
        tv.setText(text);
        return finalLines;
    }

    /**
     * Adjusts only the view's paint size and never sets text. It starts from the paint's current
     * size rather than tv.getTextSize().
     */
    public static void autoFitTextSize(TextView tv, String text, float width, float height) {
        // 可用宽度 = 总宽度 - 左内边距 - 右内边距 - 左右缝隙
        float availableWidth = width - tv.getPaddingLeft() - tv.getPaddingRight() - TEXT_SPACE;

        // 可用高度 = 总高度 - 上内边距 - 下内边距 - 上下缝隙
        float availableHeight = height - tv.getPaddingTop() - tv.getPaddingBottom() - TEXT_SPACE;

        if (availableWidth > 0 && availableHeight > 0) {
            // 如果 Tips 不为空
            if (!TextUtils.isEmpty(text)) {
                TextPaint paint = tv.getPaint();
                float scale = 1;
                float afterSize = paint.getTextSize();
                float density = tv.getResources().getDisplayMetrics().scaledDensity;

                // 测试文本在当前设置下的宽度，超过最大宽度之后，需要被缩小
                while (paint.measureText(text) > availableWidth) {
                    afterSize -= (scale * density);
                    paint.setTextSize(afterSize);
                }
                Rect rect = new Rect();
                paint.getTextBounds(text, 0, text.length(), rect);
                // 测试当前设置下文本的高度，超过最大高度后，需要被缩小
                while (rect.height() > availableHeight) {
                    afterSize -= (scale * density);
                    paint.setTextSize(afterSize);
                    paint.getTextBounds(text, 0, text.length(), rect);
                }
            }
        } // if end
    }

}
