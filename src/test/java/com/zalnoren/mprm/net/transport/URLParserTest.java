package com.zalnoren.mprm.net.transport;

import static org.junit.Assert.*;

import org.junit.Test;

public class URLParserTest {

    @Test
    public void partsOfATransportUrl() {
        // The spaces around "=" in "timeout = 5" do not stop the lookup, which gives "5", and
        // "TRUE" reads as true.
        String url = "socket://example.org:4711/some/path?timeout = 5&secure=TRUE&name=x";
        assertEquals("socket", URLParser.getProtocol(url));
        assertEquals("example.org", URLParser.getHost(url));
        assertEquals("4711", URLParser.getPort(url));
        assertEquals(4711, URLParser.getIntPort(url));
        assertEquals("/some/path", URLParser.getPath(url));
        assertEquals("5", URLParser.getParameter(url, "timeout"));
        assertEquals(5, URLParser.getIntParameter(url, "timeout", 1));
        assertTrue(URLParser.getBooleanParameter(url, "secure", false));
        assertEquals("x", URLParser.getParameter(url, "name", "d"));
    }

    @Test
    public void bracketedIpv6Hosts() {
        String url = "socket://[fe80::1]:99?a=b";
        // A bracketed host keeps its brackets; with no path the path is "" rather than null.
        assertEquals("[fe80::1]", URLParser.getHost(url));
        assertEquals("99", URLParser.getPort(url));
        assertEquals("", URLParser.getPath(url));
        assertEquals("b", URLParser.getParameter(url, "a"));
    }

    @Test
    public void missingPartsAndDefaults() {
        // No host gives null; for this URL getIntPort gives -1, or the supplied default 7, and a
        // port that is not a number also gives -1.
        String binding = "socket://:0?url=socket://:0";
        assertNull(URLParser.getHost(binding));
        assertEquals(-1, URLParser.getIntPort(binding));
        assertEquals(7, URLParser.getIntPort(binding, 7));
        assertEquals(-1, URLParser.getIntPort("socket://host:abc"));
        // A parameter value may itself be a URL and is returned whole.
        assertEquals("socket://:0", URLParser.getParameter(binding, "url"));
        // Only a whole parameter name in the query counts; an empty last value is "".
        String named = "socket://url:1/url?myurl=a&urlx=b&url=c&e=";
        // The host, the path, myurl and urlx all contain "url", yet only the parameter named
        // exactly url matches.
        assertEquals("c", URLParser.getParameter(named, "url"));
        assertEquals("", URLParser.getParameter(named, "e"));
        // A host equal to a parameter name is not taken for that parameter.
        assertEquals("5", URLParser.getParameter("socket://timeout:1?timeout=5", "timeout"));
        assertNull(URLParser.getParameter(binding, "missing"));
        assertEquals("d", URLParser.getParameter(binding, "missing", "d"));
        // A value that is not a number gives the default 3, "yes" is not true so the result is
        // false despite the default, and a missing parameter gives the default true.
        assertEquals(3, URLParser.getIntParameter("x://h:1?n=z", "n", 3));
        assertFalse(URLParser.getBooleanParameter("x://h:1?b=yes", "b", true));
        assertTrue(URLParser.getBooleanParameter("x://h:1", "b", true));
        // With no port, the host ends at the "/".
        assertEquals("h", URLParser.getHost("x://h/p"));
    }

    @Test
    public void nextTransportOfAStackedUrl() {
        // getNext drops the first scheme of a stacked URL; a URL with a single scheme throws
        // IllegalArgumentException.
        assertEquals("socket://h:1", URLParser.getNext("secure:socket://h:1"));
        try {
            URLParser.getNext("socket://h:1");
            fail();
        } catch (IllegalArgumentException e) {
        }
    }
}
