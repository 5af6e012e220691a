/*
 * Reads, writes and inspects FLV data: a 13-byte file header, then tags that each carry an 11-byte
 * header, a payload and a trailing 4-byte size of the whole tag. Writers emit the file header
 * first (writeShortHeader, or writeHeader, which adds a script-data tag) and then tags; the header
 * writer and the packet writers all emit tags through writeChunk. Readers mirror this: readHeader
 * consumes the 13 header bytes before readChunk or readChunkHeader walk the tags. Per-stream lists
 * of payloads and delta timecodes are merged by ascending absolute time, with a caller-owned
 * long[3] carrying each stream's running offset between calls. The remaining methods decode codec
 * ids, frame types, composition offsets and metadata fields from the first payload bytes or from
 * AMF bodies.
 */
package com.lanteza.util;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Has only static members and no fields besides constants, so all shared state lives in arguments
 * such as the chunkHeader array and the streamOffset array.
 */
public final class FLVUtils
{
	/**
	 * Indexes into the five-entry int[] that readChunkHeader and readPrevChunkHeader fill: tag
	 * type, payload size, full timecode, then the first two payload bytes. Slot 0 holds 127 when
	 * no header could be read, so it must be checked before the other slots are trusted.
	 */
	public final static int FLV_CHUNKHEADER_ITYPE = 0;
	public final static int FLV_CHUNKHEADER_ISIZE = 1;
	public final static int FLV_CHUNKHEADER_ITIMECODE = 2;
	public final static int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public final static int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * Bytes in a tag header before the payload: type 1, size 3, lower timecode 3, upper timecode 1
	 * and stream id 3.
	 */
	public final static int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * The tag header plus the first two payload bytes, which readChunkHeader reads ahead to get
	 * the frame type, codec and second byte without a second read.
	 */
	public final static int FLV_CHUNKHEADER_BUFFERSIZE = (FLV_CHUNKHEADER_HEADERSIZE + 2);
	/**
	 * Length of a chunkHeader array, one entry for each index 0 to 4 above.
	 */
	public final static int FLV_CHUNKHEADER_VALUESIZE = 5;
	
	/**
	 * Values that getFrameType can return from its two masked bits; FLV_KFRAME is what the
	 * key-frame checks compare against, and FLV_PFRAME is the default of getVideoFrameType for
	 * non-video packets.
	 */
	public final static int FLV_UFRAME = 0x00;
	public final static int FLV_KFRAME = 0x01;
	public final static int FLV_DFRAME = 0x03;
	public final static int FLV_PFRAME = 0x02;

	/**
	 * Positions in the long[] streamOffset used by interleavePackets and writePackets: audio at 0,
	 * video at 1, script data at 2.
	 */
	public final static int FLV_TCINDEXAUDIO = 0;
	public final static int FLV_TCINDEXVIDEO = 1;
	public final static int FLV_TCINDEXDATA = 2;
	
    /**
     * Returns one string for codec 0 and another for every other value; both come from
     * JSON.regionMatches, which, like Base64.subSequence, supplies all the codec and key strings
     * in this class.
     */
    public static String streamCodecToString(int codec)
    {
    	String result = JSON.regionMatches("", -58 - 7);
    	switch (codec)
    	{
    		case 0:
    			result = JSON.regionMatches("", 6 - 33);
    			break;
    	}
        return result;
    }

    /**
     * Compares the name case-insensitively against fixed strings in order and stops at the first
     * match; three different strings all yield 10. The ids returned are exactly the cases handled
     * by audioCodecToString (0 to 11 and 15), and an unmatched name returns -1. A null name throws
     * NullPointerException, since equalsIgnoreCase is called on it.
     */
    public static int audioCodecStringToId(String codec)
    {
    	int result = -1;
        if (codec.equalsIgnoreCase(Base64.subSequence(19 * 55, "")) || codec.equalsIgnoreCase(JSON.regionMatches("", 57 * 51)) || codec.equalsIgnoreCase(Base64.subSequence(-39 - -8, "")))
            result = 10;
        else if (codec.equalsIgnoreCase(Base64.subSequence(87 + 121, "")))
            result = 2;
        else if (codec.equalsIgnoreCase(Base64.subSequence(11 * 33, "")))
            result = 9;
        else if (codec.equalsIgnoreCase(Base64.subSequence(1602 / 240, "")))
            result = 11;
        else if (codec.equalsIgnoreCase(JSON.regionMatches("", 608 / 94)))
            result = 0;
        else if (codec.equalsIgnoreCase(JSON.regionMatches("", 1007 / 180)))
            result = 1;
        else if (codec.equalsIgnoreCase(JSON.regionMatches("", 31 * 53)))
            result = 3;
        else if (codec.equalsIgnoreCase(JSON.regionMatches("", 39 * 59)))
            result = 4;
        else if (codec.equalsIgnoreCase(JSON.regionMatches("", 2 + 76)))
            result = 5;
        else if (codec.equalsIgnoreCase(JSON.regionMatches("", 1106 / 174)))
            result = 6;
        else if (codec.equalsIgnoreCase(Base64.subSequence(29 + 73, "")))
            result = 7;
        else if (codec.equalsIgnoreCase(Base64.subSequence(17 + 114, "")))
            result = 8;
        else if (codec.equalsIgnoreCase(JSON.regionMatches("", 41 * 59)))
            result = 15;
        return result;
    }

    /**
     * Maps video ids 2 to 11 to strings; any other id, including 0, 1 and negatives, keeps the
     * default assigned before the switch.
     */
    public static String videoCodecToMetaDataString(int codec)
    {
    	String result = JSON.regionMatches("", -49 - -63);
    	switch (codec)
    	{
    		case 2:
    			result = Base64.subSequence(27 - -39, "");
    			break;
    		case 3:
    			result = Base64.subSequence(34 - -57, "");
    			break;
    		case 4:
    			result = JSON.regionMatches("", 67 - 49);
    			break;
    		case 5:
    			result = Base64.subSequence(613 / 129, "");
    			break;
    		case 6:
    			result = Base64.subSequence(23 * 59, "");
    			break;
    		case 7:
    			result = Base64.subSequence(60 + 65, "");
    			break;
    		case 8:
    			result = JSON.regionMatches("", 1287 / 224);
    			break;
    		case 9:
    			result = JSON.regionMatches("", 5 * 39);
    			break;
    		case 10:
    			result = JSON.regionMatches("", 7 * 5);
    			break;
    		case 11:
    			result = Base64.subSequence(900 / 238, "");
    			break;
    	}
        return result;
    }

    /**
     * Same scheme for audio ids 0 to 11 and 15; any other id, such as 12 or 14, falls through to
     * the default string.
     */
    public static String audioCodecToMetaDataString(int codec)
    {
    	String result = Base64.subSequence(122 + 27, "");
    	switch (codec)
    	{
    		case 0:
    			result = JSON.regionMatches("", 27 - 59);
    			break;
    		case 1:
    			result = JSON.regionMatches("", 2 - -41);
    			break;
    		case 2:
    			result = JSON.regionMatches("", -50 - 40);
    			break;
    		case 3:
    			result = Base64.subSequence(47 * 39, "");
    			break;
    		case 4:
    			result = JSON.regionMatches("", 59 - 5);
    			break;
    		case 5:
    			result = JSON.regionMatches("", 154 / 46);
    			break;
    		case 6:
    			result = Base64.subSequence(744 / 195, "");
    			break;
    		case 7:
    			result = JSON.regionMatches("", 27 * 35);
    			break;
    		case 8:
    			result = Base64.subSequence(38 + 54, "");
    			break;
    		case 9:
    			result = Base64.subSequence(99 + 38, "");
    			break;
    		case 10:
    			result = JSON.regionMatches("", 1136 / 197);
    			break;
    		case 11:
    			result = JSON.regionMatches("", 565 / 114);
    			break;
    		case 15:
    			result = Base64.subSequence(8 + 8, "");
    			break;
    	}
        return result;
    }

    /**
     * Unlike the metadata mapping, the default appends the numeric id to a prefix string, so an
     * unknown id such as 13 still shows its number in the result.
     */
    public static String audioCodecToString(int codec)
    {
    	String result = JSON.regionMatches("", 637 / 185) + codec + "";
    	switch (codec)
    	{
    		case 0:
    			result = Base64.subSequence(-23 - -57, "");
    			break;
    		case 1:
    			result = Base64.subSequence(808 / 117, "");
    			break;
    		case 2:
    			result = Base64.subSequence(33 * 23, "");
    			break;
    		case 3:
    			result = JSON.regionMatches("", 52 + 50);
    			break;
    		case 4:
    			result = Base64.subSequence(480 / 91, "");
    			break;
    		case 5:
    			result = Base64.subSequence(39 - 23, "");
    			break;
    		case 6:
    			result = JSON.regionMatches("", 7 * 35);
    			break;
    		case 7:
    			result = JSON.regionMatches("", -7 - 33);
    			break;
    		case 8:
    			result = Base64.subSequence(40 - -24, "");
    			break;
    		case 9:
    			result = JSON.regionMatches("", 103 + 51);
    			break;
    		case 10:
    			result = Base64.subSequence(35 * 33, "");
    			break;
    		case 11:
    			result = Base64.subSequence(105 / 32, "");
    			break;
    		case 15:
    			result = JSON.regionMatches("", 9 * 63);
    			break;
    	}
        return result;
    }

