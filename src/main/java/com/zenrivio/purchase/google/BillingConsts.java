package com.zenrivio.purchase.google;

/**
 * Values of the store's in-app billing protocol. The ordinals of ResponseCode and PurchaseState
 * are the integers the store sends.
 */
public class BillingConsts {
    /**
     * Request id of a request the store has not accepted.
     */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * A code outside the list counts as RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * A state outside the list counts as CANCELED, so it is never taken for a purchase.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }
}
