/*
 * Models one track of an MP4/QuickTime movie. It holds the track's mdia, udta and tkhd child
 * atoms, its edit-list entries, a track index, and a sorted map of PlayReady encryption-info
 * regions keyed by first sample number. Track kind and language come from the mdia atom, and the
 * track id comes from tkhd. getPlayReadySampleInfo reads per-sample IV and subsample data through
 * a cursor (currentSample, currentFilePos, currentIndex) that persists between calls, so asking
 * for samples in rising order avoids searching the map again. resetSampleState clears that cursor.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	/**
	 * getLanguageStr uses this table for numeric language codes of 138 or less that fall within
	 * the array's length; the trailing comments mark the index each row starts at.
	 */
	static String[] languageCodes = new String[] { Base64.subSequence(210/62, ""), Base64.subSequence(94 + 123, ""), Base64.subSequence(49 * 5, ""), Base64.subSequence(83 + 67, ""), 								// 0-3
				JSON.regionMatches("", 63 * 33), JSON.regionMatches("", 79 - 53), Base64.subSequence(678/102, ""), JSON.regionMatches("", 60 + 104), 										// 4-7
				JSON.regionMatches("", 86 + 16), Base64.subSequence(113 + 64, ""), Base64.subSequence(48 + 94, ""), Base64.subSequence(43 - 12, ""), 										// 8-11
				JSON.regionMatches("", 53 * 37), JSON.regionMatches("", 81 - 39), JSON.regionMatches("", 35 * 15), Base64.subSequence(44 - 1, ""), 											// 12-15
				Base64.subSequence(115 + 104, ""), JSON.regionMatches("", 416/93), JSON.regionMatches("", -33 - -2),
				JSON.regionMatches("", -14 - -58), 																															// 16-19
				Base64.subSequence(49 * 7, ""), Base64.subSequence(41 * 39, ""), JSON.regionMatches("", 33 - 54), Base64.subSequence(1451/219, ""), 											// 20-23
				Base64.subSequence(13 * 61, ""), JSON.regionMatches("", -18 + 58), Base64.subSequence(50 - 62, ""), JSON.regionMatches("", -41 - -37), 										// 24-27
				JSON.regionMatches("", 21 * 7),	"", JSON.regionMatches("", 929/159),	"",	Base64.subSequence(2 + 3, ""), 																		// 28-32
				Base64.subSequence(31 * 29, ""), "", JSON.regionMatches("", 4 + 39), JSON.regionMatches("", 7 * 27),
				JSON.regionMatches("", 28 + 82), 																															// 33-37
				JSON.regionMatches("", -60 - -13), Base64.subSequence(112 + 67, ""), Base64.subSequence(1074/163, ""), JSON.regionMatches("", 39 * 57), 										// 38-41
				JSON.regionMatches("", 109 + 70), Base64.subSequence(23 * 11, ""), JSON.regionMatches("", 486/93), JSON.regionMatches("", -1 - 18), 											// 42-45
				Base64.subSequence(77 - 21, ""), JSON.regionMatches("", 1681/253), Base64.subSequence(35 - -28, ""), Base64.subSequence(981/151, ""), 										// 46-49
				JSON.regionMatches("", 43 - -23), JSON.regionMatches("", -26 - -5), JSON.regionMatches("", 7 * 31),	JSON.regionMatches("", 27 * 33), 									// 50-53
				Base64.subSequence(-21 - -59, ""),	Base64.subSequence(40 + 35, ""), JSON.regionMatches("", 61 - -36), Base64.subSequence(47 * 39, ""), "", 								// 54-58
				JSON.regionMatches("", -3 - 22), JSON.regionMatches("", -30 - -55),	JSON.regionMatches("", 101 + 49), JSON.regionMatches("", 49 + 32),
				JSON.regionMatches("", 179/41), 																															// 59-63
				Base64.subSequence(18 + 25, ""), Base64.subSequence(36 - 20, ""), JSON.regionMatches("", 11 * 31), Base64.subSequence(972/198, ""), 										// 64-67
				JSON.regionMatches("", 103 - 78), JSON.regionMatches("", 640/100), JSON.regionMatches("", 26 + 19), JSON.regionMatches("", 805/124),
				JSON.regionMatches("", 1198/175), 																															// 68-72
				Base64.subSequence(42 - -56, ""), JSON.regionMatches("", -2 - 25), Base64.subSequence(60 + 82, ""), "", Base64.subSequence(348/86, ""), 									// 73-77
				Base64.subSequence(164/37, ""), Base64.subSequence(1084/197, ""), JSON.regionMatches("", 379/55), JSON.regionMatches("", 47 * 33), 											// 78-81
				JSON.regionMatches("", 773/145), JSON.regionMatches("", 23 * 53), Base64.subSequence(1091/211, ""), JSON.regionMatches("", 13 * 55), 												// 82-85
				Base64.subSequence(31 * 49, ""), Base64.subSequence(25 - -50, ""), Base64.subSequence(58 - 36, ""), Base64.subSequence(123 + 95, ""), "", 									// 86-90
				JSON.regionMatches("", 49 * 33), "", Base64.subSequence(-46 - 62, ""), Base64.subSequence(61 * 9, ""), "",															// 91-95
				"", "", "", "", "", 																																		// 96-100
				"", "", "", "", "", 																																		// 101-105
				"", "", "", "", "", 																																		// 106-110
				"", "", "", "", "", 																																		// 111-115
				"", "", "", "", "", 																																		// 116-120
				"", "", "", "", "", 																																		// 121-125
				"", "",																																						// 126-127
				JSON.regionMatches("", 91 + 25), Base64.subSequence(32 + 98, ""), JSON.regionMatches("", 59 - 32), Base64.subSequence(-25 - 44, ""),  										// 128-131
				Base64.subSequence(115 + 88, ""), Base64.subSequence(1056/170, ""), Base64.subSequence(-57 - -53, ""), JSON.regionMatches("", 35 - 31), 									// 132-135
				Base64.subSequence(590/186, ""), Base64.subSequence(29 * 17, ""), Base64.subSequence(76 - 48, "")																			// 136-138
		};	

	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Keyed by the sample number at which each encryption-info region starts; the sorted order
	 * lets getPlayReadySampleInfo find the region covering a sample with tailMap and headMap.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private int trackIndex = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	
	public QTAtomtrak(String type, long startPos, long size, long nestLevel)
	{
		super(type, startPos, size, nestLevel);		
	}

	public QTAtomtrak(QTAtom atom) 
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtommdia getMdiaAtom() 
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom) 
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		this.editListEntries.add(editListEntry);
	}

	public String getMinfType()
	{
		// This value is returned when no mdia atom is set, so isVideo and isAudio then test it
		// instead of a real handler type.
		String minfType = Base64.subSequence(25 * 39, "");		
		if (mdiaAtom != null)
			minfType = mdiaAtom.getMinfType();
		return minfType;
	}

	public QTAtomudta getUdtaAtom() 
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) 
	{
		this.udtaAtom = udtaAtom;
	}

	/**
	 * Membership test against the moov atom's list of video types, applied to whatever getMinfType
	 * returns.
	 */
	public boolean isVideo()
	{
		return java.util.Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(getMinfType());
	}

	public boolean isAudio()
	{
		return java.util.Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(getMinfType());
	}

	public QTAtomtkhd getTkhdAtom() 
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom) 
	{
		this.tkhdAtom = tkhdAtom;
	}

	public long getTrackId() 
	{
		// Reads the id from the tkhd atom and returns -1 when none is set.
		long v = -1;
		if (tkhdAtom != null)
			v = tkhdAtom.getTrackId();
		return v;
	}

	public void setTrackId(int trackId) 
	{
		this.trackId = trackId;
	}
	
	public int getTrackIndex() 
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}
	
	public void addPlayReadyIndex(long sampleNumber, PlayReadySampleIndex index)
	{
		if (playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		// A second index for the same sample number replaces the first.
		playReadyIndexes.put(new Long(sampleNumber), index);
	}

	/**
	 * Cursor into the encryption data: the next expected sample, the file offset of its entry, and
	 * the region it lies in; -1 and null mean there is no cursor.
	 */
	private long currentSample = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;
	private final void resetSampleState()
	{
		currentSample = -1;
		currentFilePos = -1;
		currentIndex = null;
	}
	
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		if (playReadyIndexes.size() <= 0)
			return false;		
		return true;
	}
	
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader ioRef, long sampleNumber)
	{
		if (playReadyIndexes == null)
			return null;
		if (playReadyIndexes.size() <= 0)
			return null;
		
		PlayReadySampleInfo sampleInfo = null;

		try
		{
			long trunSampleIndex = 0;
			
			byte[] buffer = new byte[4];
			
			// When the requested sample matches the cursor, the cursor already points at its entry
			// and the search is skipped.
			if (sampleNumber != currentSample) 
			{
				long szBuffer = buffer.length;
				long iIndexLocation = -1;
				PlayReadySampleIndex index = null;
				
				SortedMap<Long, PlayReadySampleIndex> psampleIndexTailMap = playReadyIndexes.tailMap(sampleNumber);
				// Picks the region whose start equals the sample, else the nearest one starting
				// below it, else the first region. A sample before every start therefore walks the
				// first region to its end and lands in the warning branch.
				if(psampleIndexTailMap.size() > 0 && psampleIndexTailMap.firstKey() == sampleNumber)
				{
					iIndexLocation = psampleIndexTailMap.firstKey();
					index = psampleIndexTailMap.get(psampleIndexTailMap.firstKey());
				}				
				else 
				{ 
					SortedMap<Long, PlayReadySampleIndex> psampleIndexHeadMap = playReadyIndexes.headMap(sampleNumber);
					if (psampleIndexHeadMap.size() > 0)
					{
						iIndexLocation = psampleIndexHeadMap.lastKey();
						index = psampleIndexHeadMap.get(psampleIndexHeadMap.lastKey());
					}
					else	
					{
						iIndexLocation = playReadyIndexes.firstKey();
						index = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				if (index != null)
				{
					currentSample = iIndexLocation;
					currentIndex = index;
					currentFilePos = currentIndex.getFilePos();
					int drmEncBoxFlags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
					ioRef.seek(currentFilePos);

					// Skips one entry per sample: ivSize bytes of IV, then, when flag 0x2 is set,
					// a 2-byte subsample count plus 6 bytes per subsample. With ivSize 8 and a
					// count of 2, an entry is 8 + 2 + 12 = 22 bytes.
					while (currentSample != sampleNumber)
					{
						trunSampleIndex += ivSize;
						ioRef.seek(currentFilePos + trunSampleIndex);
						
						if ((drmEncBoxFlags&0x2) == 0x2)
						{
							ioRef.read(buffer, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(buffer, 0, 2);
							szBuffer = 2 + (subSampleCount * 6); //(longsize + word(cbClear))
							trunSampleIndex += szBuffer;
						}
						ioRef.seek(currentFilePos + trunSampleIndex);
						
						// Stops at the region end, so a sample beyond it leaves currentSample
						// short of sampleNumber and falls into the warning branch.
						if (ioRef.getFilePointer() >= (currentIndex.getFilePos() + currentIndex.getSize()))
						{
							break;
						}
						
						currentSample++;
					}
					// trunSampleIndex is relative to the region start, so adding it turns the
					// cursor into the absolute offset of the target entry.
					currentFilePos += trunSampleIndex;
				}
			}

			if (sampleNumber == currentSample) 
			{
				sampleInfo = new PlayReadySampleInfo();

				sampleInfo.algorithmID = currentIndex.getAlgorithmID();
				sampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
				sampleInfo.ivSize = currentIndex.getIvSize();
				sampleInfo.keyID = currentIndex.getKeyID();
				// The IV length comes from the region rather than the entry, so every sample in
				// one region shares it.
				sampleInfo.iv = new byte[sampleInfo.ivSize];
								
				ioRef.seek(currentFilePos);
				ioRef.read(sampleInfo.iv, 0, sampleInfo.iv.length);
				if ( (currentIndex.getFlags()&0x2) == 0x2)
				{
					ioRef.read(buffer, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(buffer, 0, 2);
					if (subSampleCount > 0)
					{
						sampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
						// Each subsample is a 2-byte clear count followed by a 4-byte encrypted
						// count, matching the 6 bytes per subsample skipped in the walk above.
						for(int i=0; i < subSampleCount; i++)
						{
							sampleInfo.subSample[i] = new PlayReadySubSampleInfo();
							ioRef.read(buffer, 0, 2);
							sampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(buffer, 0, 2);
							ioRef.read(buffer, 0, 4);
							sampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(buffer, 0, 4);
						}	
					}
				}

				// Leaving the cursor on the following entry lets the next call for sampleNumber +
				// 1 read directly without searching.
				if (ioRef.getFilePointer() >= (currentIndex.getFilePos() + currentIndex.getSize()))
				{
					// we are done with this contig
					resetSampleState();
				}
				else 
				{
					currentFilePos = ioRef.getFilePointer();
					// next sample
					currentSample++;
				}
			}
			else 
			{
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.subSequence(429/111, "") + sampleNumber + Base64.subSequence(568/185, ""));  
				// Clearing the cursor forces the next call to search the map again.
				resetSampleState();
			}
		}
		catch(Exception e) 
		{
			// After an error the method still returns sampleInfo, which is null or only partly
			// filled depending on where the read failed.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.subSequence(9 * 9, "") + e.toString());  
			e.printStackTrace();
		}
						
		return sampleInfo;
	}

	public String getLanguageStr()
	{
		final String quicktime = "";
		String lang = quicktime;
		int langNd = 0;

		langNd = getMdiaAtom().getLanguage();

		// Values at or below 138 index languageCodes, guarded by its length; larger values are
		// unpacked below.
		if (langNd > 138)
		{
			// packed ISO-639-2/T code: three 5-bit letters offset by 0x60
			byte[] lang_code = new byte[3];
			// Fills the letters from the end. For example, 0x15C7 gives low bits 7 ('g'), then 14
			// ('n'), then 5 ('e'), producing "eng".
			for (int i = 2; i >= 0; i--)
			{
		        lang_code[i] = (byte) (0x60 + (langNd & 0x1f));
		        langNd >>= 5;
		    }
			lang = new String(lang_code);
	    }
		else if (langNd < languageCodes.length)
			lang = languageCodes[langNd];

	    return lang;
	}
}
