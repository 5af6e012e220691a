/*
 * Holds constants only: four names bound to one server name string, and a licence map that is
 * always empty.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.Map;

/**
 * Statics shared by the streams and the server: the product name that headers and version replies show, and
 * the licence information.
 */
public class MediaStreamBase
{
	/**
	 * The three constants below are the same string under other names, so a change here changes
	 * all four.
	 */
	public static final String SERVER_NAME = "Lanteza Media Server";
	public static final String serverName = SERVER_NAME;
	public static final String productName = SERVER_NAME;
	public static final String p = SERVER_NAME;

	// The licence information. No licence is made or loaded here: it stays empty, so every check that reads
	// it finds no key and refuses as it does without a licence.
	public static final Map<String, Object> sinfo = Collections.unmodifiableMap(Collections.<String, Object>emptyMap());
}
