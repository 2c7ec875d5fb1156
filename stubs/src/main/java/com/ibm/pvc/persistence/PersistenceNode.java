/*
 * Stand-in for the platform's persistence library, written from its callers in
 * com.ibm.osg.service.prefs. It is not the platform's own code.
 */
package com.ibm.pvc.persistence;

import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A node of a preference tree that a PersistenceManager keeps. Typed values are kept as text,
 * byte arrays as Base64; a missing key, or text that does not parse, gives the default.
 */
public class PersistenceNode {

	protected PersistenceManager manager;
	protected String tree;
	protected PersistenceNode parent;
	protected String name;
	protected Hashtable values = new Hashtable();
	protected Hashtable children = new Hashtable();
	protected boolean removed;

	protected PersistenceNode(PersistenceManager manager, String tree, PersistenceNode parent, String name) {
		this.manager = manager;
		this.tree = tree;
		this.parent = parent;
		this.name = name;
	}

	public void put(String key, String value) {
		checkRemoved();
		values.put(key, value);
	}

	public String get(String key, String def) {
		checkRemoved();
		String value = (String) values.get(key);
		return value == null ? def : value;
	}

	public void remove(String key) {
		checkRemoved();
		values.remove(key);
	}

	public void clear() throws PersistenceException {
		checkRemoved();
		values.clear();
	}

	public void putInt(String key, int value) {
		put(key, String.valueOf(value));
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key, null));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void putLong(String key, long value) {
		put(key, String.valueOf(value));
	}

	public long getLong(String key, long def) {
		try {
			return Long.parseLong(get(key, null));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void putBoolean(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	public boolean getBoolean(String key, boolean def) {
		String value = get(key, null);
		if ("true".equalsIgnoreCase(value))
			return true;
		if ("false".equalsIgnoreCase(value))
			return false;
		return def;
	}

	public void putByteArray(String key, byte[] value) {
		put(key, Base64.getEncoder().encodeToString(value));
	}

	public byte[] getByteArray(String key, byte[] def) {
		String value = get(key, null);
		if (value == null)
			return def;
		try {
			return Base64.getDecoder().decode(value);
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	public String[] keys() throws PersistenceException {
		checkRemoved();
		return (String[]) values.keySet().toArray(new String[0]);
	}

	public String[] childrenNames() throws PersistenceException {
		checkRemoved();
		return (String[]) children.keySet().toArray(new String[0]);
	}

	public PersistenceNode parent() {
		checkRemoved();
		return parent;
	}

	/**
	 * Missing nodes on the path are made. A path that starts with "/" is taken from the root of
	 * the tree; "" is this node.
	 */
	public PersistenceNode node(String path) {
		checkRemoved();
		return find(path, true);
	}

	public boolean nodeExists(String path) {
		if (path.length() == 0)
			return !removed;
		checkRemoved();
		return find(path, false) != null;
	}

	/**
	 * Walks the path from this node, or from the root when it starts with "/". A missing node is
	 * made when create is true, else null is returned.
	 */
	protected PersistenceNode find(String path, boolean create) {
		PersistenceNode node = path.startsWith("/") ? root() : this;
		for (StringTokenizer st = new StringTokenizer(path, "/"); st.hasMoreTokens();) {
			String childName = st.nextToken();
			synchronized (node.children) {
				PersistenceNode child = (PersistenceNode) node.children.get(childName);
				if (child == null && create) {
					child = new PersistenceNode(manager, tree, node, childName);
					node.children.put(childName, child);
				}
				if (child == null)
					return null;
				node = child;
			}
		}
		return node;
	}

	/**
	 * Removes this node and its subtree; every later call on them throws IllegalStateException.
	 */
	public void removeNode() {
		checkRemoved();
		parent.children.remove(name);
		markRemoved();
	}

	public String name() {
		return name;
	}

	public String absolutePath() {
		if (parent == null)
			return "/";
		if (parent.parent == null)
			return "/" + name;
		return parent.absolutePath() + "/" + name;
	}

	/**
	 * Writes the whole tree to the store.
	 */
	public void flush() throws PersistenceException {
		checkRemoved();
		manager.write(root());
	}

	/**
	 * This store's tree is the only writer of its file, so writing it brings both into step.
	 */
	public void sync() throws PersistenceException {
		flush();
	}

	protected PersistenceNode root() {
		return parent == null ? this : parent.root();
	}

	protected void markRemoved() {
		removed = true;
		for (Enumeration e = children.elements(); e.hasMoreElements();)
			((PersistenceNode) e.nextElement()).markRemoved();
	}

	protected void checkRemoved() {
		if (removed)
			throw new IllegalStateException("Node has been removed");
	}

	protected void save(Properties props) {
		String prefix = "";
		if (parent != null) {
			prefix = absolutePath();
			props.put(prefix, "");
		}
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			props.put(prefix + "//" + key, values.get(key));
		}
		for (Enumeration e = children.elements(); e.hasMoreElements();)
			((PersistenceNode) e.nextElement()).save(props);
	}
}
