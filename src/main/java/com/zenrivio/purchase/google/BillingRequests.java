/*
 * Request objects for in-app billing that share one life cycle through BaseRequest. Each subclass
 * supplies a method name and adds its own keys to the bundle built by makeRequestBundle, and
 * submit hands the request to the BillingIOHandler singleton. handleReturn reads the synchronous
 * reply: an error code, or a request with no pending response, notifies the observer at once;
 * otherwise the result is left for a later handleResponse call. Purchase-information and restore
 * requests each create their own nonce through BillingSecurity when constructed.
 */
package com.zenrivio.purchase.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The in-app billing request classes. Each request builds the bundle sent to
 * Android Market and is submitted through {@link BillingIOHandler}. All the
 * classes inherit from {@link BillingRequests.BaseRequest}.
 */
public class BillingRequests {
	public interface ResponseObserver {
		public void onRequestResponded(BillingConsts.ResponseCode response);
	}

	public static abstract class BaseRequest {
		/**
		 * Stays invalid until handleReturn stores an id, and waitResponse depends on this value.
		 */
		protected long mRequestId = BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		/**
		 * May be null; handleResponse skips the callback in that case.
		 */
		protected final ResponseObserver mResponseObserver;

		public BaseRequest(ResponseObserver observer) {
			mResponseObserver = observer;
		}

		public void submit(Context context) {
			BillingIOHandler.getInstance(context).handleRequest(this);
		}

		public void handleReturn(Context context, Bundle ret) {
			// A reply without REQUEST_ID leaves the id invalid, so waitResponse returns false and
			// the observer is notified immediately.
			mRequestId = ret.getLong("REQUEST_ID",BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			// Bundle.getInt returns 0 when RESPONSE_CODE is absent, and that 0 is what gets
			// converted.
			BillingConsts.ResponseCode responseCode = BillingConsts.ResponseCode.valueOf(ret.getInt("RESPONSE_CODE"));
			// Example: RESULT_OK with a valid id defers notification; RESULT_OK with no id, or any
			// other code, calls handleResponse now.
			if (BillingConsts.ResponseCode.RESULT_OK != responseCode || !waitResponse()) {
				handleResponse(context, responseCode);
			}
		}

		public void handleResponse(Context context,
				BillingConsts.ResponseCode response) {
			if(null != mResponseObserver){
				mResponseObserver.onRequestResponded(response);
			}
		}

		public boolean waitResponse() {
			return BillingConsts.BILLING_RESPONSE_INVALID_REQUEST_ID !=mRequestId;
		}

		public long getRequestId() {
			return mRequestId;
		}

		protected abstract String getRequestMethod();

		public Bundle makeRequestBundle(Context context) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", getRequestMethod());
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", context.getPackageName());
			return request;
		}
	}

	/**
	 * A request that asks Android Market to purchase the given product.
	 */
	public static class RequestPhrchase extends BaseRequest {
		private final String mProductId;
		private final String mDeveloperPayload;

		public RequestPhrchase(String productId,String payload,
				ResponseObserver observer) {
			super(observer);
			mProductId = productId;
			mDeveloperPayload = payload;
		}

		public String getProductId() {
			return mProductId;
		}

		public String getDeveloperPayload() {
			return mDeveloperPayload;
		}

		protected String getRequestMethod() {
			return "REQUEST_PURCHASE";
		}

		@Override
		public void handleReturn(Context context, Bundle ret) {
			// The base handling runs first, so the observer may already have been notified before
			// the purchase screen is launched.
			super.handleReturn(context, ret);
			// the REQUEST_PURCHASE is a little different from other requests, we handle
			// the pending intent here;
			PendingIntent pendingIntent = (PendingIntent)ret.getParcelable("PURCHASE_INTENT");
			// With no PURCHASE_INTENT in the reply, no purchase screen is started.
			if (null != pendingIntent) {
				context.startActivity(new Intent()
						.setClass(context, BillingActivity.class)
						.putExtra("PURCHASE_INTENT", pendingIntent)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}

		@Override
		public Bundle makeRequestBundle(Context context) {
			Bundle request = super.makeRequestBundle(context);
			request.putString("ITEM_ID", mProductId);
			request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
			return request;
		}
	}

	/**
	 * A request to determine if in-app billing is supported.
	 */
	public static class CheckBillingSupported extends BaseRequest {
		public CheckBillingSupported(ResponseObserver observer) {
			super(observer);
		}
		
		/**
		 * Never waits, so every reply to this request goes straight to the observer with its
		 * synchronous code.
		 */
		public boolean waitResponse() {
			return false;
		}

		protected String getRequestMethod() {
			return "CHECK_BILLING_SUPPORTED";
		}
	}

	/**
	 * A request to get information about product purchases from Android Market.
	 */
	public static class GetPurchaseInformation extends BaseRequest {
		private final long mNonce;
		private final String[] mNotifyIds;

		public GetPurchaseInformation(String[] notifyIds,ResponseObserver observer) {
			super(observer);
			mNonce = BillingSecurity.generateNonce();
			mNotifyIds = notifyIds;
		}

		public long getNonce() {
			return mNonce;
		}

		public String[] getNotifyIds() {
			return mNotifyIds;
		}

		protected String getRequestMethod() {
			return "GET_PURCHASE_INFORMATION";
		}

		@Override
		public Bundle makeRequestBundle(Context context) {
			Bundle request = super.makeRequestBundle(context);
			request.putLong("NONCE", mNonce);
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			return request;
		}
		
		@Override
		public void handleResponse(Context context,BillingConsts.ResponseCode response) {
			super.handleResponse(context, response);
			// On failure the nonce is dropped from BillingSecurity; on RESULT_OK it is kept.
			if (BillingConsts.ResponseCode.RESULT_OK != response) {
				BillingSecurity.removeNonce(mNonce);
			}
		}
	}

	/**
	 * A request to send a list of notification IDs to Android Market. Each
	 * notification ID indicates that the application has successfully processed
	 * the information about one or more purchases.
	 */
	public static class ConfirmNotifications extends BaseRequest {
		private final String[] mNotifyIds;

		public ConfirmNotifications(String[] notifyIds,ResponseObserver observer) {
			super(observer);
			mNotifyIds = notifyIds;
		}

		public String[] getNotifyIds() {
			return mNotifyIds;
		}

		protected String getRequestMethod() {
			return "CONFIRM_NOTIFICATIONS";
		}

		@Override
		public Bundle makeRequestBundle(Context context) {
			Bundle request = super.makeRequestBundle(context);
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			return request;
		}
	}

	/**
	 * A Restore transactions request.
	 */
	public static class RestoreTransactions extends BaseRequest {
		private final long mNonce;

		public RestoreTransactions(ResponseObserver observer) {
			super(observer);
			// A new nonce is generated for each instance and sent under the NONCE key.
			mNonce = BillingSecurity.generateNonce();
		}

		public long getNonce() {
			return mNonce;
		}

		protected String getRequestMethod() {
			return "RESTORE_TRANSACTIONS";
		}

		@Override
		public Bundle makeRequestBundle(Context context) {
			Bundle request = super.makeRequestBundle(context);
			request.putLong("NONCE", mNonce);
			return request;
		}
	}
}
