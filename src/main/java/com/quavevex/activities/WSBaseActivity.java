/*
 * Builds the shared error and information dialogs for activities that extend it. The integer
 * dialog id is taken as an ordinal of Constants.DialogID, and each listed type is built through
 * DisplayUtils.createDialog.
 */
package com.quavevex.activities;

import android.app.Dialog;

import com.zenrivio.mss.ui.MMSBaseActivity;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DisplayUtils;

public class WSBaseActivity extends MMSBaseActivity {
    
    @Override
    public Dialog onCreateDialog(int id) {
        
        Dialog dialog = null;
        super.onCreateDialog(id);
        // An id outside the range of DialogID.values() throws ArrayIndexOutOfBoundsException here.
        Constants.DialogID dialogType = Constants.DialogID.values()[id];

        // Any type not listed below falls through, and the method returns null.
        switch (dialogType) {

            case MSISDN_ERROR:
                dialog = DisplayUtils.createDialog(this, Constants.DialogID.MSISDN_ERROR, null);
                break;

            case DISCLAIMER_MAA:
                dialog = DisplayUtils.createDialog(this, Constants.DialogID.DISCLAIMER_MAA, null);
                break;

            case SUB_KEY_ERROR_LENGTH:
                dialog = DisplayUtils.createDialog(this, Constants.DialogID.SUB_KEY_ERROR_LENGTH, null);
                break;

            case BUDDY_CONTACT_NUMBER_EMPTY:
                dialog = DisplayUtils.createDialog(this, Constants.DialogID.BUDDY_CONTACT_NUMBER_EMPTY, null);
                break;

            case BUDDY_NUM_NO_CC_ERROR:
                dialog = DisplayUtils.createDialog(this, Constants.DialogID.BUDDY_NUM_NO_CC_ERROR, null);
                break;

            case INVALID_EMAIL:
                dialog = DisplayUtils.createDialog(this, Constants.DialogID.INVALID_EMAIL, null);
                break;

            case INVALID_PASSWORD:
                dialog = DisplayUtils.createDialog(this, Constants.DialogID.INVALID_PASSWORD, null);
                break;

            case PASSWORD_MISMATCH:
                dialog = DisplayUtils.createDialog(this, Constants.DialogID.PASSWORD_MISMATCH, null);
                break;

            case PIN_CHANGE_MISMATCH:
                dialog = DisplayUtils.createDialog(this, Constants.DialogID.PIN_CHANGE_MISMATCH, null);
                break;

                
            case PIN_FORMAT_ERROR:
                dialog = DisplayUtils.createDialog(this, Constants.DialogID.PIN_FORMAT_ERROR, null);
                break;

                
            case INVALID_COUNTRY_CODE:
                dialog = DisplayUtils.createDialog(this, Constants. DialogID.INVALID_COUNTRY_CODE, null);
                break;

        }       
        return dialog;
    }       
}
