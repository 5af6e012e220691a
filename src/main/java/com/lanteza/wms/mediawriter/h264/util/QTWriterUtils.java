/*
 * Builds and appends to atom-structured media files through a RandomAccessFile. Each atom starts
 * as an 8-byte zero placeholder from startAtom and is closed by stopAtom, which seeks back, writes
 * the real size and type, then returns to the end. Container writers push their start position on
 * a stack in QTWriterContext, and the matching stop writer pops it, so writeNewFileHeader,
 * writeMOOVAtom and writeTracks must call them in strictly nested order. For appending,
 * loadForAppend copies the existing moovAtom into a temp file. The loadForAppendParse* methods
 * then walk that copy and register the original sample tables on each QTWriterContextTrack as file
 * ranges, which the table writers emit ahead of new entries.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Every member is static, so all state lives in the objects passed in. QTWriterContext holds the
 * output path, a shared work buffer, the start-location stack, the highest atom version and the
 * append bookkeeping; each QTWriterContextTrack holds one track's tables and codec configs. The
 * writers catch and log every exception with the output path and return nothing, so only the
 * boolean load and parse methods report failure to callers.
 */
public class QTWriterUtils
{
	/**
	 * Selects which child atoms the loadForAppendParse* methods act on. loadForAppend passes OPEN
	 * for the first walk over the copied moovAtom, which reads timescales, durations, handler
	 * type, dimensions, sample descriptions and the tables with 8-byte and 12-byte entries.
	 * flushForAppend passes CLOSE when it re-reads each track, which registers the 4-byte-entry
	 * tables, the composition table and the chunk offsets.
	 */
	public static final int PARSETEMP_OPEN = 0;
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * 49152 bytes; loadForAppend copies the moovAtom into the temp file in pieces no larger than
	 * this, so memory use stays fixed whatever the atom's size.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;
	
	/**
	 * Closes an atom opened by startAtom. startLocation is the payload start that startAtom
	 * returned, and the atom ends at the current file pointer. The method rewrites the header in
	 * place and leaves the pointer at the atom's end, so the next write follows the atom. It
	 * borrows the context's shared work buffer, which must hold at least 16 bytes.
	 */
	public static void stopAtom(RandomAccessFile out, QTWriterContext context, String currentAtom, long startLocation) 
	{
		try
		{
			// len counts payload bytes only; the header adds 8 more. Example: startLocation 100
			// and pointer 110 give len 10, so the 32-bit path writes size 18 at position 92.
			long len = out.getFilePointer() - startLocation;
			byte [] tmpBuffer = context.getWorkBuffer();
			// When payload plus an 8-byte header no longer fits in a 32-bit size, the atom needs a
			// 16-byte header: size field 1, the type, then a 64-bit size. startAtom reserved only
			// 8 bytes, so the extra 8 must come from just before the placeholder.
			if(len+8 > 0xFFFFFFFFL)
			{
				// The seek target works out to startLocation - 12, the last four bytes of the 8
				// bytes that precede the placeholder, where a type field sits if those 8 bytes are
				// a bare atom header. writeNewFileHeader places the empty atom from writeAtomWIDE
				// directly before the placeholder made by writeStartMDAT.
				out.seek((out.getFilePointer() - len - 8 - 8) + 4);
				
				byte [] bytes = new byte[4];
				out.read(bytes, 0, 4);
				
				// Fallback value: the String constructor below can throw for an unsupported
				// charset name, and the empty catch then keeps this value for the comparison.
				String atomType = Base64.subSequence(-48-42, "");
				try{atomType = new String(bytes,JSON.regionMatches("", 416/74));}catch(Exception e){}
				
				// The 4-byte read left the pointer at startLocation - 8; moving back 8 more lands
				// on startLocation - 16, where the widened header will begin.
				out.seek(out.getFilePointer()-8);
				
				// The preceding 8 bytes are overwritten only when their type matches one of the
				// two accepted strings, since any other atom there would be destroyed. Otherwise
				// the placeholder keeps its zero size and a warning is logged.
				if(atomType.equals(Base64.subSequence(633/110, "")) || atomType.equals(JSON.regionMatches("", -6+78)))
				{
					BufferUtils.intToByteArray(1, tmpBuffer, 0, 4);// 32 bit flag to indicate 64 bit length atom
					System.arraycopy(currentAtom.getBytes(),0,tmpBuffer,4,4);
					// The 64-bit size covers the payload and the full 16-byte header. Example: len
					// 0x100000000 gives size 0x100000010.
					BufferUtils.longToByteArray(len+8+8,tmpBuffer,8,8);
					
					out.write(tmpBuffer,0,16);
					// After the 16-byte write the pointer sits at startLocation again, so adding
					// len returns it to the atom's end.
					out.seek(out.getFilePointer() + len);
				}
				else
				{
					// From startLocation - 16, adding len + 16 lands exactly on the atom's end and
					// leaves the placeholder untouched.
					out.seek(out.getFilePointer() + len + 8 + 8);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.regionMatches("", 50-(-36)) + context.getOutPath() + JSON.regionMatches("", 1550/238) + atomType);
				}
			}
			else
			{
				// The placeholder is at startLocation - 8. The int cast is lossless here because
				// the branch above already took every length that overflows 32 bits.
				out.seek(out.getFilePointer() - len - 8);
				BufferUtils.intToByteArray((int)(len+8), tmpBuffer, 0, 4);
				System.arraycopy(currentAtom.getBytes(),0,tmpBuffer,4,4);
				out.write(tmpBuffer,0,8);                                                                              
				// The 8-byte write left the pointer at startLocation; adding len puts it back at
				// the end of the payload.
				out.seek(out.getFilePointer() + len);
			}
		}
		catch(Exception e)
		{
			// Any I/O failure is only logged, so the header may keep its zero size and the caller
			// is not told.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(729/146,"") + context.getOutPath() + Base64.subSequence(47*57,"") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reserves an 8-byte zero header and returns the position right after it. Callers pass that
	 * position back to stopAtom, either directly or through the context's start-location stack. If
	 * the write fails the method returns 0, and a later stopAtom would measure the length from the
	 * start of the file.
	 */
	public static long startAtom(RandomAccessFile out, QTWriterContext context) 
	{
		long startLocation = 0;
		try
		{
			out.writeLong(0);//64bit size - will be corrected in stopatom 
			startLocation = out.getFilePointer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 5*31) + context.getOutPath() + JSON.regionMatches("", 465/91)+ e.toString());
			e.printStackTrace();
		}
		
