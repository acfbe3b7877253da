package com.zalnoren.mprm.util.nat;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Helper class providing means for substitution of IP addresses for the purpose of testing applications in Network Address Translation (NAT) networks.
 */
public class NAT {

	private static Hashtable map;


	/**
	 * Substitute address.
	 * The substitute addresses are defined with system properties (addresses are divided by comma):<br>
	 * test.nat.host1=&lt;addr1 [,addr2...]&gt;<br>
	 * test.nat.host1.use=&lt;substitute&gt;<br>
	 * ...
	 *
	 * @param addr host address to substitute
	 * @return Result
	 */
	public static final synchronized String substituteAddress(String addr) {
		if(map == null) {
			initMap();
		}
		// Still null when test.nat.host1 is unset, so addresses pass unchanged and properties are
		// reread next call.
		if(map == null) {
			return addr;
		}
		String s = (String)map.get(addr);
		return s != null? s : addr;
	}

	private static void initMap() {
		if(System.getProperty("test.nat.host1") == null) {
			return;
		}
		map = new Hashtable(10);
		String addrs;
		// Scanning stops at the first missing index, so numbering must be contiguous from 1.
		for(int i = 1; (addrs = System.getProperty("test.nat.host" + i)) != null; ++i) {
			String use = System.getProperty("test.nat.host" + i + ".use");
			if(use == null) {
				continue;
			}
			use = use.trim();
			for(StringTokenizer st = new StringTokenizer(addrs, ","); st.hasMoreTokens();) {
				String s = st.nextToken().trim();
				// A later host index overwrites an earlier substitute for the same address.
				map.put(s, use);
			}
		}
	}
}
