/*
 * Stand-in for edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock, an addition that the
 * server's maker bundled into its copy of backport-util-concurrent (not in the released backport-util-concurrent 3.1).
 * A read-write lock whose readLock() and writeLock() are the backport's Lock.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
	public Lock readLock();

	public Lock writeLock();
}
