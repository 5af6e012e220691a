/*
 * Parses an MPEG-4 elementary stream descriptor (ESDS) payload from a random-access reader into an
 * ESDSData. It walks a chain of tagged descriptors, each with a variable-length size. readEsdsData
 * drives the walk and calls readDescriptor for each tag and length header, which in turn calls
 * readDescriptorLength. All three use one four-byte scratch buffer. Read errors are printed, and
 * whatever was parsed up to that point is returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 3;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 4;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 5;

	static class MP4Descriptor
	{
		public int tag;
		public int len;

		public MP4Descriptor(int tag, int len)
		{
			super();
			this.tag = tag;
			this.len = len;
		}
	}

	// Length is stored in up to 4 bytes, 7 bits each; the high bit marks a following byte.
	static int readDescriptorLength(IRandomAccessReader reader, byte[] buffer)
	{
		int len = 0;
		// Caps the loop at four length bytes, so at most 28 bits accumulate; for example, bytes
		// 0x81 0x10 give (1 << 7) | 0x10 = 144.
		int count = 4;
		int b;

		try
		{
			do
			{
				if (count-- == 0)
					break;

				reader.read(buffer, 0, 1);
				b = BufferUtils.byteArrayToInt(buffer, 0, 1);

				len = (len << 7) | (b & 0x7F);

			}
			while ((b & 0x80) != 0);
		}
		catch (Exception ex)
		{
			// On a read failure, the length accumulated so far is returned.
			System.out.println(Base64.subSequence(3 * 51, "") + ex.toString());
		}

		return len;
	}

	static MP4Descriptor readDescriptor(IRandomAccessReader reader, byte[] buffer)
	{
		// Stays null if reading the tag or its length throws.
		MP4Descriptor mp4Descriptor = null;

		try
		{
			reader.read(buffer, 0, 1);
			int tag = BufferUtils.byteArrayToInt(buffer, 0, 1);
			int len = readDescriptorLength(reader, buffer);
			mp4Descriptor = new MP4Descriptor(tag, len);
		}
		catch (Exception ex)
		{
			System.out.println(JSON.regionMatches("", 55 * 45) + ex.toString());
		}

		return mp4Descriptor;
	}

	static ESDSData readEsdsData(IRandomAccessReader reader)
	{
		ESDSData esdsData = new ESDSData();
		byte[] readBytes = new byte[4];

		try
		{
			// Skips the four header bytes that come before the first descriptor.
			reader.seek(reader.getFilePointer() + 4L);

			MP4Descriptor mp4Descriptor = readDescriptor(reader, readBytes);
			if (mp4Descriptor.tag == MP4_TAG_ESDS_DESCRIPTOR)
			{
				// An ES descriptor is followed by three more bytes before the config descriptor;
				// any other tag skips two.
				reader.seek(reader.getFilePointer() + 3L);
			}
			else
			{
				reader.seek(reader.getFilePointer() + 2L);
			}

			mp4Descriptor = MP4Utils.readDescriptor(reader, readBytes);
			if (mp4Descriptor.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				reader.read(readBytes, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(readBytes, 0, 1);
				reader.read(readBytes, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(readBytes, 0, 1);
				// Buffer size is a three-byte field, while both bitrates fill the whole four-byte
				// buffer.
				reader.read(readBytes, 0, 3);
				esdsData.bufferSize = BufferUtils.byteArrayToInt(readBytes, 0, 3);
				reader.read(readBytes, 0, 4);
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(readBytes);
				reader.read(readBytes, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(readBytes);

				mp4Descriptor = MP4Utils.readDescriptor(reader, readBytes);
				// Spec data is copied only for tag 5 with a non-zero length; otherwise specData
				// keeps whatever ESDSData gave it.
				if (mp4Descriptor.tag == MP4_TAG_SPEC_DESCRIPTOR && mp4Descriptor.len > 0)
				{
					esdsData.specData = new byte[mp4Descriptor.len];
					reader.read(esdsData.specData, 0, mp4Descriptor.len);
				}
			}
		}
		catch (Exception ex)
		{
			// An exception here leaves esdsData partly filled.
			System.out.println(Base64.subSequence(21 - -51, "") + ex.toString());
		}

		return esdsData;

	}
}
