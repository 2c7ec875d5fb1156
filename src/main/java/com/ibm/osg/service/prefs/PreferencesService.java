/*
 * Serves one bundle's preferences, keeping them in the shared prefs node under
 * "/<bundleId>/system" and "/<bundleId>/user/<name>". Each Preferences it returns uses its node's
 * absolute path as the prefix, so clients see that node as "/". The alive flag starts true in the
 * constructor, and destroy sets it false and flushes the bundle subtree. From then on checkAlive,
 * which this service and all of its Preferences wrappers call first, throws IllegalStateException.
 * Node lookups run inside doPrivileged.
 */
package com.ibm.osg.service.prefs;

import com.ibm.osg.util.LogTracker;
import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceManager;
import com.ibm.pvc.persistence.PersistenceNode;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.framework.Bundle;
import org.osgi.service.log.LogService;

/**
 * This class is the implementation of a PreferencesService.
 */

public class PreferencesService implements org.osgi.service.prefs.PreferencesService {

	protected PersistenceNode rootNode;
	protected String bundlePath;
	protected String systemPath;
	protected String userPathPrefix;
	protected LogTracker log;
	/**
	 * Shared with every Preferences made by this service through checkAlive.
	 */
	protected boolean alive;

	protected static final String prefsNodeName = "com.ibm.osg.service.prefs";

	protected PreferencesService(final Bundle bundle, LogTracker log, final PersistenceManager persistenceManager) {
		this.log = log;

		rootNode = (PersistenceNode) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return persistenceManager.getUserNode(prefsNodeName);
			}
		});

		// For bundle id 7 this builds bundlePath "/7", systemPath "/7/system" and userPathPrefix
		// "/7/user".
		StringBuffer sb = new StringBuffer(256);
		sb.append('/');
		sb.append(bundle.getBundleId());
		bundlePath = sb.toString();
		int length = sb.length();

		sb.append("/system");
		systemPath = sb.toString();
		// Cuts the buffer back to "/<id>" so "/user" is not appended after "/system".
		sb.setLength(length);

		sb.append("/user");
		userPathPrefix = sb.toString();

		alive = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.service.prefs.PreferencesService#getSystemPreferences()
	 */
	public org.osgi.service.prefs.Preferences getSystemPreferences() {
		checkAlive();
		PersistenceNode priv_node = node(systemPath);
		// The node's absolute path becomes the prefix, so the wrapper treats this node as its
		// root.
		return new Preferences(priv_node, priv_node.absolutePath(), this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.service.prefs.PreferencesService#getUserPreferences(java.lang.String)
	 */
	public org.osgi.service.prefs.Preferences getUserPreferences(String name) {
		checkAlive();
		// Each user name gets its own child, so the name "guest" for bundle 7 maps to
		// "/7/user/guest".
		PersistenceNode priv_node = node(new StringBuffer().append(userPathPrefix).append("/").append(name).toString());
		return new Preferences(priv_node, priv_node.absolutePath(), this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.service.prefs.PreferencesService#getUsers()
	 */
	public String[] getUsers() {
		checkAlive();
		// Going through node() creates the user container if it is missing, so a bundle with no
		// users gets an empty list.
		PersistenceNode priv_node = node(userPathPrefix);
		try {
			return priv_node.childrenNames();
		} catch (PersistenceException e) {
			log.log(LogService.LOG_ERROR, Text.NAMES_READ_EXCEPTION, e);
			// A read failure is logged and reported as null, not as an exception.
			return null;
		}
	}

	protected void destroy() {
		// Cleared before the flush, so calls that arrive during shutdown fail at once.
		alive = false;

		// this will flush the backing store
		try {
			node(bundlePath).flush();
		} catch (PersistenceException e) {
			log.log(LogService.LOG_ERROR, Text.REMOVE_NODE_ERROR_EXCEPTION, e);
		}
	}

	protected void checkAlive() {
		if (!alive)
			throw new IllegalStateException(Text.PREFS_UNREGISTERED_EXCEPTION);
	}

	/**
	 * Go to the node with the specified path using privileged actions
	 */
	protected PersistenceNode node(final String path) {
		return (PersistenceNode) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// Every path used by this service is resolved through the shared prefs node.
				return rootNode.node(path);
			}
		});
	}
}
