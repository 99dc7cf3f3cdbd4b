package com.quavevex.exceptions;

/**
 * This exception is to inform the calling application to call client
 * specific method (according to configuration platform) instead of base class
 * method 
 *
 */

public class UseConfigSpecificMethod extends Exception {

	public UseConfigSpecificMethod() {
		super();
	}

	public UseConfigSpecificMethod(String detailMessage) {
		super(detailMessage);
	}

	public UseConfigSpecificMethod(Throwable throwable) {
		super(throwable);
	}

	public UseConfigSpecificMethod(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
