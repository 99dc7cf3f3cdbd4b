package com.quavevex.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenrivio.purchase.PurchaseManager;
import com.zenrivio.purchase.PurchaseRequest;
import com.quavevex.R;
import com.quavevex.activities.EbizPaymentActivity;
import com.quavevex.activities.MainMenuActivity;
import com.quavevex.activities.PaymentActivity;
import com.quavevex.activities.SubscriptionKeyActivity;
import com.quavevex.activities.WebCheckoutActivity;
import com.quavevex.core.CancelObj;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.PaymentTypeManager;
import com.quavevex.managers.StateListener;

/**
 * The in-app purchase mode (ODT). The server names the payment method (GP command, stored as
 * ODT_PAYMENT_METHOD, one of the Constants.PAYMENT_* values), and the method picks the screen the
 * purchase runs in. Nothing here marks anything paid: the license changes only through the
 * server's replies.
 */
public class ODTUtils {
	private static final String TAG = "ODTUtils";

	public static boolean isODTEnabled(Context context) {
		return ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.ODT_ENABLED);
	}

	/**
	 * Asks the server for the payment method and stores it, with no screen.
	 */
	public static void updateODTPaymentMethod(Context context) {
		new PaymentTypeManager(context.getApplicationContext(), null, null).getPaymentType();
	}

	/**
	 * Opens the purchase in the screen of the stored payment method.
	 */
	public static void startODT(Activity activity) {
		openPaymentScreen(activity, false);
	}

	/**
	 * Asks the server for the current payment method behind a progress dialog, then opens the
	 * purchase. Cancelling the dialog drops the reply. bFromPaymentScreen is set when the caller is
	 * PaymentActivity, which is then not opened again when no method is known.
	 */
	public static void checkPaymentMode(final Activity activity, CancelObj cancelObj, final boolean bFromPaymentScreen) {
		final CancelObj cancel = (null != cancelObj) ? cancelObj : new CancelObj();
		final ProgressDialog progress = ProgressDialog.show(activity,
				activity.getString(R.string.ws_purchase_wait_title),
				activity.getString(R.string.ws_purchase_wait_text), true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cancel.cancel();
					}
				});

		new PaymentTypeManager(activity.getApplicationContext(), new StateListener() {
			public void stateTimedOut(int id) {
			}

			public void newState(final int state) {
				if (PaymentTypeManager.PT_STATE_CHECKING_FOR_UPDATE == state
						|| PaymentTypeManager.PT_STATE_CANCEL == state) {
					return;
				}
				// Only the first outcome counts: a reply after the timeout comes back as cancelled.
				cancel.cancel();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (!activity.isFinishing() && progress.isShowing()) {
							progress.dismiss();
						}
						if (PaymentTypeManager.PT_STATE_AVAILABLE == state) {
							openPaymentScreen(activity, bFromPaymentScreen);
						} else {
							DisplayUtils.displayMessage(activity, Constants.DialogID.PAYMENT_CHECK_ERROR, null);
						}
					}
				});
			}
		}, cancel).getPaymentType();
	}

	private static void openPaymentScreen(Activity activity, boolean bFromPaymentScreen) {
		int method = ConfigManager.getInstance(activity).getIntegerConfig(ConfigManager.Configuration.ODT_PAYMENT_METHOD);
		DebugUtils.DebugLog(TAG, "payment method " + method);
		switch (method) {
		case Constants.PAYMENT_EBIZ:
			activity.startActivity(QuaveVexIntents.SHOW_EBIZ_PAYMENT.getIntentObj()
					.setClass(activity, EbizPaymentActivity.class));
			break;
		case Constants.PAYMENT_LICENSE_KEYS:
			activity.startActivity(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY.getIntentObj()
					.setClass(activity, SubscriptionKeyActivity.class)
					.putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(), false));
			break;
		case Constants.PAYMENT_GCO:
			PurchaseManager.getInstance().addObserver(new PurchaseOutcome(activity.getApplicationContext()));
			// The store item is named like the payload's ASP, with ',' and '-' turned into '_'.
			PurchaseManager.getInstance().request(activity,
					getInAppPurchaseASPId(activity).replace(',', '_').replace('-', '_'));
			break;
		case Constants.PAYMENT_WEB:
			activity.startActivity(QuaveVexIntents.SHOW_WEBCHECKOUT_ACTIVITY.getIntentObj()
					.setClass(activity, WebCheckoutActivity.class));
			break;
		default:
			if (bFromPaymentScreen) {
				DisplayUtils.displayMessage(activity, Constants.DialogID.PAYMENT_CHECK_ERROR, null);
			} else {
				activity.startActivity(QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.getIntentObj()
						.setClass(activity, PaymentActivity.class));
			}
			break;
		}
	}

	/**
	 * Tells the user why a store purchase ended without a purchase; a purchase itself is reported
	 * by the server's reply (purchaseSucceeded). It hears only the first request that finishes.
	 */
	private static class PurchaseOutcome implements PurchaseManager.Observer {
		private final Context mContext;

		PurchaseOutcome(Context context) {
			mContext = context;
		}

		public void onRequestStateChanged(final PurchaseRequest request) {
			if (PurchaseRequest.State.Finished != request.getState()) {
				return;
			}
			// Posted: PurchaseManager is still walking its observers, so none may be removed now.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					PurchaseManager.getInstance().removeObserver(PurchaseOutcome.this);
					int nMessage = R.string.ws_purchase_error_common;
					switch (request.getResult()) {
					case PurchaseRequest.PURCHASE_RESULT_OK:
						return;
					case PurchaseRequest.PURCHASE_RESULT_ERROR_UNAVAILABLE:
					case PurchaseRequest.PURCHASE_RESULT_ITEM_UNAVAILABLE:
						nMessage = R.string.ws_purchase_error_gotopc;
						break;
					case PurchaseRequest.PURCHASE_RESULT_ERROR_NETWORK:
						nMessage = R.string.ws_purchase_error_network;
						break;
					}
					Toast.makeText(mContext, nMessage, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * The affiliate id and SKU pair the purchase is reported under, per device kind.
	 */
	public static String getInAppPurchaseASPId(Context context) {
		ConfigManager.Configuration asp = PolicyManager.getInstance(context).isTablet()
				? ConfigManager.Configuration.AFFID_SKU_PAIR_TAB
				: ConfigManager.Configuration.AFFID_SKU_PAIR;
		return ConfigManager.getInstance(context).getStringConfig(asp);
	}

	/**
	 * For the payment notification: opens the main menu, behind its PIN prompt, which starts the
	 * purchase.
	 */
	public static PendingIntent getODTPendingIntent(Context context) {
		Intent intent = QuaveVexIntents.SHOW_MAIN_MENU.getIntentObj()
				.setClass(context, MainMenuActivity.class)
				.putExtra(MainMenuActivity.MAINMENU_GOTO_PURCHASE, true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return PendingIntent.getActivity(context, Constants.PAYMENT_NOTIFICATION, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Called once the server has stored a paid license: the main menu shows its renewal banner and
	 * the open payment screens refresh.
	 */
	public static void purchaseSucceeded(Context context) {
		MainMenuActivity.showSuccessfulRenewalBanner();
		context.sendBroadcast(new Intent(Constants.INTENT_UPDATED_SUBSCRIPTION).setPackage(context.getPackageName()));
	}
}
