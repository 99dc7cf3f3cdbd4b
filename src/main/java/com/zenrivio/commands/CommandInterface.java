package com.zenrivio.commands;

import android.content.Context;

/**
 * What a component hands out to build its commands and to run the commands that the server sends
 * to it.
 */
public interface CommandInterface {

	BaseCommand createCommand(Context context, Commands command);

	void onServerCommand(Context context, BaseCommand command);
}
