/*
 * Acts as the registered service factory, so the framework calls getService once for each bundle
 * that uses the service and each bundle gets its own PreferencesService. Each such service keeps
 * its data in a child of the shared prefs node that is named by the bundle's id. The factory also
 * listens to bundle events, and when a bundle is uninstalled it deletes that bundle's child and
 * flushes. On construction it removes children whose id no longer matches an installed bundle.
 * destroy undoes the listener registration and closes the log.
 */
package com.ibm.osg.service.prefs;

import com.ibm.osg.util.LogTracker;
import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceManager;
import com.ibm.pvc.persistence.PersistenceNode;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

/**
 * This class is the ServiceFactory for the implementation of the Preferences Service.
 *  
 */

public class PreferencesFactory implements ServiceFactory, BundleListener {
	protected BundleContext context;
	protected PersistenceManager persistenceManager;
	protected PersistenceNode rootNode;
	protected LogTracker log;

	public PreferencesFactory(BundleContext context, PersistenceManager persistenceManager) throws PersistenceException {
		this.context = context;
		this.persistenceManager = persistenceManager;

		log = new LogTracker(context, System.out);
		context.addBundleListener(this);

		// The same named user node that each PreferencesService opens, so the children seen here
		// are the per-bundle subtrees.
		rootNode = persistenceManager.getUserNode(PreferencesService.prefsNodeName);

		// remove nodes for uninstalled bundles
		String[] stalePrefs = rootNode.childrenNames();
		for (int i = 0, l = stalePrefs.length; i < l; i++) {
			// Each child name is parsed as a bundle id. A null bundle for that id means the bundle
			// is gone, so its preferences are deleted.
			if (context.getBundle(Long.parseLong(stalePrefs[i])) == null)
				removeNode(stalePrefs[i]);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.ServiceFactory#getService(org.osgi.framework.Bundle,
	 *      org.osgi.framework.ServiceRegistration)
	 */
	public Object getService(Bundle bundle, ServiceRegistration registration) {
		// A fresh service for each bundle. Its destroy is triggered by ungetService.
		return new PreferencesService(bundle, log, persistenceManager);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.ServiceFactory#ungetService(org.osgi.framework.Bundle,
	 *      org.osgi.framework.ServiceRegistration, java.lang.Object)
	 */
	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
		((PreferencesService) service).destroy();
	}

	protected void destroy() {
		context.removeBundleListener(this);
		log.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleListener#bundleChanged(org.osgi.framework.BundleEvent)
	 */
	public void bundleChanged(BundleEvent event) {
		// Only uninstalls matter. Stopping or updating a bundle keeps its stored preferences.
		if (event.getType() != BundleEvent.UNINSTALLED)
			return;
		long bundleId = event.getBundle().getBundleId();
		try {
			removeNode(String.valueOf(bundleId));
		} catch (PersistenceException e) {
			log.log(LogService.LOG_ERROR, Text.REMOVE_NODE_ERROR_EXCEPTION, e);
		}
	}

	protected void removeNode(String name) throws PersistenceException {
		// Checking first avoids node() creating an empty child for a bundle that never stored
		// anything.
		if (!rootNode.nodeExists(name))
			return;
		PersistenceNode oldNode = rootNode.node(name);
		try {
			oldNode.removeNode();
		} catch (IllegalStateException e) {
			// the node may already have been removed
		}
		// Flushes the parent so the removal reaches the backing store at once.
		rootNode.flush();
	}

}
