/*
 * Callbacks a component receives about activation, incoming messages, subscription changes, being
 * enabled or disabled, and device disconnection.
 */
package com.zenrivio.lib;

public interface ComponentEventReceiver {
    public int userActivated();
    public void messageReceived( String src, String message );
	public void subscriptionChanged(int addYear, long event);

	public void componentEnabled();
	public void componentDisabled();
	public void disconnectDevice();
}