    /**
     * Case-insensitive first-match lookup like audioCodecStringToId; groups of alternative strings
     * map to 7, 10, 11 and 9. The ids returned are the cases of videoCodecToString (2 to 11); no
     * match returns -1 and a null name throws.
     */
    public static int videoCodecStringToId(String codec)
    {
    	int result = -1;
        if (codec.equalsIgnoreCase(Base64.subSequence(761 / 152, "")) || codec.equalsIgnoreCase(JSON.regionMatches("", 13 + 41)) || codec.equalsIgnoreCase(Base64.subSequence(1623 / 232, "")))
            result = 7;
        else if (codec.equalsIgnoreCase(Base64.subSequence(870 / 244, "")))
            result = 2;
        else if (codec.equalsIgnoreCase(JSON.regionMatches("", 46 + 114)))
            result = 3;
        else if (codec.equalsIgnoreCase(Base64.subSequence(31 * 45, "")))
            result = 4;
        else if (codec.equalsIgnoreCase(Base64.subSequence(771 / 200, "")))
            result = 5;
        else if (codec.equalsIgnoreCase(Base64.subSequence(-44 - -51, "")))
            result = 6;
        else if (codec.equalsIgnoreCase(JSON.regionMatches("", 41 + 12)))
            result = 8;
        else if (codec.equalsIgnoreCase(Base64.subSequence(5 - -32, "")) 
        		|| codec.equalsIgnoreCase(JSON.regionMatches("", 27 * 53))
                ||codec.equalsIgnoreCase(Base64.subSequence(74 + 29, ""))
                ||codec.equalsIgnoreCase(JSON.regionMatches("", -36 - -14))) 
        {
            result = 10;
        }
        else if (codec.equalsIgnoreCase(JSON.regionMatches("", -9 - -1))
        		|| (codec.equalsIgnoreCase(JSON.regionMatches("", 1183 / 208))
                || codec.equalsIgnoreCase(JSON.regionMatches("", 35 * 7)))
                || codec.equalsIgnoreCase(JSON.regionMatches("", 623 / 125))) 
        {
            result = 11;
        }
        else if (codec.equalsIgnoreCase(JSON.regionMatches("", 64 + 31)) || codec.equalsIgnoreCase(JSON.regionMatches("", 1392 / 243)))
            result = 9;
        return result;
    }

    /**
     * As in audioCodecToString, an id without a case, such as 1 or 12, is appended to a prefix
     * string rather than replaced.
     */
    public static String videoCodecToString(int codec)
    {
    	String result = JSON.regionMatches("", 27 - -7) + codec + "";
    	switch (codec)
    	{
    		case 2:
    			result = JSON.regionMatches("", 1109 / 249);
    			break;
    		case 3:
    			result = JSON.regionMatches("", 1 + 103);
    			break;
    		case 4:
    			result = JSON.regionMatches("", 356 / 110);
    			break;
    		case 5:
    			result = JSON.regionMatches("", 22 + 27);
    			break;
    		case 6:
    			result = Base64.subSequence(45 + 93, "");
    			break;
    		case 7:
    			result = Base64.subSequence(912 / 224, "");
    			break;
    		case 8:
    			result = Base64.subSequence(6 - -30, "");
    			break;
    		case 9:
    			result = JSON.regionMatches("", 95 - 45);
    			break;
    		case 10:
    			result = Base64.subSequence(83 - 69, "");
    			break;
    		case 11:
    			result = Base64.subSequence(351 / 116, "");
    			break;
    	}
        return result;
    }

    public static String frameTypeToString(int frameType)
    {
    	String result = "";
    	switch (frameType)
    	{
    		case 1:
    			result = "";
    			break;
    		case 2:
    			result = "";
    			break;
    		case 3:
    			result = "";
    			break;
    	}
        return result;
    }

