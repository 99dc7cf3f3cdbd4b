package com.quavevex.core;

/**
 * The server reply listener under its older name; the callback is that of
 * com.zenrivio.network.ServerResponseListener.
 */
public interface ServerResponseListener extends com.zenrivio.network.ServerResponseListener {
}
