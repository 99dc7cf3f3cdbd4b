/*
 * Lets the user edit the buddy list, backed by a BuddyListAdapter that owns the rows and the
 * add-buddy and error dialogs. Buddies are entered by hand or picked from contacts. A picked
 * number is put into international format and added to the adapter, and it is texted if notify
 * mode is on. On OK, if any buddy has not been notified, the user is asked whether to notify them.
 * After either answer, and on a plain OK, a changed list is sent to the server as a user-update
 * command when the device is activated, and the screen then closes. An open add dialog or notify
 * alert is saved in the instance state and reopened after recreation.
 */
package com.quavevex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrivio.commands.Commands;
import com.quavevex.R;
import com.quavevex.commands.CommandFactory;
import com.quavevex.commands.UserUpdateCommand;
import com.quavevex.commands.WSBaseCommand;
import com.quavevex.core.WSServerInterface;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.PolicyManager;
import com.quavevex.network.SMSManager;
import com.quavevex.utils.Constants;
import com.quavevex.utils.DebugUtils;
import com.quavevex.utils.DisplayUtils;
import com.quavevex.utils.PhoneUtils;
import com.quavevex.utils.StringUtils;

public class EditBuddyListActivity extends WSBaseActivity
{
    /**
     * Keys into the saved instance state. The name, number and error values are written only while
     * the add dialog is open, and the whole bundle is later handed to the adapter on restore.
     */
    public static final String BUNDLE_BUDDY_NOTIFY_BUDDY = "BUNDLE_BUDDY_NOTIFY_BUDDY";
    public static final String BUNDLE_BUDDY_LIST_ERROR = "BUNDLE_BUDDY_LIST_ERROR";
    public static final String BUNDLE_DEFAULT_NAME = "BUNDLE_DEFAULT_NAME";
    public static final String BUNDLE_DEFAULT_NUMBER = "BUNDLE_DEFAULT_NUMBER";
    /**
     * onActivityResult acts only on results that carry this request code.
     */
    public final int PICK_CONTACT = 1;
    /**
     * Created in newInit. The save, restore and destroy callbacks dereference it without a null
     * check, so newInit must have run first.
     */
    BuddyListAdapter buddyAdapter;
    /**
     * Lets the anonymous listeners pass the activity where an Activity or Context is needed.
     */
    private Activity thisActivity;
    private final String TAG = "EditBuddyListActivity";
    private String BUNDLE_ADDING_BUDDY = "BUNDLE_ADDING_BUDDY";

    /**
     * Created by showNotifyBuddyAlert and never set back to null, so after the first alert every
     * save writes alertStr. That value is null once the alert was answered or cancelled, and a
     * null value reopens nothing.
     */
    public AlertDialog alertDialog = null;
    /**
     * A non-null value means the notify alert is showing. It is set in showNotifyBuddyAlert and
     * cleared when either button is pressed or the alert is cancelled.
     */
    public String alertStr = "";

    /**
     * newInit runs here, before onRestoreInstanceState, which relies on buddyAdapter already
     * existing.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        thisActivity = this;

        newInit ();

    }

    /**
     * Reads the typed name, the typed number and the adapter's current error message straight from
     * the adapter's dialog view, but only while that dialog is open.
     */
    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        outState.putBoolean (BUNDLE_ADDING_BUDDY, buddyAdapter.isShowingAddDialog ());

        if (buddyAdapter.isShowingAddDialog ())
        {
            View addBuddyView = buddyAdapter.getEditBuddyView ();
            EditText editTextBuddyNum = (EditText) addBuddyView.findViewById (R.id.EditTextMSISDN);
            outState.putString (BUNDLE_DEFAULT_NAME, ((EditText) addBuddyView.findViewById (R.id.EditTextBuddyName)).getText ().toString ());
            outState.putString (BUNDLE_DEFAULT_NUMBER, editTextBuddyNum.getText ().toString ());
            outState.putString (BUNDLE_BUDDY_LIST_ERROR, buddyAdapter.getErrorMessage ());

        }

