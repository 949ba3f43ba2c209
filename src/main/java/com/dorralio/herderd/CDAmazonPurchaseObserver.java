/*
 * Receives Amazon in-app purchasing callbacks and hands each response to a matching AsyncTask.
 * Each task's doInBackground reads the response off the main thread, and its onPostExecute reports
 * back through CDAmazonPurchaseGlue on the UI thread. Once the SDK is available, a user ID request
 * is made; a successful answer reports availability, and the background task then records the user
 * as the glue's current user. Purchase and purchase-update handling compare the response's user
 * against that current user, so the user ID must be set before they arrive. Item data is appended
 * to the glue's item list, purchases become a JSON receipt string, and purchase updates record
 * entitled SKUs, following paged offsets until no more remain.
 */
package com.dorralio.herderd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.text.DateFormat;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CDAmazonPurchaseObserver extends BasePurchasingObserver
{
	private static final String TAG = "DorraLio";

	private static final String START_DATE = "startDate";
	private static final String OFFSET = "offset";

	private final Activity baseActivity;
	private final CDAmazonPurchaseGlue baseGlue;
	
	/**
	 * Set in onSdkAvailable and forwarded to the glue only later, once the user ID request
	 * succeeds, so the glue learns the mode only after a user is known.
	 */
	private boolean bIsSandboxMode = false;

	public CDAmazonPurchaseObserver(Activity baseActivity, CDAmazonPurchaseGlue glue) 
	{
		super(baseActivity);
		this.baseActivity = baseActivity;
		baseGlue = glue;
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) 
	{
		bIsSandboxMode = isSandboxMode;
		// The reply to this request arrives in onGetUserIdResponse below.
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) 
	{
		if(getUserIdResponse != null)
		{
			Log.v(TAG, "onGetUserIdResponse received: Response -" + getUserIdResponse);
			Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
			Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
			
			// Availability is reported to the glue only on a successful status; any other status
			// leaves the glue unnotified, though the background task still runs and logs the
			// failure.
			if(getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
			{
				baseGlue.onSdkAvailable(bIsSandboxMode);
			}
		}
		
		// Storing the user ID is left to the background task, so it can complete after
		// onSdkAvailable has already reached the glue on this thread.
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}
	
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) 
	{
		new ItemDataAsyncTask().execute(itemDataResponse);
	}
	
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) 
	{
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) 
	{
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}
	
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(GetUserIdResponse... params) 
		{
			// Each task is started with exactly one response, so only the first parameter is read.
			final GetUserIdResponse getUserIdResponse = params[0];
			
			Boolean ret = false;
			
			if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)
			{
				final String userId = getUserIdResponse.getUserId();
				baseGlue.setCurrentUser(userId);

				ret = true;
			}
			else
			{
				Log.e(TAG, "onGetUserIdResponse: Unable to get user ID.");
			}
			
			return ret;
		}
	}
	
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(ItemDataResponse... params) 
		{
			final ItemDataResponse itemDataResponse = params[0];
			
			Boolean ret = false;
			
			switch (itemDataResponse.getItemDataRequestStatus()) 
			{
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
					// Log the unavailable SKUs, then fall through to store the available items.
					for (final String s : itemDataResponse.getUnavailableSkus()) 
					{
						Log.e(TAG, "Unavailable SKU:" + s);
					}
					
				case SUCCESSFUL:
					for (final Item item : itemDataResponse.getItemData().values()) 
					{
						// Items are appended to the glue's list; this task never clears it.
						baseGlue.itemList.add(item);
					}
					ret = true;
					break;
					
				default:
					break;
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			// Runs on the UI thread after doInBackground and reports false for any status other
			// than the two successful ones.
			baseGlue.itemListRequestFinished(success.booleanValue());
		}
	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>
	{
		/**
		 * Filled in by doInBackground and read by onPostExecute; each task instance handles one
		 * response, so these values belong to a single purchase.
		 */
		Receipt purchaseReceipt = null;
		String purchaseRequestId = "";
		String purchaseRequestUserId = "";
		
		@Override
		protected Boolean doInBackground(PurchaseResponse... params) 
		{
			final PurchaseResponse purchaseResponse = params[0];
			String userId = baseGlue.getCurrentUser();
			
			// If not the same UserId as the current user,
			// then need to do entitlements to revoke old entitlements
			// and add new ones.
			if (!purchaseResponse.getUserId().equals(userId))
			{
				// Log that not the same UserId that made the purchase.
				Log.v(TAG, "PurchaseAsyncTask.doInBackground() not the same UserId that made the purchase!");
				
				// Get entitlements for the new user
				baseGlue.setCurrentUser(purchaseResponse.getUserId());
				// Restarting from Offset.BEGINNING asks for the new user's full purchase history;
				// the result arrives later through onPurchaseUpdatesResponse.
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			}

			purchaseRequestId = purchaseResponse.getRequestId();
			purchaseRequestUserId = userId;

			Boolean ret = false;

			// SUCCESSFUL and ALREADY_ENTITLED count as success, while INVALID_SKU, FAILED and any
			// other status return false. Only SUCCESSFUL keeps the receipt, so an already-entitled
			// purchase reaches onPostExecute with success true but no receipt, and the glue gets
			// empty SKU and receipt strings.
			switch (purchaseResponse.getPurchaseRequestStatus()) 
			{
				case SUCCESSFUL:
					final Receipt receipt = purchaseResponse.getReceipt();
					purchaseReceipt = receipt;
    				// Every item type takes the default branch, so any successful receipt counts
    				// as success.
    				switch(receipt.getItemType()) 
					{
					    default:
							ret=true;
							printReceipt(purchaseResponse.getReceipt());
							break;
					}
					break;

				case ALREADY_ENTITLED:
					// The request ID is looked up in the glue's requestIds map to build the log
					// text.
					Log.e(TAG, "Already entitled purchase response for request"
							+ baseGlue.requestIds.get(purchaseResponse.getRequestId()));
					ret = true;
					break;

				case INVALID_SKU:
					Log.e(TAG, "Invalid SKU for request "
							+ baseGlue.requestIds.get(purchaseResponse.getRequestId()));
					break;

				case FAILED:
					Log.e(TAG, "Failed purchase for request"
							+ baseGlue.requestIds.get(purchaseResponse.getRequestId()));
					break;

				default:
					break;
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);
			String purchaseJSONReceipt = "";
			String purchaseSKU = "";
			
			// A receipt is present only after a SUCCESSFUL status, so both checks must pass before
			// the JSON is built.
			if (success.booleanValue() && (purchaseReceipt != null))
			{
				purchaseSKU = purchaseReceipt.getSku();
				JSONObject j = new JSONObject();
				try
				{
					// Build our JSON object to return data about the receipt
					j.put("purchaseToken", purchaseReceipt.getPurchaseToken());
					j.put("userID", purchaseRequestUserId);
					j.put("requestID", purchaseRequestId);

					// SUBSCRIPTION receipts also carry start and end dates in the default locale's
					// date format; the other types get only the type string.
					switch(purchaseReceipt.getItemType()) 
					{
	    				case ENTITLED:
	    					j.put("type", "ENTITLED");
	    					break;

	    				case CONSUMABLE:
	    					j.put("type", "CONSUMABLE");
	    					break;

	    				case SUBSCRIPTION:
	    					j.put("type", "SUBSCRIPTION");
							final SubscriptionPeriod period = purchaseReceipt.getSubscriptionPeriod();
	    					j.put("startDate", DateFormat.getDateInstance().format(period.getStartDate()));
	    					j.put("endDate", DateFormat.getDateInstance().format(period.getEndDate()));
	    					break;
					}

					j.put("sku", purchaseSKU);

					// If any put throws, purchaseJSONReceipt stays empty while purchaseSKU is
					// already set, and the glue still receives the success flag.
					purchaseJSONReceipt = j.toString();
				} 
				catch (final JSONException e) 
				{
					e.printStackTrace();
				}
			}

			// Called on every outcome, so the glue always gets an answer for the request ID; on
			// failure the SKU and receipt are empty strings.
			baseGlue.purchaseResponse(success.booleanValue(), purchaseRequestId, purchaseSKU, purchaseJSONReceipt);
		}
	}
	
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) 
		{
			final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			SharedPreferences.Editor userDataMap = getSharedPreferencesEditor();
			final String userId = baseGlue.getCurrentUser();
			Boolean ret = false;

			// Updates for a user other than the glue's current user are skipped and reported as
			// failure.
			if (!purchaseUpdatesResponse.getUserId().equals(userId))
			{
				// Log that not the same UserId.
				Log.e(TAG, "PurchaseUpdatesAsyncTask.doInBackground() not the same UserId that made the purchase!");
			}
			else
			{
				// Called before any addEntitlement for this response, and again for each later
				// page, since every page runs through its own task.
				baseGlue.newEntitlements();
	
				// log SKUs that have been revoked
				for (final String sku : purchaseUpdatesResponse.getRevokedSkus())
				{
					Log.e(TAG, "Revoked Sku:" + sku);
				}
	
				switch(purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) 
				{
					case SUCCESSFUL:
						final List<Receipt> receiptList = new LinkedList<Receipt>();
						for(final Receipt receipt : purchaseUpdatesResponse.getReceipts()) 
						{
							final String sku = receipt.getSku();
	    					// Only ENTITLED receipts are recorded; consumables and subscriptions
	    					// are only passed to printReceipt.
	    					switch(receipt.getItemType()) 
							{
    							case ENTITLED:
    								baseGlue.addEntitlement(sku);
    								break;
    							default:
    								break;
							}
	    					printReceipt(receipt);
						}
	
						final Offset newOffset = purchaseUpdatesResponse.getOffset();
						// When isMore is set, the next page is requested from the returned offset.
						// That page comes back as a new onPurchaseUpdatesResponse with its own
						// task, while this task still reports success for its own page.
						if (purchaseUpdatesResponse.isMore()) 
						{
							Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
							PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
						}
						ret = true;
						break;
					// FAILED, like any status not listed, leaves the result false.
					case FAILED:
						break;
				}
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);
			// Called for every response, including each page of paged results, so the glue can be
			// told it is finished more than once.
			baseGlue.finishedWithEntitlements(success.booleanValue());
		}
	}

  	private void printReceipt(final Receipt receipt) 
	{
	}

	private SharedPreferences getSharedPreferencesForCurrentUser() 
	{
		// Each user gets a separate private preference file named by the current user ID, so that
		// ID must be set before this is called.
		return baseActivity.getSharedPreferences(baseGlue.getCurrentUser(), Context.MODE_PRIVATE);
	}
	
	private SharedPreferences.Editor getSharedPreferencesEditor()
	{
		return getSharedPreferencesForCurrentUser().edit();
	}
}
