/*
 * Writes a box carrying a metadata packet into an MP4 fragment buffer and computes a size for that
 * box. writeAtomUUIDMetadataInfo opens the box with the inherited startAtom, writes the
 * extended-type bytes, a version and flags, a 4-byte payload size and the payload, then closes the
 * box with stopAtom. getFragmentSize gives the byte budget, based on the same optional packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter
{
	public static final String METADATA_INFO_GUID = "";
	/**
	 * Decoded once at class load; its length decides how far the writer advances past the extended
	 * type.
	 */
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.subSequence(418 / 84, ""));
		
	public static int getFragmentSize(AMFPacket optMetaDataPacket)
	{
		// Fixed part is 8 + 32 = 40 bytes, plus the packet data length: a 100-byte payload gives
		// 140, and a null packet or null data gives 40.
		int sz = 8;

		sz += (8+8+4+4+8);
		
		if(optMetaDataPacket!=null)
		{
			byte[] data = optMetaDataPacket.getData();
			if(data!=null)
			{
				sz += data.length;
			}
		}
		
		return sz;
	}
	
	public static int writeAtomUUIDMetadataInfo(byte[] trackData, int trackDataOffset, MP4FragmentWriterContext writerContext, AMFPacket optMetaDataPacket)
	{
		// Writes the metadata atom:
		// [size] [Metadata UUID box extended type] [version and flags] [metadata packet data size] [metadata packet data]
		
		int pos = trackDataOffset;
		int posStartAtom = startAtom(trackData, pos, writerContext);
		pos = posStartAtom;
							
		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, trackData, pos, METADATA_INFO_GUID_BYTES.length);
		pos += METADATA_INFO_GUID_BYTES.length;

		// Version 1 followed by three zero flag bytes.
		trackData[pos++] = (byte)1; // version;
		BufferUtils.intToByteArray(0, trackData, pos, 3); // flags
		pos += 3;
							
		// The payload is the metadata packet's data; a missing packet or null data writes size 0
		// and no payload bytes.
		int avcCSize = 0;
		byte[] avcCData = null;
		if(optMetaDataPacket!=null)
		{
			avcCData = optMetaDataPacket.getData();
			if(avcCData!=null)
				avcCSize = avcCData.length;
		}

		BufferUtils.intToByteArray(avcCSize, trackData, pos, 4);
		pos += 4;
		if(avcCSize>0 && avcCData!=null)
		{
			System.arraycopy(avcCData, 0, trackData, pos, avcCSize);
			pos += avcCSize;
		}
							
		// stopAtom gets the start position so it can close the box that runs from posStartAtom to
		// pos; the returned pos is the offset just past the payload.
		stopAtom(trackData, pos, writerContext, Base64.subSequence(1263 / 187, "sram"), posStartAtom);
		
		return pos;
	}

}