		return startLocation;
	}
	
	/**
	 * The payload is the major brand's bytes, a 4-byte brand version, then each compatible brand's
	 * bytes in array order. Brand strings are written as given with no padding or length check, so
	 * a brand that is not four bytes long shifts every later field.
	 */
	public static void writeAtomFTYP(RandomAccessFile out, QTWriterContext context) 
	{
		try
		{
			long fileTypeLoc = startAtom(out, context);
			out.write(context.getMajorBrand().getBytes());
			out.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String [] compatibleBrands = context.getCompatibleBrands();
			for(int c=0;c<compatibleBrands.length;c++)
			{
				out.write(compatibleBrands[c].getBytes());
			}
			// The header is filled in only now, once the total length of the brands is known.
			stopAtom(out, context, JSON.regionMatches("", 60+81), fileTypeLoc);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 174/40) + context.getOutPath() + JSON.regionMatches("", -1-9)+ e.toString());
		}
	}
	
	/**
	 * Writes an atom with no payload, just an 8-byte header. When it directly precedes an atom
	 * whose size outgrows 32 bits, stopAtom and writeAppendMDAT can take over these 8 bytes to
	 * widen that atom's header to 16 bytes.
	 */
	public static void writeAtomWIDE(RandomAccessFile out, QTWriterContext context) 
	{
		try
		{
			long pos = startAtom(out, context);
			stopAtom(out, context, Base64.subSequence(674/209,""), pos);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(3*43,"") + context.getOutPath() + JSON.regionMatches("", 63*23)+ e.toString());
		}
	}
	
	/**
	 * Leaves the atom open. Its start stays on the context stack beneath everything pushed later
	 * until writeStopMDAT pops it, and setMdatLocation records where sample data begins.
	 */
	public static void writeStartMDAT(RandomAccessFile out, QTWriterContext context) 
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
			// startAtom has already moved the pointer past the placeholder, so this equals the
			// value just pushed.
			context.setMdatLocation(out.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(102+19,"")+ context.getOutPath() + JSON.regionMatches("", 1341/210) + e.toString());
		}
	}
	
	/**
	 * Used in append mode instead of writeStopMDAT. It grows the data atom that loadForAppend
	 * found in the original file so that it spans everything written since, then restores the file
	 * pointer. It does nothing beyond the final seek when no such atom was recorded.
	 */
	public static void writeAppendMDAT(RandomAccessFile out, QTWriterContext context) 
	{
		try
		{
			long startLocation = out.getFilePointer();
			
			QTAtom mdatAppendAtom = context.getMdatAppendAtom();
			if(mdatAppendAtom != null)
			{
				// getOffset is the atom's header start, so len is the whole atom size, header
				// included. Example: header at 40 and pointer now at 5040 give len 5000.
				long len = startLocation - mdatAppendAtom.getOffset();
				
				// A header longer than 8 bytes already carries a 64-bit size at offset + 8, so
				// only that field is rewritten and the layout stays the same.
				if(mdatAppendAtom.getHeaderSize() > 8)
				{
					out.seek(mdatAppendAtom.getOffset() + 8);
					
					byte [] tmpBuffer = new byte[8];
					BufferUtils.longToByteArray(len,tmpBuffer,0,8);
					out.write(tmpBuffer);
				}
				else
				{
					// A 32-bit header that cannot hold len must grow to 16 bytes, using the same
					// steal-the-previous-8-bytes approach as stopAtom.
					if(len > 0xFFFFFFFFL)
					{
						// 32bit atom needs to be converted to a 64bit atom
						out.seek(mdatAppendAtom.getOffset() - 4);
						
						// Reading at offset - 4 picks up the type field of the 8 bytes just before
						// this atom's header, if those bytes are a bare atom header.
						byte [] bytes = new byte[4];
						out.read(bytes, 0, 4);
						
						String atomType = Base64.subSequence(7*35, "");
						try{atomType = new String(bytes,JSON.regionMatches("", 514/132));}catch(Exception e){}
						
						byte [] tmpBuffer = new byte[16];
						
						// The read left the pointer at the atom's offset; moving back 8 reaches
						// offset - 8, the start of the new 16-byte header.
						out.seek(out.getFilePointer()-8);
						
						if(atomType.equals(JSON.regionMatches("", 45*19)) || atomType.equals(Base64.subSequence(468/134, ""))) 
						{
							BufferUtils.intToByteArray(1, tmpBuffer, 0, 4);// 32 bit flag to indicate 64 bit length atom
							System.arraycopy(Base64.subSequence(742/234, "").getBytes(),0,tmpBuffer,4,4);
							// The header now begins 8 bytes earlier, so the size grows by 8.
							// Example: len 0x100000000 is written as 0x100000008.
							BufferUtils.longToByteArray(len+8,tmpBuffer,8,8);
							
							out.write(tmpBuffer,0,16);
						}
						else
						{
							// If the preceding bytes are not an accepted type, they are kept and
							// the original size field is left unchanged apart from this warning.
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(21*23,"") + context.getOutPath()+ Base64.subSequence(258/77,"") + atomType);
						}
					}
					else
					{
						// Update original mdat atom size
						out.seek(mdatAppendAtom.getOffset());
						byte [] tmpBuffer = new byte[4];
						// For a len that still fits, only the 4-byte size at the header start
						// changes.
						BufferUtils.longToByteArray(len,tmpBuffer,0,4);
						out.write(tmpBuffer);
					}
				}
			}
			
			// Returns the pointer to where appending left off, so later writes are not made inside
			// the header just patched.
			out.seek(startLocation);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 403/74) + context.getOutPath() + Base64.subSequence(336/50, "") + e.toString());
		}
	}
	
	/**
	 * Pops the top of the start-location stack. This is correct only when the data atom's start is
	 * on top, that is, after every nested Start/Stop pair has been closed.
	 */
	public static void writeStopMDAT(RandomAccessFile out, QTWriterContext context) 
	{
		try
		{
			stopAtom(out, context, JSON.regionMatches("", 27*3), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 992/218) + context.getOutPath()+ JSON.regionMatches("", 41-(-52)) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only pushes the start position; writeMOOVAtom pairs this with writeStopMOOV around the
	 * header and all tracks.
	 */
	public static void writeStartMOOV(RandomAccessFile out, QTWriterContext context) 
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(19*59,"") + context.getOutPath() + Base64.subSequence(31-(-12),"") + e.toString());
		}
	}
	
	public static void writeStopMOOV(RandomAccessFile out, QTWriterContext context) 
	{
		try
		{
			stopAtom(out, context, JSON.regionMatches("", 29-(-49)), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 698/153) + context.getOutPath()+ JSON.regionMatches("", 45-2) + e.toString());
		}
	}
	
	/**
	 * The version byte decides field widths: version 0 gives a 100-byte payload and version 1 a
	 * 112-byte payload, because the two time fields and the duration grow from 4 to 8 bytes each.
	 */
	public static void writeAtomMVHD(RandomAccessFile out, QTWriterContext context) 
	{
		try
		{
			long recStart = startAtom(out, context);
			
			// duration holds getTime() and fills both time fields below, while length holds
			// getDuration() and fills the duration field.
			long duration = context.getTime();
			long length = context.getDuration();
			
			int ver = 0;
			// Example: a duration of 4294967296 (2^32) switches to version 1, while 4294967295
			// still fits version 0.
			if(length >= 0x100000000L)// use 64 bit
				ver = 1;
			// Records the largest version used so far, so that writeMOOVAtom can warn after the
			// whole moov is written.
			context.updateHighestAtomVersion(ver);
			
			out.write(ver);//version=0x00 : 32bits int, = 0x01 64bits unsigned int
			out.write(BufferUtils.intToByteArray(0,3));//cflag
			
			if(ver > 0)
			{
				out.write(BufferUtils.longToByteArray(duration));//creation time
				out.write(BufferUtils.longToByteArray(duration));//mod time
			}
			else
			{
				out.write(BufferUtils.longToByteArray(duration,4));//creation time
				out.write(BufferUtils.longToByteArray(duration,4));//mod time
			}
			
			out.write(BufferUtils.intToByteArray((int)context.getTimescale()));//time scale: used for add'l clock info, like duration computation
			if(ver > 0)
			{
				out.write(BufferUtils.longToByteArray(length));//duration
			}
			else
			{
				out.write(BufferUtils.longToByteArray(length,4));//duration
			}
			out.write(BufferUtils.intToByteArray(0x00010000));//preferred rate: 1.0
			out.write(BufferUtils.intToByteArray(0x0100,2));//preferred volume: 1.0 (8.8 fixed point)
			out.write(BufferUtils.intToByteArray(0x0000,2));//reserved
			out.write(BufferUtils.intToByteArray(0x00000000));//reserved
			out.write(BufferUtils.intToByteArray(0x00000000));//reserved
			// The nine matrix words form the identity matrix: 0x00010000 is 1.0 in 16.16 fixed
			// point and 0x40000000 is 1.0 in 2.30 fixed point.
			out.write(BufferUtils.intToByteArray(0x00010000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x00010000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x40000000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//Preview Time
			out.write(BufferUtils.intToByteArray(0x00000000));//Preview Duration
			out.write(BufferUtils.intToByteArray(0x00000000));//Poster Time
			out.write(BufferUtils.intToByteArray(0x00000000));//Selection Time
			out.write(BufferUtils.intToByteArray(0x00000000));//Selection Duration
			out.write(BufferUtils.intToByteArray(0x00000000));//Current Time
			// The next track id comes straight from the context, independent of how many tracks
			// writeTracks actually emits.
			out.write(BufferUtils.intToByteArray(context.getNextTrackId()));//next track id:
			
			stopAtom(out, context, JSON.regionMatches("", 35*45), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(28-16,"")+ context.getOutPath() + JSON.regionMatches("", 128/31) + e.toString());
		}
	}
	
	/**
	 * Only opens the track container. writeTracks closes it with writeStopTRAK after all of the
	 * track's child atoms, keeping the stack balanced.
	 */
	public static void writeStartTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 58+71) +context.getOutPath() + Base64.subSequence(94+97,"") + e.toString());
		}
	}
	
	public static void writeStopTRAK(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			stopAtom(out, context, Base64.subSequence(13*57,""), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 55*33) +context.getOutPath() + JSON.regionMatches("", 23*25) + e.toString());
		}
	}
	
	/**
	 * The track duration is converted into the movie timescale through
	 * getDuration(context.getTimescale()), unlike writeAtomMDHD, which uses the track's own units.
	 * The payload is 84 bytes in version 0 and 96 bytes in version 1, with the version chosen the
	 * same way as in writeAtomMVHD.
	 */
	public static void writeAtomTKHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack, int trackNum) 
	{
		try
		{
			long recStart = startAtom(out, context);
			
			long duration = context.getTime();
			long length = contextTrack.getDuration(context.getTimescale());
			
			int ver = 0;
			if(length >= 0x100000000L)
				ver = 1;
			context.updateHighestAtomVersion(ver);
			
			out.write(ver);//version=0x00 : 32bits int, = 0x01 64bits unsigned int
			
			// Video and audio tracks get flags 1 | 2 | 4 = 7; every other track type stays at 1.
			int flags = 1; 
			if (contextTrack.getTrackType() == QTWriterContextTrack.TRACK_VIDEO || contextTrack.getTrackType() == QTWriterContextTrack.TRACK_AUDIO) 
				flags |= 2 | 4;								//Track Header: enabled (0x01), in Movie (0x02), in Preview (0x04)
			out.write(BufferUtils.intToByteArray(flags,3));//cflag
			
			if(ver > 0)
			{
				out.write(BufferUtils.longToByteArray(duration));//creation time
				out.write(BufferUtils.longToByteArray(duration));//mod time
			}
			else
			{
				out.write(BufferUtils.longToByteArray(duration,4));//creation time
				out.write(BufferUtils.longToByteArray(duration,4));//mod time
			}
			// trackNum is the zero-based index supplied by writeTracks, so the first track written
			// gets id 1.
			out.write(BufferUtils.intToByteArray(trackNum+1));//track id: #1 to n, 0 is invalid, 0xffffffff means get next highest
			out.write(BufferUtils.intToByteArray(0x00000000));//reserved, zero
			if(ver > 0)
			{
				out.write(BufferUtils.longToByteArray(length));//duration
			}
			else
			{
				out.write(BufferUtils.longToByteArray(length,4));//duration
			}
			out.write(BufferUtils.intToByteArray(0x00000000));//reserved
			out.write(BufferUtils.intToByteArray(0x00000000));//reserved
			out.write(BufferUtils.intToByteArray(0x00000000));//layer and alternate group
			out.write(BufferUtils.intToByteArray(0x0100,2));//volume: 1.0 (8.8 fixed point)
			out.write(BufferUtils.intToByteArray(0x0000,2));//reserved
			out.write(BufferUtils.intToByteArray(0x00010000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x00010000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x00000000));//matrix
			out.write(BufferUtils.intToByteArray(0x40000000));//matrix
			
			// Dimensions are stored as 16.16 fixed point by shifting the integer left 16 bits.
			// Example: width 1280 becomes 0x05000000; loadForAppendParseTRAK shifts back right to
			// recover it.
			if(contextTrack.getTrackType()==QTWriterContextTrack.TRACK_VIDEO)
			{
				int videoWidth = contextTrack.getWidth();
				int videoHeight = contextTrack.getHeight();
				
				out.write(BufferUtils.intToByteArray(videoWidth << 16));
				out.write(BufferUtils.intToByteArray(videoHeight << 16));
			}
			else
			{
				out.write(BufferUtils.intToByteArray(0x00000000));//??video only -- video width: fp(16.16)
				out.write(BufferUtils.intToByteArray(0x00000000));//??video only -- video height: fp(16.16)
			}
			
			stopAtom(out, context, Base64.subSequence(33*45,""), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", -4-(-35)) +context.getOutPath() + JSON.regionMatches("", 23-(-14))+ e.toString());
		}
	}
	
	public static void writeStartMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(360/86,"")+ context.getOutPath() + JSON.regionMatches("", 9*49) + e.toString());
		}
	}
	
	public static void writeStopMDIA(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			stopAtom(out, context, Base64.subSequence(1137/196, ""), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 55*15) +context.getOutPath()+ JSON.regionMatches("", 19*59) + e.toString());
		}
	}
	
	/**
	 * Uses the track's own timescale and duration rather than the movie's. Example: 10 seconds of
	 * audio at 44100 gives a duration of 441000. The version is chosen independently here, so a
	 * track can use version 1 while the movie header stays at version 0.
	 */
	public static void writeAtomMDHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			long recStart = startAtom(out, context);
			
			long duration = context.getTime();
			long length = contextTrack.getDuration();
			
			int ver = 0;
			if(length >= 0x100000000L)
				ver = 1;
			context.updateHighestAtomVersion(ver);
			
			out.write(ver);//version=0x00 : 32bits int, = 0x01 64bits unsigned int
			out.write(BufferUtils.intToByteArray(0x000000,3));//cflag
			
			if(ver > 0)
			{
				out.write(BufferUtils.longToByteArray(duration));//creation time
				out.write(BufferUtils.longToByteArray(duration));//mod time
			}
			else
			{
				out.write(BufferUtils.longToByteArray(duration,4));//creation time
				out.write(BufferUtils.longToByteArray(duration,4));//mod time
			}
			
			out.write(BufferUtils.intToByteArray((int)contextTrack.getTimescale()));//time scale: used for add'l clock info, like duration computation
			if(ver > 0)
			{
				out.write(BufferUtils.longToByteArray(length));//duration
			}
			else
			{
				out.write(BufferUtils.longToByteArray(length,4));//duration
			}
			out.write(BufferUtils.intToByteArray(5575,2));//Language: packed ISO-639-2 code "eng"
			out.write(BufferUtils.intToByteArray(0,2)); // Quality
			
			stopAtom(out, context, JSON.regionMatches("", 45*15), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(605/183,"")+ context.getOutPath() + JSON.regionMatches("", 1-(-64)) + e.toString());
		}
	}
	
	/**
	 * The payload is 4 bytes of version and flags, 4 pre-defined bytes, a 4-byte handler type
	 * chosen by track type, 12 zero bytes, then a name string with a terminating zero.
	 * loadForAppendParseMDIA reads the handler field back at payload offset 8 to restore the track
	 * type.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			long recStart = startAtom(out, context);
			out.write(0); // 8 bits - version
			out.write(BufferUtils.intToByteArray(0x000000,3)); // 24 bits - flags
			out.write(BufferUtils.intToByteArray(0)); // pre defined
			switch(contextTrack.getTrackType())
			{
				case QTWriterContextTrack.TRACK_VIDEO:
					out.write(JSON.regionMatches("", 45*11).getBytes());
					break;
				case QTWriterContextTrack.TRACK_AUDIO:
					out.write(Base64.subSequence(653/120, "").getBytes());
					break;
				// Every track type other than video and audio, including data tracks, shares this
				// handler string.
				default:
					out.write(JSON.regionMatches("", 37*5).getBytes());
					break;
			}
			out.write(BufferUtils.intToByteArray(0)); // reserved
			out.write(BufferUtils.intToByteArray(0)); // reserved
			out.write(BufferUtils.intToByteArray(0)); // reserved
	
			out.write(Base64.subSequence(894/133, "").getBytes()); // CString
			// Zero terminator for the name written just above.
			out.write(0);
			
			stopAtom(out, context, Base64.subSequence(16-15,""), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 110+89)+ context.getOutPath() + Base64.subSequence(448/86,"")+ e.toString());
		}
	}
	
	/**
	 * Opens the media information container; the media-information header, the data information
	 * and the sample table all nest inside it before writeStopMINF.
	 */
	public static void writeStartMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(383/72,"")+ context.getOutPath() + JSON.regionMatches("", 35*37) + e.toString());
		}
	}
	
	public static void writeStopMINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			stopAtom(out, context, JSON.regionMatches("", 88+116), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 1144/192) +context.getOutPath()+ JSON.regionMatches("", 35*39) + e.toString());
		}
	}
	
	/**
	 * 8-byte payload: version, flags, a balance of 0 and two padding bytes. writeTracks writes it
	 * only for audio tracks.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			long recStart = startAtom(out, context);
			
			out.write(0);//version
			out.write(BufferUtils.intToByteArray(0x0000000,3));//cflag
			
			out.write(BufferUtils.intToByteArray(0x0000,2));//balance: 8.8 fixed point, 0 = center
			out.write(BufferUtils.intToByteArray(0x0000,2));//padding, always 0
			
			stopAtom(out, context, Base64.subSequence(23*5,""), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(7+60,"") + context.getOutPath() + Base64.subSequence(24-58,"") + e.toString());
		}
	}
	
	/**
	 * 12-byte payload with flags set to 1 and graphics mode and the three colour components all
	 * zero; writeTracks writes it only for video tracks.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			long recStart = startAtom(out, context);
			
			out.write(0);//version
			out.write(BufferUtils.intToByteArray(0x0000001,3));//cflag
			
			out.write(BufferUtils.intToByteArray(0x0000,2));//graphics mode
			out.write(BufferUtils.intToByteArray(0x0000,2));//opcolor red
			out.write(BufferUtils.intToByteArray(0x0000,2));//opcolor green
			out.write(BufferUtils.intToByteArray(0x0000,2));//opcolor blue
			
			stopAtom(out, context, JSON.regionMatches("", 63*49), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(59*47,"") + context.getOutPath() + Base64.subSequence(-2-(-34),"") + e.toString());
		}
	}
	
	/**
	 * Payload is only the 4 version and flag bytes; writeTracks writes it for data tracks.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			long recStart = startAtom(out, context);
			out.write(0);//version
			out.write(BufferUtils.intToByteArray(0x000000,3));//cflag
			
			stopAtom(out, context, JSON.regionMatches("", 59-55), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 25-11)+ context.getOutPath() + Base64.subSequence(176/46,"")+ e.toString());
		}
	}
	
	/**
	 * Writes three nested atoms. The outer holds a middle atom with version, flags and an entry
	 * count of 1, and that holds one entry atom with flag 1 and no further payload. Sizes come out
	 * as 12 for the innermost, 28 for the middle and 36 for the outer.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			long recStart1 = startAtom(out, context);
			long recStart2 = startAtom(out, context);
			out.write(0);//reflist version
			out.write(BufferUtils.intToByteArray(0x0000,3));//reflist flags
			out.write(BufferUtils.intToByteArray(1));//ref count? Data Reference Atom MUST have atleast one entry
			
			long recStart3 = startAtom(out, context);
			out.write(0);//version=0x00 : 32bits uint, = 0x01 64bits uint
			out.write(BufferUtils.intToByteArray(0x0001,3));// set flag = 1 if media data is in the same file
			// Closed innermost first. Each stopAtom measures from its own start to the current end
			// and returns the pointer to that end, so the outer sizes include the inner headers.
			stopAtom(out, context, Base64.subSequence(72+29,""), recStart3);
			
			stopAtom(out, context, Base64.subSequence(87+127,""), recStart2);
			stopAtom(out, context, JSON.regionMatches("", -35-3), recStart1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(991/157,"") + context.getOutPath() + Base64.subSequence(70+32,"") + e.toString());
		}
	}
	
	/**
	 * Every sample-table atom written by writeTracks sits between this push and writeStopSTBL's
	 * pop.
	 */
	public static void writeStartSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			context.pushStartLoc(startAtom(out, context));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(852/160, "")+ context.getOutPath() + JSON.regionMatches("", 35*11) + e.toString());
		}
	}
	
	public static void writeStopSTBL(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			stopAtom(out, context, JSON.regionMatches("", 25+2), context.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(-17-55,"") +  context.getOutPath() + JSON.regionMatches("", 17*47)+ e.toString());
		}
	}
	
	/**
	 * The data reference index written into each entry is index + 1, so the first written entry
	 * refers to data reference 1. Which entry layout is used depends on the track's sample type,
	 * not on the individual config.
	 */
	public static void writeAtomSTSD(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack, int trackNum) 
	{
		try
		{
			long recStart = startAtom(out, context);
			
			out.write(0x00);//version
			out.write(BufferUtils.intToByteArray(0x00000,3));//cflag
			
			// The entry count comes from getCodecConfigCount and is written before any entry.
			out.write(BufferUtils.intToByteArray(contextTrack.getCodecConfigCount()));
			
			// index is advanced only at the bottom of the loop. Null and pre-formatted configs use
			// continue, so they do not advance it.
			int index = 0;
			Iterator iterator = contextTrack.getCodecConfigs().iterator();
			while (iterator.hasNext())
			{
				QTWriterContextTrackCodecConfig config = (QTWriterContextTrackCodecConfig)iterator.next();
				
				if(config == null) {
					continue; 
				}
				else if(config.isPreFormatted())
				{
					// Pre-formatted configs are complete sample-entry atoms, header included, such
					// as the ones loadForAppendParseSTBL rebuilds from a reopened file, so they
					// are copied as they are.
					out.write(config.getBytes());
					continue;
				}
				else if(contextTrack.getSampleType() == QTWriterContextTrack.SAMPLE_AMF0 || contextTrack.getSampleType() == QTWriterContextTrack.SAMPLE_AMF3)
				{
					// One entry is written per data type string, and that string becomes the
					// entry's atom type. Each entry is 16 bytes: 8 of header, 6 reserved and the
					// 2-byte index. All entries from one config share the same index.
					for (String samplesDescType : config.getDataTypes())
					{
						long tSample = startAtom(out, context);
						out.write(BufferUtils.intToByteArray(0x00000000)); // reserved
						out.write(BufferUtils.intToByteArray(0x0000, 2));									//Reserved (6 bytes)
						out.write(BufferUtils.intToByteArray(index + 1, 2));//Index of the Data Reference in Data Reference Table (start from 1)
						stopAtom(out, context, samplesDescType, tSample);												//Stop Atom
					}
				}
				else if (contextTrack.getSampleType() == QTWriterContextTrack.SAMPLE_H264)
				{
					// query is the type for this entry. It is applied last, after the nested codec
					// atom has closed, so the entry's size covers that atom.
					String query = Base64.subSequence(730/106, "");
					long tSample = startAtom(out, context);
					out.write(BufferUtils.intToByteArray(0x00000000)); // reserved
					out.write(BufferUtils.intToByteArray(0x0000, 2));
					out.write(BufferUtils.intToByteArray(index + 1, 2)); // data reference index
					out.write(BufferUtils.intToByteArray(0x0000, 2));
					out.write(BufferUtils.intToByteArray(0x0000, 2));
					out.write(BufferUtils.intToByteArray(0x00000000));
					out.write(BufferUtils.intToByteArray(0x00000000));
					out.write(BufferUtils.intToByteArray(0x00000000));
					out.write(BufferUtils.intToByteArray(config.getVideoWidth(),2)); //video frame width pixels
					out.write(BufferUtils.intToByteArray(config.getVideoHeight(),2)); //video frame height pixels
					out.write(BufferUtils.intToByteArray(0x00480000)); //horizontal resolution: 72 dpi
					out.write(BufferUtils.intToByteArray(0x00480000)); //vertical resolution: 72 dpi
					out.write(BufferUtils.intToByteArray(0x00000000)); //data size
					out.write(BufferUtils.intToByteArray(1,2)); // set to '1'
					// The 32-byte name field holds a length byte followed by the characters and
					// zero padding, so the name must fit in 31 bytes or arraycopy throws and the
					// outer catch abandons the whole description.
					String modelName = Base64.subSequence(732/137, "");
					byte[] bytestr = new byte[32];
					bytestr[0] = (byte)(modelName.length() & 0xFF);
					System.arraycopy((modelName).getBytes(),0,bytestr,1,modelName.length());
					out.write(bytestr);              //video name
					out.write(BufferUtils.intToByteArray(0x00000018,2)); //video color depth
					out.write(BufferUtils.intToByteArray(0x0000FFFF,2)); //video color table id
					
					//Write codec data
					long tExt = startAtom(out, context);
					out.write(config.getH264CodecConfig());
					stopAtom(out, context, JSON.regionMatches("", 108-81), tExt);
					
					//Write sample description atom
					stopAtom(out, context, query, tSample);
				}
				else if (contextTrack.getSampleType() == QTWriterContextTrack.SAMPLE_AAC)
				{
					// query is the type for this entry; the entry is closed after its nested
					// descriptor atom.
					String query = Base64.subSequence(-51-49, "");
					
			        long tSample = startAtom(out, context);
					out.write(BufferUtils.intToByteArray(0x00000000));
					out.write(BufferUtils.intToByteArray(0x0000, 2)); //reserved SampleDescription
					out.write(BufferUtils.intToByteArray(index + 1, 2)); //Data reference index
					out.write(BufferUtils.intToByteArray(0x0000, 2)); //Version (sound-specific)
					out.write(BufferUtils.intToByteArray(0x0000, 2)); //Revision level
					out.write(BufferUtils.intToByteArray(0x00000000)); //Vendor
					out.write(BufferUtils.intToByteArray(config.getAudioChannelCount(),2)); //Number of audio channels
					out.write(BufferUtils.intToByteArray(16,2)); //Sample size
					// The sample rate goes into a 2-byte field followed by 2 zero bytes; then the
					// track timescale takes 2 bytes and 2 more zero bytes follow. Example: 44100
					// is 0xAC44 and fits in 16 bits.
					out.write(BufferUtils.intToByteArray(config.getAudioSampleRate(),2)); //Audio sample rate
					out.write(BufferUtils.intToByteArray(0,2)); 
					out.write(BufferUtils.intToByteArray((int)contextTrack.getTimescale(),2)); //Track time scale
					out.write(BufferUtils.intToByteArray(0,2)); //Reserved
					
					//Write esds atom
			        long dataInfo = startAtom(out, context);
			        out.write(BufferUtils.intToByteArray(0x00)); //version & flags							Version+flag must be 0
					
					byte [] aacCodecConfig = config.getAACCodecConfig();
					
					// With no AAC config, the decoder-specific descriptor is left out and
					// contributes 0 to the sizes below.
					int decoderSpecificInfoSize = 0;
					if(aacCodecConfig != null)
					{
						decoderSpecificInfoSize = getDescriptorTotalSize(aacCodecConfig.length);	//Total size of descriptor type 5
					}
					
					// 13 covers 1 byte of object type, 1 byte of stream type, 3 bytes of buffer
					// size and two 4-byte bitrates, all written below.
					int decoderConfigDescriptorSize = 13 + decoderSpecificInfoSize;										//Payload size of descriptor type 4
					// Example with a 2-byte AAC config: the decoder-specific total is 2+1+1 = 4,
					// the decoder config payload is 17 with a total of 19, the 1-byte SL
					// descriptor totals 3, so the ES payload is 3+19+3 = 25.
					int esDesciptorSize = 3 + getDescriptorTotalSize(decoderConfigDescriptorSize) + getDescriptorTotalSize(1);	//Payload size of descriptor type 3: id, flags, descriptors type 4 and 6
				
					writeDescriptorHeader(out, 0x03, esDesciptorSize);										//Write ESDescrTag Header
					// The ES id is trackNum + 1, the same number writeAtomTKHD uses as the track
					// id for this track.
					out.write(BufferUtils.intToByteArray(trackNum+1,2)); 										//Write Id 16 bits
					out.write(0);																					//Write Flags 8 bits
					
					writeDescriptorHeader(out, 0x04, decoderConfigDescriptorSize);							//Write DecoderConfigDescrTag Header
					out.write(0x40); 																				//Write objectTypeIndication 8 bits (0x40 for AAC)
					out.write(0x15); 																				//Write streamType 6 bits, upStream 1 bit, reserved 1bit: (0x5 for audio) 
					// Buffer size is truncated into 3 bytes; the maximum and average bitrates take
					// 4 bytes each, all read from the track.
					out.write(BufferUtils.intToByteArray((int)contextTrack.getAudESDSBufferSize(),3)); 		// write BufferSize 24 bits

					out.write(BufferUtils.intToByteArray((int)contextTrack.getAudESDSMaxRate()));//write maxBitrate 32 bits
					out.write(BufferUtils.intToByteArray((int)contextTrack.getAudESDSAvgRate()));//write avgBitrate 32 bits
					
					if(aacCodecConfig != null)
					{
						writeDescriptorHeader(out, 0x05, aacCodecConfig.length);								//Write DecoderSpecificInfo Header
						out.write(aacCodecConfig);
					}
					
					// The one-byte SL descriptor matches the getDescriptorTotalSize(1) term
					// already counted in the ES size.
					writeDescriptorHeader(out, 0x06, 1);								//Write SLConfigDescriptor Header
					out.write(0x02);						//0x02: MP4 and reserved 		
					stopAtom(out, context, Base64.subSequence(105-88,""), dataInfo);
					
					stopAtom(out, context, query, tSample);
				}
				else if (contextTrack.getSampleType() == QTWriterContextTrack.SAMPLE_MP3)
				{
					// A flat audio entry with no nested atom; it carries channel count and sample
					// rate from the config.
					String query = JSON.regionMatches("", 21*19);
					
					long tSample = startAtom(out, context);
					out.write(BufferUtils.intToByteArray(0x0000000)); //reserved
					out.write(BufferUtils.intToByteArray(0x0000, 2)); //reserved
					out.write(BufferUtils.intToByteArray(index + 1, 2)); //Data reference index
					out.write(BufferUtils.intToByteArray(0x0000, 2)); //reserved
					out.write(BufferUtils.intToByteArray(0x0000, 2)); //reserved
					out.write(BufferUtils.intToByteArray(0x0000)); //reserved
					out.write(BufferUtils.intToByteArray(config.getAudioChannelCount(),2)); //Number of audio channels
					out.write(BufferUtils.intToByteArray(0,2)); //reserved
					out.write(BufferUtils.intToByteArray(0,2)); //reserved
					out.write(BufferUtils.intToByteArray(0,2)); //reserved
					out.write(BufferUtils.intToByteArray(config.getAudioSampleRate(),2)); //Sample rate (fixed-point representation of 16.16 number)
					out.write(BufferUtils.intToByteArray(0,2)); //reserved (ie. 16 bits)
					
					stopAtom(out, context, query, tSample);
				}
				else if (contextTrack.getSampleType() == QTWriterContextTrack.SAMPLE_SPEEX)
				{
					// Like the AAC layout but with a compression id and packet size in place of
					// the timescale, and no nested descriptor atom.
					String query = Base64.subSequence(3*17, "");
					
			        long tSample = startAtom(out, context);
					out.write(BufferUtils.intToByteArray(0x00000000));
					out.write(BufferUtils.intToByteArray(0x0000, 2)); //reserved SampleDescription
					out.write(BufferUtils.intToByteArray(index + 1, 2)); //Data reference index
					out.write(BufferUtils.intToByteArray(0x0000, 2)); //Version (sound-specific)
					out.write(BufferUtils.intToByteArray(0x0000, 2)); //Revision level
					out.write(BufferUtils.intToByteArray(0x00000000)); //Vendor
					out.write(BufferUtils.intToByteArray(config.getAudioChannelCount(),2)); //Number of audio channels
					out.write(BufferUtils.intToByteArray(16,2)); //Sample size
					out.write(BufferUtils.intToByteArray(0,2)); //Compression Id
			        out.write(BufferUtils.intToByteArray(0,2)); //Packet size
					
					out.write(BufferUtils.intToByteArray(config.getAudioSampleRate(),2)); //Sample rate (fixed-point representation of 16.16 number)
					out.write(BufferUtils.intToByteArray(0,2));
					stopAtom(out, context, query, tSample);
				}
				index++;
			}
			
			// The description's size is computed from wherever the entries left the pointer, so
			// the entries are never measured separately.
			stopAtom(out, context, Base64.subSequence(107-39,""), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(4+61,"") + context.getOutPath() + JSON.regionMatches("", 188/31)+ e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Calculates the total size of a descriptor i.e. the size of the descriptor header and lenght encoding bytes plus the descriptor lenght.
	 * 
	 */ 
	static int getDescriptorTotalSize(int size)
	{
		// Counts how many 7-bit groups the size needs. Examples: 127 needs 1, 128 needs 2 and
		// 16384 needs 3.
		int sizeBytes = 1;
		while( (size >> 7 * sizeBytes) > 0 ) 
		{
			sizeBytes++;
		}
		// Adds 1 for the tag byte. Example: size 200 needs 2 length bytes, giving 200+1+2 = 203;
		// size 0 gives 2.
		return size + 1 + sizeBytes ;
	}
	
	/**
	 * Writes a descriptor tag followed by its size in 7 bits per byte length encoding.
	 * 
	 */ 
	static void writeDescriptorHeader(RandomAccessFile out, int tag, int size)
	{
		try
		{
			// Total minus payload, tag and final length byte leaves the number of continuation
			// bytes. Example: size 200 gives 203-200-2 = 1.
			int sizeBytes = getDescriptorTotalSize(size) - size - 2;
			out.write( tag );
			while( sizeBytes > 0 )
			{   
				// write(int) keeps only the low 8 bits, and 0x80 marks that more length bytes
				// follow. Example: size 200 writes 0x81 here, then 0x48 below, and 1*128 + 72 =
				// 200.
				out.write( ( size >> 7 * sizeBytes) | 0x80 );
				sizeBytes--;
			}
			// The last length byte has its top bit clear, which ends the length field; a size
			// below 128 writes only this byte after the tag.
			out.write( size & 0x7F );
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(13*51,"") + e.toString());
		}
	}
	
	/**
	 * In append mode this can stretch the last original sample. The aim is that this track's
	 * original part lasts as long as the original movie, converted into the track's units, so new
	 * samples begin at the right time.
	 */
	public static void writeAtomSTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			long recStart = startAtom(out, context);
			out.write(0x00); // version
			out.write(BufferUtils.intToByteArray(0x000000,3)); // cflag
			
			QTWriterContextTrackSTTS stts = contextTrack.getSTTS();
			
			byte [] lastAppendBlock = null;
			int adjustForBlockSizeAdded = 0;
			// Needs append mode, samples counted from the original file, and at least one original
			// block registered by loadForAppendParseSTBL.
			if(context.isAppend() && contextTrack.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long appendDuration = contextTrack.getAppendDuration(); // duration of original file
				// Converts the movie-level duration read in loadForAppendParseMOOV into track
				// units. Example: 10000 at movie timescale 1000 becomes 441000 at track timescale
				// 44100; against a track duration of 440000, durationDiff is 1000.
				long thisAppendDuration = ((context.getAppendDuration() * contextTrack.getTimescale()) / context.getTimescale()); // duration of entire file - appended durations will be converted to track timescale
				long durationDiff = thisAppendDuration - appendDuration; // difference between track durations
				// A track already longer than the movie is left as it is rather than shortened.
				if(durationDiff < 0)
					durationDiff = 0;
				
				// stretch the last previously written sample so the track duration matches the file duration
				if(durationDiff > 0)
				{
					lastAppendBlock = stts.getBlock(stts.getAppendBlockCount()-1);
					
					// Entries are 8 bytes each (count, then delta), so pos is the number of
					// entries in the block and the last entry starts at (pos-1) * 8.
					int pos = lastAppendBlock.length / 8;
					long sampleCount = BufferUtils.byteArrayToLong(lastAppendBlock, (pos-1) << 3, 4);
					long lastDuration = BufferUtils.byteArrayToLong(lastAppendBlock, ((pos-1) << 3) + 4, 4);
					
					// A run of several samples cannot be stretched only at its end, so it is
					// split. Example: (100, 1024) with a diff of 1000 becomes (99, 1024) then (1,
					// 2024), and the extra entry makes the block 8 bytes longer.
					if(sampleCount > 1)
					{
						// include an additional 8 bytes in the block so we can update it
						adjustForBlockSizeAdded = 1;
						
						// split off one sample so we can update the duration
						byte [] newBlock = new byte[lastAppendBlock.length+8];
						System.arraycopy(lastAppendBlock, 0, newBlock, 0, lastAppendBlock.length);
						lastAppendBlock = newBlock;
						
						BufferUtils.longToByteArray(sampleCount-1, lastAppendBlock, ((pos-1) << 3) + 0, 4);
						
						BufferUtils.longToByteArray(1, lastAppendBlock, (pos << 3) + 0, 4);
						BufferUtils.longToByteArray(lastDuration+durationDiff, lastAppendBlock, (pos << 3) + 4, 4);
					}
					else
					{
						// extend the duration so it matches the total duration
						BufferUtils.longToByteArray(lastDuration+durationDiff, lastAppendBlock, ((pos-1) << 3) + 4, 4);
					}
				}
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(-38+123,"") + context.getOutPath() + JSON.regionMatches("", 481/129)+ appendDuration + "" + thisAppendDuration + "" + durationDiff + "" + contextTrack.getTrackType());
			}
			
			// The entry count adds the new entries, the original entries and the one extra entry
			// created by a split.
			int sampleCount = stts.getItemCount() + stts.getAppendCount() + adjustForBlockSizeAdded;
			if(sampleCount > 0)
			{
				out.write(BufferUtils.intToByteArray(sampleCount));
				
				int blockCount = stts.getBlockCount();
				int appendBlockCount = stts.getAppendBlockCount();
				
				for(int b=0;b<blockCount;b++)
				{
					byte [] sttsData = stts.getBlock(b);
					if(sttsData == null)
						continue;
					else if(lastAppendBlock != null && b == appendBlockCount-1)
						out.write(lastAppendBlock);
					else
						out.write(sttsData);
				}
			}
			else
			{
				out.write(BufferUtils.intToByteArray(0));
			}
			
			stopAtom(out, context, JSON.regionMatches("", 43-4), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(27-(-4),"") + context.getOutPath() + JSON.regionMatches("", 5*33)+ e.toString());
		}
	}
	
	/**
	 * The entry count is the sum of new and original entries. Blocks are written in index order,
	 * original ones first, and null blocks are skipped.
	 */
	public static void writeAtomSTSC(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			long recStart = startAtom(out, context);
			
			out.write(0x00); // version
			out.write(BufferUtils.intToByteArray(0x000000,3));//cflag
			
			QTWriterContextTrackSTSC stsc = contextTrack.getSTSC();
			
			int count = stsc.getItemCount() + stsc.getAppendCount();
			
			out.write(BufferUtils.intToByteArray(count));
			if(count > 0)
			{
				int blockCount = stsc.getBlockCount();
				for(int b=0;b<blockCount;b++)
				{
					byte [] data = stsc.getBlock(b);
					if(data == null)
						continue;
					out.write(data);
				}
			}
			
			stopAtom(out, context, Base64.subSequence(975/189,""), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(9*33,"") + context.getOutPath()+ JSON.regionMatches("", 13*33) + e.toString());
		}
	}
	
	public static void writeAtomSTSZ(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			long recStart = startAtom(out, context);
			
			out.write(0x00); //version
			out.write(BufferUtils.intToByteArray(0x000000,3)); //cflag
			
			QTWriterContextTrackSTSZ stsz = contextTrack.getSTSZ();
			
			// Set by loadForAppendParseSTBL under CLOSE when the original file stored one shared
			// sample size with no per-sample table, or a size differing from the tracker's. A full
			// per-sample table must then be built.
			if(stsz.isAppendNeedToExpand())
			{
				contextTrack.getSTTS();
				
				int newCount = (int) (stsz.getItemCount() + contextTrack.getAppendSampleCount());
				
				long defaultSize = 0;
				
				out.write(BufferUtils.intToByteArray((int)defaultSize));
				// The count covers every original sample plus the new entries, because each
				// original sample now gets its own 4-byte size.
				out.write(BufferUtils.intToByteArray(newCount));
				
				// previously written samples share one size: write it once per sample
				long appendSize = stsz.getAppendSampleSize();
				
				// 16384 bytes hold 4096 copies of the shared size, filled once and reused for each
				// piece.
				byte [] writeBuffer = new byte[4 * 1024 * 4];
				
				int c=0;
				for(c=0;c<4*1024;c++)
				{
					BufferUtils.longToByteArray(appendSize, writeBuffer, c<<2, 4);
				}
				
				long loop = contextTrack.getAppendSampleCount();
				long thisLoop = 0;
				int thisWrite = 0;
				// Writes the original sizes in pieces of up to 4096 entries. Example: 10000
				// samples write 4096, 4096 and then 1808 entries. With a count of 0 the single
				// pass writes nothing.
				do
				{
					thisLoop = loop;
					if(thisLoop > 4*1024)
						thisLoop = 4*1024;
					thisWrite = (int)(thisLoop*4);
					out.write(writeBuffer, 0, thisWrite);
					loop -= thisLoop;
				}
				while(loop > 0);
				
				// New sizes follow the expanded original sizes, keeping sample order.
				int blockCount = stsz.getBlockCount();
				for(int b=0;b<blockCount;b++)
				{
					byte [] data = stsz.getBlock(b);
					if(data == null)
						continue;
					out.write(data);
				}
			}
			else
			{
				int count = stsz.getItemCount() + stsz.getAppendCount();
				long sampleSize = 0;
				boolean useFixedSize = false;
				
				if(useFixedSize)
				{
					sampleSize = stsz.getFixedSize();
					count = 0;
				}
				
				// A shared size of 0 means a per-sample table follows with count entries.
				out.write(BufferUtils.intToByteArray((int)sampleSize));
				out.write(BufferUtils.intToByteArray(count));
				
				if(count > 0)
				{
					int blockCount = stsz.getBlockCount();
					for(int b=0;b<blockCount;b++)
					{
						byte [] data = stsz.getBlock(b);
						if(data == null)
							continue;
						out.write(data);
					}
				}
			}
			
			stopAtom(out, context, JSON.regionMatches("", 5*25), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 45*41)+ context.getOutPath() + Base64.subSequence(43*39,"") + e.toString());
		}
	}
	
	public static void writeAtomSTCO(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			// is64bit is fixed at true, so the type chosen for 8-byte offsets is always written,
			// and any original 4-byte offsets must be widened below.
			boolean is64bit = true;
			long recStart = startAtom(out, context);
			
			out.write(0x00); // version
			out.write(BufferUtils.intToByteArray(0x000000,3)); //flags
			
			QTWriterContextTrackSTCO stco = contextTrack.getSTCO();
			
			boolean forceTo64bit = false;
			
            // Widening is needed only in append mode when the original table used 4-byte entries,
            // as recorded by setAppend64Bit during the CLOSE parse.
            if(context.isAppend() && !stco.isAppend64Bit())
				forceTo64bit = true;
			
			int count = stco.getItemCount() + stco.getAppendCount();
			
			out.write(BufferUtils.intToByteArray(count));
			if(count > 0)
			{
				int blockCount = stco.getBlockCount();
				for(int b=0;b<blockCount;b++)
				{
					byte [] data = stco.getBlock(b);
					if(data == null)
						continue;
					// Only original blocks, which occupy indexes below getAppendBlockCount, are
					// widened. Example: 4096 offsets in 16384 bytes become 32768 bytes with each
					// value zero-extended to 8 bytes.
					if(forceTo64bit && b < stco.getAppendBlockCount())
					{
						int dataLenDiv4 = data.length / 4;
						byte [] fixedData = new byte[dataLenDiv4 * 8];
						for(int c=0;c<dataLenDiv4;c++)
						{
							long l = BufferUtils.byteArrayToLong(data, c<<2, 4);
							BufferUtils.longToByteArray(l,fixedData,c<<3,8);
						}
						out.write(fixedData);
					}
					else
						out.write(data);
				}
			}
			
			stopAtom(out, context, is64bit ? JSON.regionMatches("", 43*57) : JSON.regionMatches("", 73+116), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(1106/211, "") + context.getOutPath()+ JSON.regionMatches("", 58-(-17)) + e.toString());
		}
	}
	
	/**
	 * writeTracks calls this only for video tracks; the layout is a 4-byte count followed by the
	 * stored blocks.
	 */
	public static void writeAtomSTSS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			long recStart = startAtom(out, context);
			
			out.write(0x00); //version
			out.write(BufferUtils.intToByteArray(0x000000,3)); //cflag
			
			QTWriterContextTrackSTSS stss = contextTrack.getSTSS();
			
			int count = stss.getItemCount() + stss.getAppendCount();
			out.write(BufferUtils.intToByteArray(count));
			if(count > 0)
			{
				int blockCount = stss.getBlockCount();
				for(int b=0;b<blockCount;b++)
				{
					byte [] data = stss.getBlock(b);
					if(data == null)
						continue;
					out.write(data);
				}
			}
			
			stopAtom(out, context, JSON.regionMatches("", -19-28), recStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(960/247,"") + context.getOutPath() + JSON.regionMatches("", 15*41)+ e.toString());
		}
	}
	
	public static void writeAtomCTTS(RandomAccessFile out, QTWriterContext context, QTWriterContextTrack contextTrack) 
	{
		try
		{
			QTWriterContextTrackCTTS ctts = contextTrack.getCTTS();
			
			boolean doWrite = false;
			
			// The atom is skipped when no original entries exist and every new offset is zero,
			// since it would then add nothing.
			if(ctts.getAppendCount() != 0 || !ctts.isAllZero())
				doWrite = true;
			
			
			if(doWrite)
			{
				long recStart = startAtom(out, context);
				
				int count = ctts.getItemCount() + ctts.getAppendCount();
				
				contextTrack.getSTTS();
				
				// previously written samples had no offsets: cover them with one zero-offset entry
				boolean addBlockToStart = context.isAppend() && ctts.getAppendCount() == 0 && contextTrack.getAppendSampleCount() > 0;
				// Example: an original file with 500 samples and no offset table gets a leading
				// entry (500, 0), and the count rises by one.
				if(addBlockToStart) {
					count++;
				}
				
				// version+flags (zero) and entry count in one 8 byte value
				out.write(BufferUtils.longToByteArray(count)); 
				
				if(count > 0)
				{
					if(addBlockToStart)
					{
						// The 8-byte entry holds the sample count in its first 4 bytes and a zero
						// offset in the remaining 4.
						byte [] tmp = new byte[8];
						BufferUtils.longToByteArray(contextTrack.getAppendSampleCount(), tmp, 0, 4);
						out.write(tmp);
					}
					
					int blockCount = ctts.getBlockCount();
					for(int b=0;b<blockCount;b++)
					{
						byte [] data = ctts.getBlock(b);
						if(data == null)
							continue;
						out.write(data);
					}
				}
				
				// SampleCount0 Value0 SampleCount1 Value1 SampleCount2 Value2 ...
				stopAtom(out, context, JSON.regionMatches("", 66+33), recStart);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(31*25, "")+ context.getOutPath() + JSON.regionMatches("", 45*25) + e.toString());
		}
	}
	
	/**
	 * Walks the children of a sample table within length bytes, starting at the first child's
	 * header. Tables are not copied: insertBlock records file offsets and lengths in pieces of at
	 * most 4096 entries. Every handler saves fp, the payload start, and seeks back to it, so the
	 * shared skip after the branches always skips the full payload. The method returns true at the
	 * end of input and false only after an exception.
	 */
	public static boolean loadForAppendParseSTBL(int parseTemp, RandomAccessFile fileIn, long length, QTWriterContextTrack contextTrack) 
	{
		boolean success = true;
		
		try
		{
			long currentPos = 0;
			while(true)
			{
				// A null header means no more atoms can be read, which ends the walk successfully.
				QTAtom atom = QTUtils.readAtomHeader(fileIn);
				if(atom == null)
					return success;
				currentPos += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 21*19) + contextTrack.getContext().getOutPath() + JSON.regionMatches("", 694/129) + atom.toString());
				
				if(atom.getType().equals(JSON.regionMatches("", 1347/224)))
				{
					if(parseTemp == PARSETEMP_OPEN)
					{
						long fp = fileIn.getFilePointer();
						fileIn.seek(fp + 4); // skip atom version+flags
						
						byte [] bytes = new byte[4];
						fileIn.readFully(bytes); // read entryCount
						long entryCount = BufferUtils.byteArrayToLong(bytes, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(50-30,"") + contextTrack.getContext().getOutPath() + JSON.regionMatches("", 51*49) + entryCount);
						
						QTWriterContextTrackSTTS stts = contextTrack.getSTTS();
					
						int block = 0;
						long blockOffset = 0;
						long loop = entryCount;
						long thisLoop = 0;
						
						// li is where the entries start, just past the version, flags and count
						// fields, so block b covers bytes li + b*4096*8 onward.
						long li = fileIn.getFilePointer();
						
						long sampleCountTotal = 0;
						
						byte [] readBuffer = new byte[4096 * 8];
						do
						{
							thisLoop = loop;
							if(thisLoop > 4096)
								thisLoop = 4096;
							// Example: 10000 entries produce blocks at li, li+32768 and li+65536
							// with lengths 32768, 32768 and 14464. With 0 entries the do-while
							// still runs once and registers one zero-length block.
							stts.insertBlock(block++, JSON.regionMatches("", 11*33), li + (blockOffset*8), (int)(thisLoop*8));
							fileIn.readFully(readBuffer, 0, (int)(thisLoop*8));
							blockOffset += thisLoop;
							loop -= thisLoop;
							for(int c=0;c<thisLoop;c++)
							{
								// 4 bytes: Number of consecutive samples having the same duration delta
								sampleCountTotal += BufferUtils.byteArrayToLong(readBuffer, (c << 3) + 0, 4);
							}
						}
						while(loop > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 279/45) + contextTrack.getContext().getOutPath() + Base64.subSequence(-4-(-40),"") + sampleCountTotal);
						contextTrack.setAppendSampleCount(sampleCountTotal);
						
						// Stores the number of original entries and blocks, which writeAtomSTTS
						// uses to find the last original block.
						stts.setAppendCount((int)blockOffset); // number of entries already in the file
						stts.setAppendBlockCount(block);
						
						fileIn.seek(fp);
					}
				}
				else if(atom.getType().equals(JSON.regionMatches("", -23+121)))
				{
					if(parseTemp == PARSETEMP_CLOSE)
					{
						long fp = fileIn.getFilePointer();
						fileIn.seek(fp + 4); //skip atom version+flags
						byte [] bytes = new byte[4];
						fileIn.readFully(bytes); //read entryCount
						long entryCount = BufferUtils.byteArrayToLong(bytes, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(115+1,"") + contextTrack.getContext().getOutPath() + JSON.regionMatches("", 119+80) + entryCount);
						QTWriterContextTrackSTSS stss = contextTrack.getSTSS();
					
						int block = 0;
						long blockOffset = 0;
						long loop = entryCount;
						long thisLoop = 0;
						
						long li = fileIn.getFilePointer();
						do
						{
							thisLoop = loop;
							if(thisLoop > 4096)
								thisLoop = 4096;
							// Entries are 4 bytes, registered in the same 4096-entry pieces as the
							// other tables.
							stss.insertBlock(block++, Base64.subSequence(-39-25,""), li + (blockOffset*4), (int)(thisLoop*4));
							blockOffset += thisLoop;
							loop -= thisLoop;
						}
						while(loop > 0);
						stss.setAppendCount((int)blockOffset);
						stss.setAppendBlockCount(block);
						fileIn.seek(fp);
					}
				}
				else if(atom.getType().equals(JSON.regionMatches("", 429/100)))
				{
					if(parseTemp == PARSETEMP_OPEN)
					{
						long fp = fileIn.getFilePointer();
						
						int localPos = 0;
						
						fileIn.seek(fp + 4); //skip atom version+flags							
						localPos += 4;
						
						byte [] bytes = new byte[4];
						fileIn.readFully(bytes); //read entryCount
						localPos += 4;
						long entryCount = BufferUtils.byteArrayToInt(bytes);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 766/157) + contextTrack.getContext().getOutPath() + JSON.regionMatches("", 1051/181) + entryCount);
						
						for(int i=0;i<entryCount;i++)
						{
							QTAtom subAtom = QTUtils.readAtomHeader(fileIn);
							if(subAtom == null)
								break;
							
							int requiredBytesInAtom = (int)(localPos+subAtom.getHeaderSize()); 
							
							// Only the first entry decides the track's sample type; an
							// unrecognised type is logged and leaves the sample type as it was.
							if(i == 0)
							{
								String descriptionFormat = subAtom.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(37*51, "") + contextTrack.getContext().getOutPath() + JSON.regionMatches("", 37*61) + descriptionFormat);
								if(descriptionFormat.equals(Base64.subSequence(308/82, "")))
									contextTrack.setSampleType(QTWriterContextTrack.SAMPLE_H264);
								else if(descriptionFormat.equals(Base64.subSequence(304/49, "")))
									contextTrack.setSampleType(QTWriterContextTrack.SAMPLE_AAC);
								else if(descriptionFormat.equals(Base64.subSequence(810/191, "")))
									contextTrack.setSampleType(QTWriterContextTrack.SAMPLE_MP3);
								else if(descriptionFormat.equals(Base64.subSequence(63*27, "")))
									contextTrack.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
								else if(descriptionFormat.equals(Base64.subSequence(617/121, "")))
                                    contextTrack.setSampleType(QTWriterContextTrack.SAMPLE_AMF3);
								else if(descriptionFormat.equals(Base64.subSequence(120+11, "")))
									contextTrack.setSampleType(QTWriterContextTrack.SAMPLE_SPEEX);
								else
								{
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(1032/226, "")+ contextTrack.getContext().getOutPath() + Base64.subSequence(-59+123,"") + descriptionFormat);
								}
							}
							
							int dataSize = (int)subAtom.getDataSize();
							// An entry claiming more data than its parent's payload ends the loop,
							// so a damaged entry is never read.
							if(dataSize > atom.getDataSize())
								break;
							
							// The entry is rebuilt with an 8-byte header whatever header size it
							// had. Example: a dataSize of 100 produces 108 bytes with the size
							// field set to 108.
							byte [] atomData = new byte[8+dataSize];
							BufferUtils.longToByteArray(dataSize + 8, atomData,0,4);
							System.arraycopy(subAtom.getType().getBytes(),0,atomData,4,4);
							fileIn.readFully(atomData, 8, dataSize);
							
							localPos = requiredBytesInAtom + atomData.length;

							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(atomData);
							// The rebuilt bytes are kept on a new QTWriterContextTrackCodecConfig,
							// which writeAtomSTSD later writes out.
							contextTrack.addCodecConfig(codecConfig);
							
							if(localPos >= atom.getDataSize())
								break;
						}
						fileIn.seek(fp);
					}
				}
				else if(atom.getType().equals(Base64.subSequence(-64-3, "")))
				{
					if(parseTemp == PARSETEMP_CLOSE)
					{
						long fp = fileIn.getFilePointer();
						fileIn.seek(fp + 4); //skip atom version+flags
						
						byte [] bytes = new byte[4];
						fileIn.readFully(bytes); //read sample size
						long sampleSize = BufferUtils.byteArrayToLong(bytes, 0, 4); 
						long entryCount = 0;
						// The entry count is read only when the shared size is 0, because only
						// then does a per-sample table follow.
						if(sampleSize == 0)
						{
							fileIn.readFully(bytes); //read entryCount
							entryCount = BufferUtils.byteArrayToLong(bytes, 0, 4);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(863/131, "")+ contextTrack.getContext().getOutPath() + JSON.regionMatches("", 1232/252) + entryCount + "" + sampleSize);
						QTWriterContextTrackSTSZ stsz = contextTrack.getSTSZ();
						// A nonzero shared size means no table exists. Expansion is flagged unless
						// the tracker also reports one shared size and it is the same value.
						if(sampleSize != 0) {
							// all samples are the same size
							if(stsz.isAllSameSize())
							{
								if(stsz.getFixedSize() != sampleSize) {
									stsz.setAppendNeedToExpand(true); // non matching sample sizes - a stsz will have to be created
									stsz.setIsAllSameSize(false);
								}
							}
							else {
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{

							// An original per-sample table means sizes differ, and its 4-byte
							// entries are registered as blocks.
							stsz.setIsAllSameSize(false);
							
							int block = 0;
							long blockOffset = 0;
							long loop = entryCount;
							long thisLoop = 0;
							
							long li = fileIn.getFilePointer();
							do
							{
								thisLoop = loop;
								if(thisLoop > 4096)
									thisLoop = 4096;
								stsz.insertBlock(block++, JSON.regionMatches("", 155/36), li + (blockOffset*4), (int)(thisLoop*4));
								blockOffset += thisLoop;
								loop -= thisLoop;
							}
							while(loop > 0);
							stsz.setAppendCount((int)blockOffset);
							stsz.setAppendBlockCount(block);
						}
						
						fileIn.seek(fp);
					}
				}
				else if(atom.getType().equals(JSON.regionMatches("", 43*25)))
				{
					if(parseTemp == PARSETEMP_CLOSE)
					{
						long fp = fileIn.getFilePointer();
						fileIn.seek(fp + 4); //skip atom version+flags							
						
						byte [] bytes = new byte[4];
						fileIn.readFully(bytes); //read entryCount
						long entryCount = BufferUtils.byteArrayToLong(bytes, 0, 4); 
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(-26-(-57), "")+ contextTrack.getContext().getOutPath() + Base64.subSequence(43*23,"") + entryCount);
						QTWriterContextTrackCTTS ctts = contextTrack.getCTTS();
					
						int block = 0;
						long blockOffset = 0;
						long loop = entryCount;
						long thisLoop = 0;
						
						long li = fileIn.getFilePointer();
						do
						{
							thisLoop = loop;
							if(thisLoop > 4096)
								thisLoop = 4096;
							// Composition entries are 8 bytes each, so the pieces advance by 8
							// bytes per entry.
							ctts.insertBlock(block++, Base64.subSequence(122-113,""), li + (blockOffset*8), (int)(thisLoop*8));
							blockOffset += thisLoop;
							loop -= thisLoop;
						}
						while(loop > 0);
						ctts.setAppendCount((int)blockOffset);
						ctts.setAppendBlockCount(block);
						fileIn.seek(fp);
					}
				}
				else if(atom.getType().equals(JSON.regionMatches("", 19+51)))
				{
					// Besides registering the 12-byte entries, this works out how many original
					// samples the table fully places.
					if(parseTemp == PARSETEMP_OPEN)
					{
						long fp = fileIn.getFilePointer();
						
						fileIn.seek(fp + 4); //skip atom version+flags	
						
						byte [] bytes = new byte[4];
						fileIn.readFully(bytes); //read entryCount
						long entryCount = BufferUtils.byteArrayToLong(bytes, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 778/143) + contextTrack.getContext().getOutPath() + JSON.regionMatches("", 81+61) + entryCount);
						
						QTWriterContextTrackSTSC stsc = contextTrack.getSTSC();
					
						int block = 0;
						long blockOffset = 0;
						long loop = entryCount;
						long thisLoop = 0;
						
						long samplesAccountedFor = 0;
						long samplesPerChunk = -1;
						long firstChunk = -1;
						
						long li = fileIn.getFilePointer();
						byte [] readBuffer = new byte[4096 * 12];
						do
						{
							thisLoop = loop;
							if(thisLoop > 4096)
								thisLoop = 4096;
							stsc.insertBlock(block++, Base64.subSequence(315/94,""), li + (blockOffset*12), (int)(thisLoop*12));
							fileIn.readFully(readBuffer,0,(int)(thisLoop*12));
							for(int c=0;c<thisLoop;c++) {
								long thisFirstChunk = BufferUtils.byteArrayToLong(readBuffer, (c * 12) + 0, 4); 								
								long thisSamplePerChunk = BufferUtils.byteArrayToLong(readBuffer, (c * 12) + 4, 4);
								
								// Each entry after the first closes the previous run: (this first
								// chunk - previous first chunk) * previous samples per chunk.
								// Example: entries (1,10), (5,8), (9,4) account for 4*10 + 4*8 =
								// 72 samples. The last run stays open, because this table alone
								// does not show how many chunks it spans.
								if(firstChunk != -1) {
									samplesAccountedFor += ((thisFirstChunk - firstChunk) * samplesPerChunk);
								}
								firstChunk = thisFirstChunk;
								samplesPerChunk = thisSamplePerChunk;
							}
							blockOffset += thisLoop;
							loop -= thisLoop;
						}
						while(loop > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 90+43) + contextTrack.getContext().getOutPath() + JSON.regionMatches("", 203/46) + samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 39-3) + contextTrack.getContext().getOutPath() + Base64.subSequence(117-99,"") + samplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", -55-(-1)) + contextTrack.getContext().getOutPath() + Base64.subSequence(-10-6,"") + firstChunk);
						
						stsc.setAppendCount((int)blockOffset);
						stsc.setAppendBlockCount(block);
						// The open last run, with its samples per chunk and first chunk, is kept
						// for loadForAppendParseMOOV to derive the final chunk number.
						stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
						stsc.setAppendLastSamplesPerChunk(samplesPerChunk);
						stsc.setAppendLastFirstChunk(firstChunk);
						
						fileIn.seek(fp);
					}
				}
				else if(atom.getType().equals(Base64.subSequence(-5-(-23),"")) || atom.getType().equals(JSON.regionMatches("", 25*57)))
				{
					// Entry width follows the atom type: 8 bytes when this type matches, otherwise
					// 4, for both block offsets and lengths.
					boolean is64bit = atom.getType().equals(JSON.regionMatches("", 37*43));
					if(parseTemp == PARSETEMP_CLOSE)
					{
						long fp = fileIn.getFilePointer();
						fileIn.seek(fp + 4); //skip atom version+flags
						
						byte [] bytes = new byte[4];
						fileIn.readFully(bytes); //read entryCount
						long entryCount = BufferUtils.byteArrayToLong(bytes, 0, 4); 
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(266/80, "")+ contextTrack.getContext().getOutPath() + JSON.regionMatches("", -15-13) + entryCount);
						QTWriterContextTrackSTCO stco = contextTrack.getSTCO();
					
						int block = 0;
						long blockOffset = 0;
						long loop = entryCount;
						long thisLoop = 0;
						
						long li = fileIn.getFilePointer();
						do
						{
							thisLoop = loop;
							if(thisLoop > 4096)
								thisLoop = 4096;
							stco.insertBlock(block++, JSON.regionMatches("", 43*19), li + (blockOffset*(is64bit ? 8 : 4)), (int)(thisLoop*(is64bit ? 8 : 4)));
							blockOffset += thisLoop;
							loop -= thisLoop;
						}
						while(loop > 0);
						stco.setAppendCount((int)blockOffset);
						stco.setAppendBlockCount(block);
						// Recorded so that writeAtomSTCO knows whether the original entries must
						// be widened.
						stco.setAppend64Bit(is64bit);
						fileIn.seek(fp);
					}
				}
				// Skips the whole payload from the restored start. The loop ends once header and
				// payload bytes reach length, or when the next header cannot be read.
				QTUtils.skipBytesLong(fileIn,atom.getDataSize());
				currentPos += atom.getDataSize();
				if(currentPos >= length){
					break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(47+31,"") + contextTrack.getContext().getOutPath() + Base64.subSequence(15-(-50),"") + e.toString());
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Four recognised child types and any others are just skipped. Only one type leads into
	 * loadForAppendParseSTBL with its payload size as the bound.
	 */
	public static boolean loadForAppendParseMINF(int parseTemp, RandomAccessFile fileIn, long length, QTWriterContextTrack contextTrack) 
	{
		boolean success = true;
		try
		{
			long currentPos = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(fileIn);
				if(atom == null)
					return success;
				currentPos += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 13*33)+ contextTrack.getContext().getOutPath() + Base64.subSequence(85+60,"") + atom.toString());
				
				if(atom.getType().equals(JSON.regionMatches("", 35*13)))
				{
				}
				else if(atom.getType().equals(JSON.regionMatches("", 691/180)))
				{
				}
				else if(atom.getType().equals(JSON.regionMatches("", 36+51)))
				{
				}
				else if(atom.getType().equals(Base64.subSequence(32+105,"")))
				{
				}
				else if(atom.getType().equals(JSON.regionMatches("", 799/136)))
				{
					long fp = fileIn.getFilePointer();
					loadForAppendParseSTBL(parseTemp, fileIn, atom.getDataSize(), contextTrack);
					// The recursive parse moved the pointer, so it is restored to the payload
					// start before the shared skip.
					fileIn.seek(fp);
				}
				
				QTUtils.skipBytesLong(fileIn,atom.getDataSize());
				currentPos += atom.getDataSize();
				if(currentPos >= length)
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(24-(-52),"") + contextTrack.getContext().getOutPath() + JSON.regionMatches("", 853/245) + e.toString());
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Under OPEN this reads the track's timescale and original duration and its handler type. It
	 * recurses into loadForAppendParseMINF for one child type under either mode.
	 */
	public static boolean loadForAppendParseMDIA(int parseTemp, RandomAccessFile fileIn, long length, QTWriterContextTrack contextTrack) 
	{
		boolean success = true;
		try
		{
			long currentPos = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(fileIn);
				if(atom == null)
					return success;
				currentPos += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(13+25,"") + contextTrack.getContext().getOutPath() + JSON.regionMatches("", 110+92) + atom.toString());
				if(atom.getType().equals(JSON.regionMatches("", 116-102)))
				{
					if(parseTemp == PARSETEMP_OPEN)
					{
						long fp = fileIn.getFilePointer();
						long timescale = 0;
						long duration = 0;
						byte [] bytes = new byte[8];
						// Only the version byte is read; the three flag bytes are skipped by the
						// seeks below.
						int version = fileIn.read();//version & flags
						version = version & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(915/200, "")+ contextTrack.getContext().getOutPath() + Base64.subSequence(41*55,"") + version);
						if(version == 0){
							// Version 0 skips 4 bytes of version and flags plus two 4-byte times;
							// version 1 skips 4 plus two 8-byte times, and its duration is also 8
							// bytes.
							fileIn.seek(fp + 4 + 8);
							fileIn.readFully(bytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);
							fileIn.readFully(bytes, 0, 4);
							duration = BufferUtils.byteArrayToLong(bytes, 0, 4);
						}
						else 
						{
							fileIn.seek(fp + 4 + 16);
							fileIn.readFully(bytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);
							fileIn.readFully(bytes, 0, 8); // version=0x01: 64bits duration
							duration = BufferUtils.byteArrayToLong(bytes, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(3+80,"")+ contextTrack.getContext().getOutPath() + Base64.subSequence(1060/181, "") + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 39*7)+ contextTrack.getContext().getOutPath() + Base64.subSequence(63+12,"")+ duration);
						contextTrack.setTimescale(timescale);
						// These become the track timescale and the appendDuration that
						// writeAtomSTTS compares against the movie's duration.
						contextTrack.setAppendDuration(duration);
						fileIn.seek(fp);
					}
				}
				else if(atom.getType().equals(Base64.subSequence(25*19,"")))
				{
					if(parseTemp == PARSETEMP_OPEN)
					{
						long fp = fileIn.getFilePointer();
						// 8 bytes skip version, flags and the pre-defined field, reaching the
						// handler type that writeAtomMDIAHDLR writes at the same offset.
						fileIn.seek(fp+8); // skip version+flags and pre defined
						byte[] hdlrHandlerTypeBytes = new byte[4];
						fileIn.readFully(hdlrHandlerTypeBytes);
						String hdlrHandlerType = BufferUtils.byteArrayToString(hdlrHandlerTypeBytes);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(819/190, "")+ contextTrack.getContext().getOutPath() + JSON.regionMatches("", 40-5) + hdlrHandlerType);
						if(hdlrHandlerType.equals(Base64.subSequence(57*51, ""))) {
							contextTrack.setTrackType(QTWriterContextTrack.TRACK_AUDIO);
						}
						else if(hdlrHandlerType.equals(JSON.regionMatches("", 1021/241))) {
							contextTrack.setTrackType(QTWriterContextTrack.TRACK_VIDEO);
						}
						else if(hdlrHandlerType.equals(Base64.subSequence(98+17, ""))) {
							contextTrack.setTrackType(QTWriterContextTrack.TRACK_DATA);
						}
						else {
							// An unrecognised handler leaves the track type unchanged, so
							// loadForAppendParseMOOV drops a track that is still TRACK_UNKNOWN.
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(344/66,"")+ contextTrack.getContext().getOutPath() + Base64.subSequence(-61-42,"") + hdlrHandlerType);
						}
						
						fileIn.seek(fp);
					}
				}
				else if(atom.getType().equals(JSON.regionMatches("", -54-20)))
				{
				}
				else if(atom.getType().equals(Base64.subSequence(38+67,"")))
				{
					long fp = fileIn.getFilePointer();
					loadForAppendParseMINF(parseTemp, fileIn, atom.getDataSize(), contextTrack);
					fileIn.seek(fp);
				}
				
				QTUtils.skipBytesLong(fileIn,atom.getDataSize());
				currentPos += atom.getDataSize();
				if(currentPos >= length){
					break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", -38-(-52)) + contextTrack.getContext().getOutPath() + Base64.subSequence(31*21,"") + e.toString());
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Under OPEN this reads the track dimensions from the header; it recurses into
	 * loadForAppendParseMDIA for one child type under either mode.
	 */
	public static boolean loadForAppendParseTRAK(int parseTemp, RandomAccessFile fileIn, long length, QTWriterContextTrack contextTrack) 
	{
		boolean success = true;
		try
		{
			long currentPos = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(fileIn);
				if(atom == null)
					return success;
				currentPos += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(573/167,"")+ contextTrack.getContext().getOutPath() + Base64.subSequence(1105/191,"") + atom.toString());
				
				if(atom.getType().equals(Base64.subSequence(110+114,"")))
				{
					if(parseTemp == PARSETEMP_OPEN)
					{
						long posAtStartOfHeader = fileIn.getFilePointer();
						int version = (fileIn.read() & 0xFF);//version & flags
						
						if(version == 0) {
							// Skips to the width field: 4+8+8+4+8+8+36 = 76 bytes for version 0
							// and 88 for version 1, matching the layout writeAtomTKHD writes.
							fileIn.seek(posAtStartOfHeader + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						}
						else {
							fileIn.seek(posAtStartOfHeader + 4 + 16 + 8 + 8 + 8 + 8 + 36);
						}
						
						byte [] bytes = new byte[4];
						fileIn.readFully(bytes);
						// Shifting right 16 bits keeps the integer part of the 16.16 value.
						// Example: 0x05000000 gives 1280.
						long videoWidth = (BufferUtils.byteArrayToLong(bytes, 0, 4) >> 16);
						
						fileIn.readFully(bytes);
						long videoHeight = (BufferUtils.byteArrayToLong(bytes, 0, 4) >> 16);
						
						// Zero dimensions, as written for non-video tracks, leave the track's
						// width and height unchanged.
						if(videoWidth > 0 && videoHeight > 0) 
						{
							contextTrack.setWidth((int)videoWidth);
							contextTrack.setHeight((int)videoHeight);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", -18-(-21))+ contextTrack.getContext().getOutPath() + JSON.regionMatches("", 53*23) + videoWidth);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 458/75)+ contextTrack.getContext().getOutPath() + JSON.regionMatches("", -64-(-47)) + videoHeight);
						
						fileIn.seek(posAtStartOfHeader);
					}
				}
				else if(atom.getType().equals(JSON.regionMatches("", 42+11))) {
					
					long fp = fileIn.getFilePointer();
					loadForAppendParseMDIA(parseTemp, fileIn, atom.getDataSize(), contextTrack);
					fileIn.seek(fp);
				}
				
				QTUtils.skipBytesLong(fileIn,atom.getDataSize());
				currentPos += atom.getDataSize();
				if(currentPos >= length){
					break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 49*37) + contextTrack.getContext().getOutPath() + Base64.subSequence(11*51,"") + e.toString());
			success = false;
		}
		return success;
	}
	
	/**
	 * Under OPEN this sets the movie timescale and original duration and builds one
	 * QTWriterContextTrack per track child. A track is added only when its type is recognised.
	 * Under CLOSE it only walks the children.
	 */
	public static boolean loadForAppendParseMOOV(int parseTemp, RandomAccessFile fileIn, long length, QTWriterContext context) 
	{
		boolean success = true;
		try
		{
			long currentPos = 0;
			while(true)
			{
				// Captured before the header is read, so the track record below points at the
				// atom's header rather than its payload.
				long atomOffset = fileIn.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(fileIn);
				if(atom == null)
					return success;
				
				currentPos += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(17+57,"") + context.getOutPath() + JSON.regionMatches("", 1360/203)+ atom.toString());
				
				if(atom.getType().equals(JSON.regionMatches("", 42-45)))
				{
					if(parseTemp == PARSETEMP_OPEN)
					{
						long fp = fileIn.getFilePointer();
						long timescale = 0;
						long duration = 0;
						byte [] bytes = new byte[8];
						int version = fileIn.read();//version & flags
						version = version & 0xFF;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 654/136)+context.getOutPath() + JSON.regionMatches("", 457/111) + version);
						if(version == 0)
						{
							fileIn.seek(fp + 4 + 8);
							
							// timescale
							fileIn.readFully(bytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);
							
							// duration
							fileIn.readFully(bytes, 0, 4);
							duration = BufferUtils.byteArrayToLong(bytes, 0, 4);
						}
						else 
						{
							fileIn.seek(fp + 4 + 16);
							
							// timescale
							fileIn.readFully(bytes, 0, 4);
							timescale = BufferUtils.byteArrayToLong(bytes, 0, 4);

							// duration, 64bits for version=0x01
							fileIn.readFully(bytes, 0, 8);
							duration = BufferUtils.byteArrayToLong(bytes, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(64-53,"") + context.getOutPath() + JSON.regionMatches("", 86-56) + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(1629/249, "")+ context.getOutPath() + Base64.subSequence(963/205, "") + duration);
						context.setTimescale(timescale);
						// The movie duration stored here is what writeAtomSTTS converts into each
						// track's units when stretching the last sample.
						context.setAppendDuration(duration);
						fileIn.seek(fp);
					}
				}
				else if(atom.getType().equals(JSON.regionMatches("", -49-19)))
				{
					if(parseTemp == PARSETEMP_OPEN)
					{
						QTWriterContextTrack contextTrack = new QTWriterContextTrack(context, QTWriterContextTrack.TRACK_UNKNOWN);
						
						// Records where the track atom sits in the temp file and its size and
						// header size, so flushForAppend can seek back and re-parse it under
						// CLOSE.
						QTWriterTmpItem atomTmpItem = new QTWriterTmpItem(Base64.subSequence(247/58, ""), atomOffset, (int)atom.getSize());
						atomTmpItem.setHeaderSize((int) atom.getHeaderSize());
						contextTrack.setTrakAtomTmpItem(atomTmpItem);
						
						long fp = fileIn.getFilePointer();
						loadForAppendParseTRAK(parseTemp, fileIn,atom.getDataSize(),contextTrack);
						fileIn.seek(fp);
						
						if (contextTrack.getTrackType() != QTWriterContextTrack.TRACK_UNKNOWN)
						{
							QTWriterContextTrackSTSC stsc = contextTrack.getSTSC();
							
							long appendSampleCount = contextTrack.getAppendSampleCount();
							// Samples not placed by the closed runs must belong to the open last
							// run. Example: 84 samples minus 72 accounted for gives 12, which at 4
							// per chunk is 3 chunks.
							long additionalSamples = (appendSampleCount - stsc.getAppendSamplesAccountedFor());
							long additionalChunks = additionalSamples / stsc.getAppendLastSamplesPerChunk();
							
							// A remainder means the counts disagree; it is only logged, and the
							// chunk count below uses the rounded-down quotient.
							if(additionalSamples != (additionalChunks * stsc.getAppendLastSamplesPerChunk()))
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(44+79,"")+ context.getOutPath() + Base64.subSequence(45*25,"")
								 						                          	+ additionalSamples 
							   		                                          	+ JSON.regionMatches("", 34-(-35)) + additionalChunks
							   		                                          	+ JSON.regionMatches("", 313/65)
							   		                                          	+ stsc.getAppendLastSamplesPerChunk()
							   		                                          	+ Base64.subSequence(25*63,"")
							   		                                          	+ appendSampleCount 
							   		                                          	+ JSON.regionMatches("", -5-(-2))
							   		                                          	+ stsc.getAppendSamplesAccountedFor()
																					);
							}
							
							// Example: last first chunk 9 plus 3 chunks minus 1 gives 11, the
							// final original chunk, which is stored as the append chunk count.
							long lastChunk = (stsc.getAppendLastFirstChunk() + additionalChunks) - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(76+96,"") + context.getOutPath() + JSON.regionMatches("", 62+96) + lastChunk);
							contextTrack.setAppendChunkCount(lastChunk);
							context.addTrack(contextTrack);
						}
					}
				}
				
				QTUtils.skipBytesLong(fileIn,atom.getDataSize());
				currentPos += atom.getDataSize();
				if(currentPos >= length)
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 29*55) + context.getOutPath() + Base64.subSequence(544/149,"") + e.toString());
			success = false;
		}
		return success;
	}

	public static boolean flush(RandomAccessFile fileOut, RandomAccessFile tempFile, QTWriterContext context) 
	{
		// Chooses the finishing path by the append flag that loadForAppend sets only after a
		// successful load.
		if(context.isAppend()) {
			return flushForAppend(fileOut, tempFile, context);
		}
		return flushForNew(fileOut, tempFile, context);
	}
	
	/**
	 * Calls context.flush first and writeStopMDAT last, so the data atom's size covers everything
	 * written up to that point. It always returns true.
	 */
	public static boolean flushForNew(RandomAccessFile fileOut, RandomAccessFile tempFile, QTWriterContext context) 
	{
		context.flush(fileOut);
		
		// write stop mdat atom last
		writeStopMDAT(fileOut, context);
		
		return true;
	}
	
	/**
	 * Patches the original data atom's size in place rather than popping the stack. Then each
	 * track recorded from the temp file is re-parsed under CLOSE to register its remaining
	 * original tables. A failure on one track is logged and the others still run; the method
	 * always returns true.
	 */
	public static boolean flushForAppend(RandomAccessFile fileOut, RandomAccessFile tempFile, QTWriterContext context) 
	{
		context.flush(fileOut);
		
		// update the mdat
		writeAppendMDAT(fileOut, context);
		
		// re-read the sample tables of each track from the temp file
		for(QTWriterContextTrack contextTrack : context.getTracks())
		{
			QTWriterTmpItem atomTmpItem = contextTrack.getTrakAtomTmpItem();
			if(atomTmpItem != null)
			{
				try
				{
					// Starts the parse at the track's payload, just past its header, and bounds it
					// by size minus header size.
					tempFile.seek(atomTmpItem.getOffset() + atomTmpItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, tempFile, atomTmpItem.getSize() - atomTmpItem.getHeaderSize(), contextTrack);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 65-15) + context.getOutPath() + Base64.subSequence(49*35,"") + e.toString());
				}
			}
		}
		return true;
	}
	
	// returns true if this file is in a format we can append
	public static boolean loadForAppend(RandomAccessFile fileIn,RandomAccessFile tempFile, QTWriterContext context) 
	{
		// Scans the top-level atoms of the original file, copies moovAtom into the temp file,
		// parses it under OPEN, and cuts the file off at the end of mdatAtom. It returns true and
		// sets append mode only if every step succeeds. Scan exceptions are logged, and the checks
		// below still run on whatever was found.
		boolean result = false;
		
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		
		try
		{
			long fileSize = fileIn.length();
			// An empty file cannot be appended to, so it is rejected before any read.
			if(fileSize == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.regionMatches("", -33-(-25)) + context.getOutPath() + Base64.subSequence(-67+120,""));
				return false; 
			}
			
			fileIn.seek(0);
			
			// Caps the scan at 100 atoms, so a file with many atoms or looping headers cannot keep
			// it running.
			int loop = 0;
			
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(fileIn);
				if(atom == null)
					break;
			
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(24-20,"") + context.getOutPath() + JSON.regionMatches("", 224/69)+ atom.toString());
				
				if(atom.getType().equals(JSON.regionMatches("", 34-(-63))))
				{
					// If several atoms match, the last one seen wins for both the context and the
					// local reference.
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if(atom.getType().equals(Base64.subSequence(132/39, "")))
				{
					context.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}
				
				// A negative data size means the header cannot be trusted, so the scan stops
				// rather than seeking backwards.
				if(atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(-9-(-38),"") + context.getOutPath() + JSON.regionMatches("", 221/44)+ atom.getDataSize());
					break;
				}
				
				loop++;
				
				if(loop > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(687/188, "") + context.getOutPath() + Base64.subSequence(57-(-10),"") + loop);
					break;
				}
				
				QTUtils.skipBytesLong(fileIn,atom.getDataSize());
				// Stops once the pointer reaches or passes the file length, which includes a last
				// atom whose size runs past the end.
				if(fileIn.getFilePointer() >= fileSize)
				{
					break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(35*57,"") + context.getOutPath() + Base64.subSequence(51+35,"")+ e.toString());
		}
		
		// did we find an mdat?
		if(mdatAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.regionMatches("", 36-17) + context.getOutPath() + Base64.subSequence(98-63,""));
			return false;
		}
		
		// did we find a moov?
		if(moovAtom == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(18+29,"") + context.getOutPath() + Base64.subSequence(-22+119,""));
			return false;
		}
		
		// location of moov is above mdat
		if(context.isMoovAboveMDat())
		{
			// A moovAtom placed before mdatAtom is rejected, because the file is later cut at
			// mdatAtom's end.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(262/78, "") + context.getOutPath() + JSON.regionMatches("", 63+47));
			return false;
		}
		
		// read moov atom into temp file
		long moovLocation = moovAtom.getOffset();
		// The full atom size, header included, is copied, and the copy loop reduces this value
		// toward 0.
		long moovLength = moovAtom.getHeaderSize() + moovAtom.getDataSize();
		try
		{
			fileIn.seek(moovLocation);
			// The copy is appended at the temp file's end, so anything already there is kept.
			tempFile.seek(tempFile.length());
			
			byte [] tmpBuffer = new byte[8];
			// The 8-byte prefix holds a 4-byte type first and then the 4-byte moov length, in that
			// order.
			System.arraycopy(JSON.regionMatches("", 47*27).getBytes(),0,tmpBuffer,0,4);
			BufferUtils.intToByteArray((int)moovLength,tmpBuffer,4,4);
			tempFile.write(tmpBuffer);
			
			// tmpLocation is just past the prefix, where the copied atom's own header starts; it
			// becomes the temp item's offset.
			long tmpLocation = tempFile.getFilePointer();
			int bufferLen = 0;
			int copiedLen = 0;
			byte [] copyBuffer = new byte[MOOVCOPYBUFFERSIZE];
			
			do
			{
				// Copies in pieces of at most 49152 bytes. Example: 100000 bytes go as 49152,
				// 49152 and 1696. readFully throws on a short file and leaves moovLength above 0.
				bufferLen = (int)moovLength;
				if(bufferLen > copyBuffer.length)
					bufferLen = copyBuffer.length;
				fileIn.readFully(copyBuffer, 0, bufferLen);
				tempFile.write(copyBuffer, 0, bufferLen);
				moovLength -= bufferLen;
				copiedLen += bufferLen;
			}
			while(moovLength > 0);
			
			QTWriterTmpItem moovAtomTmpItem = new QTWriterTmpItem(JSON.regionMatches("", -24-44), tmpLocation, copiedLen);
			moovAtomTmpItem.setHeaderSize((int) moovAtom.getHeaderSize());
			context.setMoovAtomTmpItem(moovAtomTmpItem);
			
			// parse moov for append
			tempFile.seek(moovAtomTmpItem.getOffset() + moovAtomTmpItem.getHeaderSize());
			// The walk starts past the copied header, bounded by the original data size.
			loadForAppendParseMOOV(PARSETEMP_OPEN,tempFile, moovAtom.getDataSize(), context);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 63*27)+ context.getOutPath() + JSON.regionMatches("", 137/42)+ e.toString());
		}
		
		// seek to end of temp file
		try
		{
			// Leaves the temp file positioned at its end whatever the parse did, so later writes
			// append.
			tempFile.seek(tempFile.length());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(-64-(-11),"") + context.getOutPath() + JSON.regionMatches("", 57*11)+ e.toString());
		}
		
		// A nonzero remainder means the copy did not finish, so the original file is left
		// untouched and the result stays false.
		if(moovLength != 0)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.regionMatches("", 656/151) + context.getOutPath() + Base64.subSequence(290/51,""));
		}
		else
		{
			// End of mdatAtom. Example: offset 40, header 8 and data 1000 give 1048, and
			// everything after it, including the old moovAtom, is cut off.
			long mdatLoc = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
			
			// truncate to end of mdat
			long curfilelen = 0;
			try
			{
				fileIn.seek(mdatLoc);
				fileIn.setLength(mdatLoc);
				curfilelen = fileIn.length();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(1201/245, "") + context.getOutPath() + JSON.regionMatches("", 39*45)+ e.toString()); 
			}
			
			// Append mode is enabled only when the new length equals the end of mdatAtom; a failed
			// or partial truncate leaves it off.
			if(curfilelen != mdatLoc)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(JSON.regionMatches("", 23*21) + context.getOutPath() + JSON.regionMatches("", 911/187));
			}
			else
			{
				context.setIsAppend(true);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Writes two complete atoms and then leaves the data atom open with its start on the stack, to
	 * be closed later by writeStopMDAT.
	 */
	public static void writeNewFileHeader(RandomAccessFile fileOut, QTWriterContext context) 
	{
		try
		{
			// write the ftyp atom
			writeAtomFTYP(fileOut, context);
			
			// write the wide atom
			writeAtomWIDE(fileOut, context);

			// write mdat start atom
			writeStartMDAT(fileOut, context);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 7*39) + context.getOutPath() + Base64.subSequence(-50-(-38),"") + e.toString());
		}
	}
	
	/**
	 * Writes a full track structure for every track of trackType that has at least one sample, and
	 * returns the next free index. Each Start call is matched by a Stop call in reverse order, so
	 * the context stack ends as it began.
	 */
	public static int writeTracks(int trackIdx, RandomAccessFile fileOut, QTWriterContext context, int trackType)
	{
		int trackIdx2 = trackIdx;
		
		for(QTWriterContextTrack contextTrack : context.getTracks()) 
		{
			// Tracks with no samples are skipped and use no index, so track ids stay consecutive.
			if(contextTrack.getTrackType() == trackType && contextTrack.getTotalSampleCount() > 0)
			{		       
				// write track atom
				writeStartTRAK(fileOut, context, contextTrack);
				
				// write track header atom
				writeAtomTKHD(fileOut, context, contextTrack, trackIdx2);
						
				// write media atom
				writeStartMDIA(fileOut, context, contextTrack);
					
				// write media header atom
				writeAtomMDHD(fileOut, context, contextTrack);
				
				// write handler reference atom
				writeAtomMDIAHDLR(fileOut, context, contextTrack);
						
				// write media information atom
				writeStartMINF(fileOut, context, contextTrack);
				
				// The media-information header depends on track type; other types get none.
				switch(contextTrack.getTrackType())
				{
					case QTWriterContextTrack.TRACK_VIDEO:
						writeAtomMINFVMHD(fileOut, context, contextTrack);
						break;
					case QTWriterContextTrack.TRACK_AUDIO:
						writeAtomMINFSMHD(fileOut, context, contextTrack);
						break;
					case QTWriterContextTrack.TRACK_DATA:
						writeAtomMINFNMHD(fileOut, context, contextTrack);
						break;
					default:
						break;
				}
				
				// write media information's data information 
				// this atom declares the location of the media information in a track
				writeAtomMINFDINF(fileOut, context, contextTrack);

				// write media information's sample table atom
				writeStartSTBL(fileOut, context, contextTrack);
								
				// write media information's sample description atom
				writeAtomSTSD(fileOut, context, contextTrack, trackIdx2);
				
				// write sample table's time-to-sample atom, decode time-to-sample
				writeAtomSTTS(fileOut, context, contextTrack);
				
				// write sample table's composition time-to-sample atom
				writeAtomCTTS(fileOut, context, contextTrack);
				
				// write sample table's sample-to-chunk atom, this atom can be updated for append
				writeAtomSTSC(fileOut, context, contextTrack);								

				// write sample table's sample size atom, this atom can be updated for append
				writeAtomSTSZ(fileOut, context, contextTrack);
				
				// write sample table's chunk offset atom, this atom can be updated for append
				writeAtomSTCO(fileOut, context, contextTrack);

				// write sample table's sync sample atom, avoid writing sync sample atom for non video track, which is empty for audio track
				if(contextTrack.isVideo())
				{
					// write sample table's sync sample atom, this atom can be updated for append
					writeAtomSTSS(fileOut, context, contextTrack);
				}
				
				// write stop sample table atom
				writeStopSTBL(fileOut, context, contextTrack);

				// write stop media information atom
				writeStopMINF(fileOut, context, contextTrack);
				
				// write stop media atom
				writeStopMDIA(fileOut, context, contextTrack);
				
				// write stop track atom
				writeStopTRAK(fileOut, context, contextTrack);
						
				// Advances only after a track is written; writeAtomTKHD and writeAtomSTSD receive
				// the value used before the increment.
				trackIdx2++;
			}
		}
		
		return trackIdx2;
	}
	
	/**
	 * Writes the movie header and then the tracks in a fixed order. Numbering carries over between
	 * groups, so 1 video, 2 audio and 1 data track get ids 1, 2, 3 and 4.
	 */
	public static void writeMOOVAtom(RandomAccessFile fileOut, QTWriterContext context) 
	{
		try
		{
			int trackIdx = 0;
			
			// write moov
			writeStartMOOV(fileOut, context);
						
			// write movie header atom
			writeAtomMVHD(fileOut, context);
			
			// video, then audio, then other tracks
			trackIdx = writeTracks(trackIdx,fileOut,context,QTWriterContextTrack.TRACK_VIDEO);
			trackIdx = writeTracks(trackIdx,fileOut,context,QTWriterContextTrack.TRACK_AUDIO);
			// The returned index is not needed after the last group.
			writeTracks(trackIdx,fileOut,context,QTWriterContextTrack.TRACK_DATA);
			
			// write stop moov
			writeStopMOOV(fileOut, context);
			
			// version 1 (64 bit) atoms were written
			if(context.getHighestAtomVersion() >= 1)
			{
				// Any atom written as version 1 by writeAtomMVHD, writeAtomTKHD or writeAtomMDHD,
				// in this or an earlier call, triggers this warning; the file is still written.
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.subSequence(23-63,"") + context.getOutPath() + Base64.subSequence(-7-57,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 23*49) + context.getOutPath() + Base64.subSequence(41*27,"")+ e.toString());
		}
	}
	
	/**
	 * Drops the packet's first byte and lets the new config parse the rest as an MP3 frame, then
	 * adds the config and sets the sample type. An empty array makes the new array's length
	 * negative; that exception is caught and logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte [] tmp,QTWriterContextTrack contextTrack)
	{
		try
		{
			byte [] audioData = new byte[tmp.length-1];
			System.arraycopy(tmp,1,audioData,0,audioData.length);
			
			QTWriterContextTrackCodecConfig codecCinfiguration = new QTWriterContextTrackCodecConfig();
			codecCinfiguration.extractAudioDataFromMP3Frame(audioData);
			contextTrack.addCodecConfig(codecCinfiguration);
			contextTrack.setSampleType(QTWriterContextTrack.SAMPLE_MP3);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 50-16) + codecCinfiguration.getAudioSampleRate() + Base64.subSequence(63-15,"") + codecCinfiguration.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 93/31) + contextTrack.getContext().getOutPath()+ Base64.subSequence(1209/197,"")+ e.toString());
		} 	
	}
	
	/**
	 * Shortcut that passes a null packet, so the config packet is fetched from the stream at
	 * currentTime.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long currentTime)
	{
		extractAACCodecInfoFromStream(stream, contextTrack, currentTime, null);
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long currentTime, AMFPacket tmpPacket)
	{
		try
		{
			AMFPacket decodeSpecificPacket = tmpPacket;
			if(decodeSpecificPacket == null)
				decodeSpecificPacket = stream.getAudioCodecConfigPacket(currentTime);
			// Packets shorter than 4 bytes are ignored, leaving the track unchanged.
			if(decodeSpecificPacket == null || decodeSpecificPacket.getSize() < 4)
				return;
			
			byte [] tmp = decodeSpecificPacket.getData();
			
			// Skips the first 2 bytes. Example: a 4-byte packet leaves 2 bytes, whose length sets
			// the descriptor sizes in writeAtomSTSD.
			byte [] audioData = new byte[tmp.length-2];
			System.arraycopy(tmp,2,audioData,0,audioData.length);

			QTWriterContextTrackCodecConfig codecCinfiguration = new QTWriterContextTrackCodecConfig();
			codecCinfiguration.setAACCodecConfig(audioData);
			contextTrack.addCodecConfig(codecCinfiguration);
			
			contextTrack.setSampleType(QTWriterContextTrack.SAMPLE_AAC);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", 12+45) + codecCinfiguration.getAudioSampleRate() + JSON.regionMatches("", 126-26) + codecCinfiguration.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(888/201, "")+ contextTrack.getContext().getOutPath() + Base64.subSequence(13*43,"")+ e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the packet's first byte and lets the config parse the rest as a Speex frame; an empty
	 * array fails with a caught, logged exception.
	 */
	public static void extractSpeexCodecInfoFromPacket(byte [] tmp,QTWriterContextTrack contextTrack)
	{
		try
		{
			byte [] audioData = new byte[tmp.length-1];
			System.arraycopy(tmp,1,audioData,0,audioData.length);
			
			QTWriterContextTrackCodecConfig codecCinfiguration = new QTWriterContextTrackCodecConfig();
			codecCinfiguration.extractAudioDataFromSpeexFrame(audioData);
			contextTrack.addCodecConfig(codecCinfiguration);
			contextTrack.setSampleType(QTWriterContextTrack.SAMPLE_SPEEX);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.regionMatches("", -39+93) + codecCinfiguration.getAudioSampleRate() + Base64.subSequence(1008/242,"") + codecCinfiguration.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 35*35) + contextTrack.getContext().getOutPath() + JSON.regionMatches("", 24-(-3)) + e.toString());
		}
	}
	
	/**
	 * Shortcut that passes a null packet, so the config packet is fetched from the stream at
	 * currentTime.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long currentTime)
	{
		extractH264CodecInfoFromStream(stream, contextTrack, currentTime, null);
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack contextTrack, long currentTime, AMFPacket tmpPacket)
	{
		try
		{
			AMFPacket decodeSpecificPacket = tmpPacket;
			if(decodeSpecificPacket == null)
				decodeSpecificPacket = stream.getVideoCodecConfigPacket(currentTime);

			// Packets shorter than 5 bytes are ignored, leaving the track unchanged.
			if(decodeSpecificPacket == null || decodeSpecificPacket.getSize() < 5)
				return;
			
			byte [] tmp = decodeSpecificPacket.getData();
			
			// Skips the first 5 bytes. Example: a 40-byte packet leaves 35 bytes, which
			// writeAtomSTSD places in the codec atom of the sample entry.
			byte [] videoData = new byte[tmp.length-5];
			System.arraycopy(tmp,5,videoData,0,videoData.length);
			
			QTWriterContextTrackCodecConfig codecCinfiguration = new QTWriterContextTrackCodecConfig();
			codecCinfiguration.setH264CodecConfig(videoData);
			contextTrack.addCodecConfig(codecCinfiguration);
			
			contextTrack.setSampleType(QTWriterContextTrack.SAMPLE_H264);
			
			// The parsed info is used only for the debug log; a null result is skipped.
			H264CodecConfigInfo h264info = codecCinfiguration.getH264CodecConfigInfo();
			if(h264info != null){
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(23-11,"") + h264info.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.regionMatches("", 889/159)+ contextTrack.getContext().getOutPath() + JSON.regionMatches("", 21-19) + e.toString());
		}
	}
}
