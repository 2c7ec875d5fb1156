/*
 * Stand-in for the platform's persistence library, written from its callers in
 * com.ibm.osg.service.prefs. It is not the platform's own code.
 */
package com.ibm.pvc.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A store of named preference trees. A store on a folder keeps each tree in one Properties file
 * there: an entry "/a/b" marks the node /a/b and an entry "/a/b//key" holds one of its values
 * ("//key" for the root). The default store keeps its trees in memory only.
 */
public class PersistenceManager {

	protected static PersistenceManager defaultManager = new PersistenceManager(null);

	protected String path;
	protected Hashtable trees = new Hashtable();

	protected PersistenceManager(String path) {
		this.path = path;
	}

	public static PersistenceManager getPersistenceManager(String path) {
		return new PersistenceManager(path);
	}

	public static PersistenceManager getPersistenceManager() {
		return defaultManager;
	}

	/**
	 * Nothing is cached per folder, so the next get for that folder reads it afresh.
	 */
	public static void releasePersistenceManager(PersistenceManager manager) {
	}

	/**
	 * The tree is read the first time it is asked for; every later caller of this manager gets
	 * the same root node.
	 */
	public synchronized PersistenceNode getUserNode(String name) {
		PersistenceNode root = (PersistenceNode) trees.get(name);
		if (root == null) {
			root = new PersistenceNode(this, name, null, "");
			if (path != null && getFile(name).exists()) {
				try {
					read(root);
				} catch (IOException e) {
					throw new IllegalStateException(e.getMessage());
				}
			}
			trees.put(name, root);
		}
		return root;
	}

	protected File getFile(String name) {
		return new File(path, name + ".properties");
	}

	protected void read(PersistenceNode root) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(getFile(root.tree));
		try {
			props.load(in);
		} finally {
			in.close();
		}
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			int i = name.indexOf("//");
			if (i < 0)
				root.node(name);
			else
				root.node(name.substring(0, i)).put(name.substring(i + 2), props.getProperty(name));
		}
	}

	protected synchronized void write(PersistenceNode root) throws PersistenceException {
		if (path == null)
			return;
		Properties props = new Properties();
		root.save(props);
		try {
			OutputStream out = new FileOutputStream(getFile(root.tree));
			try {
				props.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new PersistenceException(e.getMessage());
		}
	}
}
