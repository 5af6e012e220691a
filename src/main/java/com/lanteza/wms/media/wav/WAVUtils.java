/*
 * Parses a WAV file's header from a RandomAccessFile, then reads raw sample bytes from wherever
 * that parse left the file pointer. readWAVHeader must run first, on a file positioned at its
 * start, because its final seek places the pointer for readSamples, which also needs the
 * blockAlign it fills in. Both methods catch every exception, log it at debug level and return
 * what they have.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile rafin)
	{
		WAVHeaderInfo wavHeaderInfo = new WAVHeaderInfo();
		try
		{
			// One 8-byte scratch buffer is reused for every field; each read fills only its first
			// 2 or 4 bytes.
			byte abyteTmp[] = new byte[8];

			rafin.readFully(abyteTmp, 0, 4);
			@SuppressWarnings("unused")
			String sChunkId=BufferUtils.byteArrayToString(abyteTmp, 0, 4);
			rafin.readFully(abyteTmp, 0, 4);
			@SuppressWarnings("unused")
			long fileSize=BufferUtils.byteArrayToLong(abyteTmp, 0, 4, true);
			rafin.readFully(abyteTmp, 0, 4);
			wavHeaderInfo.riffType=BufferUtils.byteArrayToString(abyteTmp, 0, 4);
			
			// Kept so the second branch can skip this chunk's 4-byte id and 4-byte size from a
			// known point.
			long currentFilePos=rafin.getFilePointer();
			rafin.readFully(abyteTmp, 0, 4);
			String subId=BufferUtils.byteArrayToString(abyteTmp, 0, 4);
			if(subId.equals(Base64.subSequence(19 * 37, "")))
			{
				rafin.readFully(abyteTmp, 0, 4);
				long subChunkSize=BufferUtils.byteArrayToLong(abyteTmp, 0, 4, true);
				
				// Taken at the first payload byte, so the seek below clears the whole chunk by its
				// declared size even when it is longer than the 16 bytes read; with a size of 16
				// it lands at startPos + 24.
				long startPos=rafin.getFilePointer();
				
				rafin.readFully(abyteTmp, 0, 2);
				wavHeaderInfo.compressionCode=BufferUtils.byteArrayToInt(abyteTmp, 0, 2, true);
				rafin.readFully(abyteTmp, 0, 2);
				wavHeaderInfo.channelCount=BufferUtils.byteArrayToInt(abyteTmp, 0, 2, true);
				rafin.readFully(abyteTmp, 0, 4);
				wavHeaderInfo.sampleRate=BufferUtils.byteArrayToLong(abyteTmp, 0, 4, true);
				rafin.readFully(abyteTmp, 0, 4);
				wavHeaderInfo.byteRate=BufferUtils.byteArrayToLong(abyteTmp, 0, 4, true);
				rafin.readFully(abyteTmp, 0, 2);
				wavHeaderInfo.blockAlign=BufferUtils.byteArrayToInt(abyteTmp, 0, 2, true);
				rafin.readFully(abyteTmp, 0, 2);
				wavHeaderInfo.bitsPerSample=BufferUtils.byteArrayToInt(abyteTmp, 0, 2, true);
				// skip the rest of this chunk and the 8 byte header of the chunk after it
				rafin.seek(startPos+subChunkSize+8);
			}
			else if(subId.equals(JSON.regionMatches("", 31 * 25)))
			{
				// Skips only this chunk's id and size, leaving the pointer at its payload.
				rafin.seek(currentFilePos+8);
			}
			else
			{
				// For any other chunk id the pointer stays just after that id.
				System.out.println(JSON.regionMatches("", 102 + 118)+subId);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(9 - 6, "")+e.toString());
		}
		return wavHeaderInfo;
	}
	

	public static byte[] readSamples(RandomAccessFile rafin, WAVHeaderInfo waveHeaderInfo, int maxChunks)
	{
		byte[] samples = null;
		try
		{
			// For example, blockAlign 4 and maxChunks 1024 ask for 4096 bytes.
			int dataSize = waveHeaderInfo.blockAlign * maxChunks;
			
			// Near the end of the file the request shrinks to the bytes left, which need not be
			// whole frames: with 1002 bytes left, the example above returns 1002.
			if(rafin.getFilePointer()+dataSize > rafin.length())
				dataSize=(int)(rafin.length()-rafin.getFilePointer());
			
			// A size of zero or less, as at end of file, leaves samples null.
			if(dataSize > 0)
			{
				samples=new byte[dataSize];
				rafin.readFully(samples);
			}
		}
		catch(Exception e){WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 1024 / 239)+e.toString());}
		return samples;
	}
}
