/*
 * Checks that KGPermissions fans a permission result out to every registered callback, in
 * registration order, and that a callback stops hearing results once it is unregistered.
 */
package com.lorlabex.tools;

import android.support.v4.app.ActivityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KGPermissionsTest {

    @Test
    public void resultsReachEveryRegisteredCallbackUntilItLeaves() {
        List<String> heard = new ArrayList<>();
        ActivityCompat.OnRequestPermissionsResultCallback first = (code, p, r) -> heard.add("first " + code);
        ActivityCompat.OnRequestPermissionsResultCallback second = (code, p, r) -> heard.add("second " + code);
        KGPermissions.registerRequestPermissionsResultCallback(first);
        KGPermissions.registerRequestPermissionsResultCallback(second);
        // Both callbacks hear code 7, first then second.
        KGPermissions.onRequestPermissionsResult(7, new String[0], new int[0]);
        KGPermissions.unregisterRequestPermissionsResultCallback(first);
        // After first is removed, only second hears code 8.
        KGPermissions.onRequestPermissionsResult(8, new String[0], new int[0]);
        // The registry is reached through static calls, so second is removed as well to leave
        // nothing registered for later tests.
        KGPermissions.unregisterRequestPermissionsResultCallback(second);
        assertEquals("[first 7, second 7, second 8]", heard.toString());
    }
}
