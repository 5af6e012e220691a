/*
 * Parses a QuickTime/MP4-style box tree from a random-access reader into QTAtom model objects.
 * parseQTMediaContainer walks the top-level boxes and hands the movie box to parseAtommoov, which
 * descends through parseAtomtrak, parseAtommdia, parseAtomminf and parseAtomstbl. It hands each
 * fragment box to parseAtommoof, which passes each track fragment to parseAtomtraf. Every parser
 * gets a header already read by readAtomHeader, starts with the reader at that box's payload, and
 * must leave the reader at the end of the box so the caller's loop can read the next sibling
 * header. A shared QTParseContext carries the track-selection switches, the running track index,
 * the optional index reader for paged sample tables, and a reference count. Track and protection
 * lookups during fragment parsing only find data when the movie box was parsed earlier in the
 * file.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only constants and static parsers, so no instance state is shared between calls; all parse
 * state lives in the arguments and in QTParseContext.
 */
public class QTUtils {
    public static final boolean debug = false;
    
    /**
     * Length in bytes of the key identifiers read from fragment protection boxes and from track
     * protection scheme data; both read sites allocate arrays of this size.
     */
    public static final int PLAYREADY_KEYIDSIZE = 16;
    /**
     * Compared with the 16 bytes read after the nested header in parseAtomsinf; algorithm id, IV
     * size and key id are read only on a match.
     */
    public static final byte[] UUID_TRACKBOX = {};
    
    /**
     * Compared with the 16-byte user type of boxes inside a track fragment; a match makes
     * parseAtomtraf build a PlayReadySampleIndex.
     */
    public static final byte[] UUID_FRAGBOX = {};
    
    /**
     * Compared with the 16-byte user type of boxes directly under the movie box; a match makes
     * parseAtommoov read a system id and extra data into PlayReadyMediaInfo.
     */
    public static final byte[] UUID_PROTECTIONBOX = {};
	
	public QTUtils()
	{
	}

	/**
	 * Moves the reader forward by length bytes from its current pointer. A failed seek is printed
	 * to standard output and swallowed, so the caller carries on from wherever the pointer was
	 * left.
	 */
	public static void skipBytesLong(IRandomAccessReader reader,long length)
	{
		try {
			reader.seek(reader.getFilePointer()+length);
		}catch(Exception e) {
			System.out.println(Base64.subSequence(798/124, "")+e.toString()); //$NON-NLS-1$
		}		
	}
	
	/**
	 * Same relative skip for a RandomAccessFile; RandomAccessFile.seek accepts positions past end
	 * of file, so overshooting a truncated file only surfaces at the next read.
	 */
	public static void skipBytesLong(RandomAccessFile file,long length)
	{
		try {
			file.seek(file.getFilePointer()+length);
		}catch(Exception e) {
			System.out.println(JSON.regionMatches("", 53-(-30))+e.toString()); //$NON-NLS-1$
		}		
	}
	
