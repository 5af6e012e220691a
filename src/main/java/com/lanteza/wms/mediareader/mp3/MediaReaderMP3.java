/*
 * Reads an MP3 file and streams its frames as audio packets, either written straight to an output
 * stream or collected as AMFPacket objects. setMediaReaderItem and init build the raw reader and
 * its read-ahead wrapper. open then decodes the first frame to derive frequency, frame count,
 * duration and channels, optionally reads ID3 tags, and builds the serialized packets that
 * getMetadata returns. seek maps a timecode to a byte offset by proportion and scans for a frame
 * sync. Each writePackets call reads frames from the shared Bitstream and advances currentSample
 * and the cursor's timecodes. open, close, rewind and per-frame work synchronize on lock, which is
 * the media stream when one is given.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader {
	/**
	 * Number of bytes read at the estimated seek position and scanned for a frame sync; near the
	 * end of the file seek reads fewer.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	/**
	 * Underlying file reader; its open state drives isOpen and whether open must close first, and
	 * its length and path feed the metadata.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper over fileStream that the Bitstream decodes from; init builds it from
	 * readAheadSize and readAheadTrigger.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	/**
	 * Decoder shared by readMetadata, rewind, setStreamPosition and writePackets; it is null
	 * before open and after close, and writePackets then reports the end at once.
	 */
	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged failure, so repeated failures in open and readMetadata log only
	 * once until the next successful open clears it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for open, close, rewind and per-frame packet work; init replaces it with the stream
	 * when one is supplied.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = JSON.regionMatches("", 256 / 50);
	protected String mediaReaderExt = JSON.regionMatches("", 42 + 11);
	/**
	 * Four header bytes of the current frame, refilled by MP3BitstreamUtils.getSyncHeader before
	 * each packet.
	 */
	protected byte syncHeader[];		
	/**
	 * One-byte audio tag written before each frame; readMetadata recomputes it from channels and
	 * frequency.
	 */
	protected byte packetHeader[];		
	/**
	 * Scratch space for packet headers: 1 id byte, 3 timecode bytes, 3 size bytes, 1 type byte and
	 * 4 source bytes make the 12-byte maximum. It is also reused for 4-byte extended timecodes and
	 * continuation headers.
	 */
	protected byte workBuffer[];
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * headerOffset is the byte position of the first frame header, tailOffset is the count of
	 * trailing bytes left out, and streamSize is the audio byte count between them.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Duration in milliseconds; -1 means not yet measured, and getDuration then scans the file
	 * itself.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.regionMatches("", 36 + 107);
	/**
	 * Index of the next sample to send; timecodes derive from it through sample2TC, and
	 * writePackets and setStreamPosition update it.
	 */
	protected long currentSample = 0;
	/**
	 * Limits the zero-frame-size error to one log line per reader.
	 */
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = 16384;
	/**
	 * Defaults to half of readAheadSize, so 16384 gives 8192.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = Base64.subSequence(103 + 107, "");
	protected IApplicationInstance appInstance = null;
	/**
	 * When set, constant-bitrate files take their frame count from frame spacing measured over
	 * calculateMoreAccurateFrameWindow frames.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header currentHeader = null;
	/**
	 * Attached pictures from ID3v2 tags, keyed by picture type; a later picture of the same type
	 * replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();;

	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		
		packetHeader[0] = 47;			// MP3, 44 kHz, 16-bit, stereo
	}
	
	/**
	 * Reads reader options from the application properties and keeps the current values as
	 * defaults. init builds the file reader from readAheadSize, readAheadTrigger and
	 * randomAccessReaderClass, so this must run before init for those three to take effect.
	 */
	public void setProperties(WMSProperties props) {
		justID3Tags = props.getPropertyBoolean(Base64.subSequence(79 + 33, ""), false);
		readID3Tags = props.getPropertyBoolean(Base64.subSequence(46 - 15, ""), readID3Tags);
		
		readAttachedPictures = props.getPropertyBoolean(JSON.regionMatches("", 112 + 103), readAttachedPictures);

		readAheadSize = props.getPropertyInt(JSON.regionMatches("", 1353 / 245), readAheadSize);
		// The trigger is reset to half the new read-ahead size before its own property is read.
		// Setting only the size therefore keeps the two in proportion: a size of 32768 gives a
		// trigger of 16384.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(Base64.subSequence(78 + 88, ""), readAheadTrigger);
		
		randomAccessReaderClass = props.getPropertyStr(Base64.subSequence(11 - -9, ""), randomAccessReaderClass);
		
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.subSequence(921 / 228, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.subSequence(81 + 122, ""), calculateMoreAccurateFrameWindow);

		// Logs the resolved values only when debug logging is on.
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(49 * 51, "")+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(225 / 47, "")+readAheadTrigger);

			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 61 * 9)+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 26 - 47)+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 389 / 93)+readAttachedPictures);

			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 33 * 31)+randomAccessReaderClass);
		}		
	}
	
	/**
	 * Must be called before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Records the context, picks the monitor and creates the raw reader and its read-ahead
	 * wrapper; nothing is opened here.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String filePrefix, String basePath, String mediaName) {
		this.appInstance= appInstance;
		this.stream = stream;
		// Locking the stream object means this reader's synchronized sections and any other code
		// locking the same stream exclude each other.
		this.lock = (stream!=null?stream:this.lock);
		
		mediaReaderType = mediaReaderType.toLowerCase();
		// The extension string is the lower-cased type string.
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
				
		// The raw reader's class comes from randomAccessReaderClass. The decoder reads through the
		// wrapper, which gets both read-ahead values.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass,this.basePath,this.mediaName,this.mediaExtension,this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream,fileStream,readAheadSize,readAheadTrigger);
		
		appInstance.notifyMediaReaderInit(this, stream);

	}

	/**
	 * Opens or reopens the file, starts the decoder and reads the metadata. Failures are logged
	 * once and swallowed, so callers see no exception.
	 */
	public void open(String fileParamName, String startTime)
	{
		synchronized(lock)
		{
			// Reopening an open reader closes it first, which also resets the measured sizes and
			// the duration.
			if (fileStream.isOpen()) 
			{
				close();
			}

			try
			{
				fileStream.open();
				fileReader.open();

				// The bitstream reads through the read-ahead wrapper, so fileReader has to be open
				// before this call.
				bitstream = MP3BitstreamUtils.open(fileReader);
				
				// A successful start re-enables error logging for the steps that follow.
				errorReported = false;

				appInstance.notifyMediaReaderOpen(this, stream);

				// readMetadata throws when it finds no positive duration. That lands in the catch
				// below, after notifyMediaReaderOpen has already run.
				readMetadata();
				
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch(Exception e) 
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(1138 / 220, "")+e.toString());
				errorReported = true;
			}			
		}
	}

	/**
	 * Releases the decoder, then the wrapper, then the raw reader, and clears the measured values
	 * under the lock. Each reader close has its own try, so a failure in one still lets the other
	 * close.
	 */
	public void close()
	{
		try
		{
			synchronized(lock)
			{
				if (bitstream != null) bitstream.close();
				bitstream = null;
				
				try
				{
					if (fileReader!=null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(83 + 15, ""));
						fileReader.close();
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(-64 - 47, "")+ex.toString());
				}
				
				try
				{
					if (fileStream!=null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(182 / 31, ""));
						fileStream.close();
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(515 / 133, "")+ex.toString());
				}
												
				// Resetting duration to -1 makes getDuration scan the file again. channels, isVBR
				// and currentSample keep their values.
				frequency = 0;
				samplesPerFrame = 0;				
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			
			// The close notification runs outside the lock.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 53 + 52)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		else
			return false;
	}

	/**
	 * Derives stream properties from the first decodable frame and can refine the frame count by
	 * measuring real frame spacing. It then builds the metadata packets and sets the one-byte
	 * audio tag, and throws when the duration is not positive.
	 */
	protected void readMetadata() throws Exception
	{
		// Decode 1st frame to determine frequency and number of frames
		try
		{
			length = fileStream.length();

			Header header = bitstream.readFrame();
			
			if (header != null)
			{
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = MP3BitstreamUtils.samplesPerFrame(header);
				// Measuring from the first frame header keeps leading non-audio bytes out of the
				// frame count.
				headerOffset = bitstream.header_pos();
				tailOffset = MP3BitstreamUtils.tailSize(fileReader);
				
				// Example: a 4,184,224-byte file with its first header at 4,096 and a 128-byte
				// tail gives streamSize 4,180,000.
				streamSize = length-headerOffset-tailOffset;

				// isVBR decides below whether frame spacing is measured. The estimate that follows
				// assumes a constant frame size: 1152 samples per frame and 10,000 frames at
				// 44,100 Hz give round(11,520,000,000 / 44,100) = 261,224 ms.
				isVBR = header.vbr();

				// get max number of frames in stream
				maxFrames = header.max_number_of_frames((int)streamSize);
				
				// calc duration assuming a constant framesize
				if (frequency>0)
					duration = Math.round((1000.0*samplesPerFrame*maxFrames)/frequency);
				else
					duration = 0;
				
				// Modes 0 to 2 give two channels and mode 3 gives one; any other value leaves
				// channels unchanged.
				switch(header.mode())
				{
					case 0:
						channels = 2;
						break;
					case 1:
						channels = 2;
						break;
					case 2:
						channels = 2;
						break;
					case 3:
						channels = 1;
						break;
				}
				
				layers = header.layer();
				
				// ID3 decoding runs while the first frame is still open and replaces metaData, so
				// the duration packet built below comes after any tags packet.
				if (readID3Tags)
				{
					decodeID3V2Tags();
				}
				
				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(116 - 81, "")+e.toString());
			errorReported = true;
		}
		
		// For constant-bitrate files, replaces the header-based frame count with streamSize
		// divided by the measured average distance between frames.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				long lastPos = -1;
				int posDiff = 0;
				int numDiff = 0;
				// Starts again from the first frame so that the measured spacing begins at the
				// audio start.
				bitstream = MP3BitstreamUtils.rewind(bitstream, fileReader);
				// measure the frame sizes over the window or up to the end of the stream
				while(true)
				{
					// The first pass only records a position and each later pass adds one spacing.
					// The loop therefore averages window + 1 spacings (101 with the default of
					// 100), or fewer if the stream ends first.
					if (lastPos>0)
					{
						int diff = (int)(fileReader.getFilePointer() - lastPos);
						posDiff += diff;
						numDiff++;
						
						if (numDiff>calculateMoreAccurateFrameWindow)
							break;
					}
					
					lastPos = fileReader.getFilePointer();
					
					Header frameHeader = bitstream.readFrame();
					if (frameHeader!=null)
						bitstream.closeFrame();
					else
						break;
				}

				if (numDiff > 0)
				{
					// Example: an average of 418 bytes over a 4,180,000-byte stream gives 10,000
					// frames, and the duration is recomputed from that count.
					double averageFrameSize = (double)posDiff/(double)numDiff;
					if (averageFrameSize > 0)
					{
						// get max number of frames in stream
						maxFrames = (int)Math.round((double)streamSize/averageFrameSize);

						if (frequency>0)
							duration = Math.round((1000.0*samplesPerFrame*maxFrames)/frequency);
					}
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 51 * 59)+e.toString());
				errorReported = true;
			}
		}
		
		// A metadata packet is built only for a positive duration. It holds the duration in
		// seconds, a fixed string, the frequency when known, and a rate value.
		if (duration > 0)	
		{
			if (metaData==null)
				metaData = new ArrayList();

			AMFDataObj metaPacket = new AMFDataObj();
			// 261,224 ms becomes 261.224 seconds.
			double durationSec = (double)duration / 1000.0;
			metaPacket.put(JSON.regionMatches("", 78 + 80), new AMFDataItem(durationSec));
			metaPacket.put(JSON.regionMatches("", 1184 / 217), new AMFDataItem(Base64.subSequence(37 * 31, "")));

			if (frequency>0)
				metaPacket.put(Base64.subSequence(58 - -5, ""), new AMFDataItem(frequency));

			// Bytes per millisecond times 1000 gives bytes per second, which is divided by 1024
			// with long integer division: 4,180,000,000 / (261,224 × 1024) = 15.
			if (streamSize>0 && duration>0)
				metaPacket.put(Base64.subSequence(11 * 23, ""),new AMFDataItem(streamSize*1000L/(duration * 1024L)));
			
			AMFDataList amfOnMetaData = new AMFDataList();	// build and serialize the metadata packet
			amfOnMetaData.add(new AMFDataItem(JSON.regionMatches("", 44 - 59)));
			amfOnMetaData.add(metaPacket);
			
			byte arrayMetaData[] = amfOnMetaData.serialize();
			// The serialized bytes are wrapped without copying and appended after any tags packet.
			metaData.add(ByteBuffer.wrap(arrayMetaData));
		}

		// determine the audio flags
		try
		{
			// The first-frame decode and the measuring pass moved the decoder, so this rewind
			// makes the first writePackets call start at the first frame.
			bitstream = MP3BitstreamUtils.rewind(bitstream, fileReader);
			
			packetHeader[0] = 34;				// MP3, 16-bit, mono
			// The channel count adds to the low bit: one channel keeps 34 and two channels give
			// 35.
			packetHeader[0] += channels-1;				
			
			// The frequency sets bits 2 and 3. Stereo 44,100 Hz gives 35 | 0x0C = 47, mono 22,050
			// Hz gives 34 | 0x08 = 42, and anything below 11,025 Hz adds no bits.
			if (frequency >= 32000)
			{
				packetHeader[0] |= 0x0C;
			}
			else if (frequency >= 22050)
			{
				packetHeader[0] |= 0x08;
			}
			else if (frequency >= 11025)
			{
				packetHeader[0] |= 0x04;
			}
			
			// For a client that passes the version test, the byte is fixed at 46, or 47 with two
			// or more channels, whatever the frequency.
			boolean writeConfigPacket = isConfigDecodeCapable(stream);
			if (writeConfigPacket)
			{
				packetHeader[0] = 46;			// MP3, 44 kHz, 16-bit, mono
				if (channels >= 2)
					packetHeader[0] |= 0x01;
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", -13 - -12)+e.toString());
			errorReported = true;
		}

		// Thrown after the metadata and the tag byte are set, so open logs it while the reader's
		// fields stay filled.
		if (duration <= 0)
		{
			throw new Exception(JSON.regionMatches("", 341 / 105)+mediaName);
		}
	}

	/**
	 * True only when the stream has a client and that client's testFlashVersion returns a
	 * non-negative value for an empty version array. With no stream or no client the answer is
	 * false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream) 
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				int[] recommendedVersion = {};
				return client.testFlashVersion(recommendedVersion) >= 0;
			}
		}
		
		return false;
	}

	/**
	 * Reads ID3v2 frames and ID3v1 fields, using a separate reader opened only to get the file
	 * path, and renames keys through the virtual host's tag map. It collects attached pictures
	 * and, when any tag was found, replaces metaData with a list holding one serialized tags
	 * packet.
	 */
	protected void decodeID3V2Tags( )
	{
		IRandomAccessReader rasFile = null;
		try
		{
			rasFile = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass,basePath, mediaName, mediaExtension, stream);
			rasFile.open();
			
			int tagCount = 0;
			
			AMFDataObj metaPacket = new AMFDataObj();
			
			// The tag library works on a java.io.File built from the reader's path, so that path
			// must name a file reachable through java.io.File.
			MP3File currentFile = new MP3File(new java.io.File(rasFile.getPath()), false);
			if(currentFile!=null)
			{

				Map tagmap = null;
				
				// Without a stream an empty map is used, so every tag keeps its own identifier.
				if (stream != null)
					tagmap = stream.getStreams().getVHost().getMp3TagMap();
				else
					tagmap = new HashMap();

				if (currentFile.hasID3v2Tag())
				{
					Iterator iter = currentFile.getID3v2Tag().iterator();
					while(iter.hasNext())
					{
						// id and value are reset for each frame, so the log lines in the catch
						// blocks name the frame that failed.
						String value = Base64.subSequence(187 / 47, "");
						String id = JSON.regionMatches("", 55 * 29);
						try {
							AbstractID3v2Frame frame = (AbstractID3v2Frame)iter.next();
							
							AbstractMP3FragmentBody body = frame.getBody();
							if (body != null)
							{
								id = frame.getIdentifier();
								
								// The tag map is keyed by at most four characters, so longer
								// identifiers are cut for the lookup while the full id stays the
								// fallback key.
								String idShort = id;
								if (idShort.length()>4) 
									idShort = idShort.substring(0,4);
								
								// Frames whose body gives no brief description are skipped and not
								// counted.
								value = body.getBriefDescription();
								
								if ( value != null )
								{
									if (readAttachedPictures)
									{
										// Frames whose short id matches the picture identifier are
										// read as pictures, and only while readAttachedPictures is
										// set.
										if ( idShort.equals(JSON.regionMatches("", 27 + 16)))
										{
										int formatId = 0;
										int pictureTypeId = 16;
										String mimeType = null;
										String description = null;
										byte pictureData[] = null;
										
										// Each body field is optional: a missing or failing lookup
										// keeps its default (format 0, picture type 16, no MIME
										// type or description). A picture is stored only when its
										// data was found.
										try
										{
											Long objLong = (Long)body.getObject(Base64.subSequence(54 + 116, ""));
											if (objLong != null)
												formatId = objLong.intValue();
											
											objLong = (Long)body.getObject(Base64.subSequence(39 - 51, ""));
											if (objLong != null)
												pictureTypeId = objLong.intValue();
	
											mimeType = (String)body.getObject(JSON.regionMatches("", 35 * 41));
											
											description = (String)body.getObject(JSON.regionMatches("", 824 / 136));
											
											pictureData = (byte[])body.getObject(Base64.subSequence(45 - -62, ""));
											
										} catch (Exception e) {}

										if (pictureData != null)
										{
											ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
											attachedPicture.setTextEncoding(formatId);
											attachedPicture.setPictureType(pictureTypeId);
											attachedPicture.setPictureData(pictureData);
											if (mimeType != null)
												attachedPicture.setMimeType(mimeType);
											if (description != null)
												attachedPicture.setDescription(description);
											
											attachedPictures.put(new Integer(pictureTypeId), attachedPicture);
										}
									}
									}
									
									// When the tag map has an entry for the short id and that
									// entry has a replacement name, the name becomes the key;
									// otherwise the frame's full identifier is used.
									Map nameMap = (Map)tagmap.get(idShort);
									if (nameMap != null)
									{
										String newName = (String)nameMap.get(JSON.regionMatches("", -1 - -50));
										if (newName != null)
											metaPacket.put(newName, new AMFDataItem(value));
										else
											metaPacket.put(id, new AMFDataItem(value));
									}
									else
										metaPacket.put(id, new AMFDataItem(value));

									// Counts each value stored, whether or not its key was already
									// present.
									tagCount++;
								}
							}
						}
						catch(UnsupportedOperationException e)
						{
							// ignore missing tag data
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 1112 / 206)+id+Base64.subSequence(1104 / 214, "")+value+Base64.subSequence(-15 - -11, "")+e.toString());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 12 - 19)+id+JSON.regionMatches("", 59 + 16)+value+JSON.regionMatches("", 55 * 17)+e.toString());
						}
					}
				}

				// Seven ID3v1 fields are tried in turn, each in its own try so a failing getter
				// does not stop the rest. A field is added only when non-null and non-empty, under
				// the tag map's replacement name when the map has an entry for its id, or else
				// under the id itself.
				if (currentFile.hasID3v1Tag())
				{
					AbstractID3v1 v1Tag = currentFile.getID3v1Tag();
					try
					{
						if (v1Tag.getSongTitle() != null && v1Tag.getSongTitle().length()>0)
						{
							String id = JSON.regionMatches("", 30 + 5);
							String value = v1Tag.getSongTitle();
							Map id3v1TagArray = (Map)tagmap.get(id);
							if (id3v1TagArray!=null)
								metaPacket.put((String)id3v1TagArray.get(Base64.subSequence(13 * 31, "")), new AMFDataItem(value));
							else
								metaPacket.put(id, new AMFDataItem(value));
								
							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						// ignore missing tag data
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(-33 - 25, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 57 - -62)+e.toString());
					}

					try
					{
						if (v1Tag.getLeadArtist() != null && v1Tag.getLeadArtist().length()>0)
						{
							String id = Base64.subSequence(81 - 2, "");
							String value = v1Tag.getLeadArtist();
							Map id3v1TagArray = (Map)tagmap.get(id);
							if (id3v1TagArray!=null)
								metaPacket.put((String)id3v1TagArray.get(JSON.regionMatches("", 59 * 39)), new AMFDataItem(value));
							else
								metaPacket.put(id, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						// ignore missing tag data
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(783 / 222, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 8 - -15)+e.toString());
					}

					try
					{
						if (v1Tag.getAlbumTitle() != null && v1Tag.getAlbumTitle().length()>0)
						{
							String id = Base64.subSequence(-5 - 49, "");
							String value = v1Tag.getAlbumTitle();
							Map id3v1TagArray = (Map)tagmap.get(id);
							if (id3v1TagArray!=null)
								metaPacket.put((String)id3v1TagArray.get(JSON.regionMatches("", 7 * 19)), new AMFDataItem(value));
							else
								metaPacket.put(id, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						// ignore missing tag data
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(-51 - -34, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(-47 - -22, "")+e.toString());
					}

					try
					{
						if (v1Tag.getYearReleased() != null && v1Tag.getYearReleased().length()>0)
						{
							String id = Base64.subSequence(19 - -61, "");
							String value = v1Tag.getYearReleased();
							Map id3v1TagArray = (Map)tagmap.get(id);
							if (id3v1TagArray!=null)
								metaPacket.put((String)id3v1TagArray.get(JSON.regionMatches("", 129 / 31)), new AMFDataItem(value));
							else
								metaPacket.put(id, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						// ignore missing tag data
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.regionMatches("", 53 * 53)+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 799 / 122)+e.toString());
					}

					try
					{
						if (v1Tag.getSongComment() != null && v1Tag.getSongComment().length()>0)
						{
							String id = JSON.regionMatches("", 372 / 65);
							String value = v1Tag.getSongComment();
							Map id3v1TagArray = (Map)tagmap.get(id);
							if (id3v1TagArray!=null)
								metaPacket.put((String)id3v1TagArray.get(Base64.subSequence(7 * 39, "")), new AMFDataItem(value));
							else
								metaPacket.put(id, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						// ignore missing tag data
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(739 / 212, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(59 - 2, "")+e.toString());
					}

					try
					{
						if (v1Tag.getSongGenre() != null && v1Tag.getSongGenre().length()>0)
						{
							String id = JSON.regionMatches("", 599 / 190);
							String value = v1Tag.getSongGenre();
							Map id3v1TagArray = (Map)tagmap.get(id);
							if (id3v1TagArray!=null)
								metaPacket.put((String)id3v1TagArray.get(JSON.regionMatches("", 198 / 36)), new AMFDataItem(value));
							else
								metaPacket.put(id, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						// ignore missing tag data
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(102 + 90, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 9 * 3)+e.toString());
					}

					try
					{
						if (v1Tag.getTrackNumberOnAlbum() != null && v1Tag.getTrackNumberOnAlbum().length()>0)
						{
							String id = JSON.regionMatches("", 47 * 7);
							String value = v1Tag.getTrackNumberOnAlbum();
							Map id3v1TagArray = (Map)tagmap.get(id);
							if (id3v1TagArray!=null)
								metaPacket.put((String)id3v1TagArray.get(JSON.regionMatches("", 86 + 37)), new AMFDataItem(value));
							else
								metaPacket.put(id, new AMFDataItem(value));
							
							tagCount++;
						}
					}
					catch(UnsupportedOperationException e)
					{
						// ignore missing tag data
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.subSequence(35 * 11, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 5 + 28)+e.toString());
					}
				}
			}

			// The logger is kept only when debug is enabled, which skips the per-key logging below
			// otherwise.
			WMSLogger log = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!log.isDebugEnabled())
				log = null;
			
			// Any list from an earlier open is discarded here, so readMetadata's duration packet
			// goes into a fresh list.
			metaData=null;
			if (tagCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
				
				if (log != null)
				{
					// Logs entries by position, up to tagCount.
					for (int i=0;i<tagCount;i++)
					{
						String key = "";
						AMFDataItem item = null;
						key = metaPacket.getKey(i);
						item = (AMFDataItem)metaPacket.get(key);
						log.debug(Base64.subSequence(107 + 47, "")+key+""+item.toString());
					}
				}
				
				AMFDataList amfOnMetaData = new AMFDataList();	// build and serialize the tags packet
				amfOnMetaData.add(new AMFDataItem(Base64.subSequence(231 / 45, "")));
				amfOnMetaData.add(metaPacket);
				
				byte arrayMetaData[] = amfOnMetaData.serialize();
				metaData.add(ByteBuffer.wrap(arrayMetaData));
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(55 * 29, "")+e.toString());
			e.printStackTrace();
		}
		
		// The helper reader is closed whether or not tag reading succeeded.
		try
		{
			if (rasFile!=null)
				rasFile.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 7 - 19)+e.toString());
		}
	}

	
	/**
	 * Returns the list of serialized metadata packets, or null when nothing has been built.
	 */
	public List getMetadata() 
	{
		return metaData;
	}

	/**
	 * Returns the decoder to the first frame; does nothing before open or after close.
	 */
	public void rewind() 
	{
		if (bitstream==null)
			return;
		
		synchronized(lock)
		{
			bitstream = MP3BitstreamUtils.rewind(bitstream, fileReader);
		}
	}

	/**
	 * Converts a sample index to milliseconds with integer division: sample 1152 at 44,100 Hz
	 * gives 1,152,000 / 44,100 = 26 ms. Callers rely on a non-zero frequency, which a positive
	 * duration guarantees.
	 */
	protected long sample2TC(long sampleNumber)
	{
		return ((sampleNumber * 1000L) / (long)frequency);
	}

	/**
	 * Same conversion on a 90,000-per-second clock: 1152 samples at 44,100 Hz give 103,680,000 /
	 * 44,100 = 2,351.
	 */
	protected long sample290(long sampleNumber)
	{
		return ((sampleNumber * 90000L) / (long)frequency);
	}

	/**
	 * Inverse of sample2TC. 26 ms at 44,100 Hz gives 1,146 samples, not 1152, because both
	 * directions truncate.
	 */
	protected long tc2Sample(long timecode)
	{
		return ((timecode * (long)frequency) / 1000L);
	}

	/**
	 * Calls touch on the stream's client, if there is one; seek calls it around the block read and
	 * the sync scan.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				client.touch();
			}
		}
	}
	
	/**
	 * Maps a timecode to a byte position by linear interpolation over the audio bytes, then scans
	 * a block read through a separate reader for the next frame sync. The result carries that
	 * position and the sample index implied by the same proportion. Any failure falls back to the
	 * start of the audio with timecode 0, and a missing file returns null.
	 */
	public PlaylistSeekResult seek(long timecode, int seekType) {
		long newPosition = -1;
		long newTimecode = 0;
		long newSampleNumber = 0;
		byte[] buffer = null;
		PlaylistSeekResult playlistSeekResult = null;
		
		// Local copy of the duration; the field is not changed.
		long duration = -1;
		
		if (timecode <= 0)
			timecode = 0;

		if (!fileStream.exists())
		{
			return null;
		}
		
		duration = this.duration;
		
		// With no known duration no position can be computed, and the fallback result at
		// headerOffset is returned.
		if (duration>0)	// check if this is within the duration of stream
		{
			// Timecodes beyond the end are clamped to the duration.
			if ((duration>0) && (timecode > duration))
				timecode = duration;
		
			if (timecode <= 0)	// at start of stream
			{
				newPosition = this.headerOffset;
				newTimecode = 0;
				newSampleNumber = 0;
			}
			else
			{
		
				// check if seeking close to the end
				long filePosSeek = this.headerOffset + ((this.streamSize*timecode)/duration);
				// Example: headerOffset 4,096, streamSize 4,180,000, duration 261,224 ms and
				// timecode 130,612 give 4,096 + 2,090,000 = 2,094,096. Only a timecode equal to
				// the duration reaches the end here, which jumps to the last sample without
				// reading.
				if (filePosSeek >= (headerOffset+streamSize))		// seek past end
				{
					newPosition = this.headerOffset + streamSize;
					newSampleNumber = maxFrames * samplesPerFrame;
					newTimecode = sample2TC(newSampleNumber);
				}
				else
				{
					// open separate file reader to do seek
					IRandomAccessReader ras = null;
					try
					{
						// The scan uses its own reader and leaves fileStream and fileReader where
						// they are.
						ras = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass,basePath, mediaName, mediaExtension, stream);
						ras.open();
	
						long bytesToRead = SYNCBLOCKSIZE;
						
						// if the sync block read would exceed max size try seeking a short distance back in the file
						if (filePosSeek + bytesToRead > ras.length())
						{
							// When a full block would run past the end of the file, the start
							// moves back by one average frame (streamSize / maxFrames, 418 bytes
							// in the example, or 256 when maxFrames is 0) if that keeps it above
							// zero. The read is then shortened to stop at the end of the file.
							long minus = 256;
	
							if (maxFrames > 0)
								minus = streamSize / maxFrames;
							
							if (minus > 0 && minus < filePosSeek)
								filePosSeek -= minus;
		
							bytesToRead = ras.length() - filePosSeek;
						}
						
						ras.seek(filePosSeek);
						
						// The buffer is sized by bytesToRead, so it holds at most SYNCBLOCKSIZE
						// bytes.
						buffer = new byte[(int)bytesToRead]; 
						
						touchClient();
						
						ras.read(buffer, 0, buffer.length);
						
						touchClient();
						
						// look for frame sync
						int syncOffset = MP3Utils.decodeFirstChunkMP3(buffer, 0, buffer.length, bitrate);
						
						touchClient();
						
						// When a sync is found, the sample index comes from the same proportion as
						// the byte offset: 10,000 × 1,152 × 130,612 / 261,224 = 5,760,000, which
						// sample2TC turns back into 130,612 ms. The byte position is that of the
						// sync found, so it can lie after the proportional estimate.
						if (syncOffset >= 0)
						{
							newPosition = filePosSeek + syncOffset;
							newSampleNumber = maxFrames * samplesPerFrame * timecode / duration;
							newTimecode = sample2TC(newSampleNumber);
						}
						else if ( timecode * 100.0 / duration  > 95 )
						{
							// With no sync found in the last 5% of the duration, the seek lands at
							// the end of the audio. Earlier in the file newPosition stays -1 and
							// the fallback start result is used.
							newPosition = this.headerOffset + streamSize;
							newSampleNumber = maxFrames * samplesPerFrame;
							newTimecode = sample2TC(newSampleNumber);
						}
						
					}
					catch (Exception ex)
					{
					}
					// The helper reader is closed even when the scan threw; errors here are
					// ignored.
					try
					{
						if (ras != null)
							ras.close();
					}
					catch (Exception ex)
					{
					}
					ras = null;
				}
			}
			
			if (newPosition >= 0)
			{
				// The result holds an MP3StreamPosition with the byte offset and sample index, the
				// resulting timecode, and no video position.
				playlistSeekResult = new PlaylistSeekResult(0);
				playlistSeekResult.setResults(new MP3StreamPosition(newPosition,newSampleNumber), newTimecode, 8, 0);
				playlistSeekResult.setVideoStreamPos(null);
			}
		}
			
		if (playlistSeekResult == null)
		{
			playlistSeekResult = new PlaylistSeekResult(0);
			playlistSeekResult.setResults(new MP3StreamPosition(this.headerOffset,0), 0, 8, 0);
			playlistSeekResult.setVideoStreamPos(null);
		}
		
		return playlistSeekResult;
	}

	/**
	 * Captures currentSample and the raw fileStream pointer into a new position object. Errors are
	 * logged and the partly filled object is still returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPosition = new MP3StreamPosition();
		
		try
		{
			streamPosition.setSample(currentSample);

			if (fileStream!=null)
			{
				streamPosition.setFilePos(fileStream.getFilePointer());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(21 * 27, "")+e.toString());
		}
		
		return streamPosition;
	}
	
	/**
	 * Expects an MP3StreamPosition like the one seek produces. It moves the decoder to that file
	 * offset through the read-ahead reader and restores the sample index, so later timecodes
	 * continue from it.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPositionObj)
	{
		MP3StreamPosition streamPosition = (MP3StreamPosition)streamPositionObj;
				
		try
		{
			if (fileReader!=null)
			{
				// MP3BitstreamUtils.seek returns the decoder to use from here on, so the field is
				// replaced.
				bitstream = MP3BitstreamUtils.seek(bitstream, fileReader, streamPosition.getFilePos());
			}
			
			currentSample = streamPosition.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(105 - 66, "")+e.toString());
		}
	}
	
	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int rewriteLastPacket(int publishType, long overrideTimeCode, boolean env, IMediaStream stream, OutputStream streamWriter, AMFObj amfObj, PlaylistCursor cursor, long[] writeStats, FastPlaySettings settings)
	{
		// do nothing
		return 0;
	}

	public void startPlayback() {
	}
	
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream streamWriter, AMFObj amfObj, AMFObj pendingAMF0DataPacket, AMFObj pendingAMF3DataPacket, PlaylistCursor cursor, PlaylistWriteControl wc, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings settings, boolean addSendStream)
	{
		// do nothing
		return 0;
	}
	
	/**
	 * Sends frames from the current decoder position straight to streamWriter, one packet per
	 * frame. It stops when the write control's maximum timecode is reached, or after one frame
	 * when that maximum is 0. The bytes written are returned, added to writeStats[0] and reported
	 * through writeResults, and running out of frames sets hit-end.
	 */
	public int writePackets(IMediaStream stream, OutputStream streamWriter, AMFObj amfObj, AMFObj pendingAMF0DataPacket, AMFObj pendingAMF3DataPacket, PlaylistCursor cursor, PlaylistWriteControl wc, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings settings, boolean addSendStream) 
	{
		int writeLength = 0;
	
		// A tags-only reader, one without a positive duration, or one with no open decoder reports
		// the end at once without writing.
		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return writeLength;
		}

		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return writeLength;
		}
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return writeLength;
			}
		}
	
		int publishedPacketCount = 0;
		
		long endTimecode = wc.getMaxTC();

		long lastTimecode = cursor.getLastAudioTC();
		long userTimecode = lastTimecode;
		
		long nextReadSample = 0;
		nextReadSample = this.currentSample;

		
		try
		{
			
			Header header = null;
			// readFrame runs outside the lock; the lock is held only while one frame is turned
			// into a packet.
			while((header = bitstream.readFrame()) !=null)
			{
				synchronized(lock)
				{
					// A break request from the cursor stops the loop before this frame is sent.
					if (cursor.isBreakLoop())
						break;
					
					boolean sendAbsoluteTimecode = cursor.isSendAbsAudioTC();
					
					if (header.framesize>0)
					{
						int streamProtocol = IFasterByteArrayOutputStream.getProtocol(streamWriter);
						
						int streamId = amfObj.getId();
						int streamSrc = this.stream.getSrc();

						// The payload is the frame plus 5 bytes: one audio tag byte and the 4-byte
						// sync header.
						int packetSize = header.framesize+5;
						int packetType = 8;

						boolean isNewObj = amfObj.isNew();
						// A new AMF object forces an absolute timecode in the header, and the flag
						// is then cleared so that later frames send deltas.
						sendAbsoluteTimecode |= isNewObj;
						amfObj.setNew(false);
						
						long tcDelta = 0;
						// When the cursor asks for an absolute timecode, the flag is cleared at
						// once and the timecode is the sample time plus the start offset; a
						// negative result skips this frame.
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							userTimecode = sample2TC(nextReadSample)+cursor.getStartTCOffset();
							if (userTimecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
							else
							{
								tcDelta = userTimecode;
							}
						}
						else
						{
							// Deltas are taken between absolute sample times, not summed frame
							// lengths, so truncation does not build up: with lastTimecode 26 and
							// sample 2,304 at 44,100 Hz, the delta is 52 − 26 = 26.
							userTimecode = sample2TC(nextReadSample);
							tcDelta = userTimecode-lastTimecode;
						}						
						lastTimecode += tcDelta;

						// move to next sample
						nextReadSample += samplesPerFrame;
						
						// The cursor, currentSample and writeResults are updated before any bytes
						// go out, so a later write failure in this frame still leaves it counted.
						cursor.setLastAudioTC(lastTimecode);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastTimecode);
						
						this.currentSample = nextReadSample;
						
						writeResults.setLastTC(lastTimecode);
						writeResults.incAudioPackets();

						publishedPacketCount++;
						
						boolean isExtendedTimestamp=false;
						
						// With addSendStream set, the header timecode is zero while lastTimecode
						// and the cursor keep the real value.
						if (addSendStream)
							tcDelta = 0;

						// Protocol 4 is the WOWZ path. The session writes its own header, and the
						// payload goes out in pieces no larger than the write control's chunk
						// size, with no per-piece headers.
						if (streamProtocol == 4)	// WOWZ
						{
							WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(streamWriter);
							
							WOWZHeader wowzHeader = new WOWZHeader();
							wowzHeader.cid = streamId;
							wowzHeader.timecode = tcDelta;
							wowzHeader.isTimecodeAbs = sendAbsoluteTimecode;
							wowzHeader.size = packetSize;
							wowzHeader.type = packetType;
							wowzHeader.src = streamSrc;
							
							wowzHeader.updateFlags();
							
							amfObj.setSize(packetSize);
							amfObj.setType(packetType);
							amfObj.setTimecode(tcDelta);
							amfObj.setLastSentAbsTimecode(isNewObj);
							amfObj.setSrc(streamSrc);
							
							writeLength += wowzSession.sendStart(streamWriter);
							writeLength += wowzSession.writeHeader(streamWriter,wowzHeader);

							// audio tag header byte followed by the frame's 4-byte sync header
							MP3BitstreamUtils.getSyncHeader(header, syncHeader);
							
							streamWriter.write(packetHeader, 0, 1);
							writeLength += 1;
							
							streamWriter.write(syncHeader, 0, 4);
							writeLength += 4;
							writeStats[1] += 1;
							
							if (packetSize > 0)
							{
								// Frame bytes are sent in chunk-size pieces; a 418-byte frame with
								// a chunk size of 4,096 goes out in a single write.
								int packetSend = header.framesize;
								byte[] frameBytes = MP3BitstreamUtils.frameBytes(bitstream, header);
								int sendCounter = 0;
								int writeSize = 0;
								do {
									// send less than full size data if needed
									writeSize = cursor.getWriteControl().getChunkSize();
									if (writeSize > (packetSend-sendCounter))
										writeSize = packetSend-sendCounter;
									
									try
									{
										streamWriter.write(frameBytes, sendCounter, writeSize);
										writeLength += writeSize;
									}
									catch (Exception ex)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(7 * 31, "")+sendCounter+""+writeSize+Base64.subSequence(818 / 249, "")+ex.toString());
									}
									sendCounter += writeSize;

								} while(sendCounter != packetSend);
							}
							writeLength+=wowzSession.sendStop(streamWriter);
						}
						else
						{
							// Builds a chunk header in workBuffer: id byte, 3-byte big-endian
							// timecode, 3-byte big-endian size, type byte and, when needed, a
							// 4-byte little-endian source id, for 8 or 12 bytes in all.
							int index = 0;
							workBuffer[index++] = (byte)(streamId & 0xFF);

							// Timecodes of 0xFFFFFF or more put 0xFFFFFF in the 3-byte field, and
							// the full value follows the header in 4 bytes.
							if (tcDelta >= 0x00FFFFFF)
							{
								isExtendedTimestamp = true;
								workBuffer[index++] = (byte)0xFF;
								workBuffer[index++] = (byte)0xFF;
								workBuffer[index++] = (byte)0xFF;
							}
							else
							{
								workBuffer[index++] = (byte)((tcDelta>>16) & 0xFF);
								workBuffer[index++] = (byte)((tcDelta>>8) & 0xFF);
								workBuffer[index++] = (byte)(tcDelta & 0xFF);
							}
							
							workBuffer[index++] = (byte)((packetSize>>16) & 0xFF);
							workBuffer[index++] = (byte)((packetSize>>8) & 0xFF);
							workBuffer[index++] = (byte)(packetSize & 0xFF);

							workBuffer[index++] = (byte)packetType;

							amfObj.setSize(packetSize);
							amfObj.setType(packetType);
							amfObj.setTimecode(tcDelta);
							
							// The source id is sent when the timecode is absolute or the source
							// differs from the one last recorded on the AMF object, which is then
							// updated.
							if (sendAbsoluteTimecode || amfObj.getSrc() != streamSrc)
							{
								workBuffer[index++] = (byte)(streamSrc & 0xFF);
								workBuffer[index++] = (byte)((streamSrc>>8) & 0xFF);
								workBuffer[index++] = (byte)((streamSrc>>16) & 0xFF);
								workBuffer[index++] = (byte)((streamSrc>>24) & 0xFF);
								
								amfObj.setSrc(streamSrc);
							}

							// without the source bytes the header is written as chunk type 1
							if (streamId >= 64)
							{
								// Ids of 64 and above take a two-byte lead: the type bits in the
								// first byte and id − 64 in the second. For example, id 70 with an
								// 8-byte header writes 0x40 and 6, then workBuffer from index 1.
								byte[] rtmpHeader = new byte[2];
								if (index < 12)
									rtmpHeader[0] = 0x40;
								rtmpHeader[1] = (byte)((streamId-64) & 0xFF);
								
								streamWriter.write(rtmpHeader, 0, rtmpHeader.length);
								streamWriter.write(workBuffer, 1, index-1);
								writeLength+=rtmpHeader.length+index-1;
							}
							else
							{
								// Smaller ids share one byte with the type bits; an 8-byte header
								// for id 5 starts with 0x45.
								if (index < 12)
									workBuffer[0] |= 0x40;
								
								streamWriter.write(workBuffer, 0, index);
								writeLength += index;
							}
							
							// The extended timecode follows the header, before any payload.
							if (isExtendedTimestamp)
							{
								workBuffer[0] = (byte)((tcDelta >> 24) & 0xFF);
								workBuffer[1] = (byte)((tcDelta >> 16) & 0xFF);
								workBuffer[2] = (byte)((tcDelta >> 8) & 0xFF);
								workBuffer[3] = (byte)(tcDelta & 0xFF);
								
								streamWriter.write(workBuffer, 0, 4);
								writeLength += 4;
							}

							// audio tag header byte followed by the frame's 4-byte sync header
							MP3BitstreamUtils.getSyncHeader(header, syncHeader);
							
							// The first chunk then carries the tag byte and the sync header before
							// the frame data.
							streamWriter.write(packetHeader, 0, 1);
							writeLength += 1;

							streamWriter.write(syncHeader, 0, 4);
							writeLength += 4;
							writeStats[1] += 1;							

							if (packetSize > 0)
							{
								int packetSend = header.framesize;
								byte[] frameBytes = MP3BitstreamUtils.frameBytes(bitstream, header);
								int sendCounter = 0;
								int headerBytesInChunk = 5;	// tag header and sync header already fill the first chunk
								int writeSize = 0;
								// Each chunk after the first starts with a one- or two-byte header
								// whose top bits are 0xC0, plus the extended timecode when one is
								// in use. With a chunk size of 128 and a 418-byte frame, the
								// pieces are 123, 128, 128 and 39 bytes.
								do {
									if (headerBytesInChunk == 0) // continuation chunk header
									{
										if (streamId >= 64)
										{
											workBuffer[0] = (byte)0xC0;
											workBuffer[1] = (byte)((streamId-64) & 0xFF);
											
											streamWriter.write(workBuffer, 0, 2);
											writeLength+=2;
										}
										else
										{ 
											workBuffer[0] = (byte)((streamId & 0xFF) | 0xC0);
											
											streamWriter.write(workBuffer, 0, 1);
											writeLength++;
										}
										
										if (isExtendedTimestamp)
										{
											workBuffer[0] = (byte)((tcDelta >> 24) & 0xFF);
											workBuffer[1] = (byte)((tcDelta >> 16) & 0xFF);
											workBuffer[2] = (byte)((tcDelta >> 8) & 0xFF);
											workBuffer[3] = (byte)(tcDelta & 0xFF);
											
											streamWriter.write(workBuffer, 0, 4);
											writeLength += 4;
										}
											
									}
									
									// The first chunk's data is shortened by the five header bytes
									// already written into it.
									writeSize = cursor.getWriteControl().getChunkSize()-headerBytesInChunk;

									// send less than full size data if needed
									if (writeSize > (packetSend-sendCounter))
										writeSize = packetSend-sendCounter;

									// A failed write is logged and the counter still advances, so
									// the loop moves on to the next piece.
									try
									{
										streamWriter.write(frameBytes, sendCounter, writeSize);
										writeLength+=writeSize;
									}
									catch (Exception ex)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 8 - 57)+sendCounter+""+writeSize+Base64.subSequence(96 - 44, "")+ex.toString());
									}
									sendCounter += writeSize;
									
									headerBytesInChunk = 0;
								} while(sendCounter != packetSend);
							}
						}
						
						// Closing the frame lets the decoder read the next one.
						bitstream.closeFrame();

						// A maximum timecode of 0 means one frame per call; otherwise frames are
						// sent until lastTimecode reaches the maximum.
						if (endTimecode == 0)
						{
							if (publishedPacketCount > 0)
								break;
						}
						else
						{
							if (lastTimecode >= endTimecode)
								break;
						}
					}		
					else
					{
						// A frame with no size stops this call without flagging the end, and the
						// error is logged only once per reader.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence(41 * 37, "")+header.framesize+JSON.regionMatches("", -60 - 29));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			
			// Hit-end is set only when readFrame ran out of frames, not after a break.
			if (header == null)
				writeResults.setHitEnd(true);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 115 + 88)+e.toString());
			e.printStackTrace();
		}
		
		writeResults.setTotalSize(writeLength);
		writeStats[0] += writeLength;

		return writeLength;
	}

	/**
	 * Returns the measured duration when known. Otherwise it opens its own reader and decoder,
	 * repeats readMetadata's first-frame estimate, and then attempts the same measured refinement.
	 * Errors are swallowed, and the result is 0 when nothing could be read.
	 */
	public long getDuration()
	{
		// use the duration already read from the open file
		if (duration >= 0)
			return duration;

		long result = 0;
		
		boolean fileIsVBR = false;
		
		int freq = 0;
		int samplesPerFrame = 0;
		long streamAudioSize=0; 
		long dur=0;
		Header header = null;
		Bitstream bs = null;
		IRandomAccessReader rasFile = null;
		try
		{
			rasFile = RandomAccessReaderFactory.createInstance(appInstance,randomAccessReaderClass,basePath, mediaName, mediaExtension, stream);
			rasFile.open();
			
			bs = MP3BitstreamUtils.open(rasFile);

			header = bs.readFrame();
			
			if (header != null)
			{
				freq = header.frequency();
				samplesPerFrame = MP3BitstreamUtils.samplesPerFrame(header);
				long hOffset = bs.header_pos();
				long tOffset = MP3BitstreamUtils.tailSize(rasFile);
				
				// Same as streamSize: the file length minus the first header position and the
				// tail.
				streamAudioSize = rasFile.length()-hOffset-tOffset;

				fileIsVBR = header.vbr();
				
				// get max number of frames in stream
				long frames = header.max_number_of_frames((int)streamAudioSize);
				
				// calc duration assuming a constant framesize
				if (freq>0)
					dur = Math.round((1000.0*samplesPerFrame*frames)/freq);
				else
					dur = 0;

				bs.closeFrame();
			}

			bs.close();
			rasFile.close();	

			result = dur;
		}
		catch (Exception e)
		{
		}
		
		// The refinement runs only for files not flagged as VBR, and a failure there keeps the
		// first estimate.
		if (calculateMoreAccurateFrameSize && !fileIsVBR)
		{
			try
			{
				long lastPos = -1;
				int posDiff = 0;
				int numDiff = 0;
				bs = MP3BitstreamUtils.rewind(bs, rasFile);
				// measure the frame sizes over the window or up to the end of the stream
				while(true)
				{
					if (lastPos>0)
					{
						int diff = (int)(rasFile.getFilePointer() - lastPos);
						posDiff += diff;
						numDiff++;
						
						if (numDiff>calculateMoreAccurateFrameWindow)
							break;
					}
					
					lastPos = rasFile.getFilePointer();
					
					Header frameHeader = bs.readFrame();
					if (frameHeader!=null)
						bs.closeFrame();
					else
						break;
				}

				if (numDiff > 0)
				{
					double averageFrameSize = (double)posDiff/(double)numDiff;
					if (averageFrameSize > 0)
					{
						// get max number of frames in stream
						long frames = (int)Math.round((double)streamAudioSize/averageFrameSize);
						
						if (freq>0)
							dur = Math.round((1000.0*samplesPerFrame*frames)/freq);
						
						result = dur;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		// The reader is closed once more here, ignoring errors, because an early failure can leave
		// it open.
		if (rasFile != null)	
			try { rasFile.close(); } catch (Exception e) {}		

		return result;
	}

	/**
	 * Returns 0 before init.
	 */
	public long getLength()
	{
		return fileStream!=null?fileStream.length():0;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public String getMediaExtension() {
		return mediaExtension;
	}

	/**
	 * Writes nothing and reports zero bytes.
	 */
	public int sendZeroLengthPacket(int publishType, int timeScale, boolean setAbsTC, IMediaStream stream, OutputStream streamWriter, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl wc, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean isStartPublishPackets) {
		// do nothing
		return 0;
	}

	/**
	 * Uses the same frame loop and timecode handling as the stream-writing writePackets, but each
	 * frame becomes an AMFPacket stamped with its absolute timecode and added to amfPacketList.
	 * The byte count returned is the sum of the packet sizes.
	 */
	public int writePackets(List<AMFPacket> amfPacketList, PlaylistCursor cursor, PlaylistWriteControl playlistWriteController, PlaylistReaderWriteResults readerWriteResults, long[] writeStats, FastPlaySettings fastPlaySettings)
	{
		int writeLength = 0;
	
		if (justID3Tags)
		{
			readerWriteResults.setHitEnd(true);
			return writeLength;
		}

		if (duration <= 0)
		{
			readerWriteResults.setHitEnd(true);
			return writeLength;
		}
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
				readerWriteResults.setHitEnd(true);
				return writeLength;
			}
		}
	
		AMFPacket amfPacket = null;
		int publishedPacketCount = 0;
		
		long endTimecode = playlistWriteController.getMaxTC();

		long lastTimecode = cursor.getLastAudioTC();
		long userTimecode = lastTimecode;
		
		long nextReadSample = 0;
		nextReadSample = this.currentSample;

		
		try
		{
			
			Header header = null;
			while((header = bitstream.readFrame()) !=null)
			{
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;
					
					if (header.framesize>0)
					{
						long tcDelta = 0;
						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							userTimecode = sample2TC(nextReadSample)+cursor.getStartTCOffset();
							if (userTimecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
							else
							{
								tcDelta = userTimecode;
							}
						}
						else
						{
							userTimecode = sample2TC(nextReadSample);
							tcDelta = userTimecode-lastTimecode;
						}						
						lastTimecode += tcDelta;

						// move to next sample
						nextReadSample += samplesPerFrame;
						
						cursor.setLastAudioTC(lastTimecode);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastTimecode);
						
						this.currentSample = nextReadSample;
						
						readerWriteResults.setLastTC(lastTimecode);
						readerWriteResults.incAudioPackets();

						publishedPacketCount++;

						// The packet is built before closeFrame, while the decoder still holds
						// this frame's bytes.
						amfPacket = createPacket(header);
						// Unlike the stream path, the packet gets the running absolute timecode
						// rather than a delta.
						amfPacket.setAbsTimecode(lastTimecode);

						amfPacketList.add(amfPacket);

						int txSize = amfPacket.getSize();
						
						writeLength += txSize;
						
						writeStats[1] += 1;
						
						bitstream.closeFrame();

						if (endTimecode == 0)
						{
							if (publishedPacketCount > 0)
								break;
						}
						else
						{
							if (lastTimecode >= endTimecode)
								break;
						}
					}		
					else
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 93 + 54)+header.framesize+JSON.regionMatches("", 9 * 55));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			
			if (header == null)
				readerWriteResults.setHitEnd(true);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 796 / 117)+e.toString());
			e.printStackTrace();
		}
		
		readerWriteResults.setTotalSize(writeLength);
		writeStats[0] += writeLength;

		return writeLength;
	}
	
	/**
	 * Lays out one packet: byte 0 is the audio tag, bytes 1 to 4 are the frame's sync header, and
	 * the frame bytes start at byte 5, for framesize + 5 bytes in all (423 for a 418-byte frame).
	 * Errors are logged and the partly filled packet is returned.
	 */
	protected AMFPacket createPacket(Header header)
	{
		AMFPacket amfPacket = new AMFPacket(8,0,header.framesize + syncHeader.length + 1);
		try
		{
			// The tag byte is set first, and getSyncHeader then refills the shared syncHeader for
			// this frame.
			amfPacket.getData()[0] = packetHeader[0];
		
			MP3BitstreamUtils.getSyncHeader(header, syncHeader);
			amfPacket.addDataEx(syncHeader, 0, 1, 4);
			amfPacket.addDataEx(MP3BitstreamUtils.frameBytes(bitstream, header), 0, 1 + syncHeader.length, header.framesize);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 891 / 206)+e.toString());
			e.printStackTrace();
		}					
		
		return amfPacket;
	}

}
