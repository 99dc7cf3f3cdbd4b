/*
 * Runs an in-app payment flow in a full-screen WebView and ends the activity once the page reports
 * an outcome. onCreate takes the URL from the intent or configuration, shows a wait dialog and
 * starts PostSAMLTASK, which POSTs to that URL in the background; only on HTTP 200 does it load
 * the same URL into the WebView and start a TimeoutThread. The page then calls back through the
 * JavaScript bridge: EbizShowPayment reveals the WebView, and the sync or exit calls store the
 * subscription or close the screen. Every error path shows a dialog whose button finishes the
 * activity. The WebView, handler, context, error dialog and last status are static and shared by
 * the inner classes and the task.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrivio.mss.ui.ActivityTracker;
import com.quavevex.R;
import com.quavevex.core.TimeoutThread;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.dataStorage.ConfigManager.Configuration;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.managers.SubscriptionManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.ODTUtils;
import com.quavevex.utils.PhoneUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives subscription-state callbacks via newState and timeout callbacks via stateTimedOut
 * and timeoutThreadExit.
 */
public class EbizPaymentActivity extends Activity  implements com.quavevex.managers.StateListener, TimeoutThread.TimeoutThreadCallback {

	private static final String TAG = "EbizPaymentActivity";

	/**
	 * Static, so the inner clients, the bridge and the task reach it without an outer reference;
	 * onDestroy destroys it and sets it to null.
	 */
	private static WebView webView;

	private ProgressDialog progressDialog = null;
	/**
	 * Holds the error dialog currently shown; each button handler clears it before finishing, and
	 * onDestroy dismisses whatever is left.
	 */
	private static Dialog errDialog = null;
	private static Handler handler;
	private static Context mContext = null;
	/**
	 * Written by PostSAMLTASK.doInBackground on the worker thread and read in onPostExecute to
	 * choose between loading the page and showing an error.
	 */
	private static STATUSCODE statusCode = STATUSCODE.STATUS_RESULT_OK;
	// PostSAMLTask instance.
	// Used to be able to cancel task execution after an error or on a click on exit button.
	private PostSAMLTASK samlTask = null;

	// Service reference
	private static SubscriptionManager mSubscriptionManager = null;

	/**
	 * Handlers and listeners call finish on this reference to close the screen from any nested
	 * class.
	 */
	public static Activity ebizActivity = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ebizActivity = this;
		mContext = this;
		handler = new Handler();

		// The window progress feature must be requested before setContentView, or the request
		// fails.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);

		setContentView(R.layout.ebizpayment);

		setProgressBarVisibility(true);

		webView = (WebView) findViewById(R.id.ebizpaymentView);
		webView.setVisibility(View.INVISIBLE);
		// Cache, form data, history and SSL choices are all cleared, so every payment session
		// starts from an empty browser state.
		webView.clearCache(true);
		webView.setNetworkAvailable(true);
		webView.setAlwaysDrawnWithCacheEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(
				true);

		// Cookies are removed here and again in onDestroy, so no session cookie outlives one
		// payment.
		CleanCookies();

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.clearFormData();
		webView.clearHistory();
		webView.clearSslPreferences();

		// Version 2.1 or above special setting.
		if (PhoneUtils.getSDKVersion(mContext) > 6) {
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setAppCacheEnabled(true);
		}

		if (PhoneUtils.getSDKVersion(mContext) > 4) {
			webView.setScrollbarFadingEnabled(false);
			webView.getSettings().setDatabaseEnabled(true);
		}

		// The chrome client drives the title-bar progress and logs alerts; the view client turns
		// load and SSL errors into closing dialogs.
		webView.setWebChromeClient(new webCromeClientlst());
		webView.setWebViewClient(new webViewClient());

		// Exposes the bridge to page scripts as the global object EbizPaymentControlInterface; the
		// page needs JavaScript enabled, as set above, to call it.
		webView.addJavascriptInterface(new EbizPaymentControlInterface(this),
				"EbizPaymentControlInterface");

		// An intent extra takes precedence; the configured URL is read only when the extra is
		// absent.
		String url = getIntent().getStringExtra("ODT_PAYMENT_URL");

