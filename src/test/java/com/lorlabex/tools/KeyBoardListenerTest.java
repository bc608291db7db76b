package com.lorlabex.tools;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeyBoardListenerTest {

    @Test
    public void bigDropsOfTheVisibleHeightAreShowAndRisesAreHide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        List<String> heard = new ArrayList<>();
        KeyBoardListener listener = new KeyBoardListener(activity);
        listener.registerKeyBoardChangeListener(new KeyBoardListener.OnKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                heard.add("show " + height);
            }

            @Override
            public void keyBoardHide(int height) {
                heard.add("hide " + height);
            }
        });

        int[] heights = {800, 500, 700, 800};
        for (int height : heights) {
            display.setHeight(height);
            decor.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        listener.unRegisterKeyBoardChangeListener();
        display.setHeight(400);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();

        assertEquals("[show 300, hide 300]", heard.toString());
    }
}
