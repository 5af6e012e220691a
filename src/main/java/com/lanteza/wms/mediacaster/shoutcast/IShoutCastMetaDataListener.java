package com.lanteza.wms.mediacaster.shoutcast;

/**
 * A SHOUTcast source that IShoutCastMetaDataNotify listeners can follow.
 */
public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify listener);

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener);
}
