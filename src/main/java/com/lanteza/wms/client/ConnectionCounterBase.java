/*
 * Abstract read-only view of counts: current connections plus lifetime totals, split into accepted
 * and rejected.
 */
package com.lanteza.wms.client;

// common face of the connection and licence counters (ConnectionCounter, ConnectionCounterSimple, LicenseCounter)
public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();

	public abstract long getTotal();

	public abstract long getTotalAccepted();

	public abstract long getTotalRejected();
}
