/*
 * Unchecked exception for failed service invocations that holds either a message or a wrapped
 * cause, and toString appends the cause on its own line.
 */
package com.brisabex.realityvision.ws.rs;

public class InvocationException extends RuntimeException {

	private static final long serialVersionUID = -5623791763816261632L;

	/**
	 * getCause returns this field; the Throwable constructor sets only this field, so the message
	 * stays null.
	 */
	private Throwable cause;
	
	public InvocationException(String message) {
		super(message);
	}
	
	public InvocationException(Throwable t) {
		cause = t;
	}
	
	@Override
	public Throwable getCause() {
		return cause;
	}
	
	@Override
	public String toString() {
		return getCause()!=null ? super.toString() + "\n" + cause.toString() : super.toString();	
	}
}