    /**
     * Reads bits 4 and 5 of the first payload byte kept in the chunk header: 0x17 gives 1, which
     * is FLV_KFRAME, and 0x27 gives 2. The mask of 3 also removes the sign bits that
     * readChunkHeader can leave in that slot.
     */
    public static int getFrameType(int[] chunkHeader)
    {
        return chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] >> 4 & 3;
    }

    /**
     * Same two bits from a byte already widened to int.
     */
    public static int getFrameType(int video)
    {
        return video >> 4 & 3;
    }

    /**
     * Upper four bits of the first audio payload byte: 0xAF gives 10 and 0x2F gives 2.
     */
    public static int getAudioCodec(int audio)
    {
        return audio >> 4 & 0xf;
    }

    /**
     * Lower four bits of the first video payload byte: 0x17 and 0x27 both give 7, whatever the
     * frame type.
     */
    public static int getVideoCodec(int video)
    {
        return video & 0xf;
    }

    /**
     * The byte is sign-extended before the shift, but masking with 3 keeps only bits 4 and 5, so
     * (byte)0x97 still yields 1.
     */
    public static int getFrameType(byte video)
    {
        return video >> 4 & 3;
    }

    /*
     * Read implementation
     */
    public static AMFPacket readChunk(InputStream input)
    {
        // Reads one tag: type byte, 24-bit size and 24-bit timecode, then four skipped bytes
        // (upper timecode byte and 3-byte stream id), the payload and finally the 4-byte trailing
        // size, leaving the stream at the next tag. Returns null for a null stream or when any
        // read reports end of stream. An exception is logged and the method returns whatever
        // packet exists at that point, which is null if it failed before the packet was created.
        byte[] peek = new byte[4];
        if (input == null)
            return null;
        AMFPacket packetBody = null;
        try
        {
            int bytesAvail = 0;
            bytesAvail = input.read(peek, 0, 1);
            if (bytesAvail != -1)
            {
                // Masking keeps the type in 0 to 255, so 0x12 gives 18 rather than a sign-extended
                // value.
                int iType = 0xff & peek[0];
                bytesAvail = input.read(peek, 0, 3);
                if (bytesAvail != -1)
                {
                    int iSize = BufferUtils.byteArrayToInt(peek, 0, 3, false);
                    bytesAvail = input.read(peek, 0, 3);
                    if (bytesAvail != -1)
                    {
                        // Only the lower 24 bits come from here; the upper timecode byte is among
                        // the four bytes read next and is not added, so this reader does not
                        // rebuild timecodes above 0xFFFFFF.
                        long iTimecode = BufferUtils.byteArrayToInt(peek, 0, 3, false);
                        bytesAvail = input.read(peek, 0, 4);
                        if (bytesAvail != -1)
                        {
                            packetBody = new AMFPacket(iType, 0, iSize);
                            packetBody.setTimecode(iTimecode);
                            // The payload array is sized from the header; a size of 0 gives an
                            // empty payload.
                            byte buffer[] = new byte[iSize];
                            bytesAvail = input.read(buffer);
                            if (bytesAvail != -1)
                            {
                                packetBody.addData(buffer, 0, iSize);
                                // Consumes the trailing size of this tag so the next call starts
                                // at the next tag's type byte.
                                bytesAvail = input.read(peek, 0, 4);
                            }
                        }
                    }
                }
            }
            // End of stream at any step discards the packet, even one whose payload was already
            // read.
            if (bytesAvail == -1)
                packetBody = null;
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(47 - 60, "") + e.toString());
        }
        return packetBody;
    }

    /**
     * Same layout as the InputStream version, but readFully waits for every byte, and any failure,
     * including EOFException at the end of the data, returns null without logging.
     */
    public static AMFPacket readChunk(DataInput input)
    {
        byte[] peek = new byte[4];
        if (input == null)
            return null;
        AMFPacket packetBody = null;
        try
        {
        	input.readFully(peek, 0, 1);
            int iType = 0xff & peek[0];
            input.readFully(peek, 0, 3);
            int iSize = BufferUtils.byteArrayToInt(peek, 0, 3, false);
            input.readFully(peek, 0, 3);
            long iTimecode = BufferUtils.byteArrayToInt(peek, 0, 3, false);
            input.readFully(peek, 0, 4);
            packetBody = new AMFPacket(iType, 0, iSize);
            packetBody.setTimecode(iTimecode);
            byte buffer[] = new byte[iSize];
            input.readFully(buffer);
            packetBody.addData(buffer, 0, iSize);
            input.readFully(peek, 0, 4);
        }
        catch (Exception e)
        {
            packetBody = null;
        }
        return packetBody;
    }

    /**
     * Steps back one tag in a file. With the pointer P at the start of a tag, the 4 bytes before P
     * hold the previous tag's total size S (header plus payload), so that tag starts at P - S - 4.
     * It reads 13 bytes there, fills chunkHeader in the layout of readChunkHeader and leaves the
     * pointer at that tag's payload. When S is 0, as before the first tag, nothing is read, the
     * pointer returns to P and slot 0 stays 127.
     */
    public static void readPrevChunkHeader(RandomAccessFile rfile, byte[] buffer, int[] chunkHeader)
    {
        // The 127 marker remains unless a header is actually parsed, so it signals a null file, a
        // zero previous size or a failed read.
        chunkHeader[FLV_CHUNKHEADER_ITYPE] = 127;
        if (rfile == null)
            return;
        try
        {
            // After reading these 4 bytes the pointer is back at P, which the next seek relies on.
            rfile.seek(rfile.getFilePointer() - 4L);
            rfile.readFully(buffer, 0, 4);
            int previousChunkSize = BufferUtils.byteArrayToInt(buffer, 0, 4, false);
            if (previousChunkSize > 0)
            {
                // Example: P = 1000 and S = 111 (100 payload bytes plus 11) seek to 885; that tag
                // spans 885 to 995 and its size field 996 to 999.
                rfile.seek(rfile.getFilePointer() - (previousChunkSize + 4));
                rfile.readFully(buffer, 0, 13);
                chunkHeader[0] = buffer[0] & 0xff;
                chunkHeader[1] = buffer[1] & 0xff;
                chunkHeader[1] <<= 8;
                chunkHeader[1] |= buffer[2] & 0xff;
                chunkHeader[1] <<= 8;
                chunkHeader[1] |= buffer[3] & 0xff;
                // The upper timecode byte at offset 7 becomes the top byte above offsets 4 to 6,
                // so bytes 04 05 06 followed by 01 give 0x01040506.
                chunkHeader[2] = buffer[7] & 0xff;
                chunkHeader[2] <<= 8;
                chunkHeader[2] |= buffer[4] & 0xff;
                chunkHeader[2] <<= 8;
                chunkHeader[2] |= buffer[5] & 0xff;
                chunkHeader[2] <<= 8;
                chunkHeader[2] |= buffer[6] & 0xff;
                // Here the two payload bytes are masked to 0 to 255, unlike in readChunkHeader.
                chunkHeader[3] = buffer[11] & 0xff;
                chunkHeader[4] = buffer[12] & 0xff;
                // Reading 13 bytes left the pointer at tag start + 13; stepping back 2 puts it at
                // the payload start, so a later payload read gets the two peeked bytes too.
                rfile.seek(rfile.getFilePointer() - 2L);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(897 / 244, "") + e.toString());
        }
    }

    /**
     * Reads the header of the tag at the pointer plus its first two payload bytes, then seeks so
     * the pointer sits at the payload start (tag start + 11). Needs a buffer of at least 13 bytes
     * and a chunkHeader of five entries. On a null file or any failure, such as fewer than 13
     * bytes left, slot 0 is 127.
     */
    public static void readChunkHeader(RandomAccessFile rfile, byte[] buffer, int[] chunkHeader)
    {
        chunkHeader[FLV_CHUNKHEADER_ITYPE] = 127;
        if (rfile == null)
            return;
        try
        {
            long chunkStart = rfile.getFilePointer();
            rfile.readFully(buffer, 0, 13);
            chunkHeader[0] = buffer[0] & 0xff;
            chunkHeader[1] = buffer[1] & 0xff;
            chunkHeader[1] <<= 8;
            chunkHeader[1] |= buffer[2] & 0xff;
            chunkHeader[1] <<= 8;
            chunkHeader[1] |= buffer[3] & 0xff;
            chunkHeader[2] = buffer[7] & 0xff;
            chunkHeader[2] <<= 8;
            chunkHeader[2] |= buffer[4] & 0xff;
            chunkHeader[2] <<= 8;
            chunkHeader[2] |= buffer[5] & 0xff;
            chunkHeader[2] <<= 8;
            chunkHeader[2] |= buffer[6] & 0xff;
            // These bytes are stored without masking, so a value above 0x7F, such as 0x97, is
            // stored as -105; getFrameType and getVideoCodec mask it, and isVideoKeyFrame(int[])
            // masks slot 4 before comparing it with 1.
            chunkHeader[3] = buffer[11];
            chunkHeader[4] = buffer[12];
            // Seeks from the saved start instead of stepping back 2, so the pointer lands on the
            // payload start regardless of where the read left it.
            rfile.seek(chunkStart + FLV_CHUNKHEADER_HEADERSIZE);
        }
        catch (Exception e)
        {
        	chunkHeader[0] = 127;
        }
    }

    /**
     * Consumes the 13-byte file header: 4 bytes of signature and version, the flags byte, the
     * 4-byte header size and the 4-byte size of the nonexistent tag before the first one. No byte
     * is checked, so any 13 bytes pass. Returns false for a null stream or end of stream; an
     * exception is logged and leaves the result true.
     */
    public static boolean readHeader(InputStream input)
    {
        byte[] peek = new byte[4];
        if (input == null)
            return false;
        boolean returnVal = true;
        try
        {
            int bytesAvail = 0;
            bytesAvail = input.read(peek, 0, 4);
            if (bytesAvail != -1)
            {
                // Flags and header size
                bytesAvail = input.read(peek, 0, 1);
                if (bytesAvail != -1)
                {
                    bytesAvail = input.read(peek, 0, 4);
                    if (bytesAvail != -1)
                    {
                        // Previous tag size
                        bytesAvail = input.read(peek, 0, 4);
                    }
                    
                }
            }
            if (bytesAvail == -1)
                returnVal = false;
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 545/145) + e.toString());
        }
        return returnVal;
    }

    /**
     * Same 13 bytes read with readFully, so input shorter than the header throws EOFException,
     * which is logged and returns false.
     */
    public static boolean readHeader(DataInput input)
    {
        byte[] peek = new byte[4];
        if (input == null)
            return false;
        boolean returnVal = true;
        try
        {
            // Header
            input.readFully(peek, 0, 4);
            // Flags and header size
            input.readFully(peek, 0, 1);
            input.readFully(peek, 0, 4);
            // Prev tag size
            input.readFully(peek, 0, 4);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(1223 / 199, "") + e.toString());
            returnVal = false;
        }
        return returnVal;
    }

    /*
     * Write Implementation
     */
    public static void writeShortHeader(OutputStream output)
    {
        // Writes only the 13-byte file header: the ASCII signature FLV with version 1, the flags
        // byte, the header length 9 as a big-endian int, then a zero previous-tag size. No tag
        // follows, so the caller writes tags next through writeChunk. A null stream is logged and
        // nothing is written.
        byte[] peek = new byte[4];
        if (output == null)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(30 - 24, ""));
        	return;
        }
        try
        {
            peek[0] = 70;
            peek[1] = 76;
            peek[2] = 86;
            peek[3] = 1;
            output.write(peek);
            // Flags 5 sets the audio bit 0x04 and the video bit 0x01 of the FLV header.
            peek[0] = 5;
            output.write(peek, 0, 1);
            peek[0] = 0;
            peek[1] = 0;
            peek[2] = 0;
            // Header length 9 counts the signature, version, flags and this field, but not the
            // 4-byte size written after it.
            peek[3] = 9;
            output.write(peek);
            peek[0] = 0;
            peek[1] = 0;
            peek[2] = 0;
            // Nothing precedes the first tag, so this previous-tag size is 0; readPrevChunkHeader
            // stops on that 0.
            peek[3] = 0;
            output.write(peek);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(815 / 132, "") + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the same 13 bytes as the OutputStream version to any DataOutput.
     */
    public static void writeShortHeader(DataOutput output)
    {
        byte[] peek = new byte[4];
        if (output == null)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(1023 / 172, ""));
        	return;
        }
        
        try
        {
            peek[0] = 70;
            peek[1] = 76;
            peek[2] = 86;
            peek[3] = 1;
            output.write(peek);
            peek[0] = 5;
            output.write(peek, 0, 1);
            peek[0] = 0;
            peek[1] = 0;
            peek[2] = 0;
            peek[3] = 9;
            output.write(peek);
            peek[0] = 0;
            peek[1] = 0;
            peek[2] = 0;
            peek[3] = 0;
            output.write(peek);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(-65 - -58, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Passes width and height -1 and a null codec, which the full version treats as absent, so the
     * metadata holds only duration, the time string and the clientInfo entries.
     */
    public static void writeHeader(OutputStream output, double duration, Map clientInfo)
    {
    	FLVUtils.writeHeader(output, duration, -1, -1, null, clientInfo);
    }
    
    /**
     * Writes the 13-byte header and then one script-data tag (type 0x12) at timecode 0, whose body
     * is an AMF list of a name string and a mixed array of properties. Width, height and codec are
     * added only when non-negative or non-null, and each clientInfo value that
     * AMFUtils.convertParams converts is added under its own key. Keys are read as String, so a
     * non-String key throws ClassCastException, which is logged after the header bytes were
     * already written.
     */
    public static void writeHeader(OutputStream output, double duration, int width, int height, String videoCodec, Map clientInfo)
    {
        byte[] peek = new byte[4];
        if (output == null)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(31 * 43, ""));
        	return;
        }
        try
        {
            peek[0] = 70;
            peek[1] = 76;
            peek[2] = 86;
            peek[3] = 1;
            output.write(peek);
            peek[0] = 5;
            output.write(peek, 0, 1);
            peek[0] = 0;
            peek[1] = 0;
            peek[2] = 0;
            peek[3] = 9;
            output.write(peek);
            peek[0] = 0;
            peek[1] = 0;
            peek[2] = 0;
            peek[3] = 0;
            output.write(peek);
        	
            int iType = 0x12;
            // The current time is formatted with a fixed pattern in SystemUtils' default time zone
            // and locale.
            Date date1 = new Date();
            String templ = Base64.subSequence(53 + 20, "");
            FastDateFormat dtf = FastDateFormat.getInstance(templ, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
            String metaTime = dtf.format(date1);
            AMFDataList body = new AMFDataList();
            AMFDataMixedArray metaInfo = new AMFDataMixedArray();
            metaInfo.put(Base64.subSequence(119 + 101, ""), new AMFDataItem(duration));
            metaInfo.put(JSON.regionMatches("", 464 / 96), new AMFDataItem(metaTime));
        	if (height >= 0)
        		metaInfo.put(JSON.regionMatches("", 27 - -11), new AMFDataItem(height));
        	if (width >= 0)
        		metaInfo.put(JSON.regionMatches("", 50 - -3), new AMFDataItem(width));
        	if (videoCodec != null)
        		metaInfo.put(JSON.regionMatches("", 32 + 51), new AMFDataItem(videoCodec));
            
            if (clientInfo != null)
            {
                // One single-element array is reused for every entry, and only element 0 of the
                // converted result is stored.
                Object[] params = new Object[1];
                String key = null;
            	Iterator<String> iter = clientInfo.keySet().iterator();
            	while (iter.hasNext())
                {
            		key = iter.next();
            		params[0] = clientInfo.get(key);
                    AMFData[] amfDataArray = AMFUtils.convertParams(params);
                    // A null result means the value was not converted; that entry is left out and
                    // the loop goes on.
                    if (amfDataArray != null)
                        metaInfo.put(key, amfDataArray[0]);
                }
            }
            // The name string must come before the mixed array; the serialized list becomes the
            // payload, and its length is both the tag's size field and the number of bytes
            // written.
            body.add(new AMFDataItem(Base64.subSequence(890 / 211, "")));
            body.add(metaInfo);
            byte buffer[] = body.serialize();
            int bufSize = buffer.length;
            FLVUtils.writeChunk(output, ByteBuffer.wrap(buffer), bufSize, 0L, (byte)iType);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 21 * 63) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Writes one whole tag: type, 24-bit payload size, timecode as its lower 24 bits then its
     * upper byte, a zero 3-byte stream id, the payload and the 4-byte total tag size. bufOffset is
     * the payload length: bytes are copied from the buffer's backing array from arrayOffset
     * onward, whatever the buffer's position. Example: a 100-byte payload gives a 111-byte tag
     * followed by 0x0000006F.
     */
    public static void writeChunk(OutputStream output, ByteBuffer buffer, int bufOffset, long timecode, byte iType)
    {
        byte[] peek = new byte[4];
        if (output == null)
            return;
        try
        {
            peek[0] = iType;
            output.write(peek, 0, 1);
            // Only the lower 24 bits of the length fit in the size field; 0x01000010 would be
            // written here as 0x000010, while the trailer and the copy use the full value.
            peek[0] = (byte)(0xff & bufOffset >> 16);
            peek[1] = (byte)(0xff & bufOffset >> 8);
            peek[2] = (byte)(0xff & bufOffset);
            output.write(peek, 0, 3);
            // Example: timecode 0x01234567 is written as 23 45 67 and then 01.
            peek[0] = (byte)(0xff & timecode >> 16);
            peek[1] = (byte)(0xff & timecode >> 8);
            peek[2] = (byte)(0xff & timecode);
            peek[3] = (byte)(0xff & timecode >> 24);
            output.write(peek, 0, 4);
            peek[0] = 0;
            peek[1] = 0;
            peek[2] = 0;
            output.write(peek, 0, 3);
            // With a null buffer only the header and trailer are written, both still derived from
            // bufOffset.
            if (buffer != null)
            {
                // ByteBuffer.array throws for read-only buffers or buffers without an accessible
                // array; the catch below then logs after the header bytes have gone out.
                byte[] data = buffer.array();
                int offset = buffer.arrayOffset();
                if (data != null)
                    output.write(data, offset, bufOffset);
                else
                	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 5*41) + bufOffset);
            }
            // Header 11 plus payload is the total size that readPrevChunkHeader and getLastTC use
            // to step back to this tag's start.
            int packetSize = bufOffset + 11;
            peek[0] = ((byte)(0xff & packetSize >> 24));
            peek[1] = ((byte)(0xff & packetSize >> 16));
            peek[2] = ((byte)(0xff & packetSize >> 8));
            peek[3] = ((byte)(0xff & packetSize));
            output.write(peek);
            
        }
        catch (Exception e)
        {
        	// Each argument is logged separately; the output may already hold a partial tag at
        	// this point.
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 91 - 49) + e.toString());
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 55 + 106) + iType);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(58 - -28, "") + buffer);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 584 / 167) + timecode);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(17 + 92, "") + bufOffset);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 15 * 5) + peek);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 15 * 41) + output);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(18 - 60, "") + e.toString());
        	e.printStackTrace();
        }
    }

    /**
     * Same byte layout as the OutputStream version, written to a DataOutput.
     */
    public static void writeChunk(DataOutput output, ByteBuffer buffer, int bufOffset, long timecode, byte iType)
    {
        byte[] peek = new byte[4];
        if (output == null)
            return;
        try
        {
            peek[0] = iType;
            output.write(peek, 0, 1);
            peek[0] = (byte)(0xff & bufOffset >> 16);
            peek[1] = (byte)(0xff & bufOffset >> 8);
            peek[2] = (byte)(0xff & bufOffset);
            output.write(peek, 0, 3);
            peek[0] = (byte)(0xff & timecode >> 16);
            peek[1] = (byte)(0xff & timecode >> 8);
            peek[2] = (byte)(0xff & timecode);
            peek[3] = (byte)(0xff & timecode >> 24);
            output.write(peek, 0, 4);
            peek[0] = 0;
            peek[1] = 0;
            peek[2] = 0;
            output.write(peek, 0, 3); 	//streamId
            if (buffer != null)
            {
                byte[] data = buffer.array();
                int offset = buffer.arrayOffset();
                if (data != null)
                	output.write(data, offset, bufOffset);
                else
                	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", -60 - 43) + bufOffset);
            }
            int packetSize = bufOffset + 11;
            peek[0] = ((byte)(0xff & packetSize >> 24));
            peek[1] = ((byte)(0xff & packetSize >> 16));
            peek[2] = ((byte)(0xff & packetSize >> 8));
            peek[3] = ((byte)(0xff & packetSize));
            output.write(peek);
            
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(43 * 59, "") + e.toString());
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 1294 / 248) + iType);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(337 / 52, "") + buffer);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(1245 / 181, "") + timecode);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 32 + 66) + bufOffset);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(5 * 9, "") + peek);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 55 * 23) + output);
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 599 / 98) + e.toString());
        	e.printStackTrace();
        }
    }

    /**
     * Passes no per-entry metadata types, so every script-data packet gets type 0x12.
     */
    public static List interleavePackets(List audioData, List videoData, List metaData, List audioTc, List videoTc, List metadataTc, long[] streamOffset)
    {
    	return FLVUtils.interleavePackets(audioData, videoData, metaData, audioTc, videoTc, metadataTc, null, streamOffset);
    }

    /**
     * Merges three streams into one packet list without changing the input lists. Each timecode
     * list holds deltas: a packet's absolute time is its delta plus the stream's running offset,
     * which then becomes that absolute time. Each round takes the smallest absolute time, and an
     * exhausted stream counts as Long.MAX_VALUE. Example: audio offset 1000 with deltas 0 and 23
     * gives 1000 and 1023. On success streamOffset holds each stream's last absolute time for the
     * next call.
     */
    public static List<AMFPacket> interleavePackets(List audioData, List videoData, List metaData, List audioTc, List videoTc, List metadataTc, List metadataTi, long[] streamOffset)
    {
    	int videoIdx = 0;
        int audioIdx = 0;
        int metaDataIdx = 0;
        long videoStartOffset;
        long audioStartOffset;
        long metaStartOffset;
        long videoEndTC;
        long audioEndTC;
        long metaEndTC;
        long videoTimecode;
        long audioTimecode;
        long metaTimecode;
        
        List<AMFPacket> packetList = new ArrayList<AMFPacket>();
        try
        {
            audioStartOffset = streamOffset[0];
            videoStartOffset = streamOffset[1];
            metaStartOffset = streamOffset[2];
            // Default script-data type; it stays 0x12 for every metadata packet when metadataTi is
            // null.
            int metaType = 0x12;
            // Loops until all three indexes reach their timecode list sizes; a data list shorter
            // than its timecode list throws in get, which is logged, returning the packets built
            // so far with streamOffset unchanged.
            while (videoTc.size() != videoIdx || audioTc.size() != audioIdx || metadataTc.size() != metaDataIdx)
            {
                videoEndTC = Long.MAX_VALUE;
                audioEndTC = Long.MAX_VALUE;
                metaEndTC = Long.MAX_VALUE;
                videoTimecode = 0L;
                audioTimecode = 0L;
                metaTimecode = 0L;
                AMFPacket packetBody = null;
                if (videoTc.size() > videoIdx)
                    videoEndTC = (videoTimecode = (Long)videoTc.get(videoIdx)) + videoStartOffset;
                if (audioTc.size() > audioIdx)
                    audioEndTC = (audioTimecode = (Long)audioTc.get(audioIdx)) + audioStartOffset;
                if (metadataTc.size() > metaDataIdx)
                    metaEndTC = (metaTimecode = (Long)metadataTc.get(metaDataIdx)) + metaStartOffset;
                // With <= here and in the video test, equal times go to metadata, then video, then
                // audio; all three at 500 come out in that order over three rounds.
                if (metaEndTC <= videoEndTC && metaEndTC <= audioEndTC)
                {
                	ByteBuffer metaBuffer = (ByteBuffer)metaData.get(metaDataIdx);
                	if (metadataTi != null)
                		metaType = ((Integer)metadataTi.get(metaDataIdx)).byteValue();
                        
                	packetBody = new AMFPacket();
                    packetBody.setType(metaType);
                    packetBody.setTimecode(metaTimecode);
                    packetBody.setAbsTimecode(metaEndTC);
                    packetBody.setDataBuffer(metaBuffer);
                    // The running offset moves to this packet's absolute time, so the next
                    // metadata delta is added to it.
                    metaStartOffset = metaEndTC;
                    metaDataIdx++;
                }
                else if (videoEndTC <= audioEndTC && videoEndTC <= metaEndTC)
                {
                    ByteBuffer videoBuffer = (ByteBuffer)videoData.get(videoIdx);
                    packetBody = new AMFPacket();
                    packetBody.setType(0x9);
                    packetBody.setTimecode(videoTimecode);
                    packetBody.setAbsTimecode(videoEndTC);
                    packetBody.setDataBuffer(videoBuffer);
                    videoStartOffset = videoEndTC;
                    videoIdx++;
                }
                else
                {
                    ByteBuffer audioBuffer = (ByteBuffer)audioData.get(audioIdx);
                    packetBody = new AMFPacket();
                    packetBody.setType(0x8);
                    packetBody.setTimecode(audioTimecode);
                    packetBody.setAbsTimecode(audioEndTC);
                    packetBody.setDataBuffer(audioBuffer);
                    audioStartOffset = audioEndTC;
                    audioIdx++;
                }
                if (packetBody != null)
                {
                    packetList.add(packetBody);
                }
            }
            // Only reached when the loop finishes, so a failure leaves the caller's offsets as
            // they were.
            streamOffset[0] = audioStartOffset;
            streamOffset[1] = videoStartOffset;
            streamOffset[2] = metaStartOffset;
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(
        			JSON.regionMatches("", -52 - -11) + audioTc.size()
        			+ JSON.regionMatches("", -40 - -14) + videoTc.size() 
        			+ Base64.subSequence(-33 - -14, "") + metadataTc.size()
        			+ Base64.subSequence(113 - 9, "") + e.toString());
            e.printStackTrace();
        }
        return packetList;
    }

    /**
     * Writes already merged packets as tags timed against startTS: absolute time 5040 with startTS
     * 5000 is written at 40. A packet earlier than startTS is logged and written at 0 instead of a
     * negative timecode. The payload length is each buffer's limit, copied from its backing array
     * start, so buffers are taken to begin at position 0. A null list or data buffer throws, which
     * is logged and stops the writing.
     */
    public static void writePackets(OutputStream output, List packetList, long startTS)
    {
        try
        {
        	long packetOffset = -1;
            ByteBuffer buffer = null;
            Iterator pi = packetList.iterator();
            while (pi.hasNext())
            {
                AMFPacket packet = (AMFPacket)pi.next();
                buffer = packet.getDataBuffer();
                packetOffset = packet.getAbsTimecode() - startTS;
                if (packetOffset < 0)
                {
                	WMSLoggerFactory.getLogger(FLVUtils.class).warn(JSON.regionMatches("", 35*41) + packet.getAbsTimecode() + "" + startTS);
                	packetOffset = 0;
                }
                FLVUtils.writeChunk(output, buffer, buffer.limit(), packetOffset, (byte)packet.getType());
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 24-57) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Passes a null type list, so every metadata tag is written as 0x12.
     */
    public static void writePackets(OutputStream output, List audioData, List videoData, List metaData, List audioTc, List videoTc, List metadataTc, long[] streamOffset)
    {
    	FLVUtils.writePackets(output, audioData, videoData, metaData, audioTc, videoTc, metadataTc, null, streamOffset);
    }

    /**
     * Passes no interceptor, so metadata payloads are written unchanged.
     */
    public static void writePackets(OutputStream output, List audioData, List videoData, List metaData, List audioTc, List videoTc, List metadataTc, List metaType, long[] streamOffset)
    {
    	FLVUtils.writePackets(output, audioData, videoData, metaData, audioTc, videoTc, metadataTc, metaType, streamOffset, null);
    }
    
    /**
     * Same merge and tie order as interleavePackets, but each chosen entry is written straight to
     * output and removed from index 0 of its lists, so the lists must be mutable and stay aligned.
     * The written timecode is the absolute value, not the delta. An interceptor may replace each
     * metadata payload through adjustDataTimecode, given its type and absolute time; a null return
     * keeps the original. After an exception the lists stay partly consumed and streamOffset is
     * not updated.
     */
    public static void writePackets(OutputStream output, List audioData, List videoData, List metaData, List audioTc, List videoTc, List metadataTc, List metaType, long[] streamOffset, IFLVWriterAdjustTimecode interceptor)
    {
        long videoStartOffset;
        long audioStartOffset;
        long metaStartOffset;
        long videoEndTC;
        long audioEndTC;
        long metaEndTC;
        try
        {
            audioStartOffset = streamOffset[0];
            videoStartOffset = streamOffset[1];
            metaStartOffset = streamOffset[2];
            while (videoTc.size() != 0 || audioTc.size() != 0 || metadataTc.size() != 0)
            {
                videoEndTC = Long.MAX_VALUE;
                audioEndTC = Long.MAX_VALUE;
                metaEndTC = Long.MAX_VALUE;
                if (videoTc.size() > 0)
                    videoEndTC = (Long)videoTc.get(0) + videoStartOffset;
                if (audioTc.size() > 0)
                    audioEndTC = (Long)audioTc.get(0) + audioStartOffset;
                if (metadataTc.size() > 0)
                    metaEndTC = (Long)metadataTc.get(0) + metaStartOffset;
                if (metaEndTC <= videoEndTC && metaEndTC <= audioEndTC)
                {
                    ByteBuffer metaBuffer = (ByteBuffer)metaData.get(0);
                    // Script-data type 0x12 unless metaType gives one per entry.
                    byte metaType0 = 0x12;
                    if (metaType != null)
                        metaType0 = ((Integer)metaType.get(0)).byteValue();
                    
                    if(interceptor!=null){
                    	ByteBuffer interceptorMetaBuffer = interceptor.adjustDataTimecode(metaBuffer,metaType0,metaEndTC);
                    	if(interceptorMetaBuffer!=null)
                    		metaBuffer = interceptorMetaBuffer;
                    }
                    
                    FLVUtils.writeChunk(output, metaBuffer, metaBuffer.limit(), metaEndTC, metaType0);
                    metaStartOffset = metaEndTC;
                    // metaType is removed together with metaData and metadataTc so that index 0 of
                    // each still refers to the same entry.
                    if (metaType != null)
                        metaType.remove(0);
                    metaData.remove(0);
                    metadataTc.remove(0);
                }
                else if (videoEndTC <= audioEndTC && videoEndTC <= metaEndTC)
                {
                    ByteBuffer videoBuffer = (ByteBuffer)videoData.get(0);
                    FLVUtils.writeChunk(output, videoBuffer, videoBuffer.limit(), videoEndTC, (byte)0x9);
                    videoStartOffset = videoEndTC;
                    videoData.remove(0);
                    videoTc.remove(0);
                }
                else
                {
                    ByteBuffer audioBuffer = (ByteBuffer)audioData.get(0);
                    FLVUtils.writeChunk(output, audioBuffer, audioBuffer.limit(), audioEndTC, (byte)0x8);
                    audioStartOffset = audioEndTC;
                    audioData.remove(0);
                    audioTc.remove(0);
                }
            }
            streamOffset[0] = audioStartOffset;
            streamOffset[1] = videoStartOffset;
            streamOffset[2] = metaStartOffset;
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 24 - -55) + audioTc.size() + JSON.regionMatches("", 57 - -1) + videoTc.size() + JSON.regionMatches("", -19 - -35) + metadataTc.size() + Base64.subSequence(9 - -16, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Rebases the earliest first timecode to zero: takes the minimum of the three lists' first
     * entries, subtracts it from each first entry and returns it, while later entries are left as
     * they are. Example: video first 1040, audio first 1023, no metadata: returns 1023, video
     * becomes 17 and audio 0. With all lists empty it returns Long.MAX_VALUE and changes nothing.
     */
    public static long adjustFirstPacketTCs(List videoTc, List audioTc, List metadataTc)
    {
        Long videoEndTC = Long.MAX_VALUE;
        Long audioEndTC = Long.MAX_VALUE;
        Long metaEndTC = Long.MAX_VALUE;
        if (videoTc.size() > 0)
            videoEndTC = (Long)videoTc.get(0);
        if (audioTc.size() > 0)
            audioEndTC = (Long)audioTc.get(0);
        if (metadataTc.size() > 0)
            metaEndTC = (Long)metadataTc.get(0);
        // Empty lists count as Long.MAX_VALUE, so they never set the minimum while another list
        // has an entry.
        long firstTC = Math.min(videoEndTC, Math.min(audioEndTC, metaEndTC));
        if (audioTc.size() > 0)
        {
            long origVal = (Long)audioTc.get(0);
            audioTc.set(0, new Long(origVal - firstTC));
        }
        if (videoTc.size() > 0)
        {
            long origVal = (Long)videoTc.get(0);
            videoTc.set(0, new Long(origVal - firstTC));
        }
        if (metadataTc.size() > 0)
        {
            long origVal = (Long)metadataTc.get(0);
            metadataTc.set(0, new Long(origVal - firstTC));
        }
        return firstTC;
    }

    /**
     * Overwrites the stored duration double of an FLV file in place, trying a fixed position first
     * and then a byte scan of the first tag's payload. Errors are logged, and the file is closed
     * in a separate step afterwards.
     */
    public static void writeDuration(File outputFile, double dur)
    {
    	RandomAccessFile rFile = null;
        boolean returnVal = false;

        try
        {
        	// The access mode string comes from Base64.subSequence.
        	rFile = new WowzaRandomAccessFile(outputFile.toString(), Base64.subSequence(45 * 5, ""));
            rFile.seek(44);
            // Eight bytes at offset 44 are compared with a fixed string; on a match the double is
            // written at 53, skipping byte 52 that follows the compared bytes (44 + 8 = 52). The
            // bytes are turned into a String with the platform charset.
            byte[] fourcc = new byte[8];
            rFile.read(fourcc);
            String fourCCStr = "";
            try
            {
            	fourCCStr = new String(fourcc);
            }
            catch(Exception e){}
            
            // Check for a known marker at a fixed offset
            if (!returnVal && fourCCStr != null && fourCCStr.equals(Base64.subSequence(106 + 89, "")))
            {
                rFile.seek(53);
                rFile.writeDouble(dur);
                returnVal = true;
            }
            
            // Write a new duration value to the metadata
            if (!returnVal)
            {
                // Offset 13 skips the file header, so readChunkHeader reads the first tag and
                // leaves the pointer at its payload start.
                rFile.seek(13);
                int[] chunk_header = new int[5];
                byte[] buf = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
                FLVUtils.readChunkHeader(rFile, buf, chunk_header);
                // Only a first tag of type 0x12 or 0xf is scanned; any other type leaves the file
                // unchanged.
                if (chunk_header[FLV_CHUNKHEADER_ITYPE] == 0x12 || chunk_header[FLV_CHUNKHEADER_ITYPE] == 0xf)
                {
                	buf = new byte[chunk_header[FLV_CHUNKHEADER_ISIZE]];
                	rFile.read(buf, 0, buf.length);
                    // Looks for a fixed 10-byte pattern and overwrites the 8-byte double right
                    // after it; the loop stops before length - 10, so a match needs at least one
                    // byte after the pattern.
                    for (int i = 0; i < (buf.length - 10); i++)
                    {
                        if (buf[i + 0] == 0x8 && buf[i + 1] == 0x64 && buf[i + 2] == 0x75 && buf[i + 3] == 0x72 && buf[i + 4] == 0x61 && buf[i + 5] == 0x74 && buf[i + 6] == 0x69 && buf[i + 7] == 0x6f && buf[i + 8] == 0x6e && buf[i + 9] == 0)
                        {
                            // After reading the payload the pointer is at payload start + size, so
                            // subtracting the size and adding i + 10 lands right after the
                            // pattern. Example: payload at 24, size 300, i = 30 gives 324 - 300 +
                            // 40 = 64.
                            rFile.seek(rFile.getFilePointer() - chunk_header[FLV_CHUNKHEADER_ISIZE] + i + 10);
                            rFile.writeDouble(dur);
                            returnVal = true;
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 3*5) + e.toString());
            e.printStackTrace();
        }
        // Closing sits in its own try, so the file is closed even when the edit above failed, and
        // a close error is logged separately.
        try
        {
            if (rFile != null)
            {
                rFile.close();
                rFile = null;
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(488 / 155, "") + e.toString());
            e.printStackTrace();
        }        
    }
    
    /**
     * Finds the last timecode of a file in two ways. It first reads the header and first tag; if
     * that is a type-18 tag whose second AMF element is a mixed array with a given key, the value
     * times 1000 is rounded (12.3456 gives 12346). Otherwise it reads the header of the last tag,
     * located through the trailing size field. Returns 0 when neither gives a value.
     */
    public static long getLastTC(File inputFile)
    {
    	long lastTC = 0L;
        boolean found = false;

        // Look in the metadata of the first tag
        if (!found)
        {
        	BufferedInputStream is = null;
            try
            {
            	is = new BufferedInputStream(new FileInputStream(inputFile));
            	FLVUtils.readHeader(is);
                
            	// readChunk returns null at end of file; getType then throws, the catch logs it
            	// and the second method runs.
            	AMFPacket metaData = FLVUtils.readChunk(is);
                if (metaData.getType() == 18)
                {
                    AMFDataList dataList = new AMFDataList(metaData.getData());
                    if (dataList.size() > 1 && dataList.get(1).getType() == AMFData.MIXEDARRAY)
                    {
                        AMFDataMixedArray metaDataArray = (AMFDataMixedArray)dataList.get(1);
                        if (metaDataArray.containsKey(JSON.regionMatches("", 1405/215)))
                        {
                        	// found stops the second method from running, even when the stored
                        	// value is 0.
                        	lastTC = Math.round(metaDataArray.getDouble(JSON.regionMatches("", 1285/217)) * 1000);
                            found = true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(-23 - 11, "") + e.toString());
            }
            try
            {
                if (is != null)
                {
                    is.close();
                    is = null;
                }
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(95 - 54, "") + e.toString());
            }
        }

        if (!found)
       	{
            //lastTC undetermined, try the last timecode
            RandomAccessFile rFile = null;
            try
            {
                // Open the FLV file
                rFile = new WowzaRandomAccessFile(inputFile.toString(), "");

                // Get the file size
                long fileLength = rFile.length();
                // 17 is the 13-byte header plus one 4-byte trailer; smaller files keep 0.
                if (fileLength > 17)
                {
                    // Seek to the last tag size
                    rFile.seek(fileLength - 4L);
                    // Last tag size (excluding the previous tag size)
                    int lastTagSize = rFile.readInt();
                    // The last 4 bytes, read big-endian, are the last tag's total size as written
                    // by writeChunk; that tag starts size + 4 bytes before the end, so length 2000
                    // and size 111 seek to 1885. A size of 0 or less keeps 0.
                    if (lastTagSize > 0)
                    {
                        // Seek to the start of the last tag
                        rFile.seek(fileLength - (lastTagSize + 4));

                        // Get the last chunk header
                        int[] chunk_header = new int[FLV_CHUNKHEADER_VALUESIZE];
                        byte[] buf = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
                        FLVUtils.readChunkHeader(rFile, buf, chunk_header);
                        // Masking with 0xffffffffL keeps a timecode with its top bit set positive,
                        // so 0xFF000000 becomes 4278190080; a failed header read leaves slot 2 of
                        // the fresh array at 0.
                        lastTC = 0L | chunk_header[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xffffffffL;
                    }
                }
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", 88 + 34) + e.toString());
            }

            try
            {
                if (rFile != null)
                {
                    rFile.close();
                    rFile = null;
                }
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(FLVUtils.class).error(JSON.regionMatches("", -18 - 12) + e.toString());
            }
       	}
        
        return lastTC;
    }   
    
    /**
     * A video packet (type 9) of at least two bytes is a key frame when its frame-type bits equal
     * FLV_KFRAME; for codec id 7 the second byte must also be 1. So 0x17 0x01 is a key frame,
     * while 0x17 0x00, which isVideoCodecConfig reports as configuration, is not.
     */
    public static boolean isVideoKeyFrame(AMFPacket packet)
    {
    	boolean isKeyFrame = false;
    	if (packet.getType() == 9 && packet.getSize() >= 2)
		{
			int firstByte = packet.getFirstByte();
			isKeyFrame = getFrameType(firstByte) == FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = packet.getSecondByte();
				
				if (getVideoCodec(firstByte) == 7 && secondByte != 1)
				{
					isKeyFrame = false;
				}
			}
		}
    	return isKeyFrame;
    }

    /**
     * True only for video codec ids 7, 8, 10 or 11 whose second byte is 0; other codecs, other
     * packet types or fewer than two bytes give false.
     */
    public static boolean isVideoCodecConfig(AMFPacket packet)
    {
    	boolean isConfigPacket = false;
    	if (packet.getType() == 9)
    	{
    		if (packet.getSize() >= 2)
			{
				int firstByte = packet.getFirstByte();
				int secondByte = packet.getSecondByte();
				int codecId = getVideoCodec(firstByte);
				if (codecId == 7 || codecId == 10 || codecId == 11 || codecId == 8)
				{
					if (secondByte == 0)
						isConfigPacket = true;
				}
    		}
    	}
    	
    	return isConfigPacket;
    }

    /**
     * True for audio codec ids 9 and 10 with second byte 0, e.g. 0xAF 0x00; everything else gives
     * false.
     */
    public static boolean isAudioCodecConfig(AMFPacket packet)
    {
    	boolean isConfigPacket = false;
    	if (packet.getType() == 8)
    	{
    		if (packet.getSize() >= 2)
			{
				int firstByte = packet.getFirstByte();
				int secondByte = packet.getSecondByte();
				int codecId = getAudioCodec(firstByte);
				if (codecId == 10 ||
					codecId == 9)
				{
					if (secondByte == 0)
						isConfigPacket = true;
				}
    		}
    	}
    	
    	return isConfigPacket;    	
    }
    
    /**
     * For codec-2 audio packets of at least five bytes, passes the payload after the one-byte
     * audio header to MP3Utils.getLayer; every other packet gives -1.
     */
    public static int getAudioMP3Layer(AMFPacket packet)
    {
    	int layer = -1;
    	if (packet.getType() == 8 && packet.getSize() >= 2)
    	{
			int firstByte = packet.getFirstByte();
			int codecId = getAudioCodec(firstByte);
			if (codecId == 2)
			{
				if (packet.getSize() >= 5)
					layer = MP3Utils.getLayer(packet.getData(), 1, packet.getSize()-1);
			}
    	}
    	return layer;
    }
    

    /**
     * -1 for non-audio or empty packets, otherwise the upper four bits of the first byte.
     */
    public static int getAudioCodec(AMFPacket packet)
    {
    	int codecId = -1;
    	if (packet.getType() == 8 &&
    			packet.getSize() >= 1)
			codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
		return codecId;
    }
    
    /**
     * -1 for non-video or empty packets, otherwise the lower four bits of the first byte.
     */
    public static int getVideoCodec(AMFPacket packet)
    {
    	int codecId = -1;
    	if (packet.getType() == 9 &&
    			packet.getSize() >= 1)
			codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
		return codecId;
    }
    
    /**
     * Non-video or empty packets report FLV_PFRAME, so the key-frame test on the result fails for
     * them.
     */
    public static int getVideoFrameType(AMFPacket packet)
    {
    	int frameType = FLVUtils.FLV_PFRAME;
    	if (packet.getType() == 9 &&
    			packet.getSize() >= 1)
			frameType = FLVUtils.getFrameType(packet.getFirstByte());
		return frameType;
    }
    
    /**
     * Checks the packet is video with at least five bytes, repeats the codec test and then
     * delegates to the byte-array version; any other packet gives 0.
     */
    public static int getVideoTimecodeOffset(AMFPacket packet)
    {
    	int tcOffset = 0;
		if (packet.getType() == 9 && packet.getSize() >= 5)
    	{
			byte[] data = packet.getData();
			int codecId = FLVUtils.getVideoCodec(data[0]);
			if (codecId == 7 || codecId == 11 || codecId == 10 || codecId == 8)
			{
	        	tcOffset = FLVUtils.getVideoTimecodeOffset(data);
			}
    	}
    	return tcOffset;
    }
    
    /**
     * For video codec ids 7, 8, 10 and 11 with at least five bytes, bytes 2 to 4 hold a signed
     * 24-bit composition time offset; byte 1 is not used here, and everything else gives 0.
     */
    public static int getVideoTimecodeOffset(byte[] data)
    {
    	int tcOffset = 0;
		if (data.length >= 5)
    	{
			int codecId = FLVUtils.getVideoCodec(data[0]);
			if (codecId == 7 || codecId == 11 || codecId == 10 || codecId == 8)
			{
	        	// A raw 0x000028 stays 40, while 0xFFFFF6 has bit 23 set and becomes -10 after the
	        	// extension below.
	        	tcOffset = BufferUtils.byteArrayToInt(data, 2, 3);
	        	// Sign-extend the 24-bit composition time offset
	        	if ((tcOffset & 0x800000) == 0x800000)
	        		tcOffset |= 0xff000000;
			}
    	}
    	return tcOffset;
    }
    
    /**
     * Same key-frame rule as the packet version, using absolute gets at 0 and 1 so the buffer
     * position is not moved; the packet type is not checked, so the caller must pass video
     * payload.
     */
    public static boolean isVideoKeyFrame(ByteBuffer data)
    {
    	boolean isKeyFrame = false;
		if (data.limit() >= 2)
		{
			int firstByte = data.get(0) & 0xff;
			isKeyFrame = getFrameType(firstByte) == FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = data.get(1) & 0xff;
				
				if (getVideoCodec(firstByte) == 7 && secondByte != 1)
				{
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
    }

    /**
     * Same rule on a byte array; the packet type is not checked, so the array must be a video
     * payload.
     */
    public static boolean isVideoKeyFrame(byte[] data)
    {
    	boolean isKeyFrame = false;
		if (data.length >= 2)
		{
			int firstByte = data[0] & 0xff;
			isKeyFrame = getFrameType(firstByte) == FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = data[1] & 0xff;
				
				if (getVideoCodec(firstByte) == 7 && secondByte != 1)
				{
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
    }
    
    /**
     * Works on a chunkHeader array from readChunkHeader: type slot 9, frame bits from slot 3 and
     * the second payload byte from slot 4. Slot 4 is masked because readChunkHeader stores raw
     * signed bytes; the 127 failure marker gives false.
     */
    public static boolean isVideoKeyFrame(int[] data)
    {
    	boolean isKeyFrame = false;
		if (data[0] == 9)
		{
			isKeyFrame = getFrameType(data[3]) == FLV_KFRAME;
			if (isKeyFrame)
			{
				int secondByte = data[4] & 0xff;
				
				if (getVideoCodec(data[3]) == 7 && secondByte != 1)
				{
					isKeyFrame = false;
				}
			}
		}
		return isKeyFrame;
    }
    
    /**
     * Returns a new packet with the original type, source and both timecodes whose payload is the
     * rewritten body, or null when the packet is empty, the body needs no change, or an error was
     * logged.
     */
    public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
    {
    	AMFPacket modifiedPacket = null;
	
		try
		{
			if(packet.getSize()>0)
			{
				ByteBuffer onMetaDataBuffer = packet.getDataBuffer();
				if(onMetaDataBuffer!=null){
					
					ByteBuffer modifiedOnMetadataBuffer = updateOnCuePointTimecode(onMetaDataBuffer, packet.getType(), timecode);
					if(modifiedOnMetadataBuffer!=null)
					{
						// create new packet out of the modified one
						byte[] data = new byte[modifiedOnMetadataBuffer.limit()];
						// Copying through get moves the buffer's position, so it is restored to
						// leave the returned buffer unread.
						int savedPosition = modifiedOnMetadataBuffer.position();
						modifiedOnMetadataBuffer.get(data);
						modifiedOnMetadataBuffer.position(savedPosition);
		
						modifiedPacket = new AMFPacket(packet.getType(), packet.getSrc(), data.length);
						modifiedPacket.setTimecode(packet.getTimecode());
						modifiedPacket.setAbsTimecode(packet.getAbsTimecode());
						modifiedPacket.addData(data, 0, data.length);
					}
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					JSON.regionMatches("", 882/146) + e.toString());
		}
       
        return modifiedPacket;
    }
    
    /**
     * Parses the buffer as an AMF list; when the first element is a string matching a fixed name
     * and the second is an object or mixed array containing a given key, it stores timecode /
     * 1000.0 there (2500 gives 2.5) and serializes the list again. The key tested and the key
     * written come from separate calls. Returns null when nothing changed, the buffer is null or
     * empty, or parsing throws, which is logged.
     */
    public static ByteBuffer updateOnCuePointTimecode(ByteBuffer onMetaDataBuffer, int packetType, long timecode)
    {
    	ByteBuffer modifiedOnCuePointBuffer = null;
	
		try
		{
			if(onMetaDataBuffer!=null && onMetaDataBuffer.limit()>0)
			{
				boolean needsUpdate = false;
				AMFDataList list = new AMFDataList(onMetaDataBuffer);
				if(list!=null)
				{
	                if( list.size() >=2 &&
	                	list.get(0).getType()==AMFData.STRING &&
	                	list.getString(0).equalsIgnoreCase(JSON.regionMatches("", 60-55)) )
	        		{
	                	int type = list.get(1).getType();
	                	if(type==AMFData.OBJECT || type==AMFData.MIXEDARRAY)
	                	{
		                	switch(type)
		                	{
		                		case AMFData.MIXEDARRAY :
		                		{
		                			AMFDataMixedArray metaDataArray = (AMFDataMixedArray)list.get(1);
		                			if (metaDataArray.containsKey(Base64.subSequence(34 + 81, "")))
		                			{
		        	        			metaDataArray.put(Base64.subSequence(228 / 53, ""), new AMFDataItem(((double)timecode)/1000.0));
		        	        			needsUpdate=true;
		                			}
		                			break;
		                		}
		                			
		                		case AMFData.OBJECT :
		                		{
		                			AMFDataObj oDataObj = (AMFDataObj)list.get(1);
		                			if (oDataObj.containsKey(JSON.regionMatches("", 15 + 78)))
		                			{
		        	                	oDataObj.put(Base64.subSequence(-11 - 52, ""), new AMFDataItem(((double)timecode)/1000.0));
		        	                	needsUpdate=true;
		                			}
		                			break;
		                		}
		                	}
		
		                	if(needsUpdate)
	                		{
	                			// serialize gets 3 for packets of type 15 and 0 for any other
	                			// type.
	                			byte[] serializedOnCuePointData = list.serialize(packetType == 15 ? 3 : 0);
	                			if(serializedOnCuePointData!=null)
	                				modifiedOnCuePointBuffer =  ByteBuffer.wrap(serializedOnCuePointData);
	                		}
	                	}
	            	}
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					JSON.regionMatches("", -23 - -8) + e.toString());
		}
       
        return modifiedOnCuePointBuffer;
    }

    /**
     * True for type 18 or 15 packets whose AMF body has a name string matching a fixed value,
     * optionally after another fixed string, followed by at least one more element. A leading zero
     * byte is skipped before parsing. Other types or empty data give false.
     */
    public static boolean isOnMetadataPacket(AMFPacket packet)
    {
    	boolean isOnMetaDataPacket = false;
    	int packetType = packet.getType();
    	if (packetType == 18 || packetType == 15)
    	{
    		byte[] metaData = packet.getData();
    		if (metaData != null && metaData.length > 0)
    		{
        		int pos = 0;
        		if (metaData[0] == 0)
        			pos++;
                AMFDataList dataList = new AMFDataList(metaData, pos, metaData.length-pos);
                if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.STRING)
                {
                    int namePos = 0;
                    // When the first string equals this fixed value, the name is looked for at
                    // index 1 instead of 0.
                    if (dataList.getString(0).equals(JSON.regionMatches("", 1340/239)))
                    	namePos++;

                    if (   dataList.size() > namePos+1 
                    	&& dataList.get(namePos).getType() == AMFData.STRING
                        && dataList.getString(namePos).equalsIgnoreCase(JSON.regionMatches("", 9*59))
                    	)
                    {
                    	isOnMetaDataPacket = true;
                    }
                }
    		}
    	}
    	return isOnMetaDataPacket;
    }
    
    /**
     * Fills an OnMetadataBasic from a metadata body: removes a fixed leading string if present,
     * requires the name string, then copies the entries of the second element (object or mixed
     * array) into a map. Returns null when the structure does not match or the second element has
     * another type, otherwise an object even when no property is present. The packet type is not
     * checked.
     */
    public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
    {
    	OnMetadataBasic basicMetadata = null;
    	try
    	{
    		Object packetvalue;
    		byte[] metaData = packet.getData();
    		if (metaData != null && metaData.length > 0)
    		{
        		int pos = 0;
        		if (metaData[0] == 0)
        			pos++;
                AMFDataList dataList = new AMFDataList(metaData, pos, metaData.length-pos);
                if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.STRING)
                {
                    if (dataList.getString(0).equals(JSON.regionMatches("", 55-39)))
                    	dataList.remove(0);

                    if (   dataList.size() > 1 &&
                    	   dataList.get(0).getType() == AMFData.STRING
                        && dataList.getString(0).equalsIgnoreCase(JSON.regionMatches("", -38 - 15))
                    	)
                    {
                    	packetvalue = null;
                    	Map props = null;
                    	
                    	int type = dataList.get(1).getType();
                    	if(type==AMFData.OBJECT || type==AMFData.MIXEDARRAY)
                    	{
	                    	// Raw map from property name to its AMFData value, filled from either
	                    	// container type.
	                    	props = new HashMap();
	                    	
	                    	if(type == AMFData.OBJECT)
	                    	{
	                    		AMFDataObj objData = (AMFDataObj)dataList.get(1);
	                    		Iterator<String> iter = objData.getKeys().iterator();
	                    		while (iter.hasNext())
	                    		{
	                    			String key = iter.next();
	                    			props.put(key, objData.get(key));
	                    		}
	                    	}
	                    	else if(type==AMFData.MIXEDARRAY)
	                    	{
	                    		AMFDataMixedArray objData = (AMFDataMixedArray)dataList.get(1);
	                    		Iterator<String> iter = objData.getKeys().iterator();
	                    		while (iter.hasNext())
	                    		{
	                    			String key = iter.next();
	                    			props.put(key, objData.get(key));
	                    		}
	                    	}
                    	}
                    	
                    	if(props!=null)
                    	{
                    		basicMetadata = new OnMetadataBasic();
                    		
                    		// Each property is read in its own try, so a missing value or one of
                    		// another class leaves only that field at its default while the
                    		// remaining fields are still read.
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 66-14)))
	                    		{
	                    			packetvalue = props.get(Base64.subSequence(115 + 103, ""));
	                    			// Text fields take toString of any AMFData value, so strings
	                    			// and numbers both fit.
	                    			basicMetadata.author =  ((AMFData)packetvalue).toString();
	                    		}
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(Base64.subSequence(21*25, "")))
	                            {
	                    			packetvalue = props.get(Base64.subSequence(45*11, ""));
	                            	basicMetadata.copyright = ((AMFData)packetvalue).toString();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", -42 - -46)))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 123 + 44));
	                            	basicMetadata.description = ((AMFData)packetvalue).toString();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", -64 - 6)))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 925/139));
	                            	basicMetadata.keywords = ((AMFData)packetvalue).toString();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 547/112)))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 927/173));
	                            	basicMetadata.rating = ((AMFData)packetvalue).toString();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 32 + 20)))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 35 * 47));
	                            	basicMetadata.title  = ((AMFData)packetvalue).toString();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 27 * 27)))
	                            {
	                    			packetvalue = props.get(Base64.subSequence(-51 - 53, ""));
	                            	basicMetadata.presetname = ((AMFData)packetvalue).toString();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(Base64.subSequence(1094 / 184, "")))
	                            {
	                    			packetvalue = props.get(Base64.subSequence(17 * 5, ""));
	                            	basicMetadata.creationdate = ((AMFData)packetvalue).toString();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 3 * 29)))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 25 * 21));
	                            	basicMetadata.videodevice = ((AMFData)packetvalue).toString();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 361 / 53)))
	                            {
	                    			packetvalue = props.get(Base64.subSequence(19 - 10, ""));
	                            	// Numeric fields need an AMFDataItem and use doubleValue; any
	                            	// other AMFData class fails the cast and that field keeps its
	                            	// default.
	                            	basicMetadata.framerate = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 704/233)))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 11 * 57));
	                            	basicMetadata.width = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 53 * 39)))
	                            {
	                    			packetvalue = props.get(Base64.subSequence(21 * 47, ""));
	                            	basicMetadata.height = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(Base64.subSequence(59 * 37, "")))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 29 * 15));
	                            	basicMetadata.displayWidth = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 86 + 1)))
	                            {
	                    			packetvalue = props.get(Base64.subSequence(975 / 233, ""));
	                            	basicMetadata.displayHeight = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 1048 / 248)))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", -45 - -55));
	                            	basicMetadata.frameWidth = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(Base64.subSequence(42 + 8, "")))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 989 / 231));
	                            	basicMetadata.frameHeight = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 58 - -33)))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 43 - 46));
	                            	// The codec id is kept as text via toString, so both numeric
	                            	// and string ids are accepted.
	                            	basicMetadata.videocodecid = ((AMFData)packetvalue).toString();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(Base64.subSequence(48 - -30, "")))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 1002 / 153));
	                            	basicMetadata.videodatarate = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(Base64.subSequence(709/119, "")))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 1229/220));
	                            	basicMetadata.avclevel = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", -18 - 12)))
	                            {
	                    			packetvalue = props.get(Base64.subSequence(23 * 63, ""));
	                            	basicMetadata.avcprofile = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(Base64.subSequence(1538 / 248, "")))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 108 - 103));
	                            	basicMetadata.videokeyframe_frequency = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(Base64.subSequence(-5 - -26, "")))
	                            {
	                    			packetvalue = props.get(Base64.subSequence(-43 - -2, ""));
	                            	basicMetadata.audiodevice = ((AMFData)packetvalue).toString();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 1170 / 211)))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 853 / 158));
	                            	basicMetadata.audiosamplerate = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 570 / 101)))
	                            {
	                    			packetvalue = props.get(Base64.subSequence(25 + 10, ""));
	                            	basicMetadata.audiochannels = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(Base64.subSequence(51 * 19, "")))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 35 * 5));
	                            	basicMetadata.audioinputvolume = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(Base64.subSequence(103 + 6, "")))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 79 - 60));
	                            	basicMetadata.audiocodecid = ((AMFData)packetvalue).toString();
	                            }
                    		} catch (Exception ignore) {}
                    		try 
                    		{
	                    		if(props.containsKey(JSON.regionMatches("", 46 - 6)))
	                            {
	                    			packetvalue = props.get(JSON.regionMatches("", 83 + 47));
	                            	basicMetadata.audiodatarate = ((AMFDataItem)packetvalue).doubleValue();
	                            }
                    		} catch (Exception ignore) {}
                    	}
                    }
                }
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.subSequence(810 / 179, "") + e.toString());
    		e.printStackTrace();
    	}
    	// Null when the packet has no data, the structure did not match, or an exception was
    	// logged.
    	return basicMetadata;
    }    
}
