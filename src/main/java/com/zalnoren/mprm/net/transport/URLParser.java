package com.zalnoren.mprm.net.transport;

/**
 * Utility for working with transport urls.
 *
 */
public class URLParser {

	/**
	 * Gets the protocol from given connection URL
	 * @param urlString connection URL
	 * @return url protocol
	 */
	public static String getProtocol(String urlString) {
		// The protocol is everything before the first ':'. Without a colon, substring(0, -1)
		// throws.
		return urlString.substring(0, urlString.indexOf(":"));
	}	
	
	/**
	 * Gets a host part of the address from given connection URL.
	 * @param urlString connection URL
	 * @return url host
	 */
	public static String getHost(String urlString) {
		int start = endOfStack(urlString);
		if (urlString.charAt(start) == ':'){
			return null;
		}
		int end = endOfAddress(urlString, start);
	  	int separator = urlString.indexOf(':', start);
          // A bracketed IPv6 host contains colons, so the port colon is searched only after ']'.
          // The brackets stay in the returned host.
          if (urlString.indexOf('[') > 0 && urlString.indexOf(']') > 0) { //ipv6 url
              separator = urlString.indexOf(':', urlString.indexOf(']')); // get the port separator ':' after the brackets end
          }
        // A colon inside the path or query does not count as a port separator.
        if (separator != -1 && separator < end){
            end = separator; // cut off the port
        }
		return urlString.substring(start, end);
	}
	
	/**
	 * Gets a path part of the address from given connection URL without
	 * parameters part. A leading '/' characters is included.
	 * @param urlString
	 * @return the path part without leading address and parameters
	 */
	public static String getPath(String urlString) {
		// The path starts at the first '/' or '?' after the address and keeps its leading '/'. It
		// is empty when the URL has neither.
		int start = endOfAddress(urlString, endOfStack(urlString));
		int end = urlString.indexOf('?', start);
		if (end == -1) {
			end = urlString.length();
		}
		return urlString.substring(start, end);
	}
	
	/**
	 * Gets a port from given connection URL.
	 *
	 * @param urlString connection URL
	 * @return url port
	 */
	public static String getPort(String urlString) {
		int start = urlString.indexOf(':', endOfStack(urlString)) + 1;
		if (urlString.indexOf('[') > 0 && urlString.indexOf(']') > 0) { // ipv6
	            start = urlString.indexOf(':', urlString.indexOf(']')) + 1; // get the port separator ':' after the brackets end		
		}
		int end = endOfAddress(urlString, start);
		return urlString.substring(start, end);
	}

	/**
	 * Gets a port from given connection URL in integer representation.
	 *
	 * @param urlString connection URL
	 * @return url port. Or -1 if the port is not a positive number.
	 */
	public static int getIntPort(String urlString) {
		try {
			int res = Integer.parseInt(getPort(urlString));
			// Zero, negative and non-numeric ports all map to -1.
			return res > 0 ? res : -1;
		} catch (NumberFormatException nfe) {
			return -1;
		}
	}
	
	/**
	 * Gets a port which might be set in the given connection URL.
	 * If in the address part there is no port declared then parameter
	 * <code>def</code> is returned.
	 * If a port declared in the URL then it is preferred over the
	 * default value.
	 *
	 * @param urlString connection URL
	 * @return url port
	 */
	public static int getIntPort(String urlString, int def) {
		int res = getIntPort(urlString);
		return res > 0 ? res : def;
	}	
	
	/**
	 * Gets an integer parameter value with specified name. 
	 * The parameter should be declared in the parameters spot of the url in format 
	 * <code>parameterName = parameterValue </code> separated by &.
	 *
	 * @param url connection URL.
	 * @param name parameter name.
	 * @param def default value to be be returned if a parameter with given name is not specified or not a number.
	 * @return value of the parameter with specified name converted to int
	 */
	public static int getIntParameter(String url, String name, int def) {
		String param = getParameter(url, name);
		if (param == null) {
			return def;
		}
		try {
			return Integer.parseInt(param);
		} catch (NumberFormatException nfe) {
			return def;
		}
	}	
	
