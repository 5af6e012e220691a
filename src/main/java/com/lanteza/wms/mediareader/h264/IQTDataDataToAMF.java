/*
 * Declares the hook that turns one data-track sample into the AMF message bytes sent in its place.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	/**
	 * The AMF data message to send for data track sample number offset (its bytes, if it has any, are
	 * dataBfr[start, start+dataLen)), or null to send the sample as it is.
	 */
	public byte[] dataDataToAMF(long offset, QTAtomtrak dataTrack, byte[] dataBfr, int start, int dataLen);
}
