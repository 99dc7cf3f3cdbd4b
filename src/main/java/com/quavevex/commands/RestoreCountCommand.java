/*
 * Outgoing command whose only work is filling its default keys: the a, c and m flags are set to
 * "0", rt to "1" and ver to the installed application version. internalCommandExecution is empty,
 * so this class does nothing with a reply.
 */
package com.quavevex.commands;

import android.content.Context;

import com.quavevex.utils.PhoneUtils;

public class RestoreCountCommand extends WSBaseCommand {
    private static final String TAG = "RestoreCoundCommand";

    @Override
    protected String smsCommandAck() {
        return null;
    }

    protected RestoreCountCommand(String commandId, Context context) {
        super(commandId, context);
    }

    @Override
    protected void internalCommandExecution() {

    }

    public static enum Keys {
        c, m, a, rt, ver
    }

    @Override
    public void populateKeysWithDefaultValues() {
        // Key names are lower-cased before they are stored; the enum constants are already lower
        // case, so this leaves them unchanged.
        addKeyValue(Keys.a.toString().toLowerCase(), "0");
        addKeyValue(Keys.c.toString().toLowerCase(), "0");
        addKeyValue(Keys.m.toString().toLowerCase(), "0");
        addKeyValue(Keys.rt.toString().toLowerCase(), "1");
        addKeyValue(Keys.ver.toString().toLowerCase(), PhoneUtils.getApplicationVersion(mContext));
    }
}
