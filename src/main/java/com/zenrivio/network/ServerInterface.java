/*
 * Sends a BaseCommand to the server and reports the reply to a listener; one overload adds a
 * cacheResponse flag.
 */
package com.zenrivio.network;

import com.zenrivio.commands.BaseCommand;

public interface ServerInterface {

    void sendCommandToServer(BaseCommand command, boolean showWaiting, ServerResponseListener resListener);
    
    void sendCommandToServer(BaseCommand command, boolean showWaiting, boolean cacheResponse, ServerResponseListener resListener);
}
