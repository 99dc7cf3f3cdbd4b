package com.quavevex.core;

import com.quavevex.commands.BaseCommand;
import com.quavevex.network.NetworkManager;

public interface ServerResponseListener {

    /**
     * Receives a server reply as parsed commands, raw text and network error.
     */
    void ServerResponded(BaseCommand[] commands, String rawResponse, NetworkManager.NetworkError error);
}
