/*
 * Tests the in-app purchase flow of the SDK under Robolectric. Each test starts a fresh game and
 * gives the SDK the public half of a generated RSA key. It also builds a stub billing service that
 * offers gem_100, and installBilling makes the store's billing intent resolve and bind to that
 * stub. init, pay and the stub's owned list then drive the flow through UnityBridge, and each
 * outcome is read back from the messages sent to Unity through TestGame. Data signed with appKey
 * must be accepted, while data signed with otherKey stands for forged data and must be rejected.
 */
package com.lorlabex.sdk.Payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.lorlabex.sdk.TestGame;
import com.lorlabex.sdk.UnityBridge;
import com.lorlabex.tools.Await;
import com.lorlabex.wod.MyActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIAPTest {

    /**
     * Static and generated only while still null, so later tests in the same class reuse the key
     * pairs. appKey's public half is what the SDK verifies against; otherKey signs purchases that
     * must fail that check.
     */
    private static KeyPair appKey;
    private static KeyPair otherKey;
    /**
     * Recreated by every startGame, so a test that restarts the game must add its owned purchases
     * again, as the subscription test does.
     */
    private InAppBillingService billing;
    private MyActivity activity;

    @Before
    public void startGame() throws Exception {
        if (appKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            appKey = generator.generateKeyPair();
            otherKey = generator.generateKeyPair();
        }
        activity = TestGame.start(null).get();
        // The key is the Base64 of the encoded public key. NO_WRAP keeps it on one line, because a
        // line break would break the JSON string literal it sits in.
        UnityBridge.initNativeSDK("{\"googlePlayIAPBase64Key\":\"" + Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP) + "\"}");
        billing = new InAppBillingService(RuntimeEnvironment.getApplication());
        // Only gem_100 is in the stub catalogue. init asks for gem_100 and gem_500 and expects
        // gem_100 to be reported first.
        billing.addProduct(new JSONObject("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
    }

    /** Android: the Play Store's billing service is installed and binds. */
    private void installBilling() {
        // The action and package must match the intent the SDK binds with. Without this
        // registration init reports billing unavailable, as the last test shows.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Makes bindService connect the caller to the stub billing object instead of a real store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /**
     * The token fills both purchaseToken and the orderId suffix: purchase("gem_100", "order-1",
     * "tok-1") gives orderId "GPA.tok-1" and purchaseToken "tok-1". The payload becomes
     * developerPayload, which the tests compare with the order id passed to pay.
     */
    private static String purchase(String sku, String payload, String token) {
        return "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.lorlabex.wod\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"developerPayload\":\"" + payload
                + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    /**
     * Signs the exact string later handed over, so any edit must happen before signing. The
     * subscription test follows this by adding autoRenewing first.
     */
    private static String sign(String data, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private void init() throws Exception {
        UnityBridge.paymentInit("[\"gem_100\",\"gem_500\"]");
        // await polls for up to 5 s because the product query answers from background work.
        JSONObject init = new JSONObject(TestGame.await("paymentInitFinishCallback"));
        assertEquals(0, init.getInt("errorCode"));
        assertEquals("gem_100", init.getJSONArray("products").getJSONObject(0).getString("productId"));
    }

    /** Opens the purchase screen; the test plays the screen's answer (owned: what it paid for). */
    private void pay(int resultCode, Intent answer, String owned, String signature) {
        UnityBridge.pay("gem_100", "order-1");
        // Reads back the request code the SDK used to launch the purchase screen, so the result is
        // routed to that same request.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // When owned is given, the stub records the purchase as owned before the result arrives,
        // as the store would after paying. The unpaid and forged cases pass null, so nothing is
        // owned.
        if (owned != null) {
            billing.addOwned("inapp", owned, signature);
        }
        // The SDK reads RESPONSE_CODE, the purchase data and its signature from this result
        // intent.
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, answer);
    }

    @Test
    public void initPayAndConsume() throws Exception {
        installBilling();
        init();
        String data = purchase("gem_100", "order-1", "tok-1");
        String signature = sign(data, appKey.getPrivate());
        pay(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature), data, signature);
        // last rather than await: the test expects the pay callback to be sent by the time the
        // result has been delivered.
        JSONObject paid = new JSONObject(TestGame.last("payFinishCallback"));
        assertEquals("gem_100", paid.getString("productId"));
        assertEquals("order-1", paid.getString("developerPayload"));

        // The delivered purchase JSON is handed back whole; consuming it must report its token,
        // tok-1.
        UnityBridge.consumePurchase(paid.toString());
        assertEquals("tok-1", new JSONObject(TestGame.await("consumePuchaseFinishCallback")).getString("purchaseToken"));
    }

    @Test
    public void unpaidAndForgedPurchasesDoNotGoThrough() throws Exception {
        installBilling();
        init();
        // 52002 is the error code the test expects for a cancelled, unpaid purchase.
        pay(Activity.RESULT_CANCELED, InAppBillingService.unpaidResult(), null, null);
        assertEquals(52002, new JSONObject(TestGame.last("payFinishCallback")).getInt("errorCode"));

        String data = purchase("gem_100", "order-1", "tok-2");
        // Signed with otherKey, so verification against appKey's public key fails and 52005 is
        // expected. Nothing is added as owned.
        pay(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data, otherKey.getPrivate())), null, null);
        assertEquals(52005, new JSONObject(TestGame.last("payFinishCallback")).getInt("errorCode"));
    }

    @Test
    public void ownedPurchasesAreRestoredAfterInit() throws Exception {
        installBilling();
        String owned = purchase("gem_100", "order-0", "tok-0");
        billing.addOwned("inapp", owned, sign(owned, appKey.getPrivate()));
        String forged = purchase("gem_500", "order-9", "tok-9");
        // A forged owned purchase of gem_500 sits beside the genuine gem_100 one before init runs.
        billing.addOwned("inapp", forged, sign(forged, otherKey.getPrivate()));
        init();
        JSONObject restored = new JSONObject(TestGame.await("payFinishCallback"));
        assertEquals("order-0", restored.getString("developerPayload"));
        // A count of exactly one proves the genuine purchase was restored once and the forged one
        // not at all.
        assertEquals(1, TestGame.count("payFinishCallback"));
    }

    @Test
    public void aRenewingSubscriptionIsRestoredOnceAndALapsedOneNot() throws Exception {
        installBilling();
        // purchase() ends in its only closing brace, so replace inserts the autoRenewing field
        // just before it. Signing after the edit makes the signature cover the field.
        String vip = purchase("vip", "order-v", "tok-v").replace("}", ",\"autoRenewing\":true}");
        billing.addOwned("subs", vip, sign(vip, appKey.getPrivate()));
        String old = purchase("vip_old", "order-o", "tok-o").replace("}", ",\"autoRenewing\":false}");
        billing.addOwned("subs", old, sign(old, appKey.getPrivate()));
        init();
        assertEquals("order-v", new JSONObject(TestGame.await("payFinishCallback")).getString("developerPayload"));
        assertEquals(1, TestGame.count("payFinishCallback"));
        // Once delivered, the SDK reports the vip subscription as held.
        assertTrue(KGGooglePlayIAP.getInstance().getSubsForProductId("vip"));

        // the game starts again: the delivered subscription is remembered
        startGame();
        installBilling();
        billing.addOwned("subs", vip, sign(vip, appKey.getPrivate()));
        init();
        // the owned purchases have been looked through (set once the inventory query found some)
        Await.until(KGGooglePlayIAP.getInstance()::CanCheckSubsStatus);
        // Waiting for the flag above first keeps this zero from being read before the inventory
        // query has finished. Zero means the remembered subscription is not delivered again.
        assertEquals(0, TestGame.count("payFinishCallback"));
    }

    @Test
    public void withoutThePlayStoreInitReportsBillingUnavailable() throws Exception {
        // installBilling is not called, so binding fails and init must report 52001.
        UnityBridge.paymentInit("[\"gem_100\"]");
        assertEquals(52001, new JSONObject(TestGame.await("paymentInitFinishCallback")).getInt("errorCode"));
        UnityBridge.pay("gem_100", "order-1");
        // With billing unavailable, pay must not open a purchase screen.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
