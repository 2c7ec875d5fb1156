/*
 * Stand-in for the platform's persistence library, written from its callers in
 * com.ibm.osg.service.prefs. It is not the platform's own code.
 */
package com.ibm.pvc.persistence;

public class PersistenceException extends Exception {

	public PersistenceException(String message) {
		super(message);
	}
}
