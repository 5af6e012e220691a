/*
 * Stand-in for edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock, an addition that the
 * server's maker bundled into its copy of backport-util-concurrent (not in the released backport-util-concurrent 3.1).
 * A reentrant read-write lock: the backport's ReentrantReadWriteLock seen as a WMSReadWriteLock.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
