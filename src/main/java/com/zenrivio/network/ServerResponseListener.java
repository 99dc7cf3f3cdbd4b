package com.zenrivio.network;

import com.zenrivio.commands.BaseCommand;

public interface ServerResponseListener {

	/**
	 * Receives a server reply as parsed commands, raw text and network error.
	 */
	void ServerResponded(BaseCommand[] commands, String strReply, NetworkError error);
}
