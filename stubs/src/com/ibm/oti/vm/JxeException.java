/*
 * Stand-in for IBM's J9 VM class com.ibm.oti.vm.JxeException, which can't be had here.
 */
package com.ibm.oti.vm;

/**
 * Thrown when memory does not hold a JXE image of the stand-in's format.
 */
public class JxeException extends Exception {
	public JxeException(String message) {
		super(message);
	}
}
