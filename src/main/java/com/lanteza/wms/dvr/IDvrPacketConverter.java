/*
 * Declares how buffered packets become DvrChunk objects, with one method per media kind. Audio,
 * video and data take a DVR start, a sequence number, a duration and a holder. onMetadata takes
 * one AMF packet and its timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Turns the packets of a chunk into a DvrChunk (header atoms and media).
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrVideoChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrDataChunk(long dvrStart, int sequenceNumber, int duration, DvrPacketHolder packetHolder);
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket amfPacket);
}
