/*
 * Two lookups, one for names a client plays and one for stream names; each takes the application
 * instance and returns the resolved name.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Maps the stream names that clients play or that are pulled in to the names used inside the application.
 */
public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);

	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
