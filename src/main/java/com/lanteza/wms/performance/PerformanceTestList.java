/*
 * A plain HashMap, so a second test under the same event name replaces the first.
 */
package com.lanteza.wms.performance;

import java.util.HashMap;

/**
 * The server's performance tests by event name.
 */
public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;
}
