package com.dorralio.herderd;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* 
=======================
CDAmazonPurchaseGlue works with CDAmazonPurchaseObserver to make the native method calls that deliver
information over to C++ via JNI calls.

It also exposes methods that make requests to Amazon, such as startTransaction(), requestItemList().

=======================
*/

public class CDAmazonPurchaseGlue
{
	private static final String TAG = "DorraLio";
	
	private Activity activity;

	private boolean bCanMakePurchase = false;
	private boolean bIsInSandbox = false;
	private String currentUser;

    /**
     * Maps each requestId from startTransaction to its SKU. The shown code only ever adds entries.
     */
    Map<String,String> requestIds;
    private Set<String> requestSKUs;
	private String requestSKUsRequestID;
	
    private boolean hasItemList;
    private boolean itemListRequestHadError;
    List<Item> itemList;

	private CDAmazonPurchaseObserver mObserver = null;
	
	public void onStart(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * onStart must have run first, because the activity is needed here. The observer is created on
	 * the UI thread, so mObserver stays null until that runnable executes.
	 */
	public void initGlue()
	{
		Log.i(TAG, "CDAmazonPurchaseGlue.initGlue()");
		
		// Register the observer that relays data sent from Amazon and Android.
		final Activity finalActivity = activity;
		requestIds = new HashMap<String, String>();
        requestSKUs = new HashSet<String>();
        
        hasItemList = false;

        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mObserver = new CDAmazonPurchaseObserver(finalActivity, CDAmazonPurchaseGlue.this);
				PurchasingManager.registerObserver(mObserver);
			}
		});

	}

	/**
	 * Resuming before the observer exists sends no user id request.
	 */
	public void onResume()
	{
		// Once the observer is registered, ask Amazon for the current user id.
		if (null != mObserver)
		{
			PurchasingManager.initiateGetUserIdRequest();
		}
	}

	// Begin a transaction with Amazon for the SKU identified by skuString.
	public String startTransaction(String skuString, String idString)
	{
		Log.i(TAG, "CDAmazonPurchaseGlue.startTransaction(" + skuString + ", " +idString + ")");

		// The requestId goes back to the caller so it can match the later purchaseResponse.
		String requestId = PurchasingManager.initiatePurchaseRequest(skuString);
		storeRequestId(requestId, skuString);
		return requestId;
		
	}

	// Pass the result of a purchase on to C++.
	void purchaseResponse(Boolean success, String requestId, String sku, String purchaseJSONReceipt)
	{
		Log.i(TAG, "CDAmazonPurchaseGlue.purchaseResponse(" + success + ", " +requestId + ", " +sku + ")");

		CDAndroidNativeCalls.deliverPurchaseResponse(success, requestId, sku, purchaseJSONReceipt);
	}

	// SKUs are stored by the requestId return by PurchasingManager.initiatePurchaseRequest
	private void storeRequestId(String requestId, String key)
	{
		requestIds.put(requestId, key);
	}

	// Return the current Amazon user.
	public String getCurrentUser() 
	{
		return currentUser;
	}

	public void setCurrentUser(String currentUser) 
	{
		this.currentUser = currentUser;
	}
	
	// Note a SKU that we know our game might use for TXs.
    public void addKnownSKU(String sku)
    {
    	requestSKUs.add(sku);
    }
    
	
    // Fetch item information from Amazon about SKUs we added with addKnownSKU().
    public void requestItemList()
    {
    	// Replaces any earlier list with an empty one. hasItemList is not reset, so it stays true
    	// after an earlier success.
    	itemListRequestHadError = false;
    	itemList = new ArrayList<Item>(); 
    	// Sends whatever SKUs addKnownSKU has collected, which is an empty set if it was never
    	// called.
    	requestSKUsRequestID = PurchasingManager.initiateItemDataRequest(requestSKUs);
    }
    
    
    void itemListRequestFinished(Boolean success)
    {
        // Native code is told the outcome before the local flags change.
        CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_ITEM_LIST_RESPONSE, success);
    	if (success)
    	{
    		hasItemList = true;
    	}
    	else
    	{
    		itemListRequestHadError = true;
    	}
    }
    
    // Send all the item info in the item list to C++ over JNI.
    public void iterateItemList()
    {
		// requestItemList must have been called first, because itemList is null until then. An
		// item type not listed here is sent as an empty string.
		for (Iterator<Item> it = itemList.iterator(); it.hasNext();) 
		{
			Item i = it.next();
			String itemType = "";
			switch(i.getItemType())
			{
			case CONSUMABLE:
				itemType = "CONSUMABLE"; break;
			case ENTITLED:
				itemType = "ENTITLED"; break;
			case SUBSCRIPTION:
				itemType = "SUBSCRIPTION"; break;
			}
			CDAndroidNativeCalls.deliverPurchaseItemDescription(i.getDescription(), itemType, i.getPrice(),
					i.getSku(), i.getSmallIconUrl(), i.getTitle() );
		}
		// Sent after every item, even when the list is empty, to mark the end of the series.
		CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_ITEM_LIST_DELIVERED, true);
    }
    
    
    void purchaseUpdateResponseFinished(Boolean success)
    {
    }

    void onSdkAvailable(boolean isSandboxMode)
    {
    	Log.i(TAG, "CDAmazonPurchaseGlue.onSdkAvailable(" + isSandboxMode +")");
    	// Set once the SDK reports in. No shown code ever clears it.
    	bCanMakePurchase =  true;
    	bIsInSandbox = isSandboxMode;
    }

	public boolean canMakePurchase() 
	{
		return bCanMakePurchase;
	}

	public boolean isInSandbox() 
	{
		return bIsInSandbox;
	}

    // Call this before a series of calls to addEntitlement().
    public void newEntitlements()
    {
    	CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_CLEAR_ENTITLEMENTS, true);
    }

    // Record a SKU of an item that the player is entitled to.  It may be called several times between newEntitlements() and finishedWithEntitlements(true).
    public void addEntitlement(String sku)
    {
    	CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_ENTITLED_SKU, sku);
    }

    // Call this after the series of calls to addEntitlement() are complete, passing true.
    // Upon an error, call finishedWithEntitlements(false).
    public void finishedWithEntitlements(Boolean success)
    {
    	CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_END_ENTITLEMENTS, success);
    }

 	// Fetch a set of all the items the player is entitled to.
    public void requestEntitlements()
    {
    	// Starting from the beginning returns every update each time, not only the new ones.
    	PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }
}
