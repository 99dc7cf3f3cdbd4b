package com.quavevex.exceptions;

public class OverflowException extends Exception {

	public OverflowException() {
		super();
	}

	public OverflowException(String detailMessage) {
		super(detailMessage);
	}

	public OverflowException(Throwable throwable) {
		super(throwable);
	}

	public OverflowException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
