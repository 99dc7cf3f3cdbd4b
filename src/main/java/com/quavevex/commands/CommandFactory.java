/*
 * Builds command objects from a Commands enum value. createCommand reads the value's component id
 * and either builds a WS command through createWSCommand or delegates to WSComponentManager for
 * ids 1 and 4. createWSCommand maps each WS enum value to its concrete class, names it with the
 * lowercase enum name, and sets per-command queue and threading flags. A null result, from an
 * unhandled id or enum value, makes CommandParser.parseOneCommandString return null for that
 * command.
 */
package com.quavevex.commands;

import android.content.Context;

import com.zenrivio.commands.BaseCommand;
import com.zenrivio.commands.Commands;
import com.quavevex.msslib.WSComponentManager;

import java.util.Locale;

public class CommandFactory {
	
	private  static final String TAG = "CommandFactory";
	
	/**
	 * Holds no state; both factory methods are static, so callers need no instance.
	 */
	public CommandFactory(Context context)
	{
	
	}
	
	/**
	 * Returns null for any Commands value that has no case below.
	 */
	public static WSBaseCommand createWSCommand(Context context, Commands cmdObj) {
		WSBaseCommand cmd=null;
		switch(cmdObj){
		case RESETPASSWORD:
			cmd = new ResetPINCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			// Commands built with this call are flagged off the command queue; cases without it
			// keep whatever default WSBaseCommand has.
			cmd.setAddToCommandQueue(false);
			break;
		case CHECKCODE:
			cmd = new CheckActivationCodeCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			cmd.setAddToCommandQueue(false);
			break;
		case GETLICENSES:
			cmd = new GetLicensesCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			cmd.setAddToCommandQueue(false);
			break;
		case CHECKACCOUNT:
			// The id here is a fixed literal rather than one derived from the enum name.
			cmd = new CheckAccountCommand("checkaccount", context);
			cmd.setAddToCommandQueue(false);
			break;
		case MACTIVATE:
			cmd = new MActivateCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			cmd.setAddToCommandQueue(false);
			break;
		// MACTIVATE, MTACTIVATE and TACTIVATE all build MActivateCommand, so the id (for example
		// mtactivate) is the only thing that tells the three apart.
		case MTACTIVATE:
			cmd = new MActivateCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			cmd.setAddToCommandQueue(false);
			break;
		case TACTIVATE:
			cmd = new MActivateCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			cmd.setAddToCommandQueue(false);
			break;
		case AUTHSIM:
			cmd = new AuthSimCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			break;
		case UU:
			cmd = new UserUpdateCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			break;
		case ULK:
			cmd = new UnlockCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			break;
		case LK:
            cmd = new LockCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
            break;
		case BACKUP:
            cmd = new BackupCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
            // BACKUP is threaded but, unlike RESTORE, is not taken off the queue.
            cmd.setThreaded(true);
            break;
		case DATAPOST:
            cmd = new DatapostCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
            cmd.setAddToCommandQueue(false);
            break;            
        case WIPE:
            cmd = new WipeCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
            cmd.setThreaded(true);
            break;
        case CLU:
            cmd = new CluCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
            break;    
        // RESTORE, RESTORECOUNT and RESTOREDATASENT are each both threaded and kept off the queue.
        case RESTORE:
            cmd = new RestoreCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
            cmd.setThreaded(true);
            cmd.setAddToCommandQueue(false);
            break;
        case RESTORECOUNT:
            cmd = new RestoreCountCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
            cmd.setThreaded(true);
            cmd.setAddToCommandQueue(false);
            break;            
        case RESTOREDATASENT:
            cmd = new RestoreDataSent((cmdObj.toString()).toLowerCase(Locale.US), context);
            cmd.setThreaded(true);
            cmd.setAddToCommandQueue(false);
            break;      
		case L:
			cmd = new LocationCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			cmd.setThreaded(true);
			break;
		case DC:
			cmd = new DisconnectCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			break;
		case SUB:
			cmd = new SubscriptionCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			break;
		// SQ also sets both flags, in the reverse order.
		case SQ:
			cmd = new StateQueryCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			cmd.setAddToCommandQueue(false);
			cmd.setThreaded(true);
			break;
		case BS:
			cmd = new BuySubscriptionCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			break;
		case TUP:
			cmd = new TupCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			break;
		case HB:
			cmd = new HeartBeatCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			cmd.setAddToCommandQueue(false);
			break;
		case GP:
			cmd = new GetPaymentCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			break;
		case UPGRADE:
			cmd = new UpgradeCommand((cmdObj.toString()).toLowerCase(Locale.US), context);
			break;
		}
		return cmd;
		
		
	}
	
	/**
	 * Chooses the builder from the enum's component id: 0 builds a WS command here, 1 and 4 come
	 * from WSComponentManager, and every other id yields null.
	 */
	public static BaseCommand createCommand(Context context, Commands command) {
		BaseCommand cmd;		
		int commandType=command.getComponentID();		
		switch(commandType){
		case 0:
			cmd = createWSCommand(context, command);
			break;
		case 1:
			cmd = WSComponentManager.getVSMCommand(context, command);
			break;
		case 4:
			cmd = WSComponentManager.getCSFCommand(context, command);
			break;
		default:
			// An id with no builder, such as 2 or 3, ends here with null, which leaves a null
			// entry in the array that CommandParser.parseCommandString returns.
			cmd=null;
			break;
		}
		return cmd;
	}

	
	
}
