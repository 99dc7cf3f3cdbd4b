package com.quavevex.core;

/**
 * Declares no members, so it behaves exactly like a plain Thread.
 */
public class ExecutionThread extends Thread {
	
}