        // On restore, a non-null value saved under this key reopens the notify alert.
        if (alertDialog != null)
            outState.putString (BUNDLE_BUDDY_NOTIFY_BUDDY, alertStr);
    }

    /**
     * A missing add flag reads as false and a missing notify key as null, so a bundle saved with
     * neither open restores nothing extra.
     */
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);

        boolean showingAddBuddyActivity = savedInstanceState.getBoolean (BUNDLE_ADDING_BUDDY);

        if (showingAddBuddyActivity)
        {
            // Passed the saved bundle before addToListManually opens the dialog, so the two calls
            // must stay in this order.
            buddyAdapter.initAddToListManually (thisActivity, savedInstanceState);
            buddyAdapter.addToListManually (thisActivity);
        }

        alertStr = savedInstanceState.getString (BUNDLE_BUDDY_NOTIFY_BUDDY);

        if (alertStr != null)
        {
            showNotifyBuddyAlert (thisActivity);
        }
    }

    @Override
    protected void onPause ()
    {
        super.onPause ();
    }

    /**
     * Dismisses the adapter's add and error dialogs and the notify alert, so none of them stays
     * attached to the destroyed window.
     */
    @Override
    protected void onDestroy ()
    {
        super.onDestroy ();

        final AlertDialog addBuddyDialog = buddyAdapter.getAlertDialog ();
        if (addBuddyDialog != null)
        {
            addBuddyDialog.dismiss ();
        }
        final Dialog errorDialog = buddyAdapter.getDialog ();
        if (errorDialog != null)
        {
            errorDialog.dismiss ();
        }
        if (alertDialog != null)
        {
            alertDialog.dismiss ();
        }
    }

    /**
     * Fills the app name into the title template and wires the list and the three buttons to the
     * adapter. The "com.quavevex.edit_buddy_notify" extra, false when absent, is the adapter's
     * second constructor argument.
     */
    private void newInit ()
    {
        setContentView (R.layout.edit_buddy_view);

        final String appName = getString (R.string.ws_app_name);
        setTitle (StringUtils.populateResourceString (getString (R.string.ws_screen_title_buddy_list), new String[]{appName}));

        ListView listView = (ListView) findViewById (R.id.ListView01);
        buddyAdapter = new BuddyListAdapter (this, getIntent ().getBooleanExtra ("com.quavevex.edit_buddy_notify", false));

        // A cache color hint of 0 is transparent, so the list does not paint a solid background
        // while it scrolls.
        listView.setCacheColorHint (0);
        listView.setAdapter (buddyAdapter);
        // Row taps are handled by the adapter as well.
        listView.setOnItemClickListener (buddyAdapter);

        Button addManuallyButton = (Button) findViewById (R.id.Button01);
        addManuallyButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (final View v)
            {
                buddyAdapter.addToListManually (thisActivity);
            }
        });

        Button addFromContactsButton = (Button) findViewById (R.id.Button02);
        addFromContactsButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (final View v)
            {
                buddyAdapter.addToListFrmContacts (thisActivity);
            }
        });

        Button okButton = (Button) findViewById (R.id.Button03);
        okButton.setOnClickListener (new View.OnClickListener ()
        {

            @Override
            public void onClick (final View v)
            {
                // When every buddy is already notified, a changed list is sent as a user-update
                // command and the screen closes.
                if (PhoneUtils.isAnyBuddyNotNotified (getApplicationContext ()))
                {
                    // The alert's buttons decide about syncing and closing the screen.
                    showNotifyBuddyAlert (thisActivity);
                } else
                {
                    // The server call is skipped when the device is not activated or the list did
                    // not change; finish runs either way.
                    if (PolicyManager.getInstance (thisActivity).isActivated () && buddyAdapter.hasDataSetChanged ())
                    {
                        // Builds one UU command whose "b" key carries the buddy info from
                        // PolicyManager, then sends it. Both alert buttons repeat the same
                        // sequence.
                        WSServerInterface server = new WSServerInterface (thisActivity, false);
                        final WSBaseCommand userUpdateCommand = CommandFactory.createWSCommand (thisActivity, Commands.UU);
                        userUpdateCommand.addKeyValue (UserUpdateCommand.Keys.b.toString (), PolicyManager.getInstance (thisActivity).getBuddyInfoForUU ());
                        server.addCommand (userUpdateCommand);
                        server.sendCommandsToServer ();
                    }
                    finish ();
                }
            }
        });


    }


    /**
     * Result code 0 carries the picked name and number as extras, and code 1 reports a number that
     * is not a mobile number. A null Intent returns before either case is checked, so a code-1
     * result with no data shows no message.
     */
    @Override
    public void onActivityResult (final int requestCode, final int resultCode, final Intent data)
    {

        super.onActivityResult (requestCode, resultCode, data);

        String name = null;
        String number = null;
        if (data == null)
        {
            return;
        }


        switch (requestCode)
        {
            case(PICK_CONTACT):

                if (resultCode == 0)
                {
                    name = data.getStringExtra ("com.quavevex.contact_name");
                    number = data.getStringExtra ("com.quavevex.contact_number");
                    DebugUtils.DebugLog (TAG, "Name - " + name);
                    DebugUtils.DebugLog (TAG, "Number - " + number);

                    // A null or empty number shows the empty-number dialog and adds nothing.
                    if (number != null && number.length () != 0)
                    {
                        // Make sure the number is in the international format
                        if (number.charAt (0) != '+')
                        {
                            // If the number doesn't have the country code, convert it to a format in which we can send it out
                            String activationCountryCode = PolicyManager.getInstanceOnly (this).getActivationCountryCode ();

                            number = PhoneUtils.getInternationalFormat (number, activationCountryCode);

                            // Notify the user that we added a number that was missing the international country code
                            DisplayUtils.displayShowDialog (thisActivity, Constants.DialogID.BUDDY_NUM_NO_CC_ERROR.ordinal ());

                        }

                        // When the adapter flags itself empty, the entry at emptyId is removed and
                        // the flag cleared before the first real buddy goes in, so this runs once
                        // per empty state.
                        if (buddyAdapter.mbIsEmpty)
                        {
                            buddyAdapter.remove (buddyAdapter.emptyId);
                            buddyAdapter.mbIsEmpty = false;
                        }
                        // Appends at the end of the list. The SMS to the new buddy goes out only
                        // when add reports success and notify mode is on, but dataSetChanged runs
                        // after every attempt.
                        boolean addRes = buddyAdapter.add (buddyAdapter.getCount (), name, number);
                        if (addRes && buddyAdapter.mbNotifyBuddies)
                        {
                            SMSManager.sendSMS (PhoneUtils.getAddBuddyMessage (getApplicationContext ()), number, this, false);
                        }
                        buddyAdapter.dataSetChanged ();
                    } else
                    {
                        DisplayUtils.displayShowDialog (thisActivity, Constants.DialogID.BUDDY_CONTACT_NUMBER_EMPTY.ordinal ());
                    }
                } else if (resultCode == 1)
                {
                    DisplayUtils.displayMessage (this, Constants.DialogID.NOT_MOBILE_NUM, null);
                }
                break;
        }
    }


    /**
     * Shows the yes/no notify alert. Yes sends notifications to new buddies only when the device
     * is activated and the EWS component is enabled, then syncs a changed list. No records that
     * buddies are not to be informed, then still syncs a changed list when activated. Both buttons
     * finish the screen. Cancelling only clears alertStr and leaves the user on the list without
     * syncing.
     */
    private void showNotifyBuddyAlert (Context context)
    {
        alertDialog = new AlertDialog.Builder (thisActivity).setTitle (R.string.ws_add_buddy_inform_prompt_title)
                .setMessage (R.string.ws_add_buddy_inform_prompt)
                .setPositiveButton (R.string.ws_yes, new DialogInterface.OnClickListener ()
                {
                    public void onClick (DialogInterface dialog, int whichButton)
                    {
                        // When the device is not activated nothing is sent, but the screen still
                        // closes.
                        if (PolicyManager.getInstance (thisActivity).isActivated ())
                        {
                            if (MSSComponentConfig.EWS.isEnabled (thisActivity))
                            {
                                PhoneUtils.sendNotificationToNewBuddies (thisActivity);
                            }
                            if (buddyAdapter.hasDataSetChanged ())
                            {
                                WSServerInterface server = new WSServerInterface (thisActivity, false);
                                final WSBaseCommand userUpdateCommand = CommandFactory.createWSCommand (thisActivity, Commands.UU);
                                userUpdateCommand.addKeyValue (UserUpdateCommand.Keys.b.toString (), PolicyManager.getInstance (thisActivity).getBuddyInfoForUU ());
                                server.addCommand (userUpdateCommand);
                                server.sendCommandsToServer ();
                            }
                        }
                        alertStr = null;//reset
                        finish ();
                    }
                })
                .setNegativeButton (R.string.ws_no, new DialogInterface.OnClickListener ()
                {

                    public void onClick (DialogInterface dialog, int whichButton)
                    {
        /* User clicked No: don't inform the buddies, but still sync the list */
                        PhoneUtils.dontInformBuddies (getApplicationContext ());
                        if (PolicyManager.getInstance (thisActivity).isActivated ())
                        {
                            if (buddyAdapter.hasDataSetChanged ())
                            {
                                WSServerInterface server = new WSServerInterface (thisActivity, false);
                                final WSBaseCommand userUpdateCommand = CommandFactory.createWSCommand (thisActivity, Commands.UU);
                                userUpdateCommand.addKeyValue (UserUpdateCommand.Keys.b.toString (), PolicyManager.getInstance (thisActivity).getBuddyInfoForUU ());
                                server.addCommand (userUpdateCommand);
                                server.sendCommandsToServer ();
                            }
                        }

                        alertStr = null;//reset
                        finish ();
                    }

                })
                .setOnCancelListener (new DialogInterface.OnCancelListener ()
                {
                    public void onCancel (DialogInterface dialog)
                    {
                        alertStr = null;//reset
                    }
                })

                .create ();

        // Set just before show, so a rotation while the alert is up saves this marker and restore
        // calls back into this method.
        alertStr = "Notifybuddy";
        alertDialog.show ();
    }
}
