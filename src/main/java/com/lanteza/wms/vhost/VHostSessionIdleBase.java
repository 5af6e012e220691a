/*
 * Gives subclasses the session holder they were built with.
 */
package com.lanteza.wms.vhost;

public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
