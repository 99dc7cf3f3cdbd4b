package com.quavevex.commands;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.quavevex.utils.DeviceIdUtils;
import com.quavevex.utils.PhoneUtils;

public class AuthSimCommand extends WSBaseCommand {

    public static final String NO_SIM_IMSI = "nosim";

    public enum Keys {
        ver ,
        il ,
        al ,
        i ,
        s ,
        f
    }

    protected AuthSimCommand(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    protected String smsCommandAck() {
        return null;
    }

    @Override
    protected void internalCommandExecution() {

        BaseCommand.Direction direction = mDirection;

        // auth sim command should always come from server

        if (getValue(Keys.f.toString()).equals("1")
                && direction == BaseCommand.Direction.INCOMING_FROM_SERVER) {
            // Replies only when f is "1" and the command came from the server. Commands created on
            // the device, or without the flag, do nothing.
            CommandWrapper.sendAuthSIM(mContext, true, mPolicyManager.isDeviceLocked(), false, null);
        }
    }

    @Override
    public void populateKeysWithDefaultValues() {
        addKeyValue(Keys.ver.toString(), PhoneUtils.getApplicationVersion(mContext));

        // Booleans go out as "1" or "0": il is the current lock state, al the
        // auto-lock-on-SIM-change policy.
        addKeyValue(Keys.il.toString(), mPolicyManager.isDeviceLocked() ? "1" : "0");
        addKeyValue(Keys.al.toString(),mPolicyManager.getAutoLockOnSIMChangePolicy() ? "1" : "0");

        addKeyValue(Keys.i.toString(), DeviceIdUtils.getDeviceId(mContext));
        addKeyValue(Keys.s.toString(),mPolicyManager.getCurrentSIM());
    }
}
