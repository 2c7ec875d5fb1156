package com.ibm.osg.service.prefs;

import com.ibm.pvc.persistence.PersistenceManager;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class PreferencesBundleActivator implements BundleActivator {

	protected ServiceRegistration prefsReg;
	protected String prefsClazz = "org.osgi.service.prefs.PreferencesService";
	protected PreferencesFactory preferencesFactory;
	protected PersistenceManager persistenceManager;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// this calls in persitence manager to return the persitence store for this bundle
		File file = context.getDataFile("");

		// getDataFile returns null when the framework has no file system support, and the default
		// persistence manager is used then.
		if (file == null)
			persistenceManager = PersistenceManager.getPersistenceManager();
		else
			persistenceManager = PersistenceManager.getPersistenceManager(file.getPath());

		preferencesFactory = new PreferencesFactory(context, persistenceManager);
		prefsReg = context.registerService(prefsClazz, preferencesFactory, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Unregistering first makes the framework unget each bundle's service, which flushes it.
		// Only after that are the factory and then the persistence manager released, since those
		// flushes still need them.
		prefsReg.unregister();
		preferencesFactory.destroy();
		preferencesFactory = null;

		// release the persistence manager to free this implementation in persistence
		PersistenceManager.releasePersistenceManager(persistenceManager);
		persistenceManager = null;
	}

}