	/**
	 * Reads one box header at the current pointer: a 32-bit size, a four-byte type and, when the
	 * size field is 1, a 64-bit size that replaces it. The QTAtom gets the header's absolute
	 * start, the total size and the header length (8, or 16 with the extended size), and the
	 * pointer is left on the first payload byte. Example: size field 1 followed by an 8-byte value
	 * of 0x100000000 gives size 4294967296 and header length 16.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader reader)
		throws Exception
	{
		int idx = 0;

		try {
			QTAtom atom;
			long startPos = reader.getFilePointer();

			byte[] atomLenBuf = new byte[4];

			// The same 4-byte buffer is reused for the size field and then for the type.
			reader.read(atomLenBuf, 0, 4);

			long atomLen = BufferUtils.byteArrayToLong(atomLenBuf, 0, 4);

			idx += 4;

			reader.read(atomLenBuf, 0, 4);
			idx += 4;

			String atomType = new String(atomLenBuf, Base64.subSequence(793/124, ""));

			// a length of 1 means a 64 bit length follows the type
			if (atomLen == 1) {
				byte[] buf8 = new byte[8];
				reader.read(buf8, 0, 8);
				atomLen = BufferUtils.byteArrayToLong(buf8, 0, 8);
				idx += 8;
			}

			atom = new QTAtom(atomType, startPos, atomLen, idx);

			return atom;
		} catch (Exception e) {
		    throw e;
		}
	}
	
	/**
	 * RandomAccessFile version of the header reader; readFully throws EOFException when fewer
	 * bytes remain instead of returning a short read.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile file)
	throws Exception
	{
		int idx = 0;

		try {
			QTAtom atom;
			long startPos = file.getFilePointer();

			byte[] atomLenBuf = new byte[4];

			file.readFully(atomLenBuf, 0, 4);

			long atomLen = BufferUtils.byteArrayToLong(atomLenBuf, 0, 4);

			idx += 4;

			file.readFully(atomLenBuf, 0, 4);
			idx += 4;

			String atomType = new String(atomLenBuf, JSON.regionMatches("", 890/239));

			// a length of 1 means a 64 bit length follows the type
			if (atomLen == 1) {
				byte[] buf8 = new byte[8];
				file.readFully(buf8, 0, 8);
				atomLen = BufferUtils.byteArrayToLong(buf8, 0, 8);
				idx += 8;
			}

			atom = new QTAtom(atomType, startPos, atomLen, idx);

			return atom;
		} catch (Exception e) {
		    throw e;
		}
	}

	/**
	 * Reads top-level boxes from the current pointer until totalBytes are accounted for. It sends
	 * the movie box to parseAtommoov and each fragment box to parseAtommoof, pairing fragments
	 * with media data boxes as it goes. It throws when no movie box was found and flushes the
	 * container before returning it. readPos counts bytes from the starting pointer, not absolute
	 * offsets.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader reader,long totalBytes,QTParseContext context)
	throws Exception
	{
		try {
			QTMediaContainer mediaContainer = new QTMediaContainer(JSON.regionMatches("", 361/97), reader.getFilePointer(),totalBytes,0);
			QTAtom atom = null;
			QTAtommoof moofAtom = null;
			
			// bMoovFlag is set once a movie box is parsed and is required at the end; bMdatFlag is
			// set at the first fragment so the pairing decision below is taken only once.
			boolean bMoovFlag = false;
			boolean bMdatFlag = false;
			boolean bMdatBeforeMoof = false;
			// Stays -1 until a media data box is seen, then holds the payload start of the latest
			// one.
			long mdatOffset = -1;
			
			long readPos;
			long startPos = readPos=0;

			// Read initial header data
			while ((startPos = readPos) < totalBytes) {
				// Fewer than 8 bytes cannot hold a box header, so trailing bytes end the scan
				// instead of failing a header read.
				if(totalBytes-readPos < 8)
					break;
				
				atom = readAtomHeader(reader);

				if (atom == null) {
					break;
				}
				else if (atom.isType(Base64.subSequence(71+23, ""))) {//$NON-NLS-1$
					bMoovFlag = true;

					QTAtommoov atommoov = parseAtommoov(reader, atom, context);
					mediaContainer.setMoovAtom(atommoov);
				}
				else if(atom.isType(Base64.subSequence(44+103, ""))) { //$NON-NLS-1$
					// moofAtom keeps the last parsed fragment so that a following media data box
					// can be attached to it.
					moofAtom = parseAtommoof(reader, atom, context, mediaContainer);
					// Decided at the first fragment only. If a media data box came earlier, each
					// fragment is paired with the media data before it; otherwise each media data
					// box is paired with the fragment before it. Example: movie box, fragment,
					// media data, fragment, media data gives false, so each media data box calls
					// setMdatFileOffset on the fragment just parsed.
					if(bMdatFlag == false) {
						bMdatBeforeMoof = mdatOffset >= 0;
					}
					bMdatFlag = true;
					
					if(bMdatBeforeMoof && moofAtom != null) {
						moofAtom.setMdatFileOffset(mdatOffset, mediaContainer);
					}
					
					mediaContainer.setFragmented(true);
				}
				else if (atom.isType(JSON.regionMatches("", 98-69))) { //$NON-NLS-1$
					// Pointer after the header, so this is the payload start of the media data
					// box; the payload itself is skipped, never read.
					mdatOffset = reader.getFilePointer();
					
					if(bMdatBeforeMoof == false && moofAtom != null) {

						moofAtom.setMdatFileOffset(mdatOffset, mediaContainer);
					}
					
					skipBytesLong(reader, atom.getDataSize());
					
				} else {
					skipBytesLong(reader, atom.getDataSize());
				}

				// Advances by the full box size including its header. A zero size leaves readPos
				// equal to startPos and throws, so a malformed header cannot loop on the same
				// offset forever.
				readPos += atom.getSize();

				if(readPos <= startPos) {
					throw new Exception(Base64.subSequence(32+121, "")+atom.getSize());	 //$NON-NLS-1$
				}
			}

			// A file with fragments but no movie box is rejected here.
			if (!bMoovFlag) {
				throw new Exception(Base64.subSequence(120+30, "")); //$NON-NLS-1$
			}
			mediaContainer.flush();

			return mediaContainer;
		} catch (Exception e) {
		    throw e;	
		}
	}
	
	/**
	 * Scans the children of a user data box using 32-bit sizes only, counting consumed bytes in
	 * rdIdx against the payload size. One child type is walked and skipped entry by entry. A
	 * second is walked with its entries stored through setPaytType/setPaytStr or addHinfData, a
	 * third is read whole as a name string, and the rest are skipped. At the end the pointer is
	 * reset to the payload start and moved past the whole payload, so the caller sees the box
	 * fully consumed however the scan ended.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader reader, QTAtom udtaAtom,QTParseContext context)
	throws Exception
	{
		try {
			QTAtomudta udtaData = new QTAtomudta(udtaAtom);
			byte[] atomLenBuf = new byte[4];

			String atomType;
			long rdIdx = 0;
			int rdIdx2 = 0;
			
			long startMarker = reader.getFilePointer();
			long safetyPropertyMax = udtaAtom.getDataSize();

			while(rdIdx < safetyPropertyMax) {

				reader.read(atomLenBuf, 0, 4);
				rdIdx+=4;
	
				int atomLen = BufferUtils.byteArrayToInt(atomLenBuf);
	
				// A size of 4 or less cannot cover its own header, so the scan stops here; the
				// final seek still puts the pointer at the end of the box.
				if(atomLen <= 4) {
					break;
				}
	
				reader.read(atomLenBuf, 0, 4);
				rdIdx+=4;
	
				atomType = new String(atomLenBuf, Base64.subSequence(116-59, "")); //$NON-NLS-1$
	
				if (atomType.equals(JSON.regionMatches("", 24+98))) { //$NON-NLS-1$
				    
					rdIdx2=0;

					// rdIdx2 counts bytes of this child's payload; atomLen-8 leaves out the
					// child's own header.
					while(rdIdx2 < atomLen-8) {
						reader.read(atomLenBuf, 0, 4);
						rdIdx2+=4;
	
						int msiLen = BufferUtils.byteArrayToInt(atomLenBuf);
	
						reader.read(atomLenBuf, 0, 4);
						rdIdx2+=4;
	
						String msiAtomType = new String(atomLenBuf, JSON.regionMatches("", 18+63)); //$NON-NLS-1$
	
						// Each entry length is checked against the enclosing user data payload
						// size before it is used to skip.
						if(msiLen < 0 || msiLen > udtaAtom.getDataSize()) {
							throw new Exception(JSON.regionMatches("", 313/45)+msiLen+""+udtaAtom.getDataSize()); //$NON-NLS-1$ //$NON-NLS-2$
						}
	
						skipBytesLong(reader, msiLen-8);
						rdIdx2+=(msiLen-8);
					} 
					// rdIdx advances by the declared payload size once, not by the rdIdx2 total,
					// so the outer count stays tied to the child's size field.
					rdIdx+=(atomLen-8);
				} else if (atomType.equals(Base64.subSequence(-17-(-36), ""))) { //$NON-NLS-1$
					rdIdx2=0;

					while(rdIdx2 < atomLen-8) {
						reader.read(atomLenBuf, 0, 4);
						rdIdx2+=4;
						
						int hinfLen = BufferUtils.byteArrayToInt(atomLenBuf);
	
						reader.read(atomLenBuf, 0, 4);
						rdIdx2+=4;
	
						String hinfAtomTypeStr = new String(atomLenBuf, JSON.regionMatches("", 1589/229)); //$NON-NLS-1$

						if(hinfLen < 0 || hinfLen > udtaAtom.getDataSize()) {
							throw new Exception(JSON.regionMatches("", -30-35)+hinfAtomTypeStr+JSON.regionMatches("", 54+124)+hinfLen+""+udtaAtom.getDataSize()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						
						// For this entry type the payload is a 4-byte value, one more byte, then a
						// string filling the rest, so 8 header + 4 + 1 = 13 bytes come before the
						// string. Example: hinfLen 29 gives a 16-byte string.
						if(hinfAtomTypeStr.equals(Base64.subSequence(27*53, ""))) //$NON-NLS-1$
						{
							reader.read(atomLenBuf, 0, 4);
							rdIdx2+=4;
							int payt = BufferUtils.byteArrayToInt(atomLenBuf);
							
							reader.read(atomLenBuf, 0, 1);
							rdIdx2+=1;
							
							byte[] stringBuf = new byte[hinfLen-13];
							reader.read(stringBuf, 0, hinfLen-13);
							rdIdx2+=(hinfLen-13);
							
							String paytStr = new String(stringBuf, JSON.regionMatches("", 1342/202));

							udtaData.setPaytType(payt);
							udtaData.setPaytStr(paytStr);
						}
						else
						{
							if(hinfLen < 0 || hinfLen > udtaAtom.getDataSize()) {
								throw new Exception(Base64.subSequence(-56-54, "")+hinfAtomTypeStr+JSON.regionMatches("", 33*11)+hinfLen+""+udtaAtom.getDataSize()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
							
							// Other entries are stored raw under their type; the payload is
							// hinfLen minus the 8-byte header.
							byte[] stringBuf = new byte[hinfLen-8];
							reader.read(stringBuf, 0, hinfLen-8);
							rdIdx2+=(hinfLen-8);
							
							udtaData.addHinfData(hinfAtomTypeStr,stringBuf);
							
							if(hinfAtomTypeStr.equals(JSON.regionMatches("", 14-(-3)))) //$NON-NLS-1$
							{
								int hinTime1 = BufferUtils.byteArrayToInt(stringBuf);
								int hinTime2 = BufferUtils.byteArrayToInt(stringBuf, 4);
							}
							else if(hinfLen-8 == 4)
							{
								int hinVal1 = BufferUtils.byteArrayToInt(stringBuf);
							}
							else if(hinfLen-8 == 8)
							{
								long hinVal1 = BufferUtils.byteArrayToLong(stringBuf, 0,8);
							}
							
						}
					}
					rdIdx+=(atomLen-8);
				} else if (atomType.equals(JSON.regionMatches("", 20+36))) { //$NON-NLS-1$
					// Name child: all payload bytes become the string passed to setName.
					byte[] stringBuf = new byte[atomLen-8];
					reader.read(stringBuf, 0, atomLen-8);
					rdIdx+=(atomLen-8);
					
					String atomStr = new String(stringBuf, JSON.regionMatches("", 58+85)); //$NON-NLS-1$
					udtaData.setName(atomStr);
				} else {
					skipBytesLong(reader, atomLen-8);
					rdIdx+=(atomLen-8);
				}

			} //while

			// Repositioning from startMarker does not depend on how far the loops actually read.
			reader.seek(startMarker);
			skipBytesLong(reader, udtaAtom.getDataSize());
			
			return udtaData;
		} catch (Exception e) {
		    throw e;
		}
	} //readAtomudta
	
	/**
	 * Records the fragment's payload offset (the pointer just after its header) and walks its
	 * children, handing each track fragment to parseAtomtraf together with this fragment and the
	 * container; other children are skipped. parseAtomtraf later uses the stored offset as the
	 * default base for run data offsets.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader reader,QTAtom atommoofAtom, QTParseContext context,QTMediaContainer mediaContainer)
	throws Exception
	{
		try {
			QTAtom atom;
			long startMarker = reader.getFilePointer();

			QTAtommoof moofAtomData = new QTAtommoof(atommoofAtom);
			moofAtomData.setMoofFileOffset(startMarker);
			
			long startPos;
			long readPos = 0;

			long safetyPropertyMax = atommoofAtom.getDataSize();
			
			while ((startPos = readPos) < safetyPropertyMax) {

				atom = readAtomHeader(reader);
				if (atom == null)
					break;

				if (atom.isType(Base64.subSequence(32-31, ""))) { //$NON-NLS-1$
					// Track fragment
					parseAtomtraf(reader, atom, context, moofAtomData, mediaContainer);

				} else if (atom.isType(Base64.subSequence(32-(-44), ""))) { //$NON-NLS-1$
					// Movie Fragment Header
					skipBytesLong(reader, atom.getDataSize());

				} else {
					skipBytesLong(reader, atom.getDataSize());
				}

				readPos += atom.getSize();

				if(readPos <= startPos) {
					throw new Exception(JSON.regionMatches("", -43-32)+atom.getSize());	 //$NON-NLS-1$
				}
			}

			return moofAtomData;
		} catch (Exception e) {
		    throw e;
		}
	} //readAtommoof
	
	/**
	 * Wraps the header in a QTAtommfhd without decoding any payload field; the pointer is only
	 * moved past the payload.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader reader,QTAtom atommfhdAtom,QTParseContext context)
	throws Exception
	{
		try {
			QTAtommfhd mfhdData = new QTAtommfhd(atommfhdAtom);
			byte[] atomLenBuf = new byte[4];
	
			long safetyPropertyMax = atommfhdAtom.getDataSize();
			
			reader.seek(reader.getFilePointer());
			skipBytesLong(reader,atommfhdAtom.getDataSize());
			return mfhdData;
		} catch (Exception e) {
		    throw e;
		}
	} //readAtommfhd
	
	/**
	 * Walks one track fragment's children. The header branch decodes the fragment header and binds
	 * mfhdData (per fragment, per track) and trakData (container-wide, per track). The run and
	 * dependency branches append durations, sizes, sync samples, composition offsets, chunks and
	 * chunk offsets to trakData. The user-type branch registers a protection sample index with the
	 * track. The run and dependency branches use mfhdData and trakData, so the header child must
	 * come earlier in the same fragment.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader reader,QTAtom atomtrafAtom, QTParseContext context,QTAtommoof atommoof,QTMediaContainer mediaContainer)
	throws Exception
	{
		try {
			QTAtomtraf trafAtomData = new QTAtomtraf(atomtrafAtom);
			QTAtom atom;
			byte[] atomLenBuf = new byte[4];
			long startMarker;
			long readPos = 0;
			long startPos;
			
			int tfflags = 0;
			int trackId = 0;
			int sampleCount = 0;
	
			QTFragmentMfhdData mfhdData = null;
			QTFragmentTrakData trakData = null;
			QTAtommoov moovAtom = null;
			QTAtomtrak trakAtom = null;
			QTAtomstbl stblAtom = null;
	
			long safetyPropertyMax = atomtrafAtom.getDataSize();
	
			while ((startPos = readPos) < safetyPropertyMax) {
	
				atom = readAtomHeader(reader);
				if (atom == null)
					break;
	
				// Payload start of this child. Branches that read fields seek back here and skip
				// the full payload, so partial decoding never misaligns the next header.
				startMarker = reader.getFilePointer();
				
				if (atom.isType(JSON.regionMatches("", 9+93))) {	//$NON-NLS-1$
	
					// version flags
					reader.read(atomLenBuf, 0, 4);
					// Bytes 1 to 3 of the word are the 24-bit flags; byte 0 is the version and is
					// not used.
					tfflags = BufferUtils.byteArrayToInt(atomLenBuf,1,3);
					
					// track id
					reader.read(atomLenBuf, 0, 4);
					trackId = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
	
					mfhdData = atommoof.getFragmentTrakData(trackId);
					trakData = mediaContainer.getFragmentTrakData(trackId);
					// Sample numbering for this fragment starts at the track's running total from
					// all earlier fragments. The run branch raises that total, so it must be
					// captured here first. Example: after two fragments of 48 samples each,
					// samples here start at 96.
					mfhdData.startSampleOffset = trakData.getCurrentSample();
					
					moovAtom = mediaContainer.getMoovAtom();
					// Stays null when no movie box was parsed or the track id is unknown;
					// protection defaults then cannot be taken from the sample table.
					if(moovAtom != null) {
						trakAtom = moovAtom.getTrackById(trackId);
						if(trakAtom != null) {
							stblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
						}
					}
	
					// base data offset
					if((tfflags & 0x01) == 0x01) {
						byte[] buf8 = new byte[8];
						reader.read(buf8, 0, 8);
						// All 8 bytes form the explicit base data offset; when the bit is clear
						// the field keeps whatever mfhdData already holds.
						mfhdData.base_data_offset = BufferUtils.byteArrayToLong(buf8);
					}
	
					// sample descriptor index
					if((tfflags & 0x02) == 0x02) {
						reader.read(atomLenBuf, 0, 4);
						mfhdData.sample_description_index = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
					}
	
					// default sample duration
					if((tfflags & 0x08) == 0x08) {
						reader.read(atomLenBuf, 0, 4);
						mfhdData.default_sample_duration = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
					}
	
					// default sample size
					if((tfflags & 0x10) == 0x10) {
						reader.read(atomLenBuf, 0, 4);
						mfhdData.default_sample_size = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
					}
	
					// default sample flags
					if((tfflags & 0x20) == 0x20) {
						reader.read(atomLenBuf, 0, 4);
						mfhdData.default_sample_flags = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
					}
	
					reader.seek(startMarker);
					skipBytesLong(reader,atom.getDataSize());
				}
				else if (atom.isType(JSON.regionMatches("", -5-(-29)))) { //$NON-NLS-1$
					
					int tok = 0;
					
					long sampleOffset = 0;
					
					// trun - Track fragment run
					
					// version flags
					reader.read(atomLenBuf, 0, 4);
					// Run flags are again the low 24 bits after the version byte.
					int trunflags = BufferUtils.byteArrayToInt(atomLenBuf,1,3);
	
					// sample count
					reader.read(atomLenBuf, 0, 4);
					sampleCount = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
					
					// The track's running sample total moves forward before the entries are read;
					// startSampleOffset was captured earlier and is not affected.
					trakData.incCurrentSample(sampleCount);
	
					// data offset
					if ((trunflags & 0x001) == 0x001) {
						reader.read(atomLenBuf, 0, 4);
						// The signed 32-bit data offset is widened to long, so a negative offset
						// stays negative.
						sampleOffset = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
					}
					
					// first sample flags
					if ((trunflags & 0x004) == 0x004) {
						reader.read(atomLenBuf, 0, 4);
						tok = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
					}
	
					// Header: tr_flags
					// 0x000001 data-offset-present
					// 0x000004 first-sample-flag-present
					// 0x000100 sample-duration-present
					// 0x000200 sample-size-present
					// 0x000400 sample-flags-present
					// 0x000800 sample-composition-time-offsets-present
	
					// Sample Table
					int sampleDuration;
					// One entry per sample. Each field falls back to the fragment header default
					// when its per-sample flag is clear, and every sample adds exactly one
					// duration, one size and one composition offset to trakData, keeping those
					// lists aligned.
					for (int i = 0; i < sampleCount; i++) {
						sampleDuration = mfhdData.default_sample_duration;
						if ((trunflags & 0x100) == 0x100) {
							reader.read(atomLenBuf, 0, 4);
							sampleDuration = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
						}
						trakData.addTimeToSample(sampleDuration);
						
						int sampleSize = mfhdData.default_sample_size; 
						if ((trunflags & 0x200) == 0x200) {
							reader.read(atomLenBuf, 0, 4);
							sampleSize = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
						}
						trakData.addSampleSize(sampleSize);
	
						int flags = mfhdData.default_sample_flags; 
						
						// The first-sample flags replace the default for sample 0 only; a
						// per-sample flags field read just below overrides both.
						if (i == 0 && (trunflags & 0x004) == 0x004) {
							flags = tok;
						} 
						
						if ((trunflags & 0x400) == 0x400) {
							reader.read(atomLenBuf, 0, 4);
							flags = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
						}
						
						// Bits 24-25 of the sample flags hold the dependency value, and 2 means
						// the sample depends on no other, so it is recorded as a sync sample.
						// Example: 0x02000000 gives 2 (sync) and 0x01010000 gives 1 (not sync).
						// The index adds samples from earlier runs of this fragment
						// (trunSampleOffset) to the fragment start.
						if(((flags >> 24) & 3) == 0x02) {
							// sync sample
							trakData.addSyncSample(mfhdData.startSampleOffset+mfhdData.trunSampleOffset+i);
						}
	
						int compositionTimeOffset = 0;
						if ((trunflags & 0x800) == 0x800) {
							reader.read(atomLenBuf, 0, 4);
							compositionTimeOffset = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
						} 
						// Zero is recorded when offsets are absent so the list keeps one entry per
						// sample.
						trakData.addCTTS(compositionTimeOffset);
					}
					// Each run becomes one chunk of sampleCount samples; trunSampleOffset carries
					// the count into the next run's sync-sample numbering.
					mfhdData.trunSampleOffset += sampleCount;
					trakData.addChunk(sampleCount,mfhdData.sample_description_index);
					
					long baseDataOffset = mfhdData.base_data_offset;

					// With no explicit base, a positive data offset counts from the fragment box
					// start. The stored fragment offset points just past its 8-byte header, hence
					// minus 8. Example: fragment at 1000, stored offset 1008, data offset 620,
					// chunk at 1620.
					if (sampleOffset > 0 && baseDataOffset <= 0) {
						baseDataOffset = atommoof.getMoofFileOffset()-8;
					}
					
					if(baseDataOffset+sampleOffset > 0) {
						long mediaOffset = baseDataOffset+sampleOffset;
						trakData.addChunkFileOffset(mediaOffset);
					} else {
						// There is no usable offset yet, so the flag is set on mfhdData instead of
						// adding a chunk offset.
						mfhdData.doFileoffset = true;	
					}
					
					reader.seek(startMarker);
					skipBytesLong(reader,atom.getDataSize());
				}
				else if (atom.isType(Base64.subSequence(109-94, ""))) { //$NON-NLS-1$
					// Per-sample dependency bytes follow a 4-byte version/flags word. They are
					// used only when this track is the container's first video track, or when the
					// track cannot be looked up.
					int sampleDependencyFlag;
					boolean isVideo = true;

					reader.read(atomLenBuf, 0, 4);

					moovAtom = mediaContainer.getMoovAtom();
					if(moovAtom != null) {
						// The track is looked up by list position trakId minus 1; isVideo stays
						// true when no movie box or no track is found.
						QTAtomtrak trackAtom = moovAtom.getTrak(mfhdData.trakId-1);
						if(trackAtom != null) {
							isVideo = trackAtom.equals(moovAtom.getVideoTrack(0));
						}
					}
					
					if(isVideo) {
						// Every payload byte after the version/flags word is one sample's entry,
						// so the count comes from the box size rather than from a field.
						sampleCount = (int)atom.getDataSize()-4;
						
						byte buf[] = new byte[sampleCount];
						reader.read(buf, 0, sampleCount);
						
						for(int x=0;x<sampleCount;x++) {
							// Bits 4-5 of each byte carry the dependency value, and 2 marks a sync
							// sample. Example: 0x20 gives 2 (sync) and 0x18 gives 1. These indices
							// are offset only by startSampleOffset, not by earlier runs.
							sampleDependencyFlag = (buf[x] >> 4) & 3;
							if(sampleDependencyFlag == 0x02) {
								trakData.addSyncSample(mfhdData.startSampleOffset+x);
							}
						}
					}
					
					reader.seek(startMarker);
					skipBytesLong(reader,atom.getDataSize());
				}
				else if (atom.isType(Base64.subSequence(6+8, ""))) { //$NON-NLS-1$
					
					int flags = 0;
					
					long startPos3;

					// uuid - user defined data
					byte[] userUUID = new byte[4 * 4];
					
					// The 16-byte user type is followed by a version byte and 24-bit flags.
					reader.read(userUUID, 0, 16);
					
					// version
					reader.read(atomLenBuf, 0, 1);
					
					// flags
					reader.read(atomLenBuf, 0, 3);
					flags = BufferUtils.byteArrayToInt(atomLenBuf,0,3);
					
					if(Arrays.equals(UUID_FRAGBOX, userUUID))
					{
						PlayReadySampleIndex trackIndex = new PlayReadySampleIndex();
						trackIndex.setFlags(flags);
						
						// Flag bit 0 means the box carries its own algorithm id (24 bits), IV size
						// (8 bits) and 16-byte key id. Otherwise these come from the track's
						// protection info in the movie box, if there is any.
						if((flags&0x1)==0x1)
						{
							reader.read(atomLenBuf, 0, 3);
							int algId = BufferUtils.byteArrayToInt(atomLenBuf,0,3);

							reader.read(atomLenBuf, 0, 1);
							int keyLen = BufferUtils.byteArrayToInt(atomLenBuf,0,1);
							
							byte[] fragKeyId = new byte[PLAYREADY_KEYIDSIZE];
							reader.read(fragKeyId, 0, fragKeyId.length);
							
							trackIndex.setAlgorithmID(algId);
							trackIndex.setIvSize(keyLen);
							trackIndex.setKeyID(fragKeyId);
							trackIndex.setLocalKeyId(true);
							
						}
						else if(stblAtom != null)
						{
							PlayReadyTrackInfo playReadyTrackInfo = stblAtom.getPlayReadyTrackInfo();
							if(playReadyTrackInfo != null)
							{
								trackIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
								trackIndex.setIvSize(playReadyTrackInfo.getIvSize());
								trackIndex.setKeyID(playReadyTrackInfo.getKeyID());
							}
							
						}
						
						// sample count
						reader.read(atomLenBuf, 0, 4);						
						
						// Records where the per-sample entries begin and how many payload bytes
						// remain from there, so the entries can be located without being read
						// here. Example: without the override, 16+1+3+4 = 24 bytes were consumed,
						// so a 1024-byte payload leaves 1000.
						startPos3 = reader.getFilePointer();
						int totalInfoBytes = (int)(atom.getDataSize()-(startPos3-startMarker));
						trackIndex.setFilePos(startPos3);

						trackIndex.setSize(totalInfoBytes);
						
						// Registered under the fragment's first sample number. Without a matching
						// movie track the index is not stored and the reference count is
						// unchanged.
						if(trakAtom != null)
						{
							trakAtom.addPlayReadyIndex(mfhdData.startSampleOffset,trackIndex);
							context.incIndexRefCount();
						}
					}

					reader.seek(startMarker);
					skipBytesLong(reader,atom.getDataSize());
				} else {
					skipBytesLong(reader,atom.getDataSize());
				}
	
				readPos += atom.getSize();
	
				if(readPos <= startPos) {
					throw new Exception(Base64.subSequence(343/59, "")+atom.getSize()); //$NON-NLS-1$
				}
			}
	
			return trafAtomData;
		} catch (Exception e) {
		    throw e;
		}
	} //readAtomtraf
	
	/**
	 * Walks the movie box children. Each track is parsed in full, then kept or replaced by null
	 * according to the context's audio and video switches. User data and one user-type protection
	 * box are read, and others are skipped. Tracks are registered by id inside parseAtomtrak, so a
	 * track replaced by null here can still be found by getTrackById.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader reader,QTAtom atommoovAtom,QTParseContext context)
	throws Exception
	{
		try
		{
			QTAtom atom;
			QTAtommoov moovAtomData = new QTAtommoov(atommoovAtom);
	
			long startMarker=0L,startPos;
			long safetyPropertyMax=0L,readPos;
	
			safetyPropertyMax = atommoovAtom.getDataSize();
			readPos = 0;
	
			while (readPos < safetyPropertyMax) {
				startPos = readPos;
	
				atom = readAtomHeader(reader);
				if (atom == null)
				{
					break;
				}
	
				startMarker = reader.getFilePointer();
	
				if (atom.isType(Base64.subSequence(61*53, ""))) { //$NON-NLS-1$
					// Track definition
					QTAtomtrak trakAtom = parseAtomtrak(reader, moovAtomData, atom,context);// trak
					
					// Tracks that are neither audio nor video are always added.
					if(trakAtom.isAudio())
					{
						if(context.isParseAudioTrack())
							moovAtomData.addTrak(trakAtom);
						else
							moovAtomData.addTrak(null);
					}
					else if(trakAtom.isVideo())
					{
						if(context.isParseVideoTrack())
							moovAtomData.addTrak(trakAtom);
						else
							moovAtomData.addTrak(null);
					}
					else
					{
						moovAtomData.addTrak(trakAtom);
					}
				}
				else if (atom.isType(Base64.subSequence(1560/239, ""))) { //$NON-NLS-1$
					QTAtomudta udtaAtom = parseAtomudta(reader, atom,context);
					moovAtomData.setUdtaAtom(udtaAtom);
				}
				else if(atom.isType(Base64.subSequence(7*11, ""))) //$NON-NLS-1$
				{
					// User-type box: a 16-byte type plus 4 more bytes; only a match with
					// UUID_PROTECTIONBOX is decoded further.
					byte[] uuid = new byte[4 * 4];
					reader.read(uuid, 0, uuid.length);
					byte[] uuidSize = new byte[4];
					reader.read(uuidSize, 0, 4);
					
					if(Arrays.equals(uuid, UUID_PROTECTIONBOX))
					{
						byte[] sysid = new byte[4 * 4];
						reader.read(sysid, 0, sysid.length);
						reader.read(uuidSize, 0, 4);
						int extsize = BufferUtils.byteArrayToInt(uuidSize,0,4);

						// Bytes left in this box after what was read; the extra data is read only
						// when its declared size fits. Example: payload 100, consumed 16+4+16+4 =
						// 40, so an extsize up to 60 is read and 80 leaves it null.
						long extAvailable = atom.getDataSize()-(reader.getFilePointer()-startMarker);

						byte[] extdata = null;
						if(extsize > 0 && extsize <= extAvailable)
						{
							extdata = new byte[extsize];
							reader.read(extdata, 0, extsize);
						}

						PlayReadyMediaInfo playReadyInfo = new PlayReadyMediaInfo();
						playReadyInfo.setSystemId(sysid);
						playReadyInfo.setExtraData(extdata);
						moovAtomData.setPlayReadyInfo(playReadyInfo);
					}
					// Seeking back and skipping lands the pointer at the box end whatever the
					// branch read.
					reader.seek(startMarker);
					skipBytesLong(reader,atom.getDataSize());
				}
				else {
					skipBytesLong(reader, atom.getDataSize());
				}

				readPos += atom.getSize();

				if(readPos <= startPos) {
					throw new Exception(Base64.subSequence(363/60, "")+atom.getSize()); //$NON-NLS-1$
				}
			}

			return moovAtomData;
		} catch (Exception e) {
		    throw e;
		}
	}

	/**
	 * Walks a track box's children into a QTAtomtrak: media, user data, track header and edit
	 * boxes, with everything else skipped. Each called parser leaves the pointer at its child's
	 * end, which the loop relies on.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader reader,QTAtommoov moovAtom, QTAtom atomtrakAtom,QTParseContext context)
		throws Exception
	{
		try {
			QTAtomtrak trakAtomData = new QTAtomtrak(atomtrakAtom);
			QTAtom atom;
			QTAtomtkhd tkhdAtom;
			byte[] atomLenBuf = new byte[4];
			long startPos, readPos;

			long safetyPropertyMax = atomtrakAtom.getDataSize();

			readPos = 0;
			while ((startPos = readPos) < safetyPropertyMax) {

				atom = readAtomHeader(reader);
				if (atom == null)
					break;

				if (atom.isType(Base64.subSequence(15*29, ""))) { //$NON-NLS-1$
					QTAtommdia mdiaAtom  = parseAtommdia(reader, atom,context);
					trakAtomData.setMdiaAtom(mdiaAtom);
				}
				else if (atom.isType(Base64.subSequence(54-46, ""))) { //$NON-NLS-1$
					// Track user data
					QTAtomudta udtaAtom = parseAtomudta(reader, atom, context);
					trakAtomData.setUdtaAtom(udtaAtom);
				}
				else if (atom.isType(Base64.subSequence(811/197, ""))) { //$NON-NLS-1$
					tkhdAtom = parseAtomtkhd(reader, atom,context);
					trakAtomData.setTkhdAtom(tkhdAtom);
					// The header supplies the track id. The track also takes the next running
					// index from the context, shared across every track of the parse, and is
					// registered in the movie box by id.
					int trackID = (int)tkhdAtom.getTrackId();
					trakAtomData.setTrackId(trackID);
					trakAtomData.setTrackIndex(context.getAndIncTrackIndex());
					moovAtom.putTrack(trackID, trakAtomData);
				}
				else if (atom.isType(Base64.subSequence(5-(-39), ""))) { //$NON-NLS-1$
					// Edit list Atom
					parseAtomedts(reader, atom, trakAtomData, context);
				} else {
					// unknown - skip
					skipBytesLong(reader, atom.getDataSize());
				}

				readPos += atom.getSize();

				if(readPos <= startPos) {
					throw new Exception(Base64.subSequence(9+71, "")+atom.getSize()); //$NON-NLS-1$
				}
			}

			return trakAtomData;
		} catch (Exception e) {
		    throw e;
		}
	} //readAtomtrak


	/**
	 * Reads edit list entries into the track and skips other children. The finally block always
	 * repositions to the end of this box's payload, even when an exception is thrown, so the
	 * caller's loop stays aligned.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader reader,QTAtom atomedtsAtom, QTAtomtrak trakAtom,QTParseContext context)
		throws Exception
	{
		QTAtom atom;
		long startPos;
		long safetyPropertyMax = 0L,readPos;
		long startMarker = reader.getFilePointer();

		try {
			QTAtomedts edtsAtom = new QTAtomedts(atomedtsAtom);
			byte[] atomLenBuf = new byte[4];

			safetyPropertyMax = atomedtsAtom.getDataSize();
			readPos = 0;
			while ((startPos = readPos) < safetyPropertyMax) {
				
				atom = readAtomHeader(reader);
				if (atom == null)
					break;

				if (atom.isType(Base64.subSequence(-44-59, ""))) { //$NON-NLS-1$
					//edit list

					//read ver and flags - ignore
					reader.read(atomLenBuf, 0, 1);
					// Version and flags are read only to step past them.
					int version = atomLenBuf[0] & 0xFF;
					
					reader.read(atomLenBuf, 0, 3);
					int elemFlags = BufferUtils.byteArrayToInt(atomLenBuf, 0, 3);

					// Read element count
					reader.read(atomLenBuf, 0, 4);
					int elemCount = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
					
					// Each entry is 12 bytes: 32-bit duration, signed 32-bit media time, and a
					// 16.16 fixed-point rate. Example: 0x00010000 becomes 1.0 after dividing by
					// 65536.
					for (int i = 0; i < elemCount; i++) {
						QTEditListEntry editListEntry = new QTEditListEntry();
						reader.read(atomLenBuf, 0, 4);
						editListEntry.trackDuration = BufferUtils.byteArrayToLong(atomLenBuf, 0, 4);
						
						reader.read(atomLenBuf, 0, 4);
						editListEntry.mediaTime = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
						
						reader.read(atomLenBuf, 0, 4);
						editListEntry.mediaRate = (double)BufferUtils.byteArrayToInt(atomLenBuf, 0, 4) / 65536.0;
						
						trakAtom.addEditListEntry(editListEntry);
					}
				} else {
					skipBytesLong(reader, atom.getDataSize());
				}

				readPos += atom.getSize();

				if(readPos <= startPos) {
					throw new Exception(JSON.regionMatches("", 57*57)+atom.getSize()); //$NON-NLS-1$
				}
			}

			return edtsAtom;
		} catch (Exception e) {
		    throw e;
		} finally
		{
			reader.seek(startMarker);
			skipBytesLong(reader, atomedtsAtom.getDataSize());
		}
	}

	/**
	 * Decodes the track header fields into a QTAtomtkhd; with an empty payload nothing is read and
	 * the object keeps its defaults. The finally block resets to the payload start and skips the
	 * payload, so the pointer ends at the box end even on error.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader reader,QTAtom atomtkhdAtom, QTParseContext context)
		throws Exception
	{
		QTAtomtkhd tkhdAtom;

		long startMarker = reader.getFilePointer();
		try {

			tkhdAtom = new QTAtomtkhd(atomtkhdAtom);
			byte[] atomLenBuf = new byte[4];
			byte[] buf8 = new byte[8];

			if (0 < atomtkhdAtom.getDataSize()) {
				
				long trackID = 0;
				long duration = 0;
				long time1 = 0;
	
				// version & flags
				reader.read(atomLenBuf, 0, 1);
				int version = atomLenBuf[0] & 0xFF;
				
				reader.read(atomLenBuf, 0, 3);
				tkhdAtom.setFlags(BufferUtils.byteArrayToInt(atomLenBuf, 0, 3));
	
				// Version above 0 uses 64-bit creation and modification times and duration, and
				// version 0 uses 32-bit ones. The track id is 32-bit in both and is followed by 4
				// skipped bytes.
				if (version > 0) {
					reader.read(buf8, 0, 8);
					time1 = BufferUtils.byteArrayToLong(buf8, 0, 8);
					tkhdAtom.setCreationTime(time1);
					
					reader.read(buf8, 0, 8);
					time1 = BufferUtils.byteArrayToLong(buf8, 0, 8);
					tkhdAtom.setModificationTime(time1);
					
					reader.read(atomLenBuf, 0, 4);
	
					trackID = BufferUtils.byteArrayToLong(atomLenBuf, 0, 4);
					tkhdAtom.setTrackId(trackID);
	
					reader.seek(reader.getFilePointer() + 4);
	
					reader.read(buf8, 0, 8);
					duration = BufferUtils.byteArrayToLong(buf8, 0, 8);
					tkhdAtom.setDuration(duration);
				} else {
					reader.read(atomLenBuf, 0, 4);
					time1 = BufferUtils.byteArrayToLong(atomLenBuf, 0, 4);
					tkhdAtom.setCreationTime(time1);
					
					reader.read(atomLenBuf, 0, 4);
					time1 = BufferUtils.byteArrayToLong(atomLenBuf, 0, 4);
					tkhdAtom.setModificationTime(time1);
					
					reader.read(atomLenBuf, 0, 4);
					trackID = BufferUtils.byteArrayToLong(atomLenBuf, 0, 4);
					tkhdAtom.setTrackId(trackID);
					
					reader.seek(reader.getFilePointer() + 4); // 0 
					reader.read(atomLenBuf, 0, 4);
					duration = BufferUtils.byteArrayToLong(atomLenBuf, 0, 4);
					tkhdAtom.setDuration(duration);
				}
	
				// 8 more bytes are skipped before layer, alternate group and volume, 16 bits each.
				reader.seek(reader.getFilePointer() + 8); // 0 
	
				// layer
				reader.read(atomLenBuf, 0, 2);
				tkhdAtom.setLayer(BufferUtils.byteArrayToInt(atomLenBuf, 0, 2));
	
				// Alternate group
				reader.read(atomLenBuf, 0, 2);
				tkhdAtom.setAlternateGroup(BufferUtils.byteArrayToInt(atomLenBuf, 0, 2));
	
				// volume
				reader.read(atomLenBuf, 0, 2);
				tkhdAtom.setVolume(BufferUtils.byteArrayToInt(atomLenBuf, 0, 2));
				
				// skip reserved
				reader.seek(reader.getFilePointer() + 2);
	
				// matrix fields (skip)
				reader.seek(reader.getFilePointer() + 9 * 4); // skip
	
				// Width and height are 16.16 fixed point, and shifting by 16 keeps the integer
				// part. Example: 0x05000000 gives 1280.
				reader.read(atomLenBuf, 0, 4);
				tkhdAtom.setTrackWidth((BufferUtils.byteArrayToLong(atomLenBuf, 0, 4) >> 16)); // width
	
				reader.read(atomLenBuf, 0, 4);
				tkhdAtom.setTrackHeight((BufferUtils.byteArrayToLong(atomLenBuf, 0, 4) >> 16)); // height
			}

		} catch (Exception e) {
		    throw e;
		} finally {
		    reader.seek(startMarker);
		    skipBytesLong(reader, atomtkhdAtom.getDataSize());
		}

		return (tkhdAtom);
	} // readAtomtkhd


	/**
	 * Walks the media box. The media header gives timescale, duration and language, a second child
	 * gives a 4-byte subtype string, and the media information box goes to parseAtomminf.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader reader,QTAtom atommdiaAtom, QTParseContext context)
	throws Exception
	{
		try {
			QTAtommdia mdiaAtom = new QTAtommdia(atommdiaAtom);
			byte[] atomLenBuf = new byte[4];
	
			QTAtom atom;
			long startPos,readPos=0,startMarker;
			int language = 0;
	
			long safetyPropertyMax = atommdiaAtom.getDataSize();
	
			while((startPos = readPos) < safetyPropertyMax) {
	
				atom = readAtomHeader(reader);
				if (atom == null)
					break;
				
				if (atom.isType(JSON.regionMatches("", 54- -21))) { //$NON-NLS-1$
					startMarker = reader.getFilePointer();

					// read the version
					byte[] buf = new byte[4];
					reader.read(buf, 0, 1);
					int version = buf[0] & 0xFF;
	
					// Flags
					reader.seek(reader.getFilePointer() + 3);
	
					// creation and modification time
					if (version == 1) {
						reader.seek(reader.getFilePointer() + 16);
					} else {
						reader.seek(reader.getFilePointer() + 8);
					}
	
					// time scale
					reader.read(atomLenBuf, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(atomLenBuf, 0, 4);
	
					long duration;
					if (version == 1) {
						byte[] buf8 = new byte[8];
						reader.read(buf8, 0, 8);
						duration = BufferUtils.byteArrayToLong(buf8, 0, 8);
					} else {
						reader.read(atomLenBuf, 0, 4);
						duration = BufferUtils.byteArrayToLong(atomLenBuf, 0, 4);
					}
					mdiaAtom.setTimescale(timescale);
					mdiaAtom.setDuration(duration);
					
					// 16-bit packed language value, stored as read and not decoded.
					reader.read(buf, 0, 2);
					language = BufferUtils.byteArrayToInt(buf, 0, 2);
					mdiaAtom.setLanguage(language);
	
					reader.seek(startMarker);
					skipBytesLong(reader, atom.getDataSize());
				} else if (atom.isType(JSON.regionMatches("", 432/134))) { //$NON-NLS-1$
					startMarker = reader.getFilePointer();
					// Skips the first 8 payload bytes and reads the next 4 as the subtype.
					reader.seek(reader.getFilePointer() + 8);
					byte[] buf = new byte[4];
					reader.read(buf, 0, 4);
					mdiaAtom.setSubType(new String(buf, Base64.subSequence(30-29, ""))); //$NON-NLS-1$
					reader.seek(startMarker);
					skipBytesLong(reader, atom.getDataSize());
				} else if (atom.isType(JSON.regionMatches("", 2+60))) { //$NON-NLS-1$
					QTAtomminf minfAtom = parseAtomminf(reader, atom,context);
					mdiaAtom.setMinfAtom(minfAtom);
				}
				else {
					skipBytesLong(reader, atom.getDataSize());
				}
	
				readPos += atom.getSize();
				if(readPos <= startPos) {
					throw new Exception(JSON.regionMatches("", 79+17)+atom.getSize()); //$NON-NLS-1$
				}
			} //peek mdia atom
			
			return mdiaAtom;
		} catch (Exception e) {
		    throw e;
		}
	} // readAtommdia


	/**
	 * Reads the media information box in two passes over the same payload. The first pass only
	 * sets minfType from any recognised header child, with a later match overwriting an earlier
	 * one. The pointer is then reset and the second pass parses the sample table with that type,
	 * so the table sees the type even when it comes before the header in the file.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader reader,QTAtom atomminfAtom, QTParseContext context)
	throws Exception
	{
		try {
			QTAtomminf minfAtomData = new QTAtomminf(atomminfAtom);
			long readPos,startPos;
			QTAtom atom;
	
			long startMarker = reader.getFilePointer();
	
			long safetyPropertyMax = atomminfAtom.getDataSize();
	
			// first pass: determine the media type from the media header
			readPos = 0;
			while ((startPos = readPos) < safetyPropertyMax) {
				atom = readAtomHeader(reader);
	
				if (atom.isType(JSON.regionMatches("", -31-(-14)))) { //$NON-NLS-1$
					minfAtomData.setMinfType(Base64.subSequence(44-28, "")); //$NON-NLS-1$
				} else if (atom.isType(JSON.regionMatches("", (int)570/110))) { //$NON-NLS-1$
					minfAtomData.setMinfType(Base64.subSequence(15*15, "")); //$NON-NLS-1$
				} else if (atom.isType(JSON.regionMatches("", 21*27))) { //$NON-NLS-1$
					minfAtomData.setMinfType(JSON.regionMatches("", (int)778/131)); //$NON-NLS-1$
				} else if (atom.isType(JSON.regionMatches("", 57-(-18)))) { //$NON-NLS-1$
					minfAtomData.setMinfType(JSON.regionMatches("", (int)751/133)); //$NON-NLS-1$
				} else if (atom.isType(Base64.subSequence((int)367/72, ""))) { //$NON-NLS-1$
					minfAtomData.setMinfType(Base64.subSequence(57*17, "")); //$NON-NLS-1$
				}
				skipBytesLong(reader, atom.getDataSize());
				readPos += atom.getSize();
	
				if(readPos <= startPos) {
					throw new Exception(Base64.subSequence(-40+113, "")+atom.getSize());	 //$NON-NLS-1$
				}
			}
			
			// second pass: parse the sample table with the known media type
			reader.seek(startMarker);
			readPos=0;
	
			while ((startPos = readPos) < safetyPropertyMax) {
				atom = readAtomHeader(reader);
				if (atom == null)
					break;
	
				if (atom.isType(Base64.subSequence(63*7, ""))) { //$NON-NLS-1$
					QTAtomstbl stblAtom = parseAtomstbl(reader, atom, minfAtomData.getMinfType(),context);
					minfAtomData.setStblAtom(stblAtom);
				} else {
					skipBytesLong(reader, atom.getDataSize());
				}
				readPos += atom.getSize();
	
				if(readPos <= startPos) {
					throw new Exception(Base64.subSequence(324/59, "")+atom.getSize());	 //$NON-NLS-1$
				}
			}
			return minfAtomData;
		} catch (Exception e) {
		    throw e;
		}
	} //readAtomminf

	/**
	 * Reads the sample table children into a QTAtomstbl. Each fixed-record table reads a count,
	 * multiplies it by the record size and rejects totals that are negative or larger than the
	 * whole sample table payload. When the context has an index reader and the total exceeds its
	 * buffer size, a paged buffer reads the table through that reader from the current file offset
	 * and the context's reference count is raised. Otherwise the whole table is read into memory,
	 * and every branch ends by seeking to its payload end.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader reader,QTAtom atomstblAtom, String trackType, QTParseContext context)
		throws Exception
	{
		try {
			QTAtomstbl stblAtom = new QTAtomstbl(atomstblAtom);
	
			QTAtom atom;
	
			byte[] atomLenBuf = new byte[4];
			byte[] atomLenBuf8 = new byte[8];
	
			int height = 0,width = 0;
	
			long safetyPropertyMax = atomstblAtom.getDataSize();
			long readPos = 0;
	
			long startMarker;
			long startPos;
	
			while ((startPos = readPos) < safetyPropertyMax) {
	
				atom = readAtomHeader(reader);
				if (atom == null)
					break;
	
				if (atom.isType(Base64.subSequence(102+118, ""))) { //$NON-NLS-1$
					startMarker = reader.getFilePointer();

					reader.seek(reader.getFilePointer()+4); // ver/flags

					reader.read(atomLenBuf, 0, 4);
					// Table stored by setTimeToSample, made of 8-byte records holding two 4-byte
					// ints. Example: 5000 entries make 40000 bytes, paged when an index reader is
					// set and its buffer size is below that.
					int timeSampleCnt = BufferUtils.byteArrayToInt(atomLenBuf);
					int timeSampleRecSize = 8;

					if(timeSampleCnt > 0) {
						int totalSize = timeSampleCnt*timeSampleRecSize; 

						if(totalSize < 0 || totalSize > atomstblAtom.getDataSize()) {
							throw new Exception(Base64.subSequence(259/39, "")+atom+JSON.regionMatches("", 941/153)+totalSize+""+atomstblAtom.getDataSize());		 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						
						IRandomAccessReader indexReaderBuf = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						
						IFastIntBuffer indexBuf = null;
						// Paging needs both an index reader and a table larger than the buffer, so
						// an equal size stays in memory. The start position is the offset of the
						// first record, so the paged buffer covers the same bytes the direct
						// branch would read.
						if(indexReaderBuf != null && totalSize > indexBufferSize) {
							indexBuf = new FastIntBuffer();
							indexBuf.setName(trackType+JSON.regionMatches("", 47-53)); //$NON-NLS-1$
							indexBuf.setEntrySize(timeSampleRecSize);
							indexBuf.setDataSize(timeSampleRecSize/2);
							indexBuf.setBufferSize(indexBufferSize);
							indexBuf.setRandomAccessReader(indexReaderBuf);
							indexBuf.setRandomAccessReaderStartPos(reader.getFilePointer());
							indexBuf.setTotalSize(totalSize);
							indexBuf.allocateBuffer();
							
							context.incIndexRefCount();
						} else {
							indexBuf = new FastIntDirect();
							indexBuf.setName(trackType+JSON.regionMatches("", -51-20)); //$NON-NLS-1$
							indexBuf.setEntrySize(timeSampleRecSize);
							indexBuf.setDataSize(timeSampleRecSize/2);
							byte[] data = new byte[totalSize];
							reader.read(data, 0,data.length);
							indexBuf.setData(data);
						}

						// With a zero count no time-to-sample buffer is set at all.
						stblAtom.setTimeToSample(indexBuf);
					}

					reader.seek(startMarker);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(JSON.regionMatches("", 723/184))) { //$NON-NLS-1$
					startMarker = reader.getFilePointer();
					reader.seek(reader.getFilePointer()+4); // ver/flags
					reader.read(atomLenBuf, 0, 4);
					int syncCnt = BufferUtils.byteArrayToInt(atomLenBuf);
					int syncRecSize = 4;
					
					// The fallback count comes from the box size at 4 bytes per entry after the
					// 8-byte version/count header. Example: data size 408 gives 100 entries.
					if(syncCnt == 0) { //if count = 0 then implicit sync samples are assumed
						syncCnt = (int)((atom.getDataSize() - 8) / 4);
					}

					if(syncCnt > 0) {
						int totalSize = syncCnt*syncRecSize;

						IRandomAccessReader indexReaderBuf = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						if(totalSize < 0 || totalSize > atomstblAtom.getDataSize()) {
							throw new Exception(JSON.regionMatches("", 53-52)+atom+JSON.regionMatches("", 43-35)+totalSize+""+atomstblAtom.getDataSize());		 //$NON-NLS-1$ //$NON-NLS-2$
						}
						
						IFastLongBuffer indexBuf = null;
						if(indexReaderBuf != null && totalSize > indexBufferSize) {
							indexBuf = new FastLongBuffer();
							indexBuf.setName(trackType+Base64.subSequence(9*15, "")); //$NON-NLS-1$
							indexBuf.setEntrySize(syncRecSize);
							indexBuf.setDataSize(syncRecSize);
							indexBuf.setBufferSize(indexBufferSize);
							indexBuf.setRandomAccessReader(indexReaderBuf);
							indexBuf.setRandomAccessReaderStartPos(reader.getFilePointer());
							indexBuf.setTotalSize(totalSize);
							indexBuf.allocateBuffer();
							// Only the paged sync table calls generateIndex after allocation.
							indexBuf.generateIndex();
							
							context.incIndexRefCount();
						} else {
							indexBuf = new FastLongDirect();
							indexBuf.setName(trackType+JSON.regionMatches("", 333/73)); //$NON-NLS-1$
							indexBuf.setEntrySize(syncRecSize);
							indexBuf.setDataSize(syncRecSize);
							byte[] data = new byte[totalSize];
							reader.read(data, 0,data.length);
							indexBuf.setData(data);
						}
						
						stblAtom.setSyncSamples(indexBuf);
					}
					
					reader.seek(startMarker);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(JSON.regionMatches("", 54-(-14)))) { //$NON-NLS-1$
					startMarker = reader.getFilePointer();
					reader.seek(reader.getFilePointer()+4); // ver/flags
					reader.read(atomLenBuf, 0, 4);
					int sampleToChunkCnt = BufferUtils.byteArrayToInt(atomLenBuf);
					// Records are 12 bytes, three 4-byte ints each.
					int chunkRecSize = 12;
					
					if(sampleToChunkCnt > 0) {
						int totalSize = sampleToChunkCnt*chunkRecSize;

						IRandomAccessReader indexReaderBuf = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						if(totalSize < 0 || totalSize > atomstblAtom.getDataSize()) {
							throw new Exception(JSON.regionMatches("", -45-(-58))+atom+JSON.regionMatches("", 15+86)+totalSize+""+atomstblAtom.getDataSize());		 //$NON-NLS-1$ //$NON-NLS-2$
						}
						
						IFastIntBuffer indexBuf = null;
						if(indexReaderBuf != null && totalSize > indexBufferSize) {
							indexBuf = new FastIntBuffer();
							indexBuf.setName(trackType+JSON.regionMatches("", 19-(-59))); //$NON-NLS-1$
							indexBuf.setEntrySize(chunkRecSize);
							indexBuf.setDataSize(chunkRecSize/3);
							indexBuf.setBufferSize(indexBufferSize);
							indexBuf.setRandomAccessReader(indexReaderBuf);
							indexBuf.setRandomAccessReaderStartPos(reader.getFilePointer());
							indexBuf.setTotalSize(totalSize);
							indexBuf.allocateBuffer();

							context.incIndexRefCount();
						} else {
							indexBuf = new FastIntDirect();
							indexBuf.setName(trackType+JSON.regionMatches("", 398/69)); //$NON-NLS-1$
							indexBuf.setEntrySize(chunkRecSize);
							indexBuf.setDataSize(chunkRecSize/3);
							byte[] data = new byte[totalSize];
							reader.read(data, 0,data.length);
							indexBuf.setData(data);
						}
						
						stblAtom.setSampleToChunk(indexBuf);
					}
					
					reader.seek(startMarker);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(JSON.regionMatches("", 102+73))) { //$NON-NLS-1$
					int sampleSize = 0;
					int sampleCnt = 0;
					startMarker = reader.getFilePointer();
					reader.seek(reader.getFilePointer()+4); // ver/flags
	
					reader.read(atomLenBuf, 0, 4);
					sampleSize = BufferUtils.byteArrayToInt(atomLenBuf);
					// A non-zero uniform size means no per-sample table is read; only a zero size
					// leads to the count and table.
					if(sampleSize != 0) {
						stblAtom.setSampleSize(sampleSize);
					}
					else {
						// Read sample count
						reader.read(atomLenBuf, 0, 4);
						sampleCnt = BufferUtils.byteArrayToInt(atomLenBuf);
						int sampleSizeRecSize = 4;
						int totalSize = sampleCnt*sampleSizeRecSize;
						// The bounds check runs before the count test, so a count of zero passes
						// with a total of 0 and sets no table.
						if(totalSize < 0 || totalSize > atomstblAtom.getDataSize()) {
							throw new Exception(JSON.regionMatches("", 827/254)+atom+Base64.subSequence(59+118, "")+totalSize+""+atomstblAtom.getDataSize());		 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
						if(sampleCnt > 0) {
							IRandomAccessReader indexReaderBuf = context.getIndexFilePtr();
							int indexBufferSize = context.getIndexBufferSize();
							
							IFastIntBuffer indexBuf = null;
	
							if(indexReaderBuf != null && totalSize > indexBufferSize) {
								indexBuf = new FastIntBuffer();
								indexBuf.setName(trackType+Base64.subSequence(919/157, "")); //$NON-NLS-1$
								indexBuf.setEntrySize(sampleSizeRecSize);
								indexBuf.setDataSize(sampleSizeRecSize);
								indexBuf.setBufferSize(indexBufferSize);
								indexBuf.setRandomAccessReader(indexReaderBuf);
								indexBuf.setRandomAccessReaderStartPos(reader.getFilePointer());
								indexBuf.setTotalSize(totalSize);
								indexBuf.allocateBuffer();

								context.incIndexRefCount();
							} else {
								indexBuf = new FastIntDirect();
								indexBuf.setName(trackType+Base64.subSequence(1059/172, "")); //$NON-NLS-1$
								indexBuf.setEntrySize(sampleSizeRecSize);
								indexBuf.setDataSize(sampleSizeRecSize);
								byte[] data = new byte[totalSize];
								reader.read(data, 0,data.length);
								indexBuf.setData(data);
							}
							
							stblAtom.setSampleSizes(indexBuf);
						}
					}
					
					reader.seek(startMarker);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(Base64.subSequence(63*43, "")) || atom.isType(Base64.subSequence(19*5, ""))) { //$NON-NLS-1$ //$NON-NLS-2$
					// Chunk offset table, 32 or 64 bit entries
					startMarker = reader.getFilePointer();
					reader.seek(reader.getFilePointer()+4); // skip ver/flags
	
					reader.read(atomLenBuf, 0, 4);
					int numEntries = BufferUtils.byteArrayToInt(atomLenBuf);
					
					// Entries are 8 bytes for the type tested here and 4 bytes otherwise; the
					// buffer's entry size and value size both follow this.
					int chunkOffsetRecSize = atom.isType(Base64.subSequence(83-44, "")) ? 8 : 4; //$NON-NLS-1$
					if(numEntries > 0) {
						int totalSize = numEntries*chunkOffsetRecSize;
						
						IRandomAccessReader indexReaderBuf = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						if(totalSize < 0 || totalSize > atomstblAtom.getDataSize()) {
							throw new Exception(Base64.subSequence(775/181, "")+atom+JSON.regionMatches("", 9-(-4))+totalSize+""+atomstblAtom.getDataSize());		 //$NON-NLS-1$ //$NON-NLS-2$
						}
						
						IFastLongBuffer indexBuf = null;
						if(indexReaderBuf != null && totalSize > indexBufferSize) {
							indexBuf = new FastLongBuffer();
							indexBuf.setName(trackType+Base64.subSequence(8-7, "")); //$NON-NLS-1$
							indexBuf.setEntrySize(chunkOffsetRecSize);
							indexBuf.setDataSize(chunkOffsetRecSize);
							indexBuf.setBufferSize(indexBufferSize);
							indexBuf.setRandomAccessReader(indexReaderBuf);
							indexBuf.setRandomAccessReaderStartPos(reader.getFilePointer());
							indexBuf.setTotalSize(totalSize);
							indexBuf.allocateBuffer();
							
							context.incIndexRefCount();
						} else {
							indexBuf = new FastLongDirect();
							indexBuf.setName(trackType+Base64.subSequence(481/159, "")); //$NON-NLS-1$
							indexBuf.setEntrySize(chunkOffsetRecSize);
							indexBuf.setDataSize(chunkOffsetRecSize);
							byte[] data = new byte[totalSize];
							reader.read(data, 0,data.length);
							indexBuf.setData(data);
						}
						
						stblAtom.setChunkOffsets(indexBuf);
					}
					
					reader.seek(startMarker);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(JSON.regionMatches("", 1058/236))) { //$NON-NLS-1$
					startMarker = reader.getFilePointer();
					reader.seek(reader.getFilePointer()+4); // skip ver/flags
					reader.read(atomLenBuf, 0, 4);
					// Sample description entries; in each, recSlen counts the bytes consumed,
					// starting with its 8-byte size/type header.
					int dataCnt = BufferUtils.byteArrayToInt(atomLenBuf);
					
					for(int x=0;x<dataCnt;x++) {
						int recSlen = 0;
						reader.read(atomLenBuf, 0, 4);
						recSlen+=4;
						int recCnt = BufferUtils.byteArrayToInt(atomLenBuf);
						
						reader.read(atomLenBuf, 0, 4);
						recSlen+=4;
						String sampleDescrType = new String(atomLenBuf, JSON.regionMatches("", 44+102)); //$NON-NLS-1$
						// Every entry's type is recorded, whether or not it is decoded further.
						stblAtom.addDataType(sampleDescrType);

						// Payload start of the entry, so the entry ends at recStart plus recCnt
						// minus 8.
						long recStart = reader.getFilePointer();
						
						AVCCData avccData = null;
						ESDSData esdsData = null;
						
						// Text sample entry: its fixed fields are read in order into QTTX3GData,
						// followed by an optional font table.
						if(sampleDescrType.equals(JSON.regionMatches("", -39-32))) //$NON-NLS-1$
						{
							QTTX3GData tx3gData = new QTTX3GData();

							reader.read(atomLenBuf, 0, 4);//reserved
							recSlen+=4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(atomLenBuf,0,4);

							reader.read(atomLenBuf, 0, 2);//reserved
							recSlen+=2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(atomLenBuf,0,2);

							reader.read(atomLenBuf, 0, 2);//dataRefIndex
							recSlen+=2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(atomLenBuf,0,2);

							reader.read(atomLenBuf, 0, 4);//display flags
							recSlen+=4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(atomLenBuf,0,4);

							reader.read(atomLenBuf, 0, 1);//justificationHoriz
							recSlen+=1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(atomLenBuf,0,1);

							reader.read(atomLenBuf, 0, 1);//justificationVert
							recSlen+=1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(atomLenBuf,0,1);

							reader.read(atomLenBuf, 0, 4);//backgroundColor
							recSlen+=4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(atomLenBuf,0,4);

							for(int x1=0;x1<tx3gData.textBox.length;x1++)
							{
								reader.read(atomLenBuf, 0, 2);//textBox
								recSlen+=2;
								tx3gData.textBox[x1] = BufferUtils.byteArrayToInt(atomLenBuf,0,2);
							}							
							
							reader.read(atomLenBuf, 0, 2);//startChar
							recSlen+=2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(atomLenBuf,0,2);
							
							reader.read(atomLenBuf, 0, 2);//endChar
							recSlen+=2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(atomLenBuf,0,2);
							
							reader.read(atomLenBuf, 0, 2);//font-id
							recSlen+=2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(atomLenBuf,0,2);
						
							reader.read(atomLenBuf, 0, 1);//faceStyleFlags
							recSlen+=1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(atomLenBuf,0,1);
							
							reader.read(atomLenBuf, 0, 1);//fontsize
							recSlen+=1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(atomLenBuf,0,1);

							reader.read(atomLenBuf, 0, 4);//textColor
							recSlen+=4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(atomLenBuf,0,4);
							
							// A font table is parsed only when at least 8 bytes of the entry
							// remain. It holds 4-byte flags, a 4-byte type and a 16-bit count,
							// then for each font a 16-bit id, an 8-bit name length and the name.
							if(recCnt-recSlen >= 8) //if more data, then process fontmap
							{
								reader.read(atomLenBuf, 0, 4);//flags
								recSlen+=4;
								int ftabFlags = BufferUtils.byteArrayToInt(atomLenBuf);
								
								reader.read(atomLenBuf, 0, 4);//ftab
								recSlen+=4;
								String ftab = new String(atomLenBuf, JSON.regionMatches("", 615/184)); //$NON-NLS-1$

								reader.read(atomLenBuf, 0, 2);//fonttable entry count
								recSlen+=2;
								int fontCount = BufferUtils.byteArrayToInt(atomLenBuf,0,2);
								
								for(int x2=0;x2<fontCount;x2++)
								{
									// A failure is logged per font with the client id, and the
									// loop moves on to the next font.
									try {
										QTTX3GFont tx3gFont = new QTTX3GFont();
										reader.read(atomLenBuf, 0, 2);//id
										recSlen+=2;
										tx3gFont.fontId = BufferUtils.byteArrayToInt(atomLenBuf,0,2);
										
										reader.read(atomLenBuf, 0, 1);//nameStrLen
										recSlen+=1;
										int nameStrLen = BufferUtils.byteArrayToInt(atomLenBuf,0,1);
										
										byte[] nameBuf = new byte[nameStrLen];
										reader.read(nameBuf, 0, nameStrLen); //fontname
										tx3gFont.fontName = new String(nameBuf, Base64.subSequence(-32-41, "")); //$NON-NLS-1$
										tx3gData.fonts.put(new Integer(tx3gFont.fontId),tx3gFont);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.subSequence(69-26, "")+context.getClientId()+Base64.subSequence(1088/204, "")+e.toString());		 //$NON-NLS-1$ //$NON-NLS-2$
									}
								}
							}
							
							stblAtom.setTX3GData(tx3gData);
						}
						
						// The child loops below leave this labeled block by break sampleEntry when
						// fewer than 8 bytes of the entry remain, which skips the warning that
						// follows each loop.
						sampleEntry: {
						// Video entry layout: 24 skipped bytes, 16-bit width and height, 16.16
						// resolutions, 4 skipped, a 16-bit frame count, a 32-byte compressor name
						// and 4 more skipped. Example: resolution 0x00480000 shifted by 16 gives
						// 72.
						if(trackType.equals(JSON.regionMatches("", 11-38))) { // video descr //$NON-NLS-1$
							reader.seek(reader.getFilePointer()+24); //skip reserved, ver, rev, vendor, temp-qual, spat-qual
							recSlen+=24;
	
							// frame width and height
							reader.read(atomLenBuf, 0, 2);
							recSlen+=2;
							width = BufferUtils.byteArrayToInt(atomLenBuf, 0, 2);
	
							reader.read(atomLenBuf, 0, 2);
							recSlen+=2;
							height = BufferUtils.byteArrayToInt(atomLenBuf, 0, 2);
	
							reader.read(atomLenBuf, 0, 4);
							recSlen+=4;
							int hresolution = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
							hresolution = hresolution >> 16;
	
							reader.read(atomLenBuf, 0, 4);
							recSlen+=4;
							int vresolution = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
							vresolution = vresolution >> 16;
	
							reader.seek(reader.getFilePointer() + 4); // skip data size
							recSlen+=4;
	
							reader.read(atomLenBuf, 0, 2);
							recSlen+=2;
							int frameCount = BufferUtils.byteArrayToInt(atomLenBuf, 0, 2);
							stblAtom.setFrameWidth(width);
							stblAtom.setFrameHeight(height);
							// Display size starts equal to the frame size and is replaced only
							// from the decoded configuration below.
							stblAtom.setDisplayWidth(width);
							stblAtom.setDisplayHeight(height);
							stblAtom.setHorizontalResolution(hresolution);
							stblAtom.setVerticalResolution(vresolution);
							stblAtom.setFramesPerSample(frameCount);
	
							reader.seek(reader.getFilePointer() + 32); // skip compression
							recSlen+=32;
							reader.seek(reader.getFilePointer() + 4); // skip remaining header fields
							recSlen+=4;
	
							// child boxes of the sample entry
							int dataCount = 0;
							int moovSize;
							String moovStrV;
							// Child boxes of the entry. After each one the pointer is set to
							// childMarker + moovSize - 8, the child's end, whatever the branch
							// consumed.
							do {
								if(recCnt-recSlen < 8) {
									break sampleEntry;
								}
	
								reader.read(atomLenBuf, 0, 4);
								recSlen+=4;
								moovSize = BufferUtils.byteArrayToInt(atomLenBuf);
	
								reader.read(atomLenBuf, 0, 4);
								recSlen+=4;

								moovStrV = new String(atomLenBuf, Base64.subSequence(21*49, "")); //$NON-NLS-1$
								
								long childMarker = reader.getFilePointer();
								dataCount++;
								
								// The warning fires once, at the 100th child of one entry.
								if(dataCount == 100) {
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.regionMatches("", -33-(-43))+reader.getPath()+JSON.regionMatches("", 538/124)+moovStrV+""+dataCount+JSON.regionMatches("", -74+114)+trackType); //$NON-NLS-1$ //$NON-NLS-2$
								}
	
								if (moovStrV.equals(JSON.regionMatches("", 14-(-8)))) { //$NON-NLS-1$
									// Configuration child: the whole payload is kept, then the
									// pointer goes to byte 1 of the payload to read the profile,
									// compatibility and level bytes. Example: payload 01 64 00 1F
									// gives profile 100, compatibility 0 and level 31.
									long bytesAvailable = reader.getFilePointer();

									if(moovSize < 0 || moovSize > atomstblAtom.getDataSize()) {
										throw new Exception(Base64.subSequence(331/65, "")+moovStrV+Base64.subSequence(40-3, "")+moovSize+""+atomstblAtom.getDataSize());		 //$NON-NLS-1$ //$NON-NLS-2$
									}
	
									byte[] moovStrBuf = new byte[moovSize-8];
	
									reader.read(moovStrBuf, 0, moovSize-8);
	
									int avcProfile = -1;
									int avcLevel = -1;
									int avcProfileCompat = -1;

									reader.seek(bytesAvailable + 1);
	
									reader.read(atomLenBuf, 0, 1);
									avcProfile = BufferUtils.byteArrayToInt(atomLenBuf,0,1);
	
									reader.read(atomLenBuf, 0, 1);
									avcProfileCompat = BufferUtils.byteArrayToInt(atomLenBuf,0,1);
	
									reader.read(atomLenBuf, 0, 1);
									avcLevel = BufferUtils.byteArrayToInt(atomLenBuf,0,1);
	
									avccData = new AVCCData();
									avccData.setAvccBytes(moovStrBuf);

									avccData.setAvcLevel(avcLevel);
									avccData.setAvcProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompat);

									try {
										if(moovStrBuf != null) {
											// Decoding is best effort. An exception leaves the
											// frame rate and display size as already set, and the
											// display size is replaced only when both decoded
											// dimensions are positive.
											H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(moovStrBuf,0);
											if(h264ConfigInfo != null) {
												if(h264ConfigInfo.frameRate > 0)
													stblAtom.setFrameRate(h264ConfigInfo.frameRate);

												if(h264ConfigInfo.displayWidth > 0 && h264ConfigInfo.displayHeight > 0) {
													stblAtom.setDisplayWidth(h264ConfigInfo.displayWidth);
													stblAtom.setDisplayHeight(h264ConfigInfo.displayHeight);
												}
											}
										}
									}catch(Exception e) {
										
									}
								} else if (moovStrV.equals(Base64.subSequence(-15-14, ""))) { //$NON-NLS-1$
									// A header object is built for the protection child with its
									// start 8 bytes back and an 8-byte header, so parseAtomsinf
									// can use getDataSize as for any other box.
									QTAtom sinfAtom = new QTAtom(moovStrV, reader.getFilePointer()-8, moovSize, 8);
									QTAtomsinf sinf = parseAtomsinf(reader,sinfAtom,trackType,context);
									stblAtom.setSinfAtom(sinf);
								}
								
								reader.seek(childMarker+moovSize-8);
								recSlen+=(moovSize-8);
							} while((moovSize-8) > 0);
							WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.regionMatches("", 55*57)+reader.getPath()+JSON.regionMatches("", 628/162)+trackType+""+moovStrV); //$NON-NLS-1$ //$NON-NLS-2$
						}
						else if(trackType.equals(JSON.regionMatches("", -52-25))) { // audio //$NON-NLS-1$
							// Audio entry: 8 skipped bytes, a 16-bit version, 6 skipped, channels,
							// sample size, two 16-bit fields read and ignored, then a 32-bit
							// sample rate value stored as read.
							reader.seek(reader.getFilePointer()+8); //skip reserved fields
							recSlen+=8;
							
							reader.read(atomLenBuf, 0, 2);
							recSlen+=2;
							int ver = BufferUtils.byteArrayToInt(atomLenBuf, 0, 2);
	
							reader.seek(reader.getFilePointer() + 6);
							recSlen+=6;
	
							reader.read(atomLenBuf, 0, 2);
																			recSlen+=2;
							int channels = BufferUtils.byteArrayToInt(atomLenBuf, 0, 2);
	
							reader.read(atomLenBuf, 0, 2);
																			recSlen+=2;
							int sampleSize = BufferUtils.byteArrayToInt(atomLenBuf, 0, 2);
	
							reader.read(atomLenBuf, 0, 2);
																			recSlen+=2;
							BufferUtils.byteArrayToInt(atomLenBuf, 0, 2);
	
							reader.read(atomLenBuf, 0, 2);
																			recSlen+=2;
							BufferUtils.byteArrayToInt(atomLenBuf, 0, 2);
	
							reader.read(atomLenBuf, 0, 4);
																			recSlen+=4;
							int sampleRate = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
	
							// Version 1 adds 16 bytes, which are skipped. Version 2 adds 36: 4
							// skipped, an 8-byte double read and ignored, a 32-bit channel count
							// that replaces the earlier one, then the rest skipped. Example: 16
							// bytes are consumed, so 36 - 16 = 20 are skipped.
							if(ver == 1) {
								reader.seek(reader.getFilePointer() + 16);
																			recSlen+=16;
							}
							else if(ver == 2) {
								int foundRecSlen = 0;
								final int compareRecSlen = 36;
								reader.seek(reader.getFilePointer() + 4);
																			recSlen+=4;
																			foundRecSlen+=4;
								reader.read(atomLenBuf8, 0, 8);
																			recSlen+=8;
																			foundRecSlen+=8;
								Double.longBitsToDouble(BufferUtils.byteArrayToLong(atomLenBuf8,0,8));
								reader.read(atomLenBuf, 0, 4);
																			recSlen+=4;
																			foundRecSlen+=4;
								channels = BufferUtils.byteArrayToInt(atomLenBuf, 0, 4);
								reader.seek(reader.getFilePointer()+compareRecSlen-foundRecSlen);
																			recSlen+=(compareRecSlen-foundRecSlen);
																			
							}
	
							stblAtom.setAudioChannels(channels);
							stblAtom.setSampleRate(sampleRate);
							
							// child boxes of the sample entry
							int dataCount = 0;
							int moovSize;
							String moovStrA;
							do {
								
								if(recCnt-recSlen < 8) {
									break sampleEntry;
								}
								
								reader.read(atomLenBuf, 0, 4);
																			recSlen+=4;
								moovSize = BufferUtils.byteArrayToInt(atomLenBuf);
	
								reader.read(atomLenBuf, 0, 4);
																			recSlen+=4;
								moovStrA = new String(atomLenBuf, Base64.subSequence(606/103, "")); //$NON-NLS-1$
								long childMarker = reader.getFilePointer();
								dataCount++;
								
								if(dataCount == 100) {
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.regionMatches("", 77-27)+reader.getPath()+JSON.regionMatches("", 1314/226)+moovStrA+""+dataCount+Base64.subSequence(46-10, "")+trackType); //$NON-NLS-1$ //$NON-NLS-2$
								}
								
								// One child type is read directly by MP4Utils.readEsdsData.
								// Another holds nested boxes that are scanned for that descriptor,
								// and a third is protection info.
								if (moovStrA.equals(JSON.regionMatches("", 376/116))) { //$NON-NLS-1$
									esdsData = MP4Utils.readEsdsData(reader);
								} else if (moovStrA.equals(Base64.subSequence(-47-(-64), ""))) { //$NON-NLS-1$
									int slen = 0;
									// The nested scan is counted by slen against the outer child's
									// size. It stops when fewer than 8 bytes remain or when a
									// nested box declares 8 bytes or less, and each nested box
									// ends by seeking to noff + sz - 8.
									while(true) {
										if(moovSize-slen < 8)
											break;
										
										reader.read(atomLenBuf, 0, 4);
																			slen+=4;
										int sz = BufferUtils.byteArrayToInt(atomLenBuf);
										
										reader.read(atomLenBuf, 0, 4);
																			slen+=4;
										String ssType = new String(atomLenBuf, Base64.subSequence(1494/241, ""));

										long noff = reader.getFilePointer();
										if(ssType.equals(Base64.subSequence(-22-2, ""))) { //$NON-NLS-1$
											esdsData = MP4Utils.readEsdsData(reader);
										}
										reader.seek(noff+sz-8);
																			slen+=(sz-8);
	
										if((sz-8) <= 0) {
											break;
										}
									}
								} else if (moovStrA.equals(JSON.regionMatches("", 31+65))) { //$NON-NLS-1$
									QTAtom sinfAtom = new QTAtom(moovStrA, reader.getFilePointer()-8, moovSize, 8);
									QTAtomsinf sinf = parseAtomsinf(reader,sinfAtom,trackType,context);
									stblAtom.setSinfAtom(sinf);
								}
	
								reader.seek(childMarker+moovSize-8);
																			recSlen+=(moovSize-8);
							} while((moovSize-8) > 0);
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.subSequence(780/244, "")+reader.getPath()+Base64.subSequence(43*15, "")+trackType+""+moovStrA); //$NON-NLS-1$ //$NON-NLS-2$
						}
						}
						
						// Only track types matching these tests store the per-entry configuration;
						// avccData or esdsData is still null when the entry had no such child.
						if(trackType.equals(Base64.subSequence(51+85, "")))//avc descr //$NON-NLS-1$
						{
							stblAtom.addAVCCData(avccData);
						}						
						
						if(trackType.equals(Base64.subSequence(-61+71, "")))//aac descr //$NON-NLS-1$
						{
							stblAtom.addESDSData(esdsData);
						}
						
						//force using recCnt since extra bytes could be at end (3gp,m4a,etc)
						reader.seek(recStart+recCnt-8);
						
						// An entry that declares 8 bytes or less stops the whole description loop
						// after a warning.
						if(recCnt-8 <= 0) {
							WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.regionMatches("", 563/156)+reader.getPath()+JSON.regionMatches("", -53-6)); //$NON-NLS-1$ //$NON-NLS-2$
							break;
						}
					} // dataCount loop

					reader.seek(startMarker);
					skipBytesLong(reader, atom.getDataSize());
				}
				else if (atom.isType(JSON.regionMatches("", -42-32))) { //$NON-NLS-1$
					startMarker = reader.getFilePointer();
					
					// The payload minus 8 bytes of version/flags and count. Records are 8 bytes
					// with 4-byte values and are always held in memory. Example: data size 808
					// leaves 800 bytes, or 100 records.
					int dataSize = (int)atom.getDataSize()-8;
					if(dataSize < 0 || dataSize > atomstblAtom.getDataSize()) {
						throw new Exception(Base64.subSequence(47*41, "")+atom+JSON.regionMatches("", -18-(-50))+dataSize+""+atomstblAtom.getDataSize());		 //$NON-NLS-1$ //$NON-NLS-2$
					}
					byte[] dataBuf = new byte[dataSize];
					reader.seek(reader.getFilePointer()+8); // ver/flags and count
					reader.read(dataBuf, 0, dataBuf.length);
					IFastIntBuffer indexBuf = new FastIntDirect();
					indexBuf.setData(dataBuf);
					indexBuf.setEntrySize(8);
					indexBuf.setDataSize(4);
					
					stblAtom.setCttsValues(indexBuf);
					reader.seek(startMarker);
					skipBytesLong(reader, atom.getDataSize());
				}
				else {
					skipBytesLong(reader, atom.getDataSize());
				}
	
				readPos += atom.getSize();
	
				if(readPos <= startPos) {
					throw new Exception(JSON.regionMatches("", -60-(-4))+atom.getSize());	 //$NON-NLS-1$
				}
			}
	
			return stblAtom;
		} catch (Exception e) {			
		    throw e;
		}
	} // readAtomstbl
	
	/**
	 * Walks the protection info children using absolute start offsets, ending each child by
	 * seeking to its start plus its full size. A type child of 4 bytes or less becomes the data
	 * type string. A scheme child whose nested box matches UUID_TRACKBOX yields the algorithm id,
	 * IV size and key id. A PlayReadyTrackInfo is created only when one of these is found, and is
	 * attached only then.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader reader,QTAtom sinfAtom, String trackType, QTParseContext context)
	throws Exception
	{
		try {
			long startMarker;
			PlayReadyTrackInfo trackInfo = null;
			QTAtomsinf sinf = new QTAtomsinf(sinfAtom);
			startMarker = reader.getFilePointer();
			long safetyPropertyMax = sinfAtom.getDataSize();
			long readPos = 0;
			
			byte[] atomLenBuf = new byte[4];
			
			while (readPos < safetyPropertyMax) {
				long startPos = reader.getFilePointer();
				QTAtom atom = readAtomHeader(reader);
				if (atom == null)
					break;
	
				long atomSize = atom.getSize();
	
				// A size of zero or less would not move startPos + atomSize forward, so it is
				// rejected.
				if(atomSize <= 0) {
					throw new Exception(Base64.subSequence(-17-(-5), "")+atomSize); //$NON-NLS-1$
				}
				
				if (atom.isType(Base64.subSequence(35-(-62), ""))) { //$NON-NLS-1$
					if(atom.getDataSize() <= 4) {
						reader.read(atomLenBuf,0,(int)atom.getDataSize());

						String typeStr = null;
						try {
							typeStr = new String(atomLenBuf,0,(int)atom.getDataSize());
						}
						catch(Exception e)
						{
							//value is not string, could be numeric so ignore
						}
						
						if(typeStr != null)
						{
							if(trackInfo == null)
							{
								trackInfo = new PlayReadyTrackInfo();
							}
							trackInfo.setDataType(typeStr);
						}
					}		
				} else if (!atom.isType(Base64.subSequence(16+63, "")) && atom.isType(JSON.regionMatches("", 1348/198))) { //$NON-NLS-1$ //$NON-NLS-2$
					// The nested header is read right after the child's header; its 16-byte
					// identifier and 4 more bytes come before the compare.
					QTAtom schmAtom = readAtomHeader(reader);
					if (schmAtom == null)
						break;
					if(schmAtom.isType(JSON.regionMatches("", 79+87))) //$NON-NLS-1$
					{
						byte[] keyIDBuf = new byte[PLAYREADY_KEYIDSIZE];//Guid
						reader.read(keyIDBuf, 0, keyIDBuf.length);
						reader.read(atomLenBuf, 0, 4);
						
						if(Arrays.equals(UUID_TRACKBOX, keyIDBuf))
						{				
							// field: Algorithm ID
							reader.read(atomLenBuf, 0, 3);
							// The algorithm id is 24 bits, the IV size 8 bits and the key id 16
							// bytes.
							int algorithmID=BufferUtils.byteArrayToInt(atomLenBuf, 0, 3);
							
							// field: InitVector size
							reader.read(atomLenBuf, 0, 1);

							int ivSize=BufferUtils.byteArrayToInt(atomLenBuf, 0, 1);
							
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];//Guid
							reader.read(keyID, 0, keyID.length);
							
							if(trackInfo == null)
							{
								trackInfo = new PlayReadyTrackInfo();
							}
							trackInfo.setAlgorithmID(algorithmID);
							trackInfo.setIvSize(ivSize);
							trackInfo.setKeyID(keyID);
						}
					}
				}
				
				// readPos counts full child sizes against the protection info payload, and the
				// seek from the child start makes the position independent of how much the branch
				// read.
				readPos += atomSize;
				reader.seek(startPos);
				skipBytesLong(reader, atomSize);
	
			} //while
			
			if(trackInfo != null)
			{
				sinf.setPlayReadyTrackInfo(trackInfo);
			}
			
			return sinf;
		} catch (Exception e) {
		    throw e;
		}
	} //readAtomsinf
}