	/**
	 * Gets the string value of parameter with specified name.
	 * The parameter should be declared in the parameters spot 
	 * of the URL in format <code>parameterName = parameterValue </code>
	 * separated by a ampersand.
	 *
	 * @param url connection URL
	 * @param name parameter name.
	 * @param def default value to be be returned if a parameter with given name is not specified.
	 * @return value of the parameter with specified name.
	 */
	public static String getParameter(String url, String name, String def) {
		String res = getParameter(url, name);
		return res != null ? res : def;
	}	
	
	/**
	 * Gets the string value of parameter with specified name.
	 * The parameter should be declared in the parameters spot 
	 * of the URL in format <code>parameterName = parameterValue </code>
	 * separated by an ampersand.
	 * @param url connection URL
	 * @param name parameter name
	 * @return value of the parameter with specified name
	 */
	public static String getParameter(String url, String name) {
		name = name.trim();
		// The name counts only in the query, where a parameter starts after '?' or '&' and '='
		// follows it. Whitespace may appear around '='. "?timeout = 5" gives "5".
		int namePos = url.indexOf('?');
		int start = -1;
		while (namePos != -1 && (start == -1 || url.charAt(start) != '=')) {
			namePos = url.indexOf(name, namePos + 1);
			start = -1;
			if (namePos != -1 && (url.charAt(namePos - 1) == '?' || url.charAt(namePos - 1) == '&')) {
				start = nextChar(url, namePos + name.length());
			}
		}
		if (start == -1) {
			return null;
		}
		start = nextChar(url, start + 1);
		// An empty value ends the URL: "?a=" gives "".
		if (start == -1) {
			return "";
		}
		int end = url.indexOf('&', start);
		if (end == -1) {
			end = url.length();
		}
		return url.substring(start, end).trim();
	}
	
	/**
	 * Gets a url parameter value as boolean. 
	 * @param url connection url or string.
	 * @param name parameter name
	 * @param def default value
	 * @return parameter value as boolean for the given name or <code>def</code> when no any such parameter is in the url
	 */
	public static boolean getBooleanParameter(String url, String name, boolean def) {
		String param = getParameter(url, name);
		// Boolean.valueOf treats only "true", ignoring case, as true; any other present value is
		// false.
		return param != null ? Boolean.valueOf(param).booleanValue() : def;
	}
	
	
	/**
	 * Gets the rest of the URL after the first transport prefix.
	 *
	 * @param url URL currently used to get next part from
	 * @exception IllegalArgumentException if the URL has no next part or it is invalid
	 * @return the next URL part
	 */
	public static String getNext(String url) {
		int separator = url.indexOf(':') + 1;
		char sepChar = url.charAt(separator);
		if (!Character.isLetter(sepChar) && !Character.isDigit(sepChar)) {
			throw new IllegalArgumentException("Invalid url format or url has only one transport");
		}
		return  url.substring(separator);	
	}	

	private static int endOfStack(String urlString) {		
		int index = urlString.indexOf(':') + 1;
		while (index < urlString.length() && urlString.charAt(index) == '/') {
			index++;	
		}
		return index;
	}

	private static int endOfAddress(String urlString, int start) {
		int res = urlString.indexOf('/', start);
		int question = urlString.indexOf('?', start);
		// && binds tighter than ||, so '?' wins when it comes before '/' or no '/' exists.
		// "h?a=/x" ends the address at '?'.
		if (question != -1 && question < res || res == -1) {
			res = question;
		}
		return res != -1 ? res : urlString.length();
	}	
	
	// index of the first non-whitespace character from start, or -1
	private static int nextChar(String str, int start) {
		if (start < 0) {
			return -1;
		}
		for (int l=str.length() ; start != l ; start++) {
			if (!Character.isWhitespace(str.charAt(start))) {
				return start;
			}
		}

		return -1;
	}	
}
