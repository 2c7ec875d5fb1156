/*
 * Wraps one PersistenceNode as an OSGi preferences node, so that a client sees only the subtree
 * that starts at prependString. The key and value methods pass straight to the node, and float and
 * double values are stored as strings. Path methods change client paths into full persistence
 * paths with expandPath and change them back with collapsePath. Each call first asks the owning
 * PreferencesService whether it is still alive. Children and parents are returned as new wrappers
 * that share the same prefix and service.
 */
package com.ibm.osg.service.prefs;

import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.osgi.service.prefs.BackingStoreException;

/**
 * This class implements the Preferences interface.
 * <p>
 * All the key-based methods (put*,get*) are delegated directly to the underlying PersistenceNode. The
 * remaining methods are delegated to PersistenceNode with some additional processing to handle the
 * BackingStoreException, path expanding and collapsing, and the removeNode of the root (which is illegal).
 * </p>
 */

public class Preferences implements org.osgi.service.prefs.Preferences {
	protected PersistenceNode node;
	/**
	 * Absolute persistence path of the node that this client sees as "/". It is the same for every
	 * wrapper made from one getSystemPreferences or getUserPreferences call.
	 */
	protected String prependString;
	protected PreferencesService prefsService;

	protected Preferences(PersistenceNode _node, String _prependString, PreferencesService prefsService) {
		prependString = _prependString;
		node = _node;
		this.prefsService = prefsService;
	}

	public void put(String key, String value) {
		// Throws IllegalStateException once the owning service has been destroyed, so a stale
		// handle can no longer reach the store.
		prefsService.checkAlive();
		node.put(key, value);
	}

	public String get(String key, String def) {
		prefsService.checkAlive();
		return node.get(key, def);
	}

	public void remove(String key) {
		prefsService.checkAlive();
		node.remove(key);
	}

	public void clear() throws BackingStoreException {
		prefsService.checkAlive();
		try {
			node.clear();
		} catch (PersistenceException e) {
			throw newBackingStoreException(e);
		}
	}

	public void putInt(String key, int value) {
		prefsService.checkAlive();
		node.putInt(key, value);
	}

	public int getInt(String key, int def) {
		prefsService.checkAlive();
		return node.getInt(key, def);
	}

	public void putLong(String key, long value) {
		prefsService.checkAlive();
		node.putLong(key, value);
	}

	public long getLong(String key, long def) {
		prefsService.checkAlive();
		return node.getLong(key, def);
	}

	public void putFloat(String key, float value) {
		prefsService.checkAlive();
		// The node has no float setter here, so the value goes in as its String.valueOf form, and
		// getFloat parses it back.
		node.put(key, String.valueOf(value));
	}

	public float getFloat(String key, float def) {
		prefsService.checkAlive();
		try {
			// The default is passed as a string, so a missing key parses back to def. A stored
			// value that cannot be parsed also ends up as def through the catch.
			return Float.parseFloat(node.get(key, String.valueOf(def)));
		} catch (NumberFormatException nfe) {
			return def;
		}
	}

	public void putDouble(String key, double value) {
		prefsService.checkAlive();
		node.put(key, String.valueOf(value));
	}

	public double getDouble(String key, double def) {
		prefsService.checkAlive();
		try {
			return Double.parseDouble(node.get(key, String.valueOf(def)));
		} catch (NumberFormatException nfe) {
			return def;
		}
	}

	public void putBoolean(String key, boolean value) {
		prefsService.checkAlive();
		node.putBoolean(key, value);
	}

	public boolean getBoolean(String key, boolean def) {
		prefsService.checkAlive();
		return node.getBoolean(key, def);
	}

	public void putByteArray(String key, byte[] value) {
		prefsService.checkAlive();
		node.putByteArray(key, value);
	}

	public byte[] getByteArray(String key, byte[] def) {
		prefsService.checkAlive();
		return node.getByteArray(key, def);
	}

