/*
 * Adapts a logger built on the bundle context to the abstract Log, configuring it from system
 * properties named after the transport.
 */
package com.zalnoren.mprm.net.impl.log.fw;

import com.zalnoren.mprm.net.impl.Log;

import org.osgi.framework.BundleContext;

public class LogImpl extends Log {
	private com.zalnoren.util.ref.Log log;
	private boolean disableDebug;
	
	public LogImpl(BundleContext bc, String transport) {
		log = new com.zalnoren.util.ref.Log(bc);
		// Boolean.getBoolean reads system properties, so for transport "x" debugging is on only if
		// mbs.x.debug is set to "true"; an unset property means false.
		log.setDebug(Boolean.getBoolean("mbs."+transport+".debug"));
		log.setPrintOnConsole(Boolean.getBoolean("mbs."+transport+".console"));
		disableDebug = Boolean.getBoolean("mbs."+transport+".debug.error.disable");
	}
	
	public void debug(String message) {
		log.debug(message, null);
	}
	
	public void debug(String message, Throwable t) {
		log.debug(message, t);
	}
	
	public void warning(String message, Throwable t) {
		log.warning(message, t);
	}
	
	public void error(String message, Throwable t) {
		// The debug.error.disable property silences error output only; debug and warning calls
		// still go through.
		if(!disableDebug)
			log.error(message, t);
	}
	
	public void debugArray(String message, byte[] msg) {
		// array logging is not performed
	}
	
	public boolean isDebugOn() {
		return log.getDebug();
	}
	
	public void close() {
		log.close();
	}

}
