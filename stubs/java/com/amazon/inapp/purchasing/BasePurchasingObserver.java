/* Stand-in for Amazon In-App Purchasing's observer base: PurchasingManager answers through it. */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver
{
    public BasePurchasingObserver(Context context) {}

    public void onSdkAvailable(boolean isSandboxMode) {}

    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {}

    public void onItemDataResponse(ItemDataResponse itemDataResponse) {}

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {}

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {}
}
