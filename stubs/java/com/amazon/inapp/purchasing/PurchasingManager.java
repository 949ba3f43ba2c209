/*
 * Stand-in for Amazon In-App Purchasing's PurchasingManager, a billing service that can't be had
 * here. It is a sandbox: a test fills its catalogue and names its user, and nothing is paid unless
 * a test's own call approves payment. Like the SDK, it answers the registered observer on the main
 * looper, and each request gets a new id.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingManager
{
    private static BasePurchasingObserver observer;
    private static final Map<String, Item> catalogue = new HashMap<String, Item>();
    private static final Map<String, List<Receipt>> history = new HashMap<String, List<Receipt>>();
    private static String userId;
    private static boolean paymentApproved;
    private static int lastRequestId;

    /** Test controls: an empty sandbox with no user, then its catalogue, user and payment. */
    public static void reset()
    {
        observer = null;
        catalogue.clear();
        history.clear();
        userId = null;
        paymentApproved = false;
    }

    public static void addToCatalogue(Item item)
    {
        catalogue.put(item.getSku(), item);
    }

    public static void setUserId(String id)
    {
        userId = id;
    }

    public static void approvePayment(boolean approved)
    {
        paymentApproved = approved;
    }

    private static String newRequestId()
    {
        return "request-" + (++lastRequestId);
    }

    private static void answer(Runnable callback)
    {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static List<Receipt> receiptsOf(String user)
    {
        if (!history.containsKey(user))
            history.put(user, new ArrayList<Receipt>());
        return history.get(user);
    }

    public static void registerObserver(final BasePurchasingObserver purchasingObserver)
    {
        observer = purchasingObserver;
        // This stub always reports sandbox mode, while the SDK passes false when the app runs
        // against the live Appstore.
        answer(() -> purchasingObserver.onSdkAvailable(true));
    }

    public static String initiateGetUserIdRequest()
    {
        String requestId = newRequestId();
        final GetUserIdResponse response = new GetUserIdResponse(requestId, userId == null
                ? GetUserIdResponse.GetUserIdRequestStatus.FAILED : GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId);
        answer(() -> observer.onGetUserIdResponse(response));
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus)
    {
        Map<String, Item> items = new HashMap<String, Item>();
        Set<String> unavailable = new HashSet<String>();
        for (String sku : skus)
        {
            if (catalogue.containsKey(sku))
                items.put(sku, catalogue.get(sku));
            else
                unavailable.add(sku);
        }
        ItemDataResponse.ItemDataRequestStatus status = skus.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.FAILED
                : unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
        final ItemDataResponse response = new ItemDataResponse(status, unavailable, items);
        answer(() -> observer.onItemDataResponse(response));
        // The SDK's item data answer carries the id of its request, but this stub's response holds
        // no id, and this id is drawn only after the response is built.
        return newRequestId();
    }

    public static String initiatePurchaseRequest(String sku)
    {
        String requestId = newRequestId();
        Item item = catalogue.get(sku);
        List<Receipt> owned = receiptsOf(userId);
        PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        Receipt receipt = null;
        if (item == null)
        {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        }
        else if (item.getItemType() == Item.ItemType.ENTITLED && owned.stream().anyMatch(r -> r.getSku().equals(sku)))
        {
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        }
        else if (paymentApproved)
        {
            SubscriptionPeriod period = null;
            if (item.getItemType() == Item.ItemType.SUBSCRIPTION)
            {
                Calendar end = Calendar.getInstance();
                end.add(Calendar.MONTH, 1);
                period = new SubscriptionPeriod(new Date(), end.getTime());
            }
            receipt = new Receipt(sku, item.getItemType(), "token-" + requestId + "-" + sku, period);
            owned.add(receipt);
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, userId, status, receipt);
        answer(() -> observer.onPurchaseResponse(response));
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset)
    {
        // The SDK pages through the history from the given offset and reports revoked SKUs. This
        // stub returns every receipt in one page, with no revocations, and gives back the same
        // offset.
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(userId,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                new LinkedHashSet<Receipt>(receiptsOf(userId)), new HashSet<String>(), offset, false);
        answer(() -> observer.onPurchaseUpdatesResponse(response));
        return newRequestId();
    }
}
