package com.quavevex.commands;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.CommandInterface;
import com.zenrivio.commands.Commands;

/**
 * The command interface of the WS component: commands come from CommandFactory, and a command
 * from the server is queued on CommandService to run.
 */
public class WSCommandExecutor implements CommandInterface {

	@Override
	public BaseCommand createCommand(Context context, Commands command) {
		return CommandFactory.createWSCommand(context, command);
	}

	@Override
	public void onServerCommand(Context context, BaseCommand command) {
		CommandWrapper.executeCommand(context, command);
	}
}