		if (url == null) {
			ConfigManager cM = ConfigManager.getInstance(mContext);

			url = cM.getStringConfig(Configuration.ODT_PAYMENT_URL);

			if (!TextUtils.isEmpty(url)) {
				if (!(url.startsWith("http://")) && !(url.startsWith("https://")) && !(url.startsWith("about:"))) {
					url = "http://" + url;
				}

				DebugUtils.DebugLog(TAG, "Ebiz_PAYMENT_URL = '" + url + "'");
			}
		}

		// After a restart the saved WebView state is restored and no new POST is made; only a
		// first start shows the wait dialog and runs the task.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			String strTitle = mContext.getResources().getString(
					R.string.ws_purchase_wait_title);
			String message = mContext.getResources().getString(
					R.string.ws_app_ebiz_payment_waiting);

			// The dialog stays up through the POST and the page load, until EbizShowPayment or an
			// error path closes it.
			ShowProgressDialog(this, strTitle, message);

			// Post SAML Response and get the ebiz payment URL
			samlTask = (PostSAMLTASK)new PostSAMLTASK().execute(url);
		}
	}

	void CleanCookies() {
		DebugUtils.DebugLog(TAG, "CleanCookies");

		try {
			// The sync manager instance is created before CookieManager is used, which older
			// platform versions require; any failure is only logged.
			CookieSyncManager.createInstance(mContext);

			CookieManager cM = CookieManager.getInstance();

			if ((cM != null) && (cM.hasCookies())) {
				cM.removeAllCookie();
			}
		} catch (Exception ex) {
			DebugUtils.ErrorLog(TAG,
					"CleanCookies ", ex);
		}
	}

	public void OnStop() {
		DebugUtils.DebugLog(TAG, "****On Stop****");
		super.onStop();
		finish();
	}

	/**
	 * Shows at most one dialog, since a non-null field blocks a second one; it is cancelable, and
	 * cancelling it finishes the activity.
	 */
	private void ShowProgressDialog(Context context, String strTitle, String message) {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(context, strTitle, message,
					false, true, new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							DebugUtils.DebugLog(TAG, "cancel wait dialog, closing webview");

							ebizActivity.finish();
						}
					});
		}
	}

	/**
	 * Safe to call repeatedly: it does nothing once the field is null, and nulling it lets
	 * ShowProgressDialog open a fresh dialog later.
	 */
	private void CloseProgressDialog(Context context) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Only the WebView state is saved; onCreate restores it when the bundle is non-null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		webView.saveState(outState);
	}

	@Override
	// Handle the back button
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first; with no history left the default handling
		// runs, which finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onPause() {
		super.onPause();
		DebugUtils.DebugLog(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tells the tracker that this activity is not tracked while it is in front.
		ActivityTracker.startingNonTrackedActivity();
		DebugUtils.DebugLog(TAG, "onresume");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		CleanCookies();

		DebugUtils.DebugLog(TAG, "ondestroy");

		// Every resource is released here: the WebView, the error dialog, the running task
		// (interrupted with cancel(true)) and the wait dialog.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}

		if (errDialog != null) {
			errDialog.dismiss();
			errDialog = null;
		}

		if (samlTask != null) {
			samlTask.cancel(true);
			samlTask = null;
		}

		CloseProgressDialog(mContext);
	}

	// Webview web chrome client
	public class webCromeClientlst extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
		}

		@Override
		public void onProgressChanged(WebView View, int newProgress) {
			// WebView reports progress from 0 to 100 and the window bar expects 0 to 10000, so 45
			// percent becomes 4500.
			ebizActivity.setProgress(newProgress * 100);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			DebugUtils.DebugLog(TAG, "JavaScript alert " + message);

			// Returning false leaves the alert to WebView's default handling, so this override
			// only adds logging.
			return false;
		}
	}

	// Web View Client
	public class webViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			DebugUtils.DebugLog(TAG, "Error Code " + errorCode
					+ " Error Desc" + description);

			CloseProgressDialog(mContext);

			String strTitle = mContext.getResources().getString(
					R.string.ws_app_name);
			String strMsg = description;

			// Host lookup, unknown and timeout errors get a generic message and an SSL handshake
			// failure gets the SSL message; any other code shows the WebView's own description.
			switch (errorCode) {

			case WebViewClient.ERROR_HOST_LOOKUP:
			case WebViewClient.ERROR_UNKNOWN:
			case WebViewClient.ERROR_TIMEOUT:
				strMsg = mContext.getResources().getString(
						R.string.ws_purchase_error_common);
				break;
			case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
				strMsg = mContext.getResources().getString(
						R.string.ws_ebiz_ssl_error);
				break;
			}

			// The wait dialog is already closed, so this error dialog is the only thing left on
			// screen, and its button ends the activity.
			errDialog = DisplayUtils.displayMessage(mContext, strTitle,
					strMsg, new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							errDialog = null;
							ebizActivity.finish();
						}
					});
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			DebugUtils.DebugLog(TAG, "onPageFinished ");
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			DebugUtils.DebugLog(TAG, "ssl error " + error);

			// Cancelling the handler refuses the certificate and stops the load, and the dialog
			// that follows ends the activity.
			handler.cancel();

			String strTitle = mContext.getResources().getString(
					R.string.ws_app_name);
			String strMsg = mContext.getResources().getString(
					R.string.ws_ebiz_ssl_error);

			errDialog = DisplayUtils.displayMessage(mContext, strTitle,
					strMsg, new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							errDialog = null;
							ebizActivity.finish();
						}
					});
		}

	}

	/**
	 * Page scripts call these methods on a WebView background thread, so each one posts its UI
	 * work through the shared handler onto the main thread.
	 */
	public class EbizPaymentControlInterface {

		private final String SL = "SL";
		private final String AUTO_RENEW = "AR";

		public EbizPaymentControlInterface(Context ebizPaymentActivity) {

		}

		@JavascriptInterface
		public void EbizErrorHandling(final int errorCode,
				final boolean exitPayment) {
			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@JavascriptInterface
		public void EbizExitPayment(final boolean showErrorMsg,
				final String errorMsg) {
			// If showErrorMsg is set and a message is given, the message is shown and its button
			// finishes the activity; otherwise the activity finishes at once.
			handler.post(new Runnable() {
				@Override
				public void run() {
					DebugUtils.DebugLog(TAG, "Exit payment error msg "
							+ errorMsg);

					if (showErrorMsg && errorMsg != null) {
						DisplayUtils.displayMessage(mContext,
								getString(R.string.ws_app_name), errorMsg,
								new OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										DebugUtils.DebugLog(TAG,
												"EbizExitPayment "
														+ errorMsg);

										ebizActivity.finish();

									}
								});
					} else {
						ebizActivity.finish();
					}
				}
			});
		}

		@JavascriptInterface
		public void EbizShowPayment() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DebugUtils.DebugLog(TAG,
							"EbizShowPayment  close progress dialog");
					// Reaching this point means the page loaded in time, so the timeout started in
					// onPostExecute is cancelled before it can show the timeout error.
					mTimeoutThread.cancelThread();

					// The WebView stays invisible from onCreate until this call, so the user never
					// sees a half-loaded page behind the wait dialog.
					CloseProgressDialog(mContext);

					webView.setVisibility(View.VISIBLE);
				}
			});
		}

		@JavascriptInterface
		public void EbizSubscriptionSync() {
			// With no data from the page, the server is asked for the subscription and newState
			// shows the outcome.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Passes this activity as the listener, so results come back through newState
					// and are handled there.
					mSubscriptionManager = new SubscriptionManager(mContext, EbizPaymentActivity.this);
					mSubscriptionManager.getServerSubscriptionInformation();
				}
			});
		}

		@JavascriptInterface
		public void EbizSubscriptionSync(final String object) {
			try {
				// Parsing runs on the bridge thread, and a malformed string falls through to
				// EbizExitPayment below; the fields are read later on the main thread.
				final JSONObject val = new JSONObject(object);

				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// The subscription length is passed on unchanged as a string, and AR
							// must be an integer: for example {"SL":"12","AR":1} yields renewal
							// type "4", and any AR other than 1 yields "3".
							String subScriptionLength = val.getString(SL);
							int autoRenew = val.getInt(AUTO_RENEW);
		
							// By default set renewal type as no_auto_renew
							String renewalType = "3";
		
							// if auto Renew is checked , assign auto renew type to the
							// license type
							if (autoRenew == 1) {
								renewalType = "4";
							} 
		
							DebugUtils.DebugLog(TAG, "EbizSubscriptionSync " + subScriptionLength + "Boolean autoRenew " + autoRenew);
		
							PolicyManager pM = PolicyManager
									.getInstance(mContext);
							// The purchase time comes from the policy manager's server time rather
							// than the device clock, and it goes to the config update together
							// with the renewal type and length.
							long nowTime = pM.getCurrentTimeFromServer();
		
							// Get the instance of ConfigManager and update the code
							// default
							ConfigManager cM = ConfigManager
									.getInstance(mContext);
							cM.handleServerSubscriptionInformation(renewalType,
									subScriptionLength, nowTime);
		
							// Success is reported only after the config update returns; an
							// exception from any earlier step goes to the catch blocks, which show
							// the sync error instead.
							ODTUtils.purchaseSucceeded(mContext);
		
							ebizActivity.finish();
						} catch (JSONException ex) {
							DebugUtils.ErrorLog(TAG,
									"EbizSubscriptionSync ", ex);
		
							EbizExitPayment(true,
									getString(R.string.ws_ebiz_sub_sync_error));
						} catch (Exception e1) {
							EbizExitPayment(true,
									getString(R.string.ws_ebiz_sub_sync_error));
						}
		
					}

				});
			} catch (JSONException ex) {
				// EbizExitPayment posts its own runnable, so calling it from the bridge thread is
				// fine.
				DebugUtils.ErrorLog(TAG,
						"EbizSubscriptionSync ", ex);
				EbizExitPayment(true, getString(R.string.ws_ebiz_sub_sync_error));
			} catch (Exception e) {
				EbizExitPayment(true, getString(R.string.ws_ebiz_sub_sync_error));
			}
		}

		@JavascriptInterface
		public void EbizOpenBrowser(final String url) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Hands the URL to PhoneUtils to open outside this WebView, on the main
					// thread.
					PhoneUtils.openURL(mContext,url);
				}
			});
		}

	}

	/**
	 * Called by SubscriptionManager after EbizSubscriptionSync with no arguments; the state value
	 * is copied into a final local so the UI runnable can read it.
	 */
	public void newState(int nState) {

		final int nCurrentState = nState;
		DebugUtils.DebugLog(TAG, "New clu state" + nCurrentState);

		runOnUiThread(new Runnable() {
			public void run() {

				// Any earlier dialog is closed first, so state 11 replaces it with a new message
				// and values other than 11 to 13 simply leave no dialog.
				CloseProgressDialog(mContext);

				switch (nCurrentState) {

				// CLU started
				case 11:
					ShowProgressDialog(mContext, getString(R.string.ws_app_name), getString(R.string.ws_payment_check_for_update));
					break;

				// CLU failed
				case 12: {
					DisplayUtils.displayMessage(mContext,
							Constants.DialogID.PAYMENT_CHECK_ERROR,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									ebizActivity.finish();
								}
							});

				}
					;
					break;

				// CLU completed
				case 13: {

					Constants.DialogID dialogID = Constants.DialogID.PAYMENT_CHECK_ERROR;

					ConfigManager cM = ConfigManager
							.getInstance(mContext);

					int licenseType = cM
							.getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE);

					// Types 3 and 4 are the same values EbizSubscriptionSync passes as renewal
					// type; any other stored type keeps the error dialog chosen above.
					switch (licenseType) {

					// Subscription license types (no auto-renewal / auto-renewal)
					case 3:
					case 4:
					        ODTUtils.purchaseSucceeded(mContext);
					    
						dialogID = Constants.DialogID.PAYMENT_UPDATE_SUCCESS;
						break;

					default:
						DebugUtils.DebugLog(TAG,
								"Server is not updated with new lic please try again later dialog");

						break;
					}

					// Whichever dialog is chosen, its button ends the activity.
					DisplayUtils.displayMessage(mContext, dialogID,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									ebizActivity.finish();
								}
							});
				}
					;
					break;
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// One menu item, and selecting it finishes the activity without waiting for the page.
		menu.add(0, MENU_EXIT_PAYMENT, 0,
				mContext.getResources().getString(R.string.ws_app_ebiz_exit_payment));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_EXIT_PAYMENT:
			ebizActivity.finish();
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * STATUS_RESULT_OK is both the initial value and the value set on HTTP 200; any other status
	 * makes onPostExecute show an error.
	 */
	public enum STATUSCODE {
		STATUS_RESULT_OK, STATUS_HTTP_200, STATUS_HTTP_4XX_5XX, STATUS_HTTP_NETWORK_ERROR,
			STATUS_HTTP_CONNECTION_TIMEOUT_ERROR, STATUS_GENERAL_ERROR
	}

	private final int MENU_EXIT_PAYMENT = 1;
	/**
	 * Created at most once, after the POST succeeds; it stays null until then.
	 */
	TimeoutThread mTimeoutThread = null;
	
	@Override
	public void stateTimedOut(int mActState) {
		DebugUtils.DebugLog(TAG, "timeout close webview");


		runOnUiThread(new Runnable() {
			public void run() {

				CloseProgressDialog(mContext);

				String strMsg = mContext.getResources().getString(
						R.string.ws_purchase_error_common);
				String strTitle = mContext.getResources().getString(
						R.string.ws_app_name);

				errDialog = DisplayUtils.displayMessage(mContext, strTitle,
						strMsg, new OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								errDialog = null;
								ebizActivity.finish();
							}
						});

			}
		});

	}

	@Override
	public void timeoutThreadExit(int id) {
		// The thread's exit is treated as a timeout; EbizShowPayment cancels the thread first when
		// the page arrives in time.
		stateTimedOut(0);
	}
	
	// Post to the payment URL and, on success, load the payment page in the web view
	private class PostSAMLTASK extends AsyncTask<String, String, Long> {
		private final String SAMLTAG = "SAMLResponse";
		private BufferedReader bufferedReader = null;
		private StringBuffer samlResponse = null;
		private String ebizURL;

		@Override
		protected Long doInBackground(String... param) {

			// Only the first argument is used: the URL resolved in onCreate.
			ebizURL = param[0];
						
			try {

				HttpClient httpClient = new DefaultHttpClient();

				HttpPost request = new HttpPost(ebizURL);

				// The connection timeout is 120000 ms, two minutes; it limits only connection
				// setup, not reading the response.
				HttpConnectionParams.setConnectionTimeout(request.getParams(), 120000);

				// Response received
				HttpResponse response = httpClient.execute(request);

				// Get the status code
				int status = response.getStatusLine().getStatusCode();

				// Only 200 counts as success; every other status, redirects included, maps to the
				// server-down message.
				if (status == 200) {
					statusCode = STATUSCODE.STATUS_RESULT_OK;

					// Read the SAML message
					bufferedReader = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent()));

					// The body is read line by line with the platform separator added after each
					// line, and reading stops early with a null result if the task is cancelled.
					samlResponse = new StringBuffer("");

					String line = "";

					String LineSeparator = System.getProperty("line.separator");

					while ((line = bufferedReader.readLine()) != null) {
						// Check if task is cancelled
						if (isCancelled()) {
							return null;
						}
						samlResponse.append(line + LineSeparator);
					}
					bufferedReader.close();
					bufferedReader = null;
				} else {
					// The WebView does not load the page in this case, and onPostExecute shows the
					// error instead.
					statusCode = STATUSCODE.STATUS_HTTP_4XX_5XX;
					DebugUtils.DebugLog(TAG, "Status code " + "STATUSCODE.STATUS_HTTP_4XX_5XX " + status);
				}
				
			} catch (ClientProtocolException e) {
				DebugUtils.ErrorLog(TAG, "Client Protocol exception", e);
				statusCode = STATUSCODE.STATUS_GENERAL_ERROR;
			} catch (HttpHostConnectException e) {
				DebugUtils.ErrorLog(TAG, "Client HttpHostConnectException", e);
				statusCode = STATUSCODE.STATUS_HTTP_NETWORK_ERROR;
			} catch (ConnectTimeoutException e) {
				DebugUtils.ErrorLog(TAG, "Client ConnectTimeoutException", e);
				statusCode = STATUSCODE.STATUS_HTTP_CONNECTION_TIMEOUT_ERROR;
			} catch (UnknownHostException ex) {
				DebugUtils.ErrorLog(TAG, "Client IO exception", ex);
				statusCode = STATUSCODE.STATUS_GENERAL_ERROR;
			} catch (IOException ex) {
				DebugUtils.ErrorLog(TAG, "Client IO exception", ex);
				statusCode = STATUSCODE.STATUS_GENERAL_ERROR;
			}  catch (Exception e) {
				DebugUtils.ErrorLog(TAG, "Exception ", e);
				statusCode = STATUSCODE.STATUS_GENERAL_ERROR;
			} finally {
					// The reader is still non-null here only if reading failed or the task was
					// cancelled in the middle, so this closes it on those paths.
					if (bufferedReader != null) {
						try {
							bufferedReader.close();
						} catch (IOException ex) {
							DebugUtils.ErrorLog(TAG, "Task done", ex);
						}
					}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Long result) {
			// When cancelled, the pending load is stopped and no dialog is shown.
			if(isCancelled()) {
				DebugUtils.DebugLog(TAG, "onPostExecute operation cancelled");
				samlTask = null;
				webView.stopLoading();
				return;
			}
			
			String strTitle = mContext.getResources().getString(R.string.ws_purchase_error_title);
			
			String msg = null;
			
			// Maps the status from doInBackground to either loading the page or an error message;
			// the title defaults to the purchase-error title and only a network error changes it.
			switch (statusCode) {
			case STATUS_HTTP_200:
				break;
			case STATUS_RESULT_OK:
				samlTask = null;
				// The POST only checks that the URL answers; the WebView then loads the same URL
				// itself.
				if (webView != null)
				{
					webView.loadUrl(ebizURL);
					ConfigManager mConfigManager = ConfigManager.getInstance(mContext);
					if (mTimeoutThread == null) {
						// SERVER_TIMEOUT_SECS is in seconds and the thread takes milliseconds, so
						// 30 becomes 30000; the activity is its callback, and on expiry it calls
						// timeoutThreadExit.
						mTimeoutThread = new TimeoutThread(mConfigManager.getIntegerConfig(Configuration.SERVER_TIMEOUT_SECS) * 1000, 0, EbizPaymentActivity.this, null);
						mTimeoutThread.start();
					}
				}
				return;
			case STATUS_HTTP_4XX_5XX:
			case STATUS_GENERAL_ERROR: {
				msg = mContext.getResources().getString(
						R.string.ws_app_ebiz_server_down);
				break;
			}

			case STATUS_HTTP_CONNECTION_TIMEOUT_ERROR:
				msg = mContext.getResources().getString(
						R.string.ws_purchase_error_common);
				break;
			case STATUS_HTTP_NETWORK_ERROR:
				strTitle = mContext.getResources().getString(R.string.ws_app_name);
				msg = mContext.getResources().getString(R.string.ws_purchase_error_network);
				break;
			}
			
			// On every error path the wait dialog closes and loading stops before the error dialog
			// appears, so that dialog is the only thing left and dismissing it finishes the
			// activity.
			CloseProgressDialog(mContext);
			webView.stopLoading();
			
			errDialog = DisplayUtils.displayMessage(mContext, strTitle, msg,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							DebugUtils.DebugLog(TAG, "staus code " + String.valueOf(statusCode));
							errDialog = null;
							ebizActivity.finish();
						}
					});
		}

		protected void onProgressUpdate(Integer... progress) {
		}
	}
}
