/*
 * Decodes one hint sample into reusable QTHintEntry packet descriptions, each with its own
 * QTHintDataEntry table. parseEntry walks buf with a running offset: first a packet count, then
 * for each packet its fixed header fields, optional TLV extras and data entries. The arrays only
 * grow and the entry objects are reused across calls. Each parse overwrites fields in place, so
 * entryCount, not the array length, marks how many entries are current.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries 
{
	/**
	 * Bits tested in the second flags byte of each packet.
	 */
	public static final int FLAG_HASTLV = 0x04;
	public static final int FLAG_ISBFRAME = 0x02;
	public static final int FLAG_ISRFRAME = 0x01;
	
	public int	 entryCount = 0;
	public QTHintEntry hintEntries[] = null;
	
	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for(int i=0;i<hintEntries.length;i++)
			hintEntries[i] = new QTHintEntry();
	}
	
	/**
	 * Grows the array to exactly entryCount, keeping existing objects and creating new ones only
	 * for added slots; it never shrinks, so slots past entryCount keep data from an earlier parse.
	 */
	private final void growHintEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] newEntries = new QTHintEntry[entryCount];
			for(int i=0;i<newEntries.length;i++)
			{
				if (i < hintEntries.length)
				{
					newEntries[i] = hintEntries[i];
				}
				else
				{
					newEntries[i] = new QTHintEntry();
				}
			}
			hintEntries = newEntries;
		}
	}

	public void setEntryCount(int entryCount) 
	{
		this.entryCount = entryCount;
		growHintEntries();
	}
	
	public void parseEntry(byte[] buf,int offset,int size)
	{
		int byteCount = 0;
		// The packet count is two bytes, but the position moves four, skipping the two bytes that
		// follow.
		int tlvSize = BufferUtils.byteArrayToInt(buf,offset, 2);
		offset += 4;

		setEntryCount(tlvSize);
		
		for(int i=0;i<tlvSize;i++)
		{
			QTHintEntry entry = hintEntries[i];
			// relative transmission time
			entry.relativeTransmissionTime = BufferUtils.byteArrayToInt(buf, offset, 4);
			offset += 4;
			
			// copy the RTP header info and set the RTP version bit
			System.arraycopy(buf, offset, entry.headerInfo, 0, 2);
			offset += 2;
			entry.headerInfo[0] |= 0x80;
			
			// read the RTP seq number
			entry.seqNum = BufferUtils.byteArrayToInt(buf, offset, 2);
			offset += 2;

			// read in the hint flags
			System.arraycopy(buf, offset, entry.flags, 0, 2);
			offset += 2;
			
			// get the data entry count for this entry
			int ddSize = BufferUtils.byteArrayToInt(buf, offset, 2);
			offset += 2;
			entry.setDataCount(ddSize);
			
			entry.hasTLV = (entry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			entry.isBFrame = (entry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			entry.isRFrame = (entry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			
			// Reset because entry objects are reused; without it, a packet lacking the matching
			// sub-TLV would keep the previous packet's value.
			entry.timecodeOffset = 0;
			if (entry.hasTLV)
			{
				// The TLV block opens with its total size, which counts these four bytes, so
				// byteCount starts at 4. With a total of 16 and one sub-TLV of size 12, the check
				// passes (12 <= 16 - 4), byteCount reaches 16, the loop ends, and offset has moved
				// 16 bytes.
				int subTlvReadSize = BufferUtils.byteArrayToInt(buf,offset, 4);
				offset += 4;
				byte[] subTlvType = new byte[4];
				byteCount = 4;
				do {
					int subTlvSize = BufferUtils.byteArrayToInt(buf, offset, 4);
					// A sub-TLV shorter than its own eight-byte size and type head, or larger than
					// what remains, ends the scan at once.
					if (subTlvSize < 8 || subTlvSize > subTlvReadSize - byteCount)
						break;
					offset += 4;
					byteCount += 4;
					
					System.arraycopy(buf, offset, subTlvType, 0, 4);
					offset += 4;
					byteCount += 4;
		
					if (new String(subTlvType).equals(Base64.subSequence(589/188, "")))
					{
						// Takes the first four payload bytes of the matching sub-TLV; the offset
						// is then moved past the whole payload.
						entry.timecodeOffset = BufferUtils.byteArrayToInt(buf, offset, 4);
					}
		
					byteCount += subTlvSize-8;
					offset += subTlvSize-8;
					
				} while (byteCount < subTlvReadSize);
			}
			

			// Immediate, sample and sample-description entries each take 16 bytes including the
			// source byte; a no-op entry advances offset by the source byte alone.
			for(int j=0;j<ddSize;j++)
			{
				QTHintDataEntry dataEntry = entry.dataEntries[j];
				
				dataEntry.dataSource = buf[offset];
				offset += 1;
	
		    	switch(dataEntry.dataSource)
		    	{
			    	case QTHintEntry.DATAMODE_NOOP:
			    		break;
		    		case QTHintEntry.DATAMODE_IMMEDIATE:
		    			dataEntry.dataSize = BufferUtils.byteArrayToShort(buf, offset, 1);
		    			offset += 1;
		    			System.arraycopy(buf, offset, dataEntry.data, 0, 14);
		    			offset += 14;
		    			break;
			    	case QTHintEntry.DATAMODE_SAMPLE:
			    		dataEntry.trackRefIndex = buf[offset];
		    			offset += 1;
		    			dataEntry.length = BufferUtils.byteArrayToInt(buf, offset, 2);
				    	offset += 2;
				    	dataEntry.sampleNumber = BufferUtils.byteArrayToInt(buf, offset, 4);
				    	offset += 4;
	
				    	// Turned into a zero-based number: a stored 1 becomes 0, and a stored 0
				    	// stays 0 rather than going negative.
				    	if (dataEntry.sampleNumber > 0)
				    		dataEntry.sampleNumber--;
				    	
				    	dataEntry.offset = BufferUtils.byteArrayToInt(buf, offset, 4);
				    	offset += 4;
				    	dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(buf, offset, 2);
				    	offset += 2;
				    	dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(buf, offset, 2);
				    	offset += 2;
				    	break;
			    	case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			    		dataEntry.trackRefIndex = buf[offset];
			    		offset += 1;
			    		dataEntry.length = BufferUtils.byteArrayToInt(buf, offset, 2);
			    		offset += 2;
			    		dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(buf, offset, 4);
			    		offset += 4;
			    		dataEntry.offset = BufferUtils.byteArrayToInt(buf, offset, 4);
			    		offset += 4;
			    		dataEntry.reserved = BufferUtils.byteArrayToInt(buf, offset, 4);
			    		offset += 4;
			    		
		    	}
			}
		}
	}
	
    @Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Only the first entryCount packets are printed, since later slots may hold data from an
		// earlier parse.
		sb.append(JSON.regionMatches("", -48 - -62) + entryCount + "\n");
		for(int i=0;i<entryCount;i++)
		{
			sb.append(Base64.subSequence(49 - 45, "") + i + "\n");
			sb.append(hintEntries[i].toString());
		}
		return sb.toString();
	}

}
