/*
 * Picks a logging backend at runtime by reflection and hands it back as this abstract Log. The
 * framework-backed implementation is tried first, built from the bundle context and the transport
 * name. If loading or constructing it throws anything, the other implementation is built from the
 * log prefix instead.
 */
package com.zalnoren.mprm.net.impl;

import java.lang.reflect.Constructor;

import org.osgi.framework.BundleContext;

public abstract class Log {
	public static Log getLog(BundleContext bc, String logPrefix, String transport) throws Exception {
		try {
			// log on the framework first;
			Class logClass = Class.forName("com.zalnoren.mprm.net.impl.log.fw.LogImpl");
			Constructor c = logClass.getConstructor( new Class[]{BundleContext.class, String.class});
			return (Log) c.newInstance(new Object[] {bc, transport}); 
		} catch(Exception ex) {
			// fall back to the other implementation
			Class logClass = Class.forName("com.zalnoren.mprm.net.impl.log.be.LogImpl");
			// Failures in this fallback are not caught, so getLog throws them to its caller.
			Constructor c = logClass.getConstructor( new Class[]{String.class});
			return (Log) c.newInstance(new Object[] {logPrefix}); 
		}
	}
	
	public abstract void debug(String message);
	public abstract void debug(String message, Throwable t);
	public abstract void warning(String message, Throwable t);
	public abstract void error(String message, Throwable t);
	public abstract void debugArray(String message, byte[] msg);
	public abstract boolean isDebugOn();
	public abstract void close(); 
}