	public String[] keys() throws BackingStoreException {
		prefsService.checkAlive();
		try {
			// Runs the node call with this code's own permissions. A checked failure arrives
			// wrapped in PrivilegedActionException and is turned into a BackingStoreException with
			// the same message.
			return (String[]) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					return node.keys();
				}
			});
		} catch (PrivilegedActionException pae) {
			throw newBackingStoreException(pae.getException());
		}
	}

	public String[] childrenNames() throws BackingStoreException {
		prefsService.checkAlive();
		try {
			return node.childrenNames();
		} catch (PersistenceException e) {
			throw newBackingStoreException(e);
		}
	}

	public org.osgi.service.prefs.Preferences parent() {
		prefsService.checkAlive();
		// The prefix node counts as this client's root, so its real parent in the persistence tree
		// stays hidden.
		if (isRootNode())
			return null;
		// The parent keeps the same prefix and service, so its paths are still collapsed against
		// the same root.
		return new Preferences(node.parent(), prependString, prefsService);
	}

	public org.osgi.service.prefs.Preferences node(String pathName) {
		prefsService.checkAlive();
		// Relative names pass through unchanged, while absolute client paths are rebased under
		// prependString before the lookup.
		final String expandedName = expandPath(pathName);
		PersistenceNode priv_node = (PersistenceNode) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return node.node(expandedName);
			}
		});

		return new Preferences(priv_node, prependString, prefsService);
	}

	public boolean nodeExists(String pathName) throws BackingStoreException {
		prefsService.checkAlive();
		final String expandedPath = expandPath(pathName);
		try {
			return ((Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					return new Boolean(node.nodeExists(expandedPath));
				}
			})).booleanValue();
		} catch (PrivilegedActionException pae) {
			throw newBackingStoreException(pae.getException());
		}
	}

	public void removeNode() throws BackingStoreException {
		prefsService.checkAlive();
		// Removing the client's root is refused with an unchecked exception before the store is
		// touched.
		if (isRootNode())
			throw new RuntimeException(Text.REMOVE_ROOT_NODE_EXCEPTION);
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					node.removeNode();
					return null;
				}
			});
		} catch (PrivilegedActionException pae) {
			throw newBackingStoreException(pae.getException());
		}
	}

	public String name() {
		prefsService.checkAlive();
		if (isRootNode())
			return "";
		return node.name();
	}

	public String absolutePath() {
		prefsService.checkAlive();
		// For example, with prependString "/r/5/system", a node at "/r/5/system/a/b" reports
		// "/a/b".
		return collapsePath(node.absolutePath());
	}

	public void flush() throws BackingStoreException {
		prefsService.checkAlive();
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					node.flush();
					return null;
				}
			});
		} catch (PrivilegedActionException pae) {
			throw newBackingStoreException(pae.getException());
		}
	}

	public void sync() throws BackingStoreException {
		prefsService.checkAlive();
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					node.sync();
					return null;
				}
			});
		} catch (PrivilegedActionException pae) {
			throw newBackingStoreException(pae.getException());
		}
	}

	protected String expandPath(String pathName) {
		// A relative path is resolved against the current node, so it needs no prefix.
		if (!pathName.startsWith("/"))
			return pathName;
		if (pathName.equals("/"))
			return prependString;
		// For example, with prependString "/r/5/system", "/a/b" becomes "/r/5/system/a/b".
		return new StringBuffer().append(prependString).append(pathName).toString();
	}

	protected String collapsePath(String pathName) {
		if (isRootNode())
			return "/";
		// Removes the prefix by its length. This assumes pathName starts with prependString, which
		// holds for nodes reached through this wrapper.
		return pathName.substring(prependString.length());
	}

	protected boolean isRootNode() {
		// The root is recognised by comparing paths and not by object identity, so any wrapper
		// around the prefix node counts as root.
		return node.absolutePath().equals(prependString);
	}

	protected BackingStoreException newBackingStoreException(Exception e) {
		// Only the message is carried over, and the original exception and its stack trace are
		// dropped.
		return new BackingStoreException(e.getMessage());
	}

}
