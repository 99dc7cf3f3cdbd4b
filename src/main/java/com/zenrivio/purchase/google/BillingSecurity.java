package com.zenrivio.purchase.google;

import android.text.TextUtils;
import android.util.Base64;

import com.quavevex.utils.DebugUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Nonces for purchase information requests, and the check of the store's signed purchase data.
 */
public class BillingSecurity {
    private static final String TAG = "BillingSecurity";

    /**
     * The store account's public key (Base64, X.509). It is empty, so no signed data verifies
     * and no purchase is passed on.
     */
    private static final String STORE_PUBLIC_KEY = "";

    private static final SecureRandom sRandom = new SecureRandom();
    private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

    public static class VerifiedPurchase {
        public BillingConsts.PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;
    }

    public static synchronized long generateNonce() {
        long nonce = sRandom.nextLong();
        sKnownNonces.add(nonce);
        return nonce;
    }

    public static synchronized void removeNonce(long nonce) {
        sKnownNonces.remove(nonce);
    }

    private static synchronized boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }

    /**
     * Returns the purchases in signedData when its signature verifies with the store key and its
     * nonce is one this app generated, which is then used up. Otherwise returns null.
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        if (null == signedData || !verify(signedData, signature)) {
            DebugUtils.DebugLog(TAG, "verifyPurchase: signature not verified");
            return null;
        }

        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        try {
            JSONObject json = new JSONObject(signedData);
            long nonce = json.optLong("nonce");
            if (!isNonceKnown(nonce)) {
                DebugUtils.DebugLog(TAG, "verifyPurchase: unknown nonce " + nonce);
                return null;
            }
            removeNonce(nonce);

            JSONArray orders = json.optJSONArray("orders");
            for (int i = 0; null != orders && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                VerifiedPurchase purchase = new VerifiedPurchase();
                purchase.purchaseState = BillingConsts.PurchaseState.valueOf(order.getInt("purchaseState"));
                purchase.notificationId = order.optString("notificationId", null);
                purchase.productId = order.getString("productId");
                purchase.orderId = order.optString("orderId", "");
                purchase.purchaseTime = order.getLong("purchaseTime");
                purchase.developerPayload = order.optString("developerPayload", null);
                purchases.add(purchase);
            }
        } catch (JSONException e) {
            DebugUtils.ErrorLog(TAG, "verifyPurchase", e);
            return null;
        }
        return purchases;
    }

    private static boolean verify(String signedData, String signature) {
        if (TextUtils.isEmpty(STORE_PUBLIC_KEY) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(STORE_PUBLIC_KEY, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            DebugUtils.ErrorLog(TAG, "verify", e);
        }
        return false;
    }
}
