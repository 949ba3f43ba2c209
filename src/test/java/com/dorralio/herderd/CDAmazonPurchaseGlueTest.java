/*
 * Drives CDAmazonPurchaseGlue under Robolectric against a PurchasingManager whose catalogue, user
 * and payment approval each test controls. It checks sandbox and user reporting, item listing,
 * purchases with their JSON receipts, and entitlement lists. setUp resets the manager and loads
 * three items, one per ItemType, with "alice" as the user, so every test starts from the same
 * state. Results are read from EngineCalls in two ways: engine() selects calls by method name, and
 * entitlementCalls() selects code-tagged deliveries.
 */
package com.dorralio.herderd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CDAmazonPurchaseGlueTest
{
    @Before
    public void setUp()
    {
        EngineCalls.clear();
        // Running AsyncTask work inline on the calling thread finishes the glue's background
        // requests during the call, so only main-looper posts are left to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PurchasingManager.reset();
        PurchasingManager.addToCatalogue(new Item("sword", Item.ItemType.ENTITLED, "0.99", "Sword", "A sword", "sword.png"));
        PurchasingManager.addToCatalogue(new Item("gems", Item.ItemType.CONSUMABLE, "1.99", "Gems", "Ten gems", "gems.png"));
        PurchasingManager.addToCatalogue(new Item("club", Item.ItemType.SUBSCRIPTION, "4.99", "Club", "Monthly", "club.png"));
        // "alice" is the user the glue sees at start; tests switch to "bob" or "carol" to check
        // that the glue follows the change.
        PurchasingManager.setUserId("alice");
    }

    /** The glue as the engine makes it, once the SDK has answered. */
    private CDAmazonPurchaseGlue startGlue()
    {
        CDAmazonPurchaseGlue glue = new CDAmazonPurchaseGlue();
        // The steps follow the engine's order: onStart, then initGlue, then idling the main looper
        // so posted answers reach the glue before the test reads its state.
        glue.onStart(Robolectric.buildActivity(CDAndroidBoot.class).create().get());
        glue.initGlue();
        ShadowLooper.idleMainLooper();
        return glue;
    }

    private List<List<Object>> engine(String name)
    {
        // Idling first flushes answers still posted to the main looper, so the result includes the
        // calls made for the latest glue call; only each call's args are kept.
        ShadowLooper.idleMainLooper();
        return EngineCalls.named(null, name).stream().map(c -> c.args).collect(Collectors.toList());
    }

    private List<Object> lastPurchase()
    {
        // Only the newest purchase response is checked, because earlier purchases in the same test
        // stay recorded.
        List<List<Object>> purchases = engine("deliverPurchaseResponse");
        return purchases.get(purchases.size() - 1);
    }

    private List<List<Object>> entitlementCalls()
    {
        // Keeps deliveries whose first element is 12, 13 or 14 and drops every other code, so an
        // entitlement sequence can be compared as a whole.
        return EngineCalls.delivered().stream().filter(a -> Arrays.asList(12, 13, 14).contains(a.get(0))).collect(Collectors.toList());
    }

    @Test
    public void startReportsTheSandboxOnceTheUserIsKnownAndResumeAsksAgain()
    {
        CDAmazonPurchaseGlue glue = startGlue();
        assertTrue(glue.canMakePurchase());
        assertTrue(glue.isInSandbox());
        assertEquals("alice", glue.getCurrentUser());

        // Changing the user alone does not change the glue; onResume asks again, and after idling
        // the glue reports "bob".
        PurchasingManager.setUserId("bob");
        glue.onResume();
        ShadowLooper.idleMainLooper();
        assertEquals("bob", glue.getCurrentUser());

        // With no user id, a freshly started glue reports that it cannot make a purchase.
        PurchasingManager.setUserId(null);
        assertFalse(startGlue().canMakePurchase());
    }

    @Test
    public void itemListDeliversKnownItemsAndFailsWithoutSkus()
    {
        CDAmazonPurchaseGlue glue = startGlue();
        glue.addKnownSKU("sword");
        glue.addKnownSKU("gems");
        // "shield" is not in the catalogue, so of the three known SKUs only "sword" and "gems" are
        // described after iterating.
        glue.addKnownSKU("shield");
        glue.requestItemList();
        // With at least one SKU known, the request delivers code 9 with true; the fresh glue at
        // the end, with no SKUs added, gets 9 with false.
        assertEquals(Arrays.asList(Arrays.asList(9, true)), engine("deliverBoolean"));

        glue.iterateItemList();
        List<List<Object>> items = engine("deliverPurchaseItemDescription");
        assertEquals(2, items.size());
        assertTrue(items.stream().anyMatch(args -> args.contains("sword")) && items.stream().anyMatch(args -> args.contains("gems")));
        // Iterating adds code 10 with true as the second deliverBoolean call, after the item
        // descriptions.
        assertEquals(Arrays.asList(10, true), engine("deliverBoolean").get(1));

        EngineCalls.clear();
        startGlue().requestItemList();
        assertEquals(Arrays.asList(Arrays.asList(9, false)), engine("deliverBoolean"));
    }

    @Test
    public void purchaseIsRefusedUnpaidAndReceiptedWhenPaid() throws Exception
    {
        CDAmazonPurchaseGlue glue = startGlue();
        // Payment is not approved after reset, so the response is false, the returned request id,
        // and two empty strings.
        String unpaid = glue.startTransaction("sword", "1");
        assertEquals(Arrays.asList(false, unpaid, "", ""), lastPurchase());

        PurchasingManager.approvePayment(true);
        // With payment approved, the response carries true, the same request id, the SKU, and a
        // JSON receipt as its fourth argument.
        String paid = glue.startTransaction("sword", "2");
        assertEquals(Arrays.asList(true, paid, "sword"), lastPurchase().subList(0, 3));
        JSONObject receipt = new JSONObject((String) lastPurchase().get(3));
        assertEquals("alice", receipt.getString("userID"));
        assertEquals(paid, receipt.getString("requestID"));
        assertEquals("ENTITLED", receipt.getString("type"));
        assertEquals("sword", receipt.getString("sku"));
        assertFalse(receipt.getString("purchaseToken").isEmpty());

        // Buying the already entitled "sword" again still answers true, but with an empty SKU and
        // no receipt.
        String again = glue.startTransaction("sword", "3");
        assertEquals(Arrays.asList(true, again, "", ""), lastPurchase());

        // The subscription's receipt also carries startDate and endDate, which the entitled
        // receipt is not checked for.
        glue.startTransaction("club", "4");
        receipt = new JSONObject((String) lastPurchase().get(3));
        assertTrue(receipt.has("startDate") && receipt.has("endDate"));
    }

    @Test
    public void purchaseForAnotherUserSwitchesUserAndFetchesTheirHistory()
    {
        CDAmazonPurchaseGlue glue = startGlue();
        PurchasingManager.approvePayment(true);
        // Only the manager's user changes, so the glue still holds "alice"; buying as "bob" makes
        // it switch users and deliver bob's entitlements as codes 12, 13 and 14.
        PurchasingManager.setUserId("bob");
        glue.startTransaction("sword", "1");

        assertEquals(Arrays.asList(Arrays.asList(12, true), Arrays.asList(13, "sword"), Arrays.asList(14, true)), entitlementCalls());
        assertEquals("bob", glue.getCurrentUser());
    }

    @Test
    public void entitlementsListOnlyEntitledSkusOfTheCurrentUser()
    {
        CDAmazonPurchaseGlue glue = startGlue();
        PurchasingManager.approvePayment(true);
        glue.startTransaction("sword", "1");
        // Both purchases succeed, but only the entitled "sword" is listed under code 13; the
        // consumable "gems" is not.
        glue.startTransaction("gems", "2");
        ShadowLooper.idleMainLooper();

        glue.requestEntitlements();
        assertEquals(Arrays.asList(Arrays.asList(12, true), Arrays.asList(13, "sword"), Arrays.asList(14, true)), entitlementCalls());

        EngineCalls.clear();
        // "carol" bought nothing, so the request delivers only code 14 with false, with no 12 or
        // 13.
        PurchasingManager.setUserId("carol");
        glue.requestEntitlements();
        assertEquals(Arrays.asList(Arrays.asList(14, false)), entitlementCalls());
    }
}
