/*
 * Unauthorized failure that keeps the underlying exception as its cause.
 */
package com.hp.hpflow.exceptions;

public class FlowUnAuthorizedException extends Exception {

	private static final long serialVersionUID = 726681539056827542L;

	public FlowUnAuthorizedException(Exception ex) {
		super(ex);
	}

}
