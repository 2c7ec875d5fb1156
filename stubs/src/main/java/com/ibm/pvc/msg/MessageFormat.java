/*
 * Stand-in for the platform's message library, written from its callers in
 * com.ibm.osg.service.prefs. It is not the platform's own code.
 */
package com.ibm.pvc.msg;

import java.util.Locale;
import java.util.ResourceBundle;

public class MessageFormat {

	protected ResourceBundle bundle;

	/**
	 * The bundle is loaded through clazz's class loader, so that the messages of the bundle
	 * that holds clazz are found.
	 */
	public MessageFormat(String bundleName, Locale locale, Class clazz) {
		bundle = ResourceBundle.getBundle(bundleName, locale, clazz.getClassLoader());
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
}
