package com.zalnoren.mprm.net.impl.log.be;

import com.zalnoren.mprm.net.impl.Log;

/**
 * Console log, used when the framework log cannot be made. Lines start with the log prefix.
 * Debug output is on when the system property "mbs.message.debug" is true.
 */
public class LogImpl extends Log {
	private String logPrefix;
	private boolean debugOn;

	public LogImpl(String logPrefix) {
		this.logPrefix = logPrefix;
		debugOn = Boolean.getBoolean("mbs.message.debug");
	}

	public void debug(String message) {
		debug(message, null);
	}

	public void debug(String message, Throwable t) {
		if (debugOn)
			print("DEBUG", message, t);
	}

	public void warning(String message, Throwable t) {
		print("WARNING", message, t);
	}

	public void error(String message, Throwable t) {
		print("ERROR", message, t);
	}

	public void debugArray(String message, byte[] msg) {
		if (!debugOn)
			return;
		StringBuffer buff = new StringBuffer(message);
		for (int i = 0; i < msg.length; i++) {
			buff.append(' ').append(Integer.toHexString(msg[i] & 0xff));
		}
		print("DEBUG", buff.toString(), null);
	}

	public boolean isDebugOn() {
		return debugOn;
	}

	public void close() {
	}

	private void print(String level, String message, Throwable t) {
		System.out.println(logPrefix + " [" + level + "] " + message);
		if (t != null)
			t.printStackTrace(System.out);
	}
}
