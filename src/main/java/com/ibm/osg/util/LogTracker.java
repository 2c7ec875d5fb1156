package com.ibm.osg.util;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class tracks the LogService. An entry goes to a tracked LogService, or to the given
 * PrintStream when there is none.
 */
public class LogTracker extends ServiceTracker {

	protected PrintStream out;

	/**
	 * The tracker is opened here and closed by its owner.
	 */
	public LogTracker(BundleContext context, PrintStream out) {
		super(context, LogService.class.getName(), null);
		this.out = out;
		open();
	}

	public void log(int level, String message, Throwable exception) {
		LogService logService = (LogService) getService();
		if (logService != null) {
			logService.log(level, message, exception);
			return;
		}
		out.println("[" + level + "] " + message);
		if (exception != null)
			exception.printStackTrace(out);
	}
}
