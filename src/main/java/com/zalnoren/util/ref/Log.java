package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Log that writes to the framework's LogService, when one is registered, and also to the
 * console when printOnConsole is set. Debug entries are written only while debug is on.
 *
 */
public class Log {

	private BundleContext bc;

	private boolean debug;

	private boolean printOnConsole;

	/**
	 * @param bc context of the bundle that logs; it may not be <code>null</code>
	 */
	public Log(BundleContext bc) {
		if (bc == null) {
			throw new IllegalArgumentException("BundleContext is null");
		}
		this.bc = bc;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	public void debug(String message, Throwable t) {
		if (debug) {
			log(LogService.LOG_DEBUG, "DEBUG", message, t);
		}
	}

	public void warning(String message, Throwable t) {
		log(LogService.LOG_WARNING, "WARNING", message, t);
	}

	public void error(String message, Throwable t) {
		log(LogService.LOG_ERROR, "ERROR", message, t);
	}

	/**
	 * Stops logging to the framework.
	 */
	public synchronized void close() {
		bc = null;
	}

	private void log(int level, String levelName, String message, Throwable t) {
		if (printOnConsole) {
			System.out.println("[" + levelName + "] " + message);
			if (t != null) {
				t.printStackTrace(System.out);
			}
		}
		BundleContext bc;
		synchronized (this) {
			bc = this.bc;
		}
		if (bc == null) {
			return;
		}
		try {
			ServiceReference ref = bc.getServiceReference(LogService.class.getName());
			if (ref == null) {
				return;
			}
			LogService logService = (LogService) bc.getService(ref);
			if (logService != null) {
				logService.log(level, message, t);
				bc.ungetService(ref);
			}
		} catch (IllegalStateException e) {
			// the bundle is stopping: its context is no longer valid
		}
	}
}
