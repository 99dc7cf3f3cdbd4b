package com.quavevex.commands;

import android.content.Context;
import android.os.PowerManager;

import com.zenrivio.commands.BaseCommand;
import com.quavevex.backup.BackupManager;
import com.quavevex.backup.DataTypes;
import com.quavevex.core.WSServerInterface;
import com.quavevex.network.NetworkManager;
import com.quavevex.utils.DebugUtils;

public class BackupCommand extends WSBaseCommand {

    public enum Keys {

        c,
        a,
        m,
        cl,
        p,
        v
    };

    /**
     * The lock is static, so only one backup runs at a time across all BackupCommand instances.
     */
    public static Object backupSyncObj = new Object();

    protected BackupCommand(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    protected String smsCommandAck() {
        return "";
    }

    @Override
    protected void internalCommandExecution() {

        // Backups are run one at a time
        synchronized (backupSyncObj) {

            BaseCommand.Direction direction = mDirection;

            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

            // A partial wake lock keeps the CPU running while data is sent. It is released at the
            // end, only if still held.
            PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "BaseService");
            mWakeLock.acquire();

            // Each flag is true only for the exact value "1"; populateKeysWithDefaultValues sets
            // them all to "0".
            boolean bBackupContacts = getValue(Keys.c.toString()).equals("1");
            boolean bBackupAllCalendar = getValue(Keys.a.toString()).equals("1");
            boolean bBackupMessages = getValue(Keys.m.toString()).equals("1");
            boolean bBackupCallLogs = getValue(Keys.cl.toString()).equals("1");
            boolean bBackupPictures = getValue(Keys.p.toString()).equals("1");
            boolean bBackupVideo = getValue(Keys.v.toString()).equals("1");

            // With no network nothing is backed up and the ack reports failure. A server command
            // still gets that ack below.
            if (!NetworkManager.isConnected(mContext)) {
                setupAck(false);
                DebugUtils.DebugLog("BackupCommand", "Data not available");
            } else {

                BackupManager backupManager = BackupManager.getInstance(mContext, null);

                // Contacts, SMS and call logs are sent in that order, one after another, while the
                // lock is held.
                if (bBackupContacts) {

                    backupManager.getCountAndBackupData(DataTypes.CONTACTS, true);

                }

                if (bBackupMessages) {

                    backupManager.getCountAndBackupData(DataTypes.SMS, true);
                }

                if (bBackupCallLogs) {
                    backupManager.getCountAndBackupData(DataTypes.CALL_LOGS, true);
                }

                DebugUtils.DebugLog("BackupCommand", "All data sent");
                setupAck(true);
            }

            switch (direction) {
                case INCOMING_FROM_SERVER: {
                    // Send the ack back to the server once all data has been sent

                    BaseCommand cmd = this;
                    // The direction is switched before the command is queued, so this same object
                    // is sent back as the ack.
                    mDirection = BaseCommand.Direction.OUTGOING_SERVER_ACK;

                    WSServerInterface wsInterface = new WSServerInterface(mContext, true);
                    wsInterface.addCommand(cmd);
                    wsInterface.setServerResponseListener(this);
                    wsInterface.sendCommandsToServer();

                    break;
                }
            }

            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }

        }
    }

    @Override
    public void populateKeysWithDefaultValues() {
        addKeyValue(Keys.c.toString(), "0");
        addKeyValue(Keys.a.toString(), "0");
        addKeyValue(Keys.m.toString(), "0");
        addKeyValue(Keys.cl.toString(), "0");
        addKeyValue(Keys.p.toString(), "0");
        addKeyValue(Keys.v.toString(), "0");
    }
}
