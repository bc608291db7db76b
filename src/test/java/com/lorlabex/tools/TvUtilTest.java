/*
 * Tests TvUtil.autoFitText with a TextView whose paint measures text as character count times half
 * the text size. With that model, shrinking to fit is a matter of simple arithmetic. It also
 * checks the StrUtil placeholder formatting that TvUtil's logging relies on.
 */
package com.lorlabex.tools;

import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TvUtilTest {

    /** A TextView whose text is as wide as half its size per character (Robolectric's paint ignores the size). */
    private TextView textView() {
        // measureText is overridden on a private paint, so getPaint must hand out that instance.
        TextView tv = new TextView(RuntimeEnvironment.getApplication()) {
            final TextPaint paint = new TextPaint() {
                @Override
                public float measureText(String text) {
                    return text.length() * getTextSize() / 2;
                }
            };

            @Override
            public TextPaint getPaint() {
                // The TextView constructor runs before this subclass's field initializers, so
                // getPaint can be called while paint is still null. It then falls back to the real
                // paint.
                return paint == null ? super.getPaint() : paint;
            }
        };
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        // The private paint is not the TextView's own, so its size is set separately to the same
        // 40 px.
        tv.getPaint().setTextSize(40);
        return tv;
    }

    @Test
    public void textShrinksUntilItFitsTheWidth() {
        TextView tv = textView();
        TvUtil.autoFitText(tv, "hello world", 100, 60);
        float size = tv.getPaint().getTextSize();
        // 11 characters within 100 - 10 px: 16.4 px at most, one step (1 px) below that at least
        assertTrue("size " + size, size <= 90f * 2 / 11 && size > 90f * 2 / 11 - 1);
        assertEquals("hello world", tv.getText().toString());
    }

    @Test
    public void textKeepsItsSizeWhenTheBoxLeavesNoRoom() {
        TextView tv = textView();
        // A width of 10 leaves no room for any size, so the 40 px size and the text are left as
        // they were.
        TvUtil.autoFitText(tv, "hello world", 10, 60);
        assertEquals(40f, tv.getPaint().getTextSize(), 0f);
        assertEquals("hello world", tv.getText().toString());
    }

    /** TvUtil logs through KGLog.format, which fills "{...}" placeholders with StrUtil.formatStr. */
    @Test
    public void logFormatKeepsUnfilledPlaceholdersAndStrayBraces() {
        // A placeholder with no argument stays in the output as written.
        assertEquals("[a][{1}]", StrUtil.formatStr("[{0}][{1}]", "a"));
        // A stray closing brace between placeholders is copied through, and both arguments are
        // filled in.
        assertEquals("a x} b", StrUtil.formatStr("{0} x} {1}", "a", "b"));
        // A stray brace before the placeholder is kept. The surplus argument "b" is ignored.
        assertEquals("x} a", StrUtil.formatStr("x} {0}", "a", "b"));
        // With an explicit placeholder list, each occurrence of "{n}" takes the next argument in
        // order.
        assertEquals("a and b", StrUtil.format("{n} and {n}", new String[] {"{n}", "{n}"}, "a", "b"));
    }
}
