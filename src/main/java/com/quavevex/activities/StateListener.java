/*
 * Receives generic events: a current state timing out, a new state, and toast messages to show.
 */
package com.quavevex.activities;

public interface StateListener 
{
	// Generic events
	public abstract void  stateTimedOut     (int nCurrState);
	public abstract void   newState         (int nCurrState);
			
	public abstract void   showToast        (String customMessage, int duration);
}
