/*
 * Reports one verified purchase to the server and tells an observer whether the server accepted
 * it. The constructor registers this object as the response listener of its own WSServerInterface.
 * execute builds a BS command from the purchase and sends it. ServerResponded runs every returned
 * WSBaseCommand, takes the er code from the first BuySubscriptionCommand, and passes success or
 * failure to the observer.
 */
package com.zenrivio.purchase.google;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.zenrivio.network.NetworkError;
import com.zenrivio.network.ServerResponseListener;
import com.quavevex.commands.BuySubscriptionCommand;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.WSBaseCommand;
import com.quavevex.core.WSServerInterface;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.ODTUtils;

class BillingSynchronizeOpreation implements ServerResponseListener {
	public interface Observer {
		void onResponded(BillingSynchronizeOpreation sync,boolean succeeded);
	}
	
	public BillingSynchronizeOpreation(Context context,
			BillingSecurity.VerifiedPurchase purchaseInfo,
			Observer observer) {
		// Keeps the application context so that a passed-in Activity is not retained.
		mContext = context.getApplicationContext();
		mPurchaseInfo = purchaseInfo;
		mObserver = observer;
		mServerInterface = new WSServerInterface(mContext, false);
		// Registered before execute so that the reply reaches ServerResponded.
		mServerInterface.setServerResponseListener(this);
	}

	public void execute() {
		// send the command to the server
    	BuySubscriptionCommand cmd = (BuySubscriptionCommand)
    		CommandFactory.createCommand(mContext,Commands.BS);
    	// The time is divided by 1000 with truncation, so 1,500,999 becomes 1,500; PURCHASED maps
    	// to 0 and every other state maps to 1.
    	cmd.fill(ODTUtils.getInAppPurchaseASPId(mContext),
    			mPurchaseInfo.orderId,
    			mPurchaseInfo.purchaseTime / 1000L,
    			(BillingConsts.PurchaseState.PURCHASED == mPurchaseInfo.purchaseState)?
    					0:
    					1);
		mServerInterface.addCommand(cmd);
		mServerInterface.sendCommandsToServer(false, false, false);
	}
	@Override
	public void ServerResponded(BaseCommand[] cmd,String strReply,NetworkError errorcode) {
		DebugUtils.DebugLog(TAG, "ServerResponded(" + strReply + ")");
		// Success stays false when there are no commands, no BuySubscriptionCommand, no er value,
		// or an unparsable one.
		boolean pickedResult = false;
		boolean succeeded = false;
		
		if (null != cmd) {
			for (BaseCommand c : cmd) {
				if (null == c) continue;
				// Every WSBaseCommand in the reply is executed, including any after the first
				// BuySubscriptionCommand.
				if (c instanceof WSBaseCommand) {
					((WSBaseCommand) c).executeCommand();
				}
				if (!pickedResult && c instanceof BuySubscriptionCommand) {
					// check if the result code is valid.
					String er = c.getValue(BuySubscriptionCommand.Keys.er.toString());
					if (null != er) {
						try {
							// Example: "0" or "4" counts as success, "2" counts as failure, and
							// "x" throws, is logged, and leaves success false.
							int errCode = Integer.valueOf(er);
							succeeded = (0 == errCode ||
									4 == errCode);
							DebugUtils.DebugLog(TAG, "er = " + er);
						}
						catch (Exception e) {
							DebugUtils.ErrorLog(TAG, "er = " + er, e);
						}
					}
					// never process more than one BuySubscriptionCommand
					pickedResult = true;
				}
			}
		}
		
		// The observer is called once per response whatever the network error code, which is not
		// read here.
		if (null != mObserver) {
			mObserver.onResponded(this, succeeded);
		}
	}
	
	private static final String TAG = "BillingSynchronizeOpreation";
	private final Context mContext;
	private final BillingSecurity.VerifiedPurchase mPurchaseInfo;
	private final Observer mObserver;
	private final WSServerInterface mServerInterface;
}
