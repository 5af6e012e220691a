package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;

/**
 * The sample table box of a track: the sample tables (stts, ctts, stss, stsc, stsz, stco/co64) and what
 * the sample descriptions (stsd) say: their four character codes, the avcC/esds/tx3g data of each, frame
 * size and rate of video, channels and rate of audio.
 */
public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_3GPPTEXT = 2;

	// sample entry types this server plays
	public static final String[] VIDEO_FORMATS = {"avc1", "avc3", "encv"};
	public static final String[] AUDIO_FORMATS = {"mp4a", ".mp3", "ms\u0000U", "spex", "enca"};
	public static final String FORMAT_3GPPTEXT = "tx3g";

	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer cttsValues = null;
	private IFastLongBuffer syncSamples = null;
	private IFastIntBuffer sampleToChunk = null;
	private int sampleSize = 0;
	private IFastIntBuffer sampleSizes = null;
	private IFastLongBuffer chunkOffsets = null;

	private ArrayList<String> dataTypes = new ArrayList<String>();
	private ArrayList<AVCCData> avccDatas = new ArrayList<AVCCData>();
	private ArrayList<ESDSData> esdsDatas = new ArrayList<ESDSData>();
	private QTTX3GData tx3gData = null;
	private QTAtomsinf sinfAtom = null;

	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int horizontalResolution = 0;
	private int verticalResolution = 0;
	private int framesPerSample = 0;
	private double frameRate = 0.0;
	private int audioChannels = 0;
	private int sampleRate = 0;

	public QTAtomstbl(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomstbl(QTAtom srcAtom)
	{
		super(srcAtom.type, srcAtom.offset, srcAtom.size, srcAtom.headerSize);
	}

	// stts: entries of (sample count, sample delta)
	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	// ctts: entries of (sample count, composition offset)
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	// stss: sample numbers (from 1) of the sync samples; null when every sample is a sync sample
	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}

	// stsc: entries of (first chunk from 1, samples per chunk, sample description index from 1)
	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}

	// stsz: the size of every sample when they are all the same size, else 0
	public int getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(int sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	// stco/co64: file offset of each chunk
	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

	public ArrayList<String> getDataTypes()
	{
		return dataTypes;
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDatas.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	// the avcC of sample description idx (from 0)
	public AVCCData getAVCCData(int idx)
	{
		if (idx < 0 || idx >= avccDatas.size())
			return null;
		return avccDatas.get(idx);
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDatas.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	// the esds of sample description idx (from 0)
	public ESDSData getESDSData(int idx)
	{
		if (idx < 0 || idx >= esdsDatas.size())
			return null;
		return esdsDatas.get(idx);
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
	}

	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		return sinfAtom == null ? null : sinfAtom.getPlayReadyTrackInfo();
	}

	private boolean hasDataType(String[] formats)
	{
		for (String dataType : dataTypes)
		{
			for (int i = 0; i < formats.length; i++)
			{
				if (formats[i].equalsIgnoreCase(dataType))
					return true;
			}
		}
		return false;
	}

	public boolean isValidVideoFormat()
	{
		return hasDataType(VIDEO_FORMATS);
	}

	public boolean isValidAudioFormat()
	{
		return hasDataType(AUDIO_FORMATS);
	}

	// a data track with at least one sample description
	public boolean isValidDataFormat()
	{
		return dataTypes.size() > 0;
	}

	/**
	 * DATATRACKTYPE_3GPPTEXT for 3GPP timed text, DATATRACKTYPE_AMF for other data samples, else DATATRACKTYPE_UNKNOWN.
	 */
	public int getDataTrackType()
	{
		if (tx3gData != null || dataTypes.contains(FORMAT_3GPPTEXT))
			return DATATRACKTYPE_3GPPTEXT;
		if (dataTypes.size() > 0)
			return DATATRACKTYPE_AMF;
		return DATATRACKTYPE_UNKNOWN;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
}
