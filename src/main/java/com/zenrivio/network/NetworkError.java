package com.zenrivio.network;

/**
 * Outcome of a server exchange: NO_ERROR when a reply came back, NOT_AVAILABLE when the
 * network or the server could not be reached.
 */
public enum NetworkError {
	NO_ERROR, NOT_AVAILABLE
}
