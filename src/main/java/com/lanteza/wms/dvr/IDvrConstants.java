/*
 * Lists the time scales in which playlist times can be given.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		DVR_TIME,
		PACKET_TIME,
		UTC_TIME
	}
}
