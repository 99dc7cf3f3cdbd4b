/*
 * Callback interface through which the managers report an integer state (newState) or a timed-out
 * id (stateTimedOut).
 */
package com.quavevex.managers;

public interface StateListener
{
	public void stateTimedOut(int id);
	public void newState(int state);
}
