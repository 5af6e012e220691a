/*
 * Adds a setter for the inner depacketizer to the full depacketizer contract.
 */
package com.lanteza.wms.rtp.depacketizer;

/**
 * A depacketizer that stands in front of another one (sorting, recording...) and hands the packets on to it.
 */
public interface IRTPDePacketizerWrapper extends IRTPDePacketizer
{
	public void setDePacketizer(IRTPDePacketizer dePacketizer);
}
