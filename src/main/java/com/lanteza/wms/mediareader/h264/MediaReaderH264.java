/*
 * Opens an MP4/QuickTime style file, parses its atoms into a track index, and streams its audio,
 * video and data samples to a player. Samples go out either as chunked stream messages written
 * straight to an OutputStream or as a list of AMFPacket objects. open builds the container and an
 * H264Cursor that walks the samples. readMetadata then builds the serialized metadata and resolves
 * a caption provider, which can replace that cursor. Each write loop takes the shared lock per
 * sample, reads the cursor's current sample, gets its bytes through the read-ahead requests behind
 * getReadAheadPacket, turns its time into an absolute or relative timecode from the PlaylistCursor
 * state, and advances the cursor. seek and setStreamPosition move that same cursor, and every
 * writer reuses the chunkHeaderValues and chunkWorkBuffer scratch fields.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * H.264 Media Reader
 * 
 * Reads media samples from QuickTime/MP4 style containers and writes them out as chunked stream packets or AMF packets.
 */

public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	public static final String H264_DATATYPE_3GPP = "";

	private static final Class<MediaReaderH264> logClass = MediaReaderH264.class;
	private static final Object logFormatArg = JSON.regionMatches("", 51 * 47);

	/**
	 * media reader item
	 * 
	 * @see MediaReaderItem
	 */
	protected MediaReaderItem mediaReaderItem = null;

	/**
	 * stream object specific to the client
	 */
	protected IMediaStream stream = null;

	/**
	 * object used to synchronize the media reader
	 */
	protected Object lock = new Object();

	/**
	 * init lower-cases this value and copies it into mediaReaderExt, so once init has run both
	 * fields hold the same lower-case string.
	 */
	protected String mediaReaderType = Base64.subSequence(417 / 94, "");
	protected String mediaReaderExt = JSON.regionMatches("", 37 * 57);
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.subSequence(33 * 23, "");

	/**
	 * media QT container
	 */
	protected QTMediaContainer container = null;

	/**
	 * cursor
	 */
	protected H264Cursor cursor = null;

	/**
	 * cursor type
	 */
	protected int cursorType = H264Cursor.CURSORTYPE_TIMEORDER;

	/**
	 * read ahead cursor.
	 */
	protected H264Cursor cursorReadAhead = null;

	/**
	 * The request whose packets are being served now, and the prefetched request that follows it.
	 * getReadAheadPacket swaps them when the current one no longer holds the wanted sample. It
	 * starts nextReadAhead once a served packet is flagged as past its request's trigger point.
	 * Both fields are read and changed only while readAheadLock is held.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, requests that no longer hold the wanted sample are parked in readAheadCache
	 * instead of being dropped. tiggerNextReadAhead later takes them from the front of that list
	 * and clears them rather than allocating new requests.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	/**
	 * Pool of finished read-ahead requests; it only grows while cacheReadAhead is true, and
	 * tiggerNextReadAhead removes the first entry each time it needs a request.
	 */
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();

	/**
	 * Byte budget for one read-ahead request. tiggerNextReadAhead keeps adding samples until the
	 * running total passes it, so one request can hold somewhat more than this. The trigger
	 * defaults to half the size, 32768 for the default 65536.
	 */
	protected int readAheadSize = 64 * 1024;
	protected int readAheadTrigger = readAheadSize / 2;

	/**
	 * Passed to the parse context as its index buffer size. When bufferSeekIO is set it is also
	 * the buffer size of the scheduled wrapper used while parsing, with half of it as that
	 * wrapper's trigger.
	 */
	protected int indexBufferSize = 64 * 1024;
	/**
	 * Picks whether readMetadata puts display or frame dimensions under the primary width and
	 * height keys. Both pairs are also written under their own separate keys either way.
	 */
	protected boolean useDisplaySize = true;

	/**
	 * stream used to read the media data
	 */
	protected IRandomAccessReader videoFileStream = null;

	/**
	 * meta data stream access
	 */
	protected IRandomAccessReader metaFileStream = null;

	/**
	 * meta data array
	 */
	protected List metaData = null;

	/**
	 * MP4 container duration
	 */
	protected long duration = -1;

	/**
	 * file length
	 */
	protected long length = 0;

	/**
	 * video frame count
	 */
	protected long videoSampleCount = -1;

	/**
	 * audio frame count
	 */
	protected long audioSampleCount = -1;

	/**
	 * Sample count of the data track, copied from the cursor on open. It is refreshed when a
	 * caption cursor replaces the first one, and reset to -1 by close.
	 */
	protected long dataSampleCount = -1;

	/**
	 * work buffer for chunk output
	 */
	protected byte[] chunkWorkBuffer = null;

	/**
	 * chunk header values: type, size, timecode and first byte
	 */
	protected int[] chunkHeaderValues = null;

	/**
	 * startPlayback sets all three together. writeGeneratedKeyFrame copies doSendEnhanceSeek and
	 * clears it on entry, so its enhanced seek commands wrap only the first generated key frame
	 * after playback starts.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;

	/**
	 * set once an open error has been logged
	 */
	protected boolean errorReported = false;

	/**
	 * audio media type for AMF
	 */
	protected int audioType = 0xaf;

	/**
	 * audio media extended type bytes
	 */
	protected int audioExtraSize = 2;

	/**
	 * set custom random access reader
	 */
	protected String randomAccessReaderClass = JSON.regionMatches("", 102 + 108);
	protected String randomAccessReadOptimizerClass = Base64.subSequence(14 - -42, "");

	/**
	 * Set by init and needed by open, close, readMetadata and getDuration. It supplies reader
	 * creation, the timed text properties and the notify callbacks, so init must run before any of
	 * those.
	 */
	protected IApplicationInstance appInstance = null;

	/**
	 * video codec id, 7 for AVC
	 */
	protected int videoCodec = 7;

	/**
	 * audio codec id, 10 for AAC
	 */
	protected int audioCodec = 10;

	/**
	 * set audio track open flag. If this flag is set the audio track is parsed.
	 */
	protected boolean openAudioTrack = true;

	/**
	 * set video track open flag. If this flag is set the video track is parsed.
	 */
	protected boolean openVideoTrack = true;

	/**
	 * set the video track to load
	 */
	protected int trackIndexVideo = 0;

	/**
	 * set the audio track to load
	 */
	protected int trackIndexAudio = 0;

	/**
	 * set the data track to load
	 */
	protected int trackIndexData = 0;

	/**
	 * character set used to decode text data track samples
	 */
	protected String trackDataCharSet = Base64.subSequence(30 + 100, "");

	/**
	 * sample holding the file's onMetaData, skipped during playback
	 */
	protected long onMetadataSample = -1;

	/**
	 * When true, open parses the container through a ScheduledRandomAccessReaderWrapper laid over
	 * metaFileStream and closes that wrapper as soon as the parse is done. setProperties reads
	 * this from two keys, and the second key wins.
	 */
	protected boolean bufferSeekIO = false;

	/**
	 * set DataDataToAMFHandler
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;

	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();

	/**
	 * Starts true and is overridden in init by four reads in a row, each using the previous result
	 * as its default. For each of two keys the application value comes first and the timed text
	 * value second, so the last key present decides.
	 */
	protected boolean captionsEnabled = true;
	/**
	 * Created at most once, by initTimedTextDelegates. While it is non-null, later calls to that
	 * method return at once without looking up providers again.
	 */
	protected IVODTimedTextDelegate captionsDelegate = null;
	/**
	 * Rebuilt from the playing stream's query string each time initTimedTextOnOpen runs with
	 * captions enabled. It is then handed to the delegate factory and to
	 * determineCaptionLanguages.
	 */
	protected TimedTextRequest captionRequest = new TimedTextRequest();

	protected String captionsDelegateClass = Base64.subSequence(92 + 72, "");
	/**
	 * Language key and AMF provider chosen by initTimedTextDelegates. When the provider is set,
	 * open swaps in a caption cursor, readMetadata describes caption tracks only for this
	 * language, and the read-ahead cursor becomes the data-to-AMF handler.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;

	protected String captionLanguageQueryParameter = Base64.subSequence(810 / 194, "");
	protected String captionFilenameQueryParameter = JSON.regionMatches("", 621 / 207);

	/**
	 * When true, internalSeek reports the video sample's time as the seek result. Otherwise it
	 * reports the earlier of the audio and video sample times.
	 */
	protected boolean onSeekUseVideoTimecode = false;

	static long debugTimecode = -1L;

	/**
	 * H264 Media Reader constructor
	 */
	public MediaReaderH264()
	{
		// Allocated once and overwritten for every sample by all write loops and directOutput,
		// with type, payload size, timecode and first byte in slots 0 to 3. Because it is shared,
		// the loops fill and use it only inside synchronized (lock).
		chunkHeaderValues = new int[5];
	}

	/**
	 * Each setting keeps the current field value as its default, so a missing key leaves the
	 * built-in value in place and calling this twice is harmless.
	 */
	public void setProperties(WMSProperties singleProperties)
	{
		readAheadSize = singleProperties.getPropertyInt(Base64.subSequence(3 * 57, ""), readAheadSize);
		// The trigger is first reset to half the new size and only then read from its own key. A
		// configured size without a configured trigger still gets half, for example 131072 gives
		// 65536.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = singleProperties.getPropertyInt(JSON.regionMatches("", 38 - 25), readAheadTrigger);

		indexBufferSize = singleProperties.getPropertyInt(Base64.subSequence(213 / 47, ""), indexBufferSize);
		cacheReadAhead = singleProperties.getPropertyBoolean(JSON.regionMatches("", 62 - 28), cacheReadAhead);

		randomAccessReaderClass = singleProperties.getPropertyStr(Base64.subSequence(20 + 27, ""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = singleProperties.getPropertyStr(JSON.regionMatches("", 63 * 51), randomAccessReadOptimizerClass);

		useDisplaySize = singleProperties.getPropertyBoolean(Base64.subSequence(122 - 38, ""), useDisplaySize);

		// Two keys feed bufferSeekIO, and the second read uses the first result as its default, so
		// the second key overrides the first when both are present.
		bufferSeekIO = singleProperties.getPropertyBoolean(JSON.regionMatches("", 1196 / 175), bufferSeekIO);
		bufferSeekIO = singleProperties.getPropertyBoolean(Base64.subSequence(90 - 14, ""), bufferSeekIO);

		onSeekUseVideoTimecode = singleProperties.getPropertyBoolean(JSON.regionMatches("", 7 * 41), onSeekUseVideoTimecode);

		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", 4 - -40) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", 15 * 3) + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence(44 - 45, "") + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence(11 - 62, "") + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", -21 - 18) + randomAccessReadOptimizerClass);
		}
	}

	/**
	 * sets the media reader item
	 * 
	 * @see MediaReaderItem
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * initializes the H.264 resources
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String type, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream present, the stream object itself becomes the monitor. The write loops and
		// open then exclude any other code that synchronizes on that same stream.
		this.lock = stream == null ? lock : stream;
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;

		// setMediaReaderItem must be called before init. The extension comes from that item and is
		// used to build both reader instances below.
		mediaExtension = mediaReaderItem.getFileExtension();

		// Two separate readers on the same file. metaFileStream serves container parsing and index
		// reads and may be closed at the end of open. videoFileStream serves sample bytes for
		// playback and is handed to every read-ahead request.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		// Every caption setting is read from the application properties and then from the timed
		// text properties, with the first result as the second read's default, so a timed text
		// value overrides.
		captionsEnabled = appProps.getPropertyBoolean(Base64.subSequence(73 + 122, ""), captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(Base64.subSequence(15 * 41, ""), captionsEnabled);
		captionsEnabled = appProps.getPropertyBoolean(Base64.subSequence(-1 - -12, ""), captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(JSON.regionMatches("", 59 * 45), captionsEnabled);

		captionsDelegateClass = appProps.getPropertyStr(Base64.subSequence(21 * 3, ""), captionsDelegateClass);
		captionsDelegateClass = timedTextProps.getPropertyStr(JSON.regionMatches("", 3 * 51), captionsDelegateClass);

		captionLanguageQueryParameter = appProps.getPropertyStr(JSON.regionMatches("", 31 + 45), captionLanguageQueryParameter);
		captionLanguageQueryParameter = timedTextProps.getPropertyStr(JSON.regionMatches("", 19 * 29), captionLanguageQueryParameter);
		captionFilenameQueryParameter = appProps.getPropertyStr(Base64.subSequence(57 * 51, ""), captionFilenameQueryParameter);
		captionFilenameQueryParameter = timedTextProps.getPropertyStr(Base64.subSequence(-16 - -52, ""), captionFilenameQueryParameter);

		// Listeners are notified only after every field above is set, so they see a fully
		// configured reader even though no file has been opened yet.
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Initialize Timed Text Resources
	 */
	protected void initTimedTextOnOpen()
	{
		// With captions disabled, captionRequest keeps its empty default and no delegate or
		// provider is created, so open uses only the file's own data track.
		if (captionsEnabled)
		{
			String queryStr = null;
			if (stream != null)
				queryStr = stream.getQueryStr();
			// The language and filename query parameters of the playing stream choose the caption
			// rendition. A reader without a stream passes a null query string.
			captionRequest = buildTimedTextRequest(HTTPUtils.splitQueryStr(queryStr));
			initTimedTextDelegates(captionRequest);
		}
	}

	/**
	 * Initializes timed text delegates and picks the first AMF caption provider
	 */
	protected void initTimedTextDelegates(TimedTextRequest ttr)
	{
		// Runs the lookup only once per reader. If the factory returns no delegate, a warning is
		// logged and captionProvider stays null, which keeps the caption cursor and caption track
		// entries from being built.
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, ttr), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(101 - 6, ""), logFormatArg, captionsDelegateClass));
				return;
			}
			// The delegate must index its timed text before determineCaptionLanguages can map
			// language keys to providers of the AMF type.
			captionsDelegate.indexTimedText();
			Map<String, IVODTimedTextProvider> languageProviders = captionsDelegate.determineCaptionLanguages(ttr, ITimedTextProviderAMF.class);
			if (languageProviders == null || languageProviders.isEmpty())
				return;
			// Takes the first provider, in the map's iteration order, that implements the AMF
			// interface, and records its key as the caption language. Any other languages are
			// ignored.
			for (String langKey : languageProviders.keySet())
			{
				IVODTimedTextProvider provider = languageProviders.get(langKey);
				if (provider instanceof ITimedTextProviderAMF)
				{
					this.captionProvider = (ITimedTextProviderAMF) provider;
					this.captionLanguage = langKey;
					break;
				}
			}
		}

	}

	/**
	 * opens the media file and parses its container
	 */
	public void open(String path, String name)
	{
		// The whole open runs under the shared lock, so no write loop sees a container or cursor
		// that is only half built.
		synchronized (lock)
		{
			// Reopening an open reader first runs close, which clears the cached duration, sample
			// counts, metadata and cursor before the file is parsed again.
			if (metaFileStream.isOpen())
				close();

			try
			{
				metaFileStream.open();
				videoFileStream.open();
				// errorReported limits logging to one warning per run of failures. A successful
				// open clears it so that the next failure is logged again.
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.subSequence(7 * 61, "") + e.toString(), null, Base64.subSequence(-14 - 35, ""), "", 404, mediaName);
				errorReported = true;
			}

			// set up the meta data first
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();

					// parse the container to build the track index
					QTParseContext context = new QTParseContext();
					// Dereferences stream without a null check, so parsing needs a reader that was
					// initialized with a stream.
					context.setClientId(stream.getClientId());
					context.setIndexBufferSize(indexBufferSize);
					context.setParseAudioTrack(openAudioTrack);
					context.setParseVideoTrack(openVideoTrack);
					context.setIndexFilePtr(metaFileStream);
					// rao is the reader the parser uses: the raw metaFileStream, or the scheduled
					// wrapper around it when bufferSeekIO is set.
					IRandomAccessReader rao = metaFileStream;
					if (bufferSeekIO)
					{
						// The wrapper buffers indexBufferSize bytes and uses half that as its
						// trigger. It is opened just for the parse and closed right after, while
						// metaFileStream stays open for later index reads.
						rao = new ScheduledRandomAccessReaderWrapper(stream, metaFileStream, indexBufferSize, indexBufferSize / 2);
						rao.open();
					}
					container = QTUtils.parseQTMediaContainer(rao, rao.length(), context);
					if (bufferSeekIO)
					{
						rao.close();
						rao = null;
					}

					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, stream);
						// Each getter can return null when the file has no such track at the
						// chosen index, and the cursor is built from whichever of the three tracks
						// exist.
						QTAtomtrak vTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak aTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dTrack = container.getMoovAtom().getDataTrack(trackIndexData);

						// The cursor starts on the first sample in the order given by cursorType,
						// so a setCursorType call takes effect only at the next open.
						cursor = new H264Cursor(vTrack, aTrack, dTrack, cursorType);
						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}

						// Must follow cursor creation: readMetadata scans the first data samples
						// with this cursor, saving and restoring its position. It also resolves
						// the caption provider tested just below.
						readMetadata();

						if (captionProvider != null)
						{
							// With a caption provider, the cursor is rebuilt from the provider
							// plus the audio and video tracks, leaving out the file's data track,
							// and the sample counts are read again from the new cursor.
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, vTrack, aTrack, cursorType);
							if (cursor != null)
							{
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}

						appInstance.notifyMediaReaderExtractMetaData(this, stream);

						// if no index still references the metadata stream then we close it
						if (context.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}

					// A parse that returns no container without throwing is logged like a failure,
					// and the reader stays closed because isOpen tests the container.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.subSequence(51 * 63, ""), null, JSON.regionMatches("", 113 + 61), "", 500, mediaName);
						errorReported = true;
					}

				}
				catch (Exception e)
				{
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.subSequence(13 * 41, "") + e.toString(), null, JSON.regionMatches("", -16 - 23), "", 404, mediaName);
					errorReported = true;
					// Any exception while parsing or building metadata clears the container, so
					// isOpen returns false and the write methods return 0.
					container = null;
				}
			}
		}
	}

	/**
	 * returns the open state of this resource
	 */
	public boolean isOpen()
	{
		// A file that opened but could not be parsed still counts as closed here.
		return container != null;
	}

	/**
	 * closes qt MP4 resources and resets properties
	 * 
	 */
	public void close()
	{
		// Clearing the container first makes seek, the position methods and the write methods
		// return early. Each of them tests the container before touching the cursor.
		container = null;

		// One try covers all three closes, so an exception from an earlier close skips the later
		// ones. The fields below are reset either way.
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.regionMatches("", -48 - 3) + e.toString());
		}

		metaData = null;
		// With duration back at -1, getDuration parses the file again on every call until
		// readMetadata runs on a new open.
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;

		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * reads meta data properties and creates meta data objects
	 */
	@SuppressWarnings("unchecked")
	protected void readMetadata()
	{
		// Without a container there is no metadata list, and getMetadata returns null.
		if (container == null)
		{
			metaData = null;
			return;
		}

		// Timed text is set up before the tracks are described, because the chosen provider and
		// language decide which text tracks appear and which rendition gets which track index.
		initTimedTextOnOpen();

		// metaData ends up holding one ByteBuffer: a serialized two-item list made of a name
		// string and this mixed array of all properties gathered below.
		metaData = new ArrayList();
		AMFDataMixedArray amfData = new AMFDataMixedArray();
		QTAtommoov moovAtom = container.getMoovAtom();

		QTAtomtrak vTrack = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl stblAtomVideo = vTrack == null ? null : vTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak aTrack = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl stblAtomAudio = aTrack == null ? null : aTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		// if there is a data stream try to get the onMetaData if it exists
		if (cursor != null && cursor.getDataSampleCount() > 0 && hasDataTrackMatch(moovAtom, trackIndexData))
		{

			// remember the current position.
			IMediaReaderStreamPosition savePos = getStreamPosition();

			// search for the meta data and just get the first one
			for (int i = 0; i < 10; i++)
			{
				// Scans at most ten samples and stops at the first sample whose time is above
				// zero, so only a metadata sample at time 0 can be found. The loop also stops at
				// the first match or at the end of the cursor.
				int chunkType = cursor.getCurrentType();

				if (cursor.getTimeMillis() > 0)
					break;

				switch (chunkType)
				{
				// Types 18 and 15 are the data sample types. Audio and video samples leave the
				// switch untouched, and the cursor just moves on.
				case 18:
				case 15:
					try
					{
						long foffset = cursor.getFileLoc();
						long readSize = cursor.getSize();
						if (readSize > 0)
						{
							byte[] bfr = new byte[(int) readSize];
							int bytesRead = 0;
							// seek followed by read must not interleave with other users of
							// videoFileStream, such as the read-ahead requests that receive this
							// reader, so both steps share its monitor.
							synchronized (videoFileStream)
							{
								videoFileStream.seek(foffset);
								bytesRead = videoFileStream.read(bfr, 0, (int) readSize);
							}
							// A short read is ignored silently, as is any parse exception below,
							// and the file then has no metadata sample.
							if (bytesRead == readSize)
							{
								AMFDataList mstrList = new AMFDataList(bfr);
								// AMF0 type 2 is a string. The list must start with a name string
								// followed by at least one argument. If the first string equals
								// the wrapper name it is removed, and the next string is compared,
								// ignoring case, with the metadata name.
								if (mstrList.size() > 1 && mstrList.get(0).getType() == 2)
								{
									String str = mstrList.getString(0);
									if (str.equals(Base64.subSequence(-6 - -2, "")))
										mstrList.remove(0);
									if (mstrList.size() > 1 && mstrList.get(0).getType() == 2
											&& mstrList.getString(0).equalsIgnoreCase(Base64.subSequence(34 - -58, "")))
									{
										int argType = mstrList.get(1).getType();
										// Type 3 is an AMF object and type 8 a mixed array. The
										// keys of either are copied into amfData, so values
										// computed later in this method overwrite file values that
										// use the same key.
										if (argType == 3 || argType == 8)
										{
											if (argType == 3)
											{
												AMFDataObj obj = (AMFDataObj) mstrList.get(1);
												for (String key : obj.getKeys())
												{
													amfData.put(key, obj.get(key));
												}
											}
											else if (argType == 8)
											{
												AMFDataMixedArray obj = (AMFDataMixedArray) mstrList.get(1);
												for (String key : obj.getKeys())
												{
													amfData.put(key, obj.get(key));
												}
											}
											// Remembering this sample number lets every write loop
											// skip it, so the file's own metadata is not sent
											// again as a data message.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
					}
					break;
				}
				if (onMetadataSample >= 0)
					break;

				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;

			}
			// re-position the cursor to its previous position
			setStreamPosition(savePos);
		}

		// describe each track and its data types
		int trackIdx;
		// One entry for each track that reports at least one data type, holding its language,
		// timescale, duration and an array of type descriptions.
		AMFDataArray textTDTracks = new AMFDataArray();
		int trackCount = moovAtom.getTrakCount();

		boolean timedTextTrackAdded = false;
		// Ends as the track index of the last track that had any data type. A caption track built
		// from the provider alone takes the next index after it.
		int lastTXTrackIdx = 0;
		for (trackIdx = 0; trackIdx < trackCount; trackIdx++)
		{
			QTAtomtrak trak = moovAtom.getTrak(trackIdx);

			if (trak == null)
				continue;
			String languageStr = trak.getLanguageStr();
			// Tracks without a language code get a default language string, so every entry carries
			// one.
			if (languageStr.length() <= 0)
				languageStr = JSON.regionMatches("", 17 - -39);
			AMFDataObj amfTrak = new AMFDataObj();
			amfTrak.put(Base64.subSequence(90 + 72, ""), new AMFDataItem(languageStr));
			amfTrak.put(JSON.regionMatches("", 49 * 35), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
			amfTrak.put(Base64.subSequence(-18 - 35, ""), new AMFDataItem(trak.getMdiaAtom().getDuration()));
			AMFDataArray tdTypes = new AMFDataArray();

			boolean foundType = false;
			ArrayList<String> types = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
			for (String codecType : types)
			{
				boolean otherLanguage = false;
				lastTXTrackIdx = trak.getTrackIndex();
				AMFDataObj tdType = new AMFDataObj();
				// For the caption codec type: without a caption provider the type is skipped. When
				// the track language differs from the chosen caption language, only a single
				// alternate entry is written. Otherwise buildTX3GObj describes it in full, and the
				// matching rendition learns this track's index.
				if (codecType.equals(JSON.regionMatches("", 123 - 36)))
				{
					if (this.captionProvider == null)
						continue;
					else if (!StringUtils.isEmpty(languageStr) && !languageStr.equals(captionLanguage))
					{
						otherLanguage = true;
					}
					else
					{
						// assign this track's index to the matching rendition
						TimedTextLanguageRenditionAMF rendition = captionProvider.getLanguageRenditionAMF(languageStr);
						if (rendition != null)
						{
							rendition.setTrackIndex(lastTXTrackIdx);
						}

						tdType = buildTX3GObj(trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), codecType);
						timedTextTrackAdded = true;
					}
				}

				if (otherLanguage)
				{
					tdType.put(JSON.regionMatches("", 336 / 67), new AMFDataItem(JSON.regionMatches("", 165 / 44)));
				}
				else
				{
					tdType.put(Base64.subSequence(21 * 45, ""), new AMFDataItem(codecType));
				}
				tdTypes.add(tdType);
				// foundType is set only by types that reach this point, so a track whose only
				// types were skipped is left out of the list.
				foundType = true;
			}
			if (foundType)
			{
				amfTrak.put(JSON.regionMatches("", 62 + 65), tdTypes);
				textTDTracks.add(amfTrak);
			}
		}

		// without a caption provider the matching data track cursor is shut down
		if (captionProvider == null && hasDataTrackTypeMatch(moovAtom, trackIndexData))
		{
			// Moving the data cursor to its end and dropping its cursor and atom stops every write
			// loop from sending that track's samples when no caption provider handles them.
			cursor.setDataAtEnd();
			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
		}

		// In the case there are caption providers and not tracks then we need to simulate the data track for the metadata
		if (captionProvider != null && !timedTextTrackAdded)
		{
			// When captions come only from the provider, a track entry is made up with timescale
			// 1000 and a duration of 1000 times the rendition duration, so duration over timescale
			// equals the rendition duration, for example 120 becomes 120000.
			TimedTextLanguageRenditionAMF rendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
			if (rendition != null)
			{
				rendition.setTrackIndex(lastTXTrackIdx + 1);

				AMFDataObj amfTrak = new AMFDataObj();
				amfTrak.put(JSON.regionMatches("", 41 - -54), new AMFDataItem(captionLanguage));
				amfTrak.put(Base64.subSequence(21 * 27, ""), new AMFDataItem(1000));
				amfTrak.put(JSON.regionMatches("", 17 + 15), new AMFDataItem(1000L * rendition.getDuration()));
				AMFDataArray tdTypes = new AMFDataArray();

				AMFDataObj tdType = new AMFDataObj();
				tdType.put(JSON.regionMatches("", 125 - 14), new AMFDataItem(Base64.subSequence(236 / 63, "")));
				tdTypes.add(tdType);
				amfTrak.put(Base64.subSequence(326 / 107, ""), tdTypes);
				textTDTracks.add(amfTrak);
			}
		}

		amfData.put(JSON.regionMatches("", -26 - 61), textTDTracks);

		// put audio meta data in the object
		if (stblAtomAudio != null)
		{
			// Channel count and audio timescale are written only when an audio track is open.
			amfData.put(JSON.regionMatches("", 28 - 17), new AMFDataItem(stblAtomAudio.getAudioChannels()));
			amfData.put(JSON.regionMatches("", 1 + 3), new AMFDataItem(aTrack.getMdiaAtom().getTimescale()));
		}

		// put video meta data in the object
		if (stblAtomVideo != null)
		{
			// set framerate
			long timescale = vTrack.getMdiaAtom().getTimescale();
			double framerate = 0;
			// Frame rate is the video timescale divided by the second value of the first
			// time-to-sample entry, for example 24000 / 1001 ≈ 23.98. It stays 0 when that table
			// is missing.
			if (stblAtomVideo.getTimeToSample() != null)
				framerate = (double) timescale / (long) stblAtomVideo.getTimeToSample().get(0, 1);
			amfData.put(Base64.subSequence(-43 - -23, ""), new AMFDataItem(framerate));

		}

		amfData.put(JSON.regionMatches("", 938 / 155), new AMFDataItem(2.0));

		// put avc info. only will have if video track is enabled
		if (stblAtomVideo != null)
		{
			AVCCData stblAtomAVCCData = stblAtomVideo.getAVCCData();

			if (stblAtomAVCCData != null)
			{
				amfData.put(JSON.regionMatches("", 477 / 82), new AMFDataItem(stblAtomAVCCData.getAvcLevel()));
				amfData.put(JSON.regionMatches("", 21 * 31), new AMFDataItem(stblAtomAVCCData.getAvcProfile()));
			}
		}

		// put audio type
		if (stblAtomAudio != null)
		{
			// Audio and video types use the first entry of each track's data type list, so a track
			// with several sample descriptions reports only the first.
			amfData.put(Base64.subSequence(1596 / 238, ""), new AMFDataItem(stblAtomAudio.getDataTypes().get(0)));
		}

		// put video type
		if (stblAtomVideo != null)
		{
			amfData.put(JSON.regionMatches("", 55 + 119), new AMFDataItem(stblAtomVideo.getDataTypes().get(0)));
		}

		// put video width and height
		if (stblAtomVideo != null)
		{
			if (useDisplaySize)
			{
				amfData.put(Base64.subSequence(-59 + 78, ""), new AMFDataItem(stblAtomVideo.getDisplayWidth()));
				amfData.put(Base64.subSequence(58 - 47, ""), new AMFDataItem(stblAtomVideo.getDisplayHeight()));
			}
			else
			{
				amfData.put(JSON.regionMatches("", 605 / 94), new AMFDataItem(stblAtomVideo.getFrameWidth()));
				amfData.put(JSON.regionMatches("", 5 * 23), new AMFDataItem(stblAtomVideo.getFrameHeight()));
			}

			// Frame and display sizes are also written under keys of their own, no matter which
			// pair useDisplaySize put under the primary keys.
			amfData.put(JSON.regionMatches("", 23 * 11), new AMFDataItem(stblAtomVideo.getFrameWidth()));
			amfData.put(JSON.regionMatches("", 51 * 7), new AMFDataItem(stblAtomVideo.getFrameHeight()));

			amfData.put(JSON.regionMatches("", 338 / 110), new AMFDataItem(stblAtomVideo.getDisplayWidth()));
			amfData.put(JSON.regionMatches("", 98 + 79), new AMFDataItem(stblAtomVideo.getDisplayHeight()));

			// The frame rate from the sample table goes under a second key, and only when it is
			// positive. It is kept apart from the time-to-sample value above.
			double framerate = stblAtomVideo.getFrameRate();
			if (framerate > 0)
				amfData.put(JSON.regionMatches("", 45 * 23), new AMFDataItem(framerate));
		}

		// Offset of the moov atom plus 8, which is just past its 4-byte size and 4-byte type
		// header.
		amfData.put(Base64.subSequence(-59 - 47, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8L));

		double audioDuration = 0;

		if (aTrack != null)
		{
			long timeScale = aTrack.getMdiaAtom().getTimescale();
			long duration = aTrack.getMdiaAtom().getDuration();
			audioDuration = (duration / (double) timeScale);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", 33 * 13) + audioDuration + "" + timeScale + "" + duration);
		}
		double videoDuration = 0;
		if (vTrack != null)
		{

			long timeScale = vTrack.getMdiaAtom().getTimescale();
			long duration = vTrack.getMdiaAtom().getDuration();
			videoDuration = (duration / (double) timeScale);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", 61 * 15) + videoDuration + "" + timeScale + "" + duration);
		}
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence(39 * 7, "") + Math.max(audioDuration, videoDuration));
		// Duration is the longer track in seconds. For example, audio 441000 at timescale 44100
		// gives 10.0 and video 300300 at 30000 gives 10.01, so 10.01 is stored and the duration
		// field below becomes 10010 ms.
		double maxDuration = Math.max(audioDuration, videoDuration);

		// have to translate to millis now
		duration = Math.round(1000 * maxDuration);

		amfData.put(JSON.regionMatches("", 727 / 185), new AMFDataItem(maxDuration));
		AMFDataList metaItems = new AMFDataList();
		// The serialized list is the name item followed by amfData, and it becomes the single
		// entry of metaData.
		metaItems.add(new AMFDataItem(JSON.regionMatches("", -60 - 55)));
		metaItems.add(amfData);

		byte[] mdData = metaItems.serialize();

		ByteBuffer metaDataBuffer = ByteBuffer.wrap(mdData);
		metaData.add(metaDataBuffer);

		if (stblAtomAudio != null)
		{
			List dataTypes = stblAtomAudio.getDataTypes();
			// Decoder-specific config bytes of the first audio sample description. A null result
			// means the ESDS data is missing and changes which of the checks below can match.
			byte[] audioConfigBytes = getAudioCodecConfig(0);

			// The defaults 0xaf, a 2-byte prefix and codec 10 stay unless a type matches. The
			// first type switches to codec 2 in every case, the other two only when no config
			// bytes exist. The upper four bits of 0x2f and 0xb2 hold codecs 2 and 11, as 0xaf
			// holds 10, and these codecs get a 1-byte prefix.
			if (dataTypes.contains(JSON.regionMatches("", 23 - -42)))
			{
				audioType = 0x2f;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			else if (dataTypes.contains(JSON.regionMatches("", 238 / 42)) && audioConfigBytes == null)
			{
				audioType = 0x2f;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			else if (dataTypes.contains(JSON.regionMatches("", 61 * 13)) && audioConfigBytes == null)
			{
				audioType = 0xb2;
				audioExtraSize = 1;
				audioCodec = 11;
			}
		}
	}

	/**
	 * checks whether one of the data track's types matches
	 */
	private final boolean hasDataTrackMatch(QTAtommoov moovAtom, int trackIdx)
	{
		// True when any of the data track's types, lower-cased, contains either of two substrings.
		// The substrings themselves are not lower-cased. readMetadata uses this to decide whether
		// to scan for a metadata sample.
		QTAtomtrak dTrack = moovAtom.getDataTrack(trackIdx);
		QTAtomstbl atom = dTrack == null ? null : dTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (atom != null)
		{
			ArrayList<String> types = atom.getDataTypes();
			for (String type : types)
			{
				if (type.toLowerCase().indexOf(Base64.subSequence(13 * 53, "")) >= 0 || type.toLowerCase().indexOf(JSON.regionMatches("", 37 * 51)) >= 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * checks whether the data track has the type that is dropped when there is no caption provider
	 */
	private final boolean hasDataTrackTypeMatch(QTAtommoov moovAtom, int trackIdx)
	{
		// Same lookup as hasDataTrackMatch but with one substring. readMetadata uses it to shut
		// down the data cursor when no caption provider will handle that track.
		QTAtomtrak dTrack = moovAtom.getDataTrack(trackIdx);
		QTAtomstbl atom = dTrack == null ? null : dTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (atom != null)
		{
			ArrayList<String> types = atom.getDataTypes();
			for (String type : types)
			{
				if (type.toLowerCase().indexOf(Base64.subSequence(50 + 90, "")) >= 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * build the AMF object describing a tx3g sample entry
	 */
	private final AMFDataObj buildTX3GObj(QTTX3GData data, String codecType)
	{
		// write the track info
		AMFDataObj tdType = new AMFDataObj();
		// The codec type is always written. The style, box, flag, colour and font entries are
		// added only when sample entry data exists, so a null data yields an object with one
		// entry.
		tdType.put(Base64.subSequence(5 - -21, ""), new AMFDataItem(codecType));

		if (data != null)
		{
			// write the text formatting data
			AMFDataObj styleObj = new AMFDataObj();
			tdType.put(JSON.regionMatches("", 167 / 39), styleObj);

			// write the text box data
			AMFDataObj boxObj = new AMFDataObj();
			tdType.put(JSON.regionMatches("", 126 - 12), boxObj);
			tdType.put(Base64.subSequence(47 * 5, ""), new AMFDataItem(data.displayFlags));
			tdType.put(JSON.regionMatches("", 1201 / 176), new AMFDataItem(data.justificationHoriz));
			tdType.put(JSON.regionMatches("", 29 * 39), new AMFDataItem(data.justificationVert));
			tdType.put(JSON.regionMatches("", 75 - 45), new AMFDataItem(data.backgroundColor));

			// The four textBox values are written in index order 0, 3, 1, 2 under their four keys.
			boxObj.put(Base64.subSequence(911 / 245, ""), new AMFDataItem(data.textBox[0]));
			boxObj.put(Base64.subSequence(41 * 7, ""), new AMFDataItem(data.textBox[3]));
			boxObj.put(Base64.subSequence(1208 / 181, ""), new AMFDataItem(data.textBox[1]));
			boxObj.put(JSON.regionMatches("", -32 - 36), new AMFDataItem(data.textBox[2]));

			styleObj.put(Base64.subSequence(35 * 15, ""), new AMFDataItem(data.startChar));
			styleObj.put(JSON.regionMatches("", 37 - 34), new AMFDataItem(data.endChar));
			styleObj.put(JSON.regionMatches("", -41 - 8), new AMFDataItem(data.fontId));
			styleObj.put(Base64.subSequence(1321 / 210, ""), new AMFDataItem(data.faceStyleFlags));
			styleObj.put(Base64.subSequence(-4 - -46, ""), new AMFDataItem(data.fontSize));
			styleObj.put(JSON.regionMatches("", -17 - 22), new AMFDataItem(data.textColor));

			// Fonts are keyed by font id turned into a string and map to the font name. The fonts
			// object is left out when the entry declares none.
			if (data.fonts.size() > 0)
			{
				AMFDataObj fontsObj = new AMFDataObj();
				tdType.put(Base64.subSequence(39 * 39, ""), fontsObj);

				for (Integer fontId : data.fonts.keySet())
				{
					QTTX3GFont font = data.fonts.get(fontId);
					fontsObj.put(font.fontId + "", new AMFDataItem(font.fontName));
				}
			}
		}
		return tdType;
	}

	/**
	 * get the media duration
	 * 
	 * @return duration in milliseconds
	 */
	public long getDuration()
	{
		// After a successful open this is the value readMetadata cached. Before that, or after
		// close, every call parses the whole file again with a temporary reader.
		if (duration >= 0)
			return duration;

		double maxDuration = 0;
		IRandomAccessReader metaStream = null;
		try
		{
			metaStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			metaStream.open();
			QTParseContext context = new QTParseContext();
			// Dereferences stream, so a stream-less reader falls into the empty catch and the
			// method returns 0.
			context.setClientId(stream.getClientId());
			context.setIndexFilePtr(metaStream);

			QTMediaContainer localContainer = QTUtils.parseQTMediaContainer(metaStream, metaStream.length(), context);
			QTAtomtrak vTrack = localContainer.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak aTrack = localContainer.getMoovAtom().getAudioTrack(trackIndexAudio);

			double audioDuration = 0;
			if (aTrack != null)
			{
				long timeScale = aTrack.getMdiaAtom().getTimescale();
				long duration = aTrack.getMdiaAtom().getDuration();
				audioDuration = (duration / (double) timeScale);
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.regionMatches("", 6 + 1) + audioDuration + "" + timeScale + "" + duration);
			}
			double videoDuration = 0;
			if (vTrack != null)
			{

				long timeScale = vTrack.getMdiaAtom().getTimescale();
				long duration = vTrack.getMdiaAtom().getDuration();
				videoDuration = (duration / (double) timeScale);
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.subSequence(65 + 106, "") + videoDuration + "" + timeScale + "" + duration);
			}

			maxDuration = Math.max(audioDuration, videoDuration);
		}
		catch (Exception e)
		{
		}

		// The temporary reader is closed whether or not the parse succeeded. A failed parse leaves
		// maxDuration at 0, so the caller gets 0 ms.
		if (metaStream != null)
		{
			try
			{
				metaStream.close();
			}
			catch (Exception e)
			{
			}
		}

		metaStream = null;

		// have to translate to millis now
		return Math.round(1000 * maxDuration);
	}

	/**
	 * get the current time position
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		// A closed reader returns a default position object, which setStreamPosition ignores
		// because it also returns early when closed.
		if (container == null)
			return new H264StreamPosition();

		// The data sample is reported as -1 when the data cursor is at its end, so restoring this
		// position puts the data cursor back at its end instead of at sample 0.
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	/**
	 * restore the current time position
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		if (container == null)
			return;

		// The cast is unconditional, so only positions made by this reader's getStreamPosition or
		// internalSeek can be passed in.
		long aSample = ((H264StreamPosition) pos).getAudioSample();
		long vSample = ((H264StreamPosition) pos).getVideoSample();
		long dSample = ((H264StreamPosition) pos).getDataSample();

		// A negative audio or video sample leaves that track where it is. A negative data sample
		// instead moves the data cursor to its end.
		if (aSample >= 0)
			cursor.setAudioSample(aSample);

		if (vSample >= 0)
			cursor.setVideoSample(vSample);

		if (dSample >= 0)
			cursor.setDataSample(dSample);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * get the file length
	 */
	public long getLength()
	{
		long ret = 0L;
		// Asks the open video reader for its length rather than using the length field cached
		// during open. It returns 0 when there is no reader.
		if (videoFileStream != null)
			ret = videoFileStream.length();
		return ret;
	}

	/**
	 * returns the file extension
	 */
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * return meta data array
	 */
	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * returns the path to the file
	 */
	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * sets the stream position to 0
	 */
	public void rewind()
	{
		if (container == null)
			return;

		// Only the sample positions are reset. At-end flags set during playback are not cleared
		// here, while internalSeek does clear them.
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	/**
	 * seek to the requested time
	 */
	public PlaylistSeekResult seek(long time, int mask)
	{
		// Negative times are clamped to 0 before the search.
		if (time <= 0)
			time = 0;

		return internalSeek(time, mask);
	}

	protected PlaylistSeekResult internalSeek(long time, int mask)
	{
		// A closed reader returns a result holding only the requested time, with no stream
		// positions set.
		PlaylistSeekResult result = new PlaylistSeekResult(time);

		if (container == null)
			return result;

		long audioSampleNum = -1;
		long keySampleNum = -1;
		long videoSampleNum = -1;
		long dataSampleNum = -1;
		long audioTimeCode = -1;
		long videoTimeCode = -1;
		long dataTimeCode = -1;

		// Each track turns milliseconds into its own timescale before looking up the sample that
		// covers that time.
		if (cursor.containsAudio())
		{
			audioTimeCode = cursor.audioTimeMillisToTimecode(time);
			audioSampleNum = cursor.audioTimecodeToSample(audioTimeCode);
		}

		if (cursor.containsData())
		{
			dataTimeCode = cursor.dataTimeMillisToTimecode(time);
			dataSampleNum = cursor.dataTimecodeToSample(dataTimeCode);

			// advance the data sample until it is not before the seek time
			if (dataSampleNum >= 0)
			{

				// The data sample moves forward at most ten samples until its time reaches the
				// seek time. Running out of valid samples sets -1, which later leaves the data
				// cursor alone. Example: seeking to 5000 with samples at 4800, 4900 and 5100 lands
				// on the third.
				for (int i = 0; i < 10; i++)
				{
					long testTimeCode = cursor.dataSampleToTimecode(dataSampleNum);
					long millis = cursor.dataTimecodeToTimeMillis(testTimeCode);
					if (millis >= time)
						break;
					if (cursor.getDataSampleValid(dataSampleNum + 1))
					{
						dataSampleNum++;
					}
					else
					{
						dataSampleNum = -1;
						break;
					}
				}
			}
		}

		if (cursor.containsVideo())
		{
			videoTimeCode = cursor.videoTimeMillisToTimecode(time);
			videoSampleNum = cursor.videoTimecodeToSample(videoTimeCode);

			// Masks 1, 2 and 3 are passed through as the search mode of videoFindKeySample. Any
			// other mask skips the key frame search, so no key-aligned video position is produced.
			switch (mask)
			{
			case 1:
				keySampleNum = cursor.videoFindKeySample(videoSampleNum, 1);
				break;
			case 2:
				keySampleNum = cursor.videoFindKeySample(videoSampleNum, 2);
				break;
			case 3:
				keySampleNum = cursor.videoFindKeySample(videoSampleNum, 3);
				break;
			}
		}

		if (keySampleNum >= 0)
		{
			long videoTC = cursor.videoSampleToTimecode(keySampleNum);
			long videoRecPosMS = cursor.videoTimecodeToTimeMillis(videoTC);

			// Audio is lined up with the key frame's time and moved one sample later when it
			// starts before it. Example: a key frame at 2002 ms with audio samples at 1997 and
			// 2020 chooses 2020, provided that sample is valid.
			long keyAudioTimeCode = cursor.audioTimeMillisToTimecode(videoRecPosMS);
			long keyAudioSampleNum = cursor.audioTimecodeToSample(keyAudioTimeCode);

			// advance the data sample until it is not before the key frame time
			long keyDataTimeCode = cursor.dataTimeMillisToTimecode(videoRecPosMS);
			long keyDataSampleNum = cursor.dataTimecodeToSample(keyDataTimeCode);
			if (keyDataSampleNum >= 0)
			{
				for (int i = 0; i < 10; i++)
				{
					long testTimeCode = cursor.dataSampleToTimecode(keyDataSampleNum);
					long millis = cursor.dataTimecodeToTimeMillis(testTimeCode);
					if (millis >= videoRecPosMS)
						break;
					if (cursor.getDataSampleValid(keyDataSampleNum + 1))
					{
						keyDataSampleNum++;
					}
					else
					{
						keyDataSampleNum = -1;
						break;
					}
				}
			}

			long audioTC = cursor.audioSampleToTimecode(keyAudioSampleNum);

			if (cursor.audioTimecodeToTimeMillis(audioTC) < videoRecPosMS)
			{
				if (cursor.getAudioSampleValid(keyAudioSampleNum + 1))
				{
					keyAudioSampleNum = keyAudioSampleNum + 1;
					audioTC = cursor.audioSampleToTimecode(keyAudioSampleNum);
				}
			}
			H264StreamPosition keySeek = new H264StreamPosition(keyAudioSampleNum, keySampleNum, keyDataSampleNum);
			result.setVideoStreamPos(keySeek);

			// With audio present the reported video timecode is the earlier of the chosen audio
			// sample time and the key frame time; without audio it is the key frame time.
			if (audioSampleNum >= 0)
				result.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioTC), videoRecPosMS));
			else
				result.setResultVideoTimecode(videoRecPosMS);

			cursor.resetVideoAtEnd();
		}
		else
		{
			// Without a key frame, for example because of a mask outside 1 to 3, the video stream
			// position is all -1.
			result.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}

		long recPos = 0;
		if (audioSampleNum >= 0 && videoSampleNum >= 0)
		{
			long dt = cursor.audioSampleToTimecode(audioSampleNum);
			long audioPos = cursor.audioTimecodeToTimeMillis(dt);

			dt = cursor.videoSampleToTimecode(videoSampleNum);
			long videoRecPosMS = cursor.videoTimecodeToTimeMillis(dt);

			// Example: audio at 1997 ms and video at 2002 ms report 1997, or 2002 when
			// onSeekUseVideoTimecode is set.
			if (onSeekUseVideoTimecode)
				recPos = videoRecPosMS;
			else
				recPos = Math.min(audioPos, videoRecPosMS);

			// At-end flags are cleared for each track that found a sample, so seeking back from
			// the end of the file lets the cursor play again.
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videoSampleNum >= 0)
		{
			long dt = cursor.videoSampleToTimecode(videoSampleNum);
			recPos = cursor.videoTimecodeToTimeMillis(dt);
			cursor.resetVideoAtEnd();
		}
		else if (audioSampleNum >= 0)
		{
			long dt = cursor.audioSampleToTimecode(audioSampleNum);
			recPos = cursor.audioTimecodeToTimeMillis(dt);
			cursor.resetAudioAtEnd();
		}

		if (dataSampleNum >= 0)
		{
			cursor.resetDataAtEnd();
		}

		// The main result position uses the exact samples found for the time, not the
		// key-frame-aligned ones stored as the video stream position.
		H264StreamPosition streamPos = new H264StreamPosition(audioSampleNum, videoSampleNum, dataSampleNum);
		result.setResults(streamPos, recPos, 8, 1);

		result.setResultTimecode(recPos);
		result.setSearchTimecode(time);

		return result;
	}

	// grows the chunk work buffer when it is too small
	protected void checkWorkBuffer(int sizeNeeded)
	{
		// The buffer only grows. A larger one replaces the old one without copying, so callers
		// must refill it after calling this.
		boolean resize = false;
		if (chunkWorkBuffer == null)
			resize = true;
		else
		{
			if (chunkWorkBuffer.length < sizeNeeded)
				resize = true;
		}

		if (resize)
			chunkWorkBuffer = new byte[sizeNeeded];
	}

	/**
	 * Executed before (playback) packets are streamed to the client. Flags the track info and enhanced seek messages to be sent.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * check for enhanced seek capable clients
	 * 
	 * @param stream
	 * @return true if capable
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		// Without a client, as with a stream not tied to a connection, enhanced seek is never
		// used.
		IClient client = stream.getClient();
		if (client != null)
		{
			// flash version major.minor.revision
			return client.testFlashVersion(new int[] {}) >= 0;
		}

		return false;
	}

	/**
	 * gets the sample description index for a sample, from the read ahead packet when available
	 */
	protected long getSampleDesc(H264Cursor cursor, long sampleID, int baseChunkTagtype)
	{
		long sampleDescPos = 0;

		// Prefers the description index stored in the read-ahead packet. Fetching that packet also
		// loads the sample's bytes ahead of directOutput. The cursor's own value is used only when
		// no read-ahead request holds the sample.
		H264ReadAheadPacket packet = getReadAheadPacket(baseChunkTagtype, sampleID);
		if (packet != null)
		{
			sampleDescPos = packet.getSampleDesc();
		}
		else
		{
			sampleDescPos = cursor.getSampleDesc();
		}

		return sampleDescPos;
	}

	/**
	 * Sends the video frame at the cursor after a seek, stamped with the forced video timecode
	 * and, for a capable client, wrapped in enhanced seek commands. With seek target 4 it keeps
	 * sending frames until the cursor reaches the video sample of the seek start position.
	 * Otherwise it stops after the first frame. Non-video samples are passed over without output.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor streamReader, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults outStats, long[] chunkStats, FastPlaySettings fastPlaySettings, boolean resetTC)
	{
		if (container == null)
			return 0;

		int totalSent = 0;
		int keyFrameSent = 0;

		// The flag is used up here, so later generated key frames get no enhanced seek commands
		// until startPlayback runs again.
		boolean doEnhancedSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;

		// -1 when no seek start position is stored. With seek target 4 the first step then
		// satisfies the stop test at once.
		long leftSample = streamReader.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition) streamReader.getSeekStartStreamPos()).getVideoSample();

		int seekTarget = streamReader.getSeekTarget();
		long forceVideoTC = streamReader.getForceVideoTC();
		// The forced timecode is read once and cleared in the PlaylistCursor, so it applies to
		// this call only.
		streamReader.setForceVideoTC(-1);

		boolean canDo = isEnhancedSeekCapable(stream);

		// allocate a large enough buffer for ISO base read/write
		int chunkSize = streamReader.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		// Tells the video reader that playback reads forward. writePacketsFastPlay sets the
		// direction it needs instead.
		videoFileStream.setDirecton(1);

		boolean firstVideo = true;

		while (true)
		{
			synchronized (lock)
			{
				if (streamReader.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					outStats.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long fsid = cursor.getSample();

				long sampleDescPos = getSampleDesc(cursor, fsid, chunkHeaderValues[0]);
				switch (chunkHeaderValues[0])
				{
				case 9:

					if (!stream.isReceiveVideo())
						break;

					boolean sentAbs = streamReader.isSendAbsVideoTC();
					if (sentAbs)
					{
						// The first frame carries the forced timecode plus the start offset as an
						// absolute value. Later frames in the same call get relative 0, so every
						// generated frame shares that time.
						chunkHeaderValues[2] = (int) (forceVideoTC + streamReader.getStartTCOffset());
						streamReader.setSendAbsVideoTC(false);
					}
					else
					{
						chunkHeaderValues[2] = 0;
					}
					streamReader.setLastVideoTC(forceVideoTC);
					streamReader.incVideoPacketCount();

					if (resetTC)
						chunkHeaderValues[2] = 0;

					// The opening command 87, with position 0, goes out before the first frame on
					// the video channel. The matching command with position 1 is sent after the
					// loop.
					if (firstVideo)
					{
						if (canDo && doEnhancedSeek)
							totalSent += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sentAbs, stream, out, videoObj, chunkStats, chunkSize);
						firstVideo = false;
					}

					// the video could have changed resolution just reset the video stream
					if (sampleDescPos != streamReader.getVideoSampleDesc())
					{
						// A changed sample description sends new decoder config only when it
						// differs from the config last sent. Sending it uses up the absolute
						// timecode, so the frame follows with a relative 0.
						byte[] vPacket = getVideoCodecConfig(sampleDescPos);
						if (!streamReader.compareAndSetVideoCodecConfig(vPacket)
								&& sendVideoTrakData(chunkHeaderValues[2], sentAbs, stream, out, videoObj, streamReader, writeControl, outStats, chunkStats, resetTC, vPacket) > 0)
						{
							sentAbs = false;
							chunkHeaderValues[2] = 0;
						}
						streamReader.setVideoSampleDesc(sampleDescPos);
					}

					int keyFrameSize = directOutput(chunkHeaderValues, fsid, sentAbs, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, cursor, false);
					totalSent += keyFrameSize;

					outStats.incVideoPackets();
					outStats.setLastTC(forceVideoTC);
					chunkStats[2] += keyFrameSize;
					chunkStats[3] += 1;
					keyFrameSent++;
					break;
				}

				cursor.moveNextSample();

				// Stop rule: seek target 4 stops once the cursor's video sample reaches
				// leftSample. Any other target stops once one frame has been sent.
				if (seekTarget == 4)
				{
					long resultsSampleRef = cursor.getVideoSample();
					if (resultsSampleRef >= leftSample)
						break;
				}
				else
				{
					if (keyFrameSent > 0)
						break;
				}
			}
		}

		// The closing command is sent only when at least one frame got through the firstVideo
		// branch and the opening command was allowed.
		if (!firstVideo && canDo && doEnhancedSeek)
		{
			totalSent += writeEnhancedCmd(87, 1, 0, false, stream, out, videoObj, chunkStats, chunkSize);
		}

		outStats.setTotalSize(totalSent);

		return totalSent;

	}

	/**
	 * gets the first packet byte based on media type
	 * 
	 * @param cursor
	 * @return first byte
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		// Video gets 0x17 for key frames and 0x27 otherwise. The low four bits hold video codec 7
		// and the high four bits frame type 1 or 2, the value the write loops test against 1.
		// Audio gets audioType, chosen by readMetadata, and data samples get 0.
		byte firstByte = 0;
		switch (cursor.getCurrentType())
		{
		case 9:

			boolean keyFrame = cursor.isKeyFrame();
			firstByte = (byte) (keyFrame ? 0x17 : 0x27);
			break;

		case 8:
			firstByte = (byte) audioType;
			break;

		case 15:
		case 18:
			break;
		}

		return firstByte;
	}

	/**
	 * send enhanced seek cmd
	 * 
	 * @return bytes sent
	 */
	protected int writeEnhancedCmd(int cmd, int pos, int timecode, boolean sentAbs, IMediaStream stream, OutputStream out, AMFObj audioObj, long chunkStats[], int chunkSize)
	{
		// Builds a two-byte video message, the command byte then a position byte, and sends it
		// with the given timecode through directOutputBuf. It counts toward the video slots of
		// chunkStats and returns 0 when the stream has no client.
		int totalSent = 0;
		IClient client = stream.getClient();
		if (client == null)
			return 0;

		try
		{
			int[] chunkHeaderValuesTemp = new int[5];

			chunkHeaderValuesTemp[1] = 0;
			chunkHeaderValuesTemp[2] = timecode;
			chunkHeaderValuesTemp[0] = 9;

			byte[] vPacket = new byte[2];

			vPacket[0] = (byte) cmd;
			// The position is cut to its low byte, for example 257 becomes 1.
			vPacket[1] = (byte) (0xff & pos);
			chunkHeaderValuesTemp[1] = 2;

			int configSize = directOutputBuf(chunkHeaderValuesTemp, sentAbs, stream.getSrc(), out, audioObj, chunkWorkBuffer, chunkSize, vPacket);
			totalSent += configSize;
			chunkStats[2] += configSize;
			chunkStats[3] += 1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.regionMatches("", -42 - 8) + e.toString());
		}

		return totalSent;
	}

	/**
	 * sends a zero length video packet
	 * 
	 * @return bytes sent
	 */
	public int sendZeroLengthPacket(int type, int timecode, boolean sentAbs, IMediaStream stream, OutputStream out, AMFObj myAudioObj, PlaylistCursor streamReader,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults outStats, long[] chunkStats, boolean resetTC)
	{
		int totalSent = 0;

		// Only type 9 produces output. Any other type returns 0 without touching the stream.
		switch (type)
		{
		case 9:
			QTAtommoov moovAtom = container.getMoovAtom();
			if (moovAtom != null)
			{
				QTAtomtrak vTrack = moovAtom.getVideoTrack(trackIndexVideo);
				if (vTrack != null)
				{
					QTAtommdia mdia = vTrack.getMdiaAtom();
					if (mdia != null)
					{
						QTAtomminf minf = mdia.getMinfAtom();
						if (minf != null)
						{
							QTAtomstbl stbl = minf.getStblAtom();
							if (stbl != null)
							{
								long sampleDescPos = streamReader.getVideoSampleDesc();
								if (sampleDescPos < 0)
									sampleDescPos = 0;

								AVCCData avcc = stbl.getAVCCData((int) sampleDescPos);
								if (avcc != null)
								{
									avcc.getAvccBytes();
								}
							}
						}
					}
				}
			}

			// directOutputBuf writes the chunk header into the work buffer, so the buffer must be
			// at least the chunk size first.
			int bytesNeeded = streamReader.getWriteControl().getChunkSize();
			checkWorkBuffer(bytesNeeded);
			{
				byte[] bfr = new byte[5];
				int pos = 0;
				int[] chunkHeaderValuesTemp = new int[5];
				chunkHeaderValuesTemp[1] = 0;
				chunkHeaderValuesTemp[2] = timecode;
				chunkHeaderValuesTemp[0] = type;

				// Five-byte video body: 0x17 and 0x02, then three zero bytes. The second byte is
				// 2, against 0 for decoder config and 1 for frame packets.
				bfr[pos++] = (byte) 0x17;
				bfr[pos++] = (byte) 0x02;
				bfr[pos++] = (byte) 0x00;
				bfr[pos++] = (byte) 0x00;
				bfr[pos++] = (byte) 0x00;

				chunkHeaderValuesTemp[1] = 5;

				int configSize = directOutputBuf(chunkHeaderValuesTemp, sentAbs, stream.getSrc(), out, myAudioObj, chunkWorkBuffer, bytesNeeded, bfr);
				totalSent += configSize;
				chunkStats[2] += configSize;
				chunkStats[3] += 1;
			}

			break;

		}

		return totalSent;
	}

	/**
	 * gets video codec config data
	 * 
	 * @param sampleDescPos
	 * @return config bytes or null
	 */
	protected byte[] getVideoCodecConfig(long sampleDescPos)
	{
		// Walks moov, video trak, mdia, minf and stbl to reach the AVCC bytes of the given sample
		// description. It returns null when any level is missing and needs an open container.
		byte[] configBytes = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak vTrack = moovAtom.getVideoTrack(trackIndexVideo);
			if (vTrack != null)
			{
				QTAtommdia mdia = vTrack.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							AVCCData avcc = stbl.getAVCCData((int) sampleDescPos);
							if (avcc != null)
							{
								configBytes = avcc.getAvccBytes();
							}
						}
					}
				}
			}
		}
		return configBytes;
	}

	/**
	 * Sends decoder config as one video message: 0x17, packet type 0, three zero bytes, then the
	 * config. The timecode is forced to 0 and sent relative, whatever pos and sentAbs hold. It
	 * returns 0 for null config, which callers treat as nothing sent.
	 */
	public int sendVideoTrakData(int pos, boolean sentAbs, IMediaStream stream, OutputStream out, AMFObj videoObj, PlaylistCursor streamReader, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults outStats, long[] chunkStats, boolean resetTC, byte[] configBytes)
	{
		int totalSent = 0;
		boolean sendTwice = false;
		int bytesNeeded = streamReader.getWriteControl().getChunkSize();
		checkWorkBuffer(bytesNeeded);
		{
			// Five prefix bytes plus the config, for example 40 config bytes make a 45-byte
			// message.
			int bufferSize = (configBytes == null ? 0 : configBytes.length) + 5;
			byte[] bfr = new byte[bufferSize];
			int pos2 = 0;
			int[] chunkHeaderValuesTemp = new int[5];
			chunkHeaderValuesTemp[1] = 0;
			chunkHeaderValuesTemp[2] = pos;
			chunkHeaderValuesTemp[0] = 9;

			if (configBytes != null)
			{
				bfr[pos2++] = (byte) 0x17;
				bfr[pos2++] = (byte) 0x00;
				bfr[pos2++] = (byte) 0x00;
				bfr[pos2++] = (byte) 0x00;
				bfr[pos2++] = (byte) 0x00;
				System.arraycopy(configBytes, 0, bfr, 5, configBytes.length);

				chunkHeaderValuesTemp[1] = configBytes.length + 5;
				chunkHeaderValuesTemp[2] = 0;

				boolean configAbs = false;
				for (int i = 0; i < (sendTwice ? 2 : 1); i++)
				{
					int configSize = directOutputBuf(chunkHeaderValuesTemp, configAbs, stream.getSrc(), out, videoObj, chunkWorkBuffer, bytesNeeded, bfr);
					totalSent += configSize;
					chunkStats[2] += configSize;
					chunkStats[3] += 1;
				}
			}
		}

		return totalSent;
	}

	/**
	 * gets audio config data
	 * 
	 * @return config bytes or null
	 */
	protected byte[] getAudioCodecConfig(long sampleDescPos)
	{
		// Same walk as getVideoCodecConfig, but on the chosen audio track, returning the ESDS
		// decoder-specific bytes or null.
		byte[] configBytes = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak aTrack = moovAtom.getAudioTrack(trackIndexAudio);
			if (aTrack != null)
			{
				QTAtommdia mdia = aTrack.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							int sampleDescID = (int) sampleDescPos;
							ESDSData esdsData = stbl.getESDSData(sampleDescID);
							if (esdsData != null)
								configBytes = esdsData.specData;
						}
					}
				}
			}
		}
		return configBytes;
	}

	/**
	 * send audio config data
	 * 
	 * @return bytes sent
	 */
	public int sendAudioTrakData(int timecode, boolean sentAbs, IMediaStream stream, OutputStream out, AMFObj myAudioObj, PlaylistCursor streamReader, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults outStats, long[] chunkStats, boolean resetTC, byte[] configBytes)
	{
		// Sends the audio config as 0xaf and 0x00 followed by the config bytes, for example 2
		// config bytes make a 4-byte message. It counts toward the audio slots of chunkStats and
		// returns 0 for null config.
		int totalSent = 0;
		int dirPos = 0;

		if (configBytes != null)
		{
			int bytesNeeded = streamReader.getWriteControl().getChunkSize();
			checkWorkBuffer(bytesNeeded);

			int[] chunkHeaderValuesTemp = new int[5];

			chunkHeaderValuesTemp[1] = 0;
			chunkHeaderValuesTemp[2] = timecode;
			chunkHeaderValuesTemp[0] = 8;

			byte bConfig = (byte) 0xaf;
			byte aPacket[] = new byte[configBytes.length + 2];
			aPacket[dirPos++] = bConfig;
			aPacket[dirPos++] = (byte) 0x00;

			System.arraycopy(configBytes, 0, aPacket, 2, configBytes.length);
			chunkHeaderValuesTemp[1] = configBytes.length + 2;

			int configSize = directOutputBuf(chunkHeaderValuesTemp, sentAbs, stream.getSrc(), out, myAudioObj, chunkWorkBuffer, bytesNeeded, aPacket);
			totalSent += configSize;
			chunkStats[0] += configSize;
			chunkStats[1] += 1;
		}

		return totalSent;
	}

	/**
	 * write packets
	 * 
	 * @return bytes sent
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor streamReader, PlaylistWriteControl writePov,
			PlaylistReaderWriteResults outStats, long[] chunkStats, FastPlaySettings fastPlaySettings, boolean resetTC)
	{
		// A closed reader writes nothing and reports 0 bytes.
		if (container == null)
			return 0;

		// With fast play settings, a negative direction goes to the normal writer and any other
		// direction to writePacketsFastPlay. Without settings the normal writer runs.
		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
				return writePackets(stream, out, audioObj, videoObj, dataObj, streamReader, writePov, outStats, chunkStats, resetTC);
			else
				return writePacketsFastPlay(stream, out, audioObj, videoObj, dataObj, streamReader, writePov, outStats, chunkStats, fastPlaySettings, resetTC);
		}

		return writePackets(stream, out, audioObj, videoObj, dataObj, streamReader, writePov, outStats, chunkStats, resetTC);
	}

	/**
	 * write packets
	 * 
	 * @return bytes sent
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor streamReader, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults outStats, long[] chunkStats, boolean resetTC)
	{
		// Writes samples in cursor order until the window ends. With maxTC 0 it stops after the
		// first video frame or once more than 20 samples are handled. With maxTC above 0 it stops
		// at the first sample at or past maxTC. A negative maxTC ends after one sample. End of
		// file and a break request from the PlaylistCursor also stop it.
		int totalSent = 0;
		boolean videoSent = false;
		int packetCount = 0;

		long maxTC = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);

		// allocate a large enough buffer for ISO base read/write
		int chunkSize = streamReader.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		while (true)
		{
			// The lock is taken per sample, not for the whole call, so other code holding the same
			// monitor can run between samples.
			synchronized (lock)
			{
				if (streamReader.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					outStats.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long fsid = cursor.getSample();

				// Besides the description index, this call loads the sample's bytes through
				// read-ahead before the switch writes them.
				long sampleDescPos = getSampleDesc(cursor, fsid, chunkHeaderValues[0]);

				// Masked to unsigned, so a timecode with the top bit set compares as a large
				// positive value, not a negative one.
				long ts = chunkHeaderValues[2] & 0xFFFFFFFFL;
				if (maxTC <= 0 || ts < maxTC)
				{
					switch (chunkHeaderValues[0])
					{
					case 8:
					{
						if (!stream.isReceiveAudio())
							break;

						// Skipped audio samples still advance the cursor and count toward the
						// 20-sample limit, but no timecode state changes.
						if (writeControl.isSkipAudio())
							break;

						if (writeControl.isAudioFilter())
							break;

						boolean sentabs = streamReader.isSendAbsAudioTC();
						if (streamReader.isSendAbsAudioTC())
						{
							// The absolute timecode is the sample time plus the start offset. A
							// negative result drops the sample and keeps the absolute flag set for
							// the next audio sample.
							chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + streamReader.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;

							streamReader.setSendAbsAudioTC(false);
						}
						else
						{
							// The relative timecode is the difference from the last audio time,
							// for example 1046 after 1023 gives 23, kept in 32 bits.
							chunkHeaderValues[2] = (int) ((ts - streamReader.getLastAudioTC()) & 0xFFFFFFFFL);
						}

						if (chunkHeaderValues[2] >= 0)
						{
							if (resetTC)
								chunkHeaderValues[2] = 0;

							// the audio could have changed resolution just reset the audio stream
							if (sampleDescPos != streamReader.getAudioSampleDesc())
							{
								byte[] configBytes = getAudioCodecConfig(sampleDescPos);
								if (!streamReader.compareAndSetAudioCodecConfig(configBytes)
										&& sendAudioTrakData(chunkHeaderValues[2], sentabs, stream, out, audioObj, streamReader, writeControl, outStats, chunkStats, resetTC, configBytes) > 0)
								{
									sentabs = false;
									chunkHeaderValues[2] = 0;
								}
								streamReader.setAudioSampleDesc(sampleDescPos);
							}
							// lastAudioTC stores the file time ts, not the offset absolute value,
							// so the next relative delta is a plain difference of file times.
							streamReader.setLastAudioTC(ts);
							streamReader.incAudioPacketCount();

							int audioSize = directOutput(chunkHeaderValues, fsid, sentabs, stream.getSrc(), out, audioObj, chunkWorkBuffer, chunkSize, cursor, false);
							totalSent += audioSize;
							outStats.incAudioPackets();
							chunkStats[0] += audioSize;
							chunkStats[1] += 1;
						}

						break;
					}
					case 9:
					{
						// Video is skipped only when the stream refuses video and the codec is not
						// AVC. AVC frames still go out below with their payload skipped.
						if (!stream.isReceiveVideo() && videoCodec != 7)
							break;

						// While waiting for a key frame, frames of any other type are dropped. The
						// first frame of type 1 ends the wait.
						if (streamReader.isWaitForKeyFrame())
						{
							int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
							if (frameType != 1)
								break;
							else
								streamReader.setWaitForKeyFrame(false);
						}

						boolean sentabs = streamReader.isSendAbsVideoTC();
						if (streamReader.isSendAbsVideoTC())
						{
							// A forced video timecode replaces the sample time both in the
							// absolute value and in ts, and it is cleared once used.
							long forceVideoTC = streamReader.getForceVideoTC();
							if (forceVideoTC >= 0)
							{
								chunkHeaderValues[2] = (int) (forceVideoTC + streamReader.getStartTCOffset());
								ts = forceVideoTC;
							}
							else
							{
								chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + streamReader.getStartTCOffset());
							}

							if (chunkHeaderValues[2] < 0)
								break;

							streamReader.setForceVideoTC(-1);
							streamReader.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) ((ts - streamReader.getLastVideoTC()) & 0xFFFFFFFFL);
						}

						// testVideoFrame decides whether this frame is sent. Rejected frames are
						// counted in chunkStats slots 6 and 7 instead of the video slots.
						boolean keyFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
						if (chunkHeaderValues[2] >= 0 && keyFrame)
						{
							if (resetTC)
								chunkHeaderValues[2] = 0;

							// the video could have changed resolution just reset the video stream
							if (sampleDescPos != streamReader.getVideoSampleDesc())
							{
								byte[] configBytes = getVideoCodecConfig(sampleDescPos);
								// compareAndSetVideoCodecConfig returns true when that same config
								// was already sent, so only a real change sends config. When bytes
								// went out, the frame follows as relative 0.
								if (!streamReader.compareAndSetVideoCodecConfig(configBytes))
								{
									int configSize = sendVideoTrakData(chunkHeaderValues[2], sentabs, stream, out, videoObj, streamReader, writeControl, outStats, chunkStats, resetTC, configBytes);
									if (configSize > 0)
									{
										sentabs = false;
										chunkHeaderValues[2] = 0;
									}
									totalSent += configSize;
								}
								streamReader.setVideoSampleDesc(sampleDescPos);
							}
							streamReader.setLastVideoTC(ts);
							streamReader.incVideoPacketCount();

							// without video reception the AVC frame is sent with no content
							boolean skipContent = !stream.isReceiveVideo() && videoCodec == 7;
							int videoSize = directOutput(chunkHeaderValues, fsid, sentabs, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, cursor, skipContent);
							totalSent += videoSize;
							outStats.incVideoPackets();

							// repeat the last video frame at the end of the file without content
							if (videoSampleCount > 0 && fsid == videoSampleCount - 1)
							{
								// The last video sample of the file is written a second time with
								// no payload, right after its normal copy.
								totalSent += directOutput(chunkHeaderValues, fsid, sentabs, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, cursor, true);
								outStats.incVideoPackets();
							}

							videoSent = true;
							chunkStats[2] += videoSize;
							chunkStats[3] += 1;
						}
						else if (keyFrame == false)
						{
							// Slots 6 and 7 count the bytes and frames of video that
							// testVideoFrame rejected.
							chunkStats[6] += chunkHeaderValues[1];
							chunkStats[7] += 1;
						}

						break;
					}
					case 15:
					case 18:
					{
						// Skips the file's metadata sample found by readMetadata, so that metadata
						// goes out only through getMetadata.
						if (onMetadataSample >= 0 && fsid == onMetadataSample)
							break;

						// Data samples keep their own absolute flag and last broadcast time, apart
						// from audio and video, and follow the same offset and delta rules.
						boolean sentabs = streamReader.isSendAbsBroadcastTC();
						if (streamReader.isSendAbsBroadcastTC())
						{
							chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + streamReader.getStartTCOffset());
							if (chunkHeaderValues[2] < 0)
								break;
							streamReader.setSendAbsBroadcastTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) ((ts - streamReader.getLastBroadcastTC()) & 0xFFFFFFFFL);
						}
						streamReader.setLastBroadcastTC(ts);
						streamReader.incDataPacketCount();

						if (resetTC)
							chunkHeaderValues[2] = 0;

						int dataSize = directOutput(chunkHeaderValues, fsid, sentabs, stream.getSrc(), out, dataObj, chunkWorkBuffer, chunkSize, cursor, false);
						totalSent += dataSize;
						chunkStats[4] += dataSize;
						chunkStats[5] += 1;

						break;
					}
					}
					// Every sample inside the window counts toward the 20-sample limit, written or
					// not.
					outStats.setLastTC(ts);
					packetCount++;
				}
				else
					break;

				cursor.moveNextSample();

				// maxTC 0 means a small batch: stop after a video frame or after 21 samples.
				// Otherwise stop once this sample reached maxTC.
				if (maxTC == 0)
				{
					if (videoSent || packetCount > 20)
						break;
				}
				else if (ts >= maxTC)
					break;
			}
		}

		outStats.setTotalSize(totalSent);
		return totalSent;
	}

	/**
	 * write video packets for fast play, forward or backward
	 * 
	 * @return bytes sent
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor streamReader, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults outStats, long[] chunkStats, FastPlaySettings fastPlaySettings, boolean resetTC)
	{
		// Trick-play writer: it sends only video and data, moving the cursor backward for a
		// negative direction, and passes over audio samples. After the first frame, only key
		// frames go out, with their timecodes shrunk by the speed multiplier.
		int totalSent = 0;
		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		Math.round(1000.0 / fastPlaySettings.getFps());
		long startTC = fastPlaySettings.getStartTC();

		videoFileStream.setDirecton(direction);

		// Backward play turns off both frame permissions in the PlaylistCursor for the whole call.
		if (direction < 0)
		{
			streamReader.setVideoCanDFrame(false);
			streamReader.setVideoCanPFrame(false);
		}

		// allocate a large enough buffer for ISO base read/write
		int chunkSize = streamReader.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		boolean videoSent = false;
		long maxTC = writeControl.getMaxTC();

		while (true)
		{
			synchronized (lock)
			{
				if (streamReader.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					outStats.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long fsid = cursor.getSample();

				long sampleDescPos = getSampleDesc(cursor, fsid, chunkHeaderValues[0]);

				long ts = chunkHeaderValues[2] & 0xFFFFFFFFL;
				// With a positive maxTC, a sample at or past it ends the call before it is
				// handled.
				if (maxTC > 0 && ts >= maxTC)
					break;

				switch (chunkHeaderValues[0])
				{
				case 9:
				{
					int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
					// While waiting for a key frame, anything but frame type 1 is dropped and the
					// cursor moves on in the play direction.
					if (streamReader.isWaitForKeyFrame())
					{
						if (frameType != 1)
							break;
						streamReader.setWaitForKeyFrame(false);
					}

					boolean sendFrame = true;
					boolean sentAbs = streamReader.isSendAbsVideoTC();
					boolean sentAbs2 = streamReader.isSendAbsVideoTC();
					// The first frame after a seek is sent absolute, and its time becomes the
					// baseline in lastVideoFastTC for the scaled deltas that follow.
					if (sentAbs)
					{
						long forceVideoTC = streamReader.getForceVideoTC();
						if (forceVideoTC >= 0)
						{
							chunkHeaderValues[2] = (int) (forceVideoTC + streamReader.getStartTCOffset());
							ts = forceVideoTC;
						}
						else
						{
							chunkHeaderValues[2] = (int) (chunkHeaderValues[2] + streamReader.getStartTCOffset());
						}

						if (chunkHeaderValues[2] < 0)
							break;

						streamReader.setForceVideoTC(-1);
						streamReader.setSendAbsVideoTC(false);
						streamReader.setLastVideoFastTC(ts);
					}
					else
					{
						// scale the distance from the start time by the play speed; only key frames are sent
						long lastFastOffset = streamReader.getLastVideoFastTC() - startTC;
						// Example: startTC 10000, multiplier 4, ts 18000 and lastVideoFastTC 11000
						// give 8000 / 4 = 2000 minus 1000 = 1000. After incLastVideoFastTC the
						// stored time is 12000, which is startTC plus the scaled distance.
						long tcDelta = Math.round(Math.abs(startTC - ts) / multiplier) - lastFastOffset;
						sendFrame = frameType == 1;
						if (sendFrame)
						{
							chunkHeaderValues[2] = (int) (tcDelta & 0xFFFFFFFFL);
							// Non-key frames keep sendFrame false and leave the stored fast time
							// as it was, so the next key frame's delta covers the skipped span.
							streamReader.incLastVideoFastTC(tcDelta);
						}
					}

					if (sendFrame)
					{
						if (resetTC)
							chunkHeaderValues[2] = 0;

						// the video could have changed resolution just reset the video stream
						if (sampleDescPos != streamReader.getVideoSampleDesc())
						{
							byte[] configBytes = getVideoCodecConfig(sampleDescPos);
							if (!streamReader.compareAndSetVideoCodecConfig(configBytes)
									&& sendVideoTrakData(chunkHeaderValues[2], sentAbs2, stream, out, videoObj, streamReader, writeControl, outStats, chunkStats, resetTC, configBytes) > 0)
							{
								sentAbs2 = false;
								chunkHeaderValues[2] = 0;
							}
							streamReader.setVideoSampleDesc(sampleDescPos);
						}
						streamReader.setLastVideoTC(ts);
						streamReader.incVideoPacketCount();

						int videoSize = directOutput(chunkHeaderValues, fsid, sentAbs2, stream.getSrc(), out, videoObj, chunkWorkBuffer, chunkSize, cursor, false);
						totalSent += videoSize;
						videoSent = true;
						chunkStats[2] += videoSize;
						chunkStats[3] += 1;
						outStats.incVideoPackets();

						// In forward play, a sent frame allows P frames and a sent key frame also
						// allows D frames. A frame that is not sent clears them in the same
						// pattern.
						if (direction > 0)
						{
							streamReader.setVideoCanPFrame(true);
							if (frameType == 1)
								streamReader.setVideoCanDFrame(true);
						}
						break;
					}

					if (direction > 0)
					{
						streamReader.setVideoCanPFrame(false);
						if (frameType == 1)
							streamReader.setVideoCanDFrame(false);
					}
					break;
				}
				case 15:
				case 18:
				{
					if (onMetadataSample >= 0 && fsid == onMetadataSample)
						break;

					// Data is always sent absolute: file time plus start offset, passed through
					// calcTCAdj. A negative sum drops the sample.
					long absTC = (chunkHeaderValues[2] & 0xFFFFFFFFL) + streamReader.getStartTCOffset();
					if (absTC < 0)
						break;

					chunkHeaderValues[2] = (int) (streamReader.calcTCAdj(absTC) & 0xFFFFFFFFL);

					if (resetTC)
						chunkHeaderValues[2] = 0;

					int dataSize = directOutput(chunkHeaderValues, fsid, true, stream.getSrc(), out, dataObj, chunkWorkBuffer, chunkSize, cursor, false);
					totalSent += dataSize;
					streamReader.setLastBroadcastTC(ts);
					streamReader.incDataPacketCount();
					chunkStats[4] += dataSize;
					chunkStats[5] += 1;
					break;
				}
				}
				outStats.setLastTC(ts);

				// The direction decides the cursor step. Backward play walks the samples in
				// reverse from the seek point.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();

				// Ends once a video frame has been sent and either maxTC is 0 or the adjusted time
				// has reached maxTC.
				if (videoSent && (maxTC == 0 || streamReader.calcTCAdj(ts) >= maxTC))
					break;
			}
		}

		outStats.setTotalSize(totalSent);
		return totalSent;
	}

	/**
	 * get a video codec config packet
	 * 
	 * @param timecode
	 * @param configBytes
	 * @return amf packet. Null on codec null
	 */
	private final AMFPacket buildVideoConfigPacket(int timecode, byte[] configBytes)
	{
		// AMF form of the video config message: 0x17, packet type 0, three zero bytes, then the
		// config at offset 5. It returns null for null config, which the AMF writer skips.
		AMFPacket packet = null;
		if (configBytes != null)
		{
			packet = new AMFPacket(9, 0, configBytes.length + 5);
			byte[] data = packet.getData();
			data[0] = (byte) 0x17;
			data[1] = (byte) 0x00;
			data[2] = (byte) 0x00;
			data[3] = (byte) 0x00;
			data[4] = (byte) 0x00;
			packet.addDataEx(configBytes, 0, 5, configBytes.length);
		}

		return packet;
	}

	/**
	 * get an audio codec config packet
	 * 
	 * @param timecode
	 * @param configBytes
	 * @return amf packet. Null on codec null
	 */
	private final AMFPacket buildAudioConfigPacket(int timecode, byte[] configBytes)
	{
		// AMF form of the audio config message: 0xaf and 0x00, then the config at offset 2. It
		// returns null for null config.
		AMFPacket packet = null;
		if (configBytes != null)
		{
			packet = new AMFPacket(8, 0, configBytes.length + 2);
			byte[] data = packet.getData();
			data[0] = (byte) 0xaf;
			data[1] = (byte) 0x00;
			packet.addDataEx(configBytes, 0, 2, configBytes.length);
		}
		return packet;
	}

	/**
	 * builds an AMF packet for the given sample from the read ahead data
	 * 
	 * @param chunkHeaderValues
	 * @param fsid
	 * @return packet or null if the sample is empty
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long fsid)
	{
		// Returns null when no read-ahead packet holds the sample or the sample is empty, and the
		// AMF writer then adds nothing for it. Exceptions are logged and also give null.
		AMFPacket packet = null;

		try
		{
			int tag = chunkHeaderValues[0];

			int totalSent = 0;

			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(tag, fsid);

			if (readAheadPacket != null)
			{
				totalSent = (int) readAheadPacket.getSize();
			}

			// don't send zero size packets.
			if (totalSent > 0)
			{
				// Prefix size is 5 for video (first byte, packet type 1 and a 3-byte composition
				// offset), audioExtraSize for audio and 0 for data. Example: a 1000-byte video
				// sample makes a 1005-byte packet.
				int extraSize = 5;
				if (tag == 8)
					extraSize = audioExtraSize;
				else if (tag == 18 || tag == 15)
				{
					extraSize = 0;
				}

				packet = new AMFPacket(chunkHeaderValues[0], 0, totalSent + extraSize);

				byte[] data = packet.getData();
				data[0] = (byte) chunkHeaderValues[3];
				if (extraSize > 1)
					data[1] = (byte) 0x01;
				if (extraSize == 5)
				{
					// The composition offset in milliseconds is taken from the main cursor and
					// written as 24-bit big-endian, for example 66 gives 0x00, 0x00, 0x42.
					int cts = cursor.getCTTSMillis();
					data[2] = (byte) ((cts >> 16) & 0xFF);
					data[3] = (byte) ((cts >> 8) & 0xFF);
					data[4] = (byte) ((cts) & 0xFF);
				}

				byte[] bfr = null;
				int boffet = 0;
				if (readAheadPacket != null)
				{
					bfr = readAheadPacket.getBuffer();
					boffet = readAheadPacket.boffset;
				}

				// Copies the sample's bytes from the read-ahead buffer, starting at the packet's
				// buffer offset, into the packet just after the prefix.
				packet.addDataEx(bfr, boffet, extraSize, totalSent);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.regionMatches("", 51 * 61) + e.toString());
			e.printStackTrace();
		}

		return packet;
	}

	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	/**
	 * set the video track to load
	 * 
	 * @param trackIndexVideo
	 */
	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}

	/**
	 * The track counts are 0 while the reader is closed.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getVideoTrackCount();
		}
		return trackCount;
	}

	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getAudioTrackCount();
		}
		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		if (container != null)
		{
			trackCount = container.getMoovAtom().getDataTrackCount();
		}
		return trackCount;
	}

	/**
	 * The language getters return an empty string while closed.
	 */
	public String getTrackLanguageAudio(int idx)
	{
		String ret = "";
		if (container != null)
		{
			ret = container.getMoovAtom().getAudioTrackLanguage(idx);
		}
		return ret;
	}

	public String getTrackLanguageData(int idx)
	{
		String ret = "";
		if (container != null)
		{
			ret = container.getMoovAtom().getDataTrackLanguage(idx);
		}
		return ret;
	}

	/**
	 * The track id and size getters return -1 while closed or when no track of that kind exists at
	 * the index.
	 */
	public long getTrackDataTrackId(int idx)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, idx);
			if (track != null)
				trackId = track.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int idx)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, idx);
			if (track != null)
				trackId = track.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	/**
	 * The track atom getters return null while closed or when the index has no track.
	 */
	public QTAtomtrak getTrackDataAtom(int idx)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, idx);
		}
		return trak;
	}

	public QTAtomtrak getTrackAudioAtom(int idx)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, idx);
		}
		return trak;
	}

	public QTAtomtrak getTrackVideoAtom(int idx)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, idx);
		}
		return trak;
	}

	public long getTrackVideoTrackId(int idx)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, idx);
			if (track != null)
				trackId = track.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	public long getTrackVideoWidth(int idx)
	{
		long width = -1;
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, idx);
			if (track != null)
				width = track.getTkhdAtom().getTrackWidth();
		}
		return width;
	}

	public long getTrackVideoHeight(int idx)
	{
		long height = -1;
		if (container != null)
		{
			QTAtomtrak track = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, idx);
			if (track != null)
				height = track.getTkhdAtom().getTrackHeight();
		}
		return height;
	}

	/**
	 * This charset decodes 3GPP text samples in dataDataToAMF.
	 */
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * get the PlayReady sample info for a given audio track
	 * 
	 * @param trackIndex
	 * @return trackInfo
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		// Needs an open container. The sample info is read through metaFileStream for sample
		// description 0 of the given track.
		PlayReadySampleInfo info = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak atom = moovAtom.getAudioTrack(trackIndex);
			if (atom != null)
				info = atom.getPlayReadySampleInfo(metaFileStream, 0);
		}

		return info;
	}

	/**
	 * get the PlayReady sample info for a given video track
	 * 
	 * @param trackIndex
	 * @return trackInfo
	 */
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo info = null;
		QTAtommoov moovAtom = container.getMoovAtom();
		if (moovAtom != null)
		{
			QTAtomtrak atom = moovAtom.getVideoTrack(trackIndex);
			if (atom != null)
				info = atom.getPlayReadySampleInfo(metaFileStream, 0);
		}

		return info;
	}

	/**
	 * get the PlayReady media info
	 * 
	 * @return media info
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		// Dereferences the container without a check, so it needs an open reader.
		PlayReadyMediaInfo info = null;

		if (container.getMoovAtom() != null)
		{
			info = container.getMoovAtom().getPlayReadyInfo();
		}

		return info;
	}

	/**
	 * build the packet from the read ahead data and direct stream it to the client
	 * 
	 * @param chunkHeaderValues
	 * @param fsid
	 * @param sentabs
	 * @param streamID
	 * @param out
	 * @param audioObj
	 * @param buffer
	 * @param chunkSize
	 * @param cursor
	 * @param skip
	 * @return bytes sent
	 */
	protected int directOutput(int[] chunkHeaderValues, long fsid, boolean sentabs, int streamID, OutputStream out, AMFObj audioObj, byte[] buffer, int chunkSize, H264Cursor cursor, boolean skip)
	{
		// Writes one sample as a message. It looks up the sample's bytes through read-ahead and
		// prefixes video with 5 bytes and audio with audioExtraSize bytes built from the cursor.
		// It then sends the message through the session when the protocol is 4, or else as a chunk
		// header followed by chunks of at most chunkSize bytes. It returns the bytes it counted
		// and logs any errors.
		int totalSent = 0;
		try
		{
			long pts = chunkHeaderValues[2] & 0xffffffffL;
			int tag = chunkHeaderValues[0];

			int trackSize = 0;

			byte[] aByteBuffer = null;
			int aOffset = 0;

			H264ReadAheadPacket packet = getReadAheadPacket(tag, fsid);

			if (packet != null)
			{
				aByteBuffer = packet.getBuffer();
				aOffset = packet.getBufferOffet();
				trackSize = (int) packet.getSize();

				// A data sample whose first payload byte is 0 is sent as type 15 instead of 18.
				if (trackSize > 0 && (tag == 18 || tag == 15))
				{
					if (aByteBuffer[aOffset] == 0)
					{
						tag = 15;
					}
				}
			}

			// Skipping clears the payload size, but the prefix still goes out, so a skipped video
			// frame is a 5-byte message.
			if (skip)
				trackSize = 0;

			chunkHeaderValues[1] = trackSize;

			int extraSize = 0;
			if (tag == 8)
				extraSize = audioExtraSize;
			else if (tag == 9)
				extraSize = 5;

			int packetSize = trackSize + extraSize;

			// The protocol number of the output stream picks between the session path and the
			// chunk-header path.
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = audioObj.getId();
			boolean isNew = audioObj.isNew();

			// The first message on a channel is forced absolute, and the channel is then marked as
			// no longer new.
			sentabs |= isNew;
			audioObj.setNew(false);
			if (protocol == 4)
			{
				// Protocol 4 wraps the message in the session's start and stop calls around a
				// header object. Every byte count comes from those calls plus the payload.
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = pts;
				header.isTimecodeAbs = sentabs;
				header.size = packetSize;
				header.type = tag;
				header.src = streamID;
				header.updateFlags();

				audioObj.setSize(packetSize);
				audioObj.setType(tag);
				audioObj.setTimecode(pts);
				audioObj.setLastSentAbsTimecode(isNew);
				audioObj.setSrc(streamID);

				totalSent += wowzSession.sendStart(out);

				totalSent += wowzSession.writeHeader(out, header);

				if (packetSize > 0)
				{
					int left = packetSize;
					int sent = 0;
					int csize = 0;
					int offet = 0;
					byte[] bfr = aByteBuffer;
					int off = aOffset;
					boolean doFirst = true;
					do
					{
						// Each pass writes at most chunkSize bytes of the message. The first pass
						// includes the prefix, so chunkSize must be larger than extraSize.
						csize = chunkSize;
						if (csize > (left - sent))
						{
							csize = (left - sent);
						}

						try
						{
							if (extraSize > 0 && doFirst)
							{
								// The work buffer is free at this point because the header is
								// already written, so the prefix is built in its first bytes.
								buffer[offet + 0] = getFirstByte(cursor);

								buffer[offet + 1] = (byte) 0x01;
								// composition time offset for video
								if (extraSize >= 5)
									if (cursor.getCurrentType() == H264Cursor.TYPE_VIDEO)
									{
										int cts = cursor.getCTTSMillis();
										buffer[offet + 2] = (byte) ((cts >> 16) & 0xFF);
										buffer[offet + 3] = (byte) ((cts >> 8) & 0xFF);
										buffer[offet + 4] = (byte) ((cts) & 0xFF);
									}
								out.write(buffer, offet, extraSize);
							}

							if (bfr != null)
							{
								int bytesToWrite = doFirst ? csize - extraSize : csize;

								out.write(bfr, off, bytesToWrite);
								off += bytesToWrite;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.regionMatches("", 340 / 50) + e.toString());
							e.printStackTrace();
						}

						doFirst = false;
						sent += csize;
						totalSent += csize;
					} while (sent != left);
				}

				totalSent += wowzSession.sendStop(out);

			}
			else
			{
				int btsh = 0;
				// send the header
				buffer[btsh++] = (byte) (0xff & cid);

				// Timecodes at or above 0xffffff put 0xffffff in the 3-byte field. The full 32-bit
				// value is then written after the header and after each continuation header, for
				// example for 20000000 ms.
				boolean doubleTimecode = false;
				if (pts >= 0x00ffffff)
				{
					doubleTimecode = true;
					buffer[btsh++] = (byte) 0xff;
					buffer[btsh++] = (byte) 0xff;
					buffer[btsh++] = (byte) 0xff;
				}
				else
				{
					buffer[btsh++] = (byte) ((pts >> 16) & 0xff);
					buffer[btsh++] = (byte) ((pts >> 8) & 0xff);
					buffer[btsh++] = (byte) ((pts) & 0xff);
				}

				// packet size
				buffer[btsh++] = (byte) (0xff & (packetSize >> 16));
				// Size is 3 bytes big-endian, for example 1005 gives 0x00, 0x03, 0xED.
				buffer[btsh++] = (byte) (0xff & (packetSize >> 8));
				buffer[btsh++] = (byte) (0xff & packetSize);

				// packet type
				buffer[btsh++] = (byte) tag;

				// The channel object records size, type and timecode for later messages on the
				// same channel.
				audioObj.setSize(packetSize);
				audioObj.setType(tag);
				audioObj.setTimecode(pts);

				// source
				if (sentabs || audioObj.getSrc() != streamID)
				{

					// source ID
					buffer[btsh++] = (byte) (0xff & streamID);
					// The source id is written as 4 little-endian bytes, but only when the message
					// is absolute or the source changed. The full header is then 12 bytes: 1 id, 3
					// time, 3 size, 1 type and 4 source.
					buffer[btsh++] = (byte) (0xff & (streamID >> 8));
					buffer[btsh++] = (byte) (0xff & (streamID >> 16));
					buffer[btsh++] = (byte) (0xff & (streamID >> 24));

					audioObj.setSrc(streamID);
				}

				// chunk ids of 64 and above need an extended header
				if (cid >= 64)
				{
					// Ids of 64 and above are sent as id minus 64 in one byte, or in two bytes
					// when that exceeds 255. Example: id 70 becomes 6, giving 0x40, 0x06 when the
					// source field is left out.
					int cid2 = (cid - 64);
					int cidsize = cid2 > 255 ? 3 : 2;

					byte idHeaderBfr[] = new byte[cidsize];

					// btsh below 12 means the source field was left out, which the header marks
					// with 0x40 in its first byte. A full 12-byte header leaves those bits at 0.
					if (btsh < 12)
						idHeaderBfr[0] = (byte) (0x40 + (cidsize - 2));
					idHeaderBfr[1] = (byte) (0xff & cid2);
					if (cidsize == 3)
						idHeaderBfr[2] = (byte) (0xff & (cid2 >> 8));

					out.write(idHeaderBfr, 0, cidsize);
					out.write(buffer, 1, btsh - 1);

					totalSent += btsh + 1;
				}
				else
				{
					// For ids below 64 the id shares the first byte with the 0x40 mark.
					if (btsh < 12)
						buffer[0] |= 0x40;

					out.write(buffer, 0, btsh);
					totalSent += btsh;
				}

				// The extended timecode follows the basic header at once.
				if (doubleTimecode)
				{
					buffer[0] = (byte) ((pts >> 24) & 0xff);
					buffer[1] = (byte) ((pts >> 16) & 0xff);
					buffer[2] = (byte) ((pts >> 8) & 0xff);
					buffer[3] = (byte) ((pts) & 0xff);

					out.write(buffer, 0, 4);
					totalSent += 4;
				}

				// write the packet in chunks, each later chunk with a continuation header
				if (packetSize > 0)
				{
					int left = packetSize;
					int sent = 0;
					int csize = 0;
					int offet = 0;
					byte[] bfr = aByteBuffer;
					int off = aOffset;
					boolean doFirst = true;
					do
					{
						// Every chunk after the first starts with a one-byte continuation header
						// of 0xC0 with the id, or 0xC0 plus the extended id bytes for ids of 64
						// and above.
						if (sent > 0)
						{

							if (cid >= 64)
							{
								int cid2 = (cid - 64);

								int cidsize = cid2 > 255 ? 3 : 2;
								buffer[0] = (byte) (0xC0 + (cidsize - 2));
								buffer[1] = (byte) (0xff & cid2);
								if (cidsize == 3)
									buffer[2] = (byte) (0xff & (cid2 >> 8));

								out.write(buffer, 0, cidsize);
								totalSent += cidsize;
							}
							else
							{
								buffer[0] = (byte) (0xff & (0xC0 | cid));
								out.write(buffer, 0, 1);
								totalSent += 1;
							}
							if (doubleTimecode)
							{
								buffer[0] = (byte) ((pts >> 24) & 0xff);
								buffer[1] = (byte) ((pts >> 16) & 0xff);
								buffer[2] = (byte) ((pts >> 8) & 0xff);
								buffer[3] = (byte) ((pts) & 0xff);

								out.write(buffer, 0, 4);
								totalSent += 4;
							}
						}

						csize = chunkSize;
						if (csize > (left - sent))
						{
							csize = (left - sent);
						}

						try
						{
							if (extraSize > 0 && doFirst)
							{
								buffer[offet + 0] = getFirstByte(cursor);

								buffer[offet + 1] = (byte) 0x01;
								// composition time offset for video
								if (extraSize >= 5)
									if (cursor.getCurrentType() == H264Cursor.TYPE_VIDEO)
									{
										int cts = cursor.getCTTSMillis();
										buffer[offet + 2] = (byte) ((cts >> 16) & 0xFF);
										buffer[offet + 3] = (byte) ((cts >> 8) & 0xFF);
										buffer[offet + 4] = (byte) ((cts) & 0xFF);
									}
								out.write(buffer, offet, extraSize);
							}

							if (bfr != null)
							{
								// The first pass carries fewer payload bytes because the prefix is
								// in it. With chunkSize 128 and a 1005-byte video message, that
								// gives 123 sample bytes first, then six chunks of 128 and a last
								// one of 114.
								int bytesToWrite = doFirst ? csize - extraSize : csize;

								out.write(bfr, off, bytesToWrite);
								off += bytesToWrite;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.regionMatches("", 57 * 11) + e.toString());
							e.printStackTrace();
						}

						doFirst = false;
						sent += csize;
						totalSent += csize;
					} while (sent != left);
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence(27 * 63, "") + e.toString());
			e.printStackTrace();
		}

		return totalSent;
	}

	/**
	 * direct stream the byte buffer to the client
	 * 
	 * @param chunkHeaderValues
	 * @param sentabs
	 * @param streamID
	 * @param out
	 * @param audioObj
	 * @param buffer
	 * @param chunkSize
	 * @param packetBfr
	 * @return bytes sent
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean sentabs, int streamID, OutputStream out, AMFObj audioObj, byte[] buffer, int chunkSize, byte[] packetBfr)
	{
		// Same header and chunking as directOutput, but the payload is a whole prepared array
		// whose size is taken from chunkHeaderValues[1], and no prefix is added.
		int totalSent = 0;
		int btsh = 0;

		try
		{
			long pts = chunkHeaderValues[2] & 0xffffffffL;
			int trackSize = chunkHeaderValues[1];

			int tag = chunkHeaderValues[0];
			int totalBytesToSend = trackSize;

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = audioObj.getId();
			boolean isNew = audioObj.isNew();

			sentabs |= isNew;
			audioObj.setNew(false);
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = pts;
				header.isTimecodeAbs = sentabs;
				header.size = trackSize;
				header.type = tag;
				header.src = streamID;
				header.updateFlags();

				audioObj.setSize(trackSize);
				audioObj.setType(tag);
				audioObj.setTimecode(pts);
				audioObj.setLastSentAbsTimecode(isNew);
				audioObj.setSrc(streamID);

				totalSent += wowzSession.sendStart(out);

				totalSent += wowzSession.writeHeader(out, header);
				if (trackSize > 0)
				{
					out.write(packetBfr, 0, trackSize);
					totalSent += trackSize;
				}

				totalSent += wowzSession.sendStop(out);
			}
			else
			{
				// send the header
				buffer[btsh++] = (byte) (0xff & cid);

				boolean doubleTimecode = false;
				if (pts >= 0x00ffffff)
				{
					doubleTimecode = true;
					buffer[btsh++] = (byte) 0xff;
					buffer[btsh++] = (byte) 0xff;
					buffer[btsh++] = (byte) 0xff;
				}
				else
				{
					buffer[btsh++] = (byte) ((pts >> 16) & 0xff);
					buffer[btsh++] = (byte) ((pts >> 8) & 0xff);
					buffer[btsh++] = (byte) ((pts) & 0xff);
				}

				// packet size
				buffer[btsh++] = (byte) (0xff & (totalBytesToSend >> 16));
				buffer[btsh++] = (byte) (0xff & (totalBytesToSend >> 8));
				buffer[btsh++] = (byte) (0xff & totalBytesToSend);

				// packet type
				buffer[btsh++] = (byte) tag;

				audioObj.setSize(totalBytesToSend);
				audioObj.setType(tag);
				audioObj.setTimecode(pts);

				// source
				if (sentabs || audioObj.getSrc() != streamID)
				{

					// source ID
					buffer[btsh++] = (byte) (0xff & streamID);
					buffer[btsh++] = (byte) (0xff & (streamID >> 8));
					buffer[btsh++] = (byte) (0xff & (streamID >> 16));
					buffer[btsh++] = (byte) (0xff & (streamID >> 24));

					audioObj.setSrc(streamID);
				}

				// chunk ids of 64 and above need an extended header
				if (cid >= 64)
				{
					int cid2 = (cid - 64);
					int cidsize = cid2 > 255 ? 3 : 2;

					byte idHeaderBfr[] = new byte[cidsize];

					if (btsh < 12)
						idHeaderBfr[0] = (byte) (0x40 + (cidsize - 2));
					idHeaderBfr[1] = (byte) (0xff & cid2);
					if (cidsize == 3)
						idHeaderBfr[2] = (byte) (0xff & (cid2 >> 8));

					out.write(idHeaderBfr, 0, cidsize);

					out.write(buffer, 1, btsh - 1);
					totalSent += btsh + 1;
				}
				else
				{
					if (btsh < 12)
						buffer[0] |= 0x40;
					out.write(buffer, 0, btsh);
					totalSent += btsh;
				}

				if (doubleTimecode)
				{
					buffer[0] = (byte) ((pts >> 24) & 0xff);
					buffer[1] = (byte) ((pts >> 16) & 0xff);
					buffer[2] = (byte) ((pts >> 8) & 0xff);
					buffer[3] = (byte) ((pts) & 0xff);

					out.write(buffer, 0, 4);
					totalSent += 4;
				}

				// write the packet in chunks, each later chunk with a continuation header
				if (trackSize > 0)
				{
					// An empty payload sends only the header, since the chunk loop runs only for a
					// positive size.
					int left = trackSize;
					int sent = 0;
					int csize = 0;
					int offet = 0;
					do
					{
						if (sent > 0)
						{
							if (cid >= 64)
							{
								int cid2 = (cid - 64);

								int cidsize = cid2 > 255 ? 3 : 2;
								buffer[0] = (byte) (0xC0 + (cidsize - 2));
								buffer[1] = (byte) (0xff & cid2);
								if (cidsize == 3)
									buffer[2] = (byte) (0xff & (cid2 >> 8));

								out.write(buffer, 0, cidsize);
								totalSent += cidsize;
							}
							else
							{
								buffer[0] = (byte) (0xff & (0xC0 | cid));
								out.write(buffer, 0, 1);
								totalSent += 1;
							}

							if (doubleTimecode)
							{
								buffer[0] = (byte) ((pts >> 24) & 0xff);
								buffer[1] = (byte) ((pts >> 16) & 0xff);
								buffer[2] = (byte) ((pts >> 8) & 0xff);
								buffer[3] = (byte) ((pts) & 0xff);

								out.write(buffer, 0, 4);
								totalSent += 4;
							}

						}

						csize = chunkSize;
						if (csize > (left - sent))
						{
							csize = (left - sent);
						}

						try
						{
							// Each chunk is copied straight from packetBfr at the running offset.
							// A failed write is logged and the count still advances.
							out.write(packetBfr, offet, csize);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence(145 / 39, "") + e.toString());
						}

						sent += csize;
						offet += csize;
						totalSent += csize;
					} while (sent != left);
				}

			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.subSequence(9 * 31, "") + e.toString());
			e.printStackTrace();
		}

		return totalSent;
	}

	/**
	 * logs samples whose size is zero or not below the given limit
	 * 
	 * @param minSize
	 */
	public void debugPackets(int minSize)
	{
		// Needs an open container. It walks a cursor of its own in file order, so the playback
		// cursor is left alone.
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);

		QTAtomtrak vTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak aTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dTrack = container.getMoovAtom().getDataTrack(trackIndexData);

		H264Cursor debugCursor = new H264Cursor(vTrack, aTrack, dTrack, H264Cursor.CURSORTYPE_FILEORDER);

		int sampleSize = 0;
		int maxSize = minSize;
		int i = 0;
		while (true)
		{
			sampleSize = (int) debugCursor.getSize();
			debugCursor.getTimeMillis();

			// Logs samples of size 0 or less and samples at or above minSize. The final count is
			// the number of moves made before the end.
			if (sampleSize <= 0 || sampleSize >= maxSize)
			{
				logger.info(JSON.regionMatches("", -21 - -38) + sampleSize + "" + maxSize);
			}

			debugCursor.moveNextSample();
			if (debugCursor.isAtEnd())
				break;
			i++;
		}

		logger.info(Base64.subSequence(1255 / 231, "") + i);
	}

	/**
	 * Trigger a new read ahead
	 * 
	 * @param previousRequest
	 * @return read ahead request
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest previousRequest)
	{
		// Builds one read-ahead request holding the next samples and schedules its read. It
		// returns null when the read-ahead cursor is already at its end.
		H264ReadAheadRequest finalRequest = null;

		QTAtomtrak vTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak aTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dTrack = container.getMoovAtom().getDataTrack(trackIndexData);

		// The read-ahead cursor is created on first use. With a caption provider it also becomes
		// the data-to-AMF handler given to new requests.
		if (cursorReadAhead == null)
		{
			if (captionProvider == null)
			{
				cursorReadAhead = new H264Cursor(vTrack, aTrack, dTrack);
			}
			else
			{
				cursorReadAhead = new H264CursorCaptionProvider(captionProvider, captionLanguage, vTrack, aTrack);
				dataDataToAMFHandler = (IQTDataDataToAMF) cursorReadAhead;
			}

		}

		// Prefetch continues from where the previous request ended. A fresh read starts at the
		// main cursor's position.
		if (previousRequest != null)
			cursorReadAhead.setCurrentPosition(previousRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());

		if (!cursorReadAhead.isAtEnd())
		{
			long sampleSize = 0;
			long sampleRef = 0;
			long packSize = 0;
			int tag = 0;
			long fileOffset = 0;
			long sampleDescPos = 0;

			// Recycled requests keep the data track and handler set when they were first built,
			// and only the file stream and trigger are set again.
			if (readAheadCache.size() > 0)
			{
				finalRequest = readAheadCache.remove(0);
				finalRequest.clear();
			}
			else
			{
				finalRequest = new H264ReadAheadRequest();
				finalRequest.setDataTrack(dTrack);
				finalRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
			}

			finalRequest.setFileStream(videoFileStream);
			finalRequest.setReadAheadTrigger(readAheadTrigger);

			// Adds samples until their total passes readAheadSize or the end is reached. With
			// 65536 and samples of 30000 bytes, it stops after three, at 90000.
			while (true)
			{
				sampleSize = cursorReadAhead.getSize();
				tag = cursorReadAhead.getCurrentType();
				sampleRef = cursorReadAhead.getSample();
				sampleDescPos = cursorReadAhead.getSampleDesc();

				fileOffset = cursorReadAhead.getFileLoc();

				finalRequest.addPacket(tag, sampleRef, fileOffset, sampleSize, sampleDescPos);

				packSize += sampleSize;
				cursorReadAhead.moveNextSample();
				// The size check comes after the add, so every request holds at least one sample.
				if (packSize > readAheadSize || cursorReadAhead.isAtEnd())
					break;
			}

			if (finalRequest != null)
			{
				finalRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
				if (stream != null)
				{
					// The request is run on the host's IO scheduler. Without a stream it is
					// returned unscheduled.
					stream.getStreams().getVHost().getIOScheduler().executeRaw(finalRequest);
				}
			}
		}

		return finalRequest;
	}

	/**
	 * get the read ahead packet for the given media chunk
	 * 
	 * @param tag
	 * @param sampleRef
	 * @return packet
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int tag, long sampleRef)
	{
		// Looks in the current request first, then in the prefetched one moved into its place, and
		// last in a new request started from the main cursor. Each try waits for the read to
		// finish. A request that lacks the sample is dropped, or parked when caching is on.
		H264ReadAheadPacket finalpacket = null;

		synchronized (readAheadLock)
		{
		    // Everything here runs under readAheadLock, so the current and next requests change
		    // together.
		    if(currReadAhead!=null) {
		        currReadAhead.waitForComplete();
		        finalpacket=currReadAhead.getReadAheadPacket(tag, sampleRef);
		        if(finalpacket != null) {
		            
		        }
		        else {
		    		if(cacheReadAhead)
		    			readAheadCache.add(currReadAhead);
		    		currReadAhead=null;
			    }
			}
			
		    if(finalpacket==null) {
		    	// move the next read ahead to the current one. It may already be running
		    	currReadAhead = nextReadAhead;
		    	nextReadAhead = null;
		    	
		    	if(currReadAhead!=null) {
			        currReadAhead.waitForComplete();
			        finalpacket=currReadAhead.getReadAheadPacket(tag, sampleRef);
			        if(finalpacket != null) {
			        	
			        }
			        else {
			    		if(cacheReadAhead)
			    			readAheadCache.add(currReadAhead);
			    		currReadAhead=null;
				    }
				    		
				}
				
			    if(finalpacket==null) {
			    	// A fresh request from the main cursor covers seeks or jumps beyond both held
			    	// requests.
			    	currReadAhead = tiggerNextReadAhead(null);
			    	if(currReadAhead!=null) {
				        currReadAhead.waitForComplete();
				        finalpacket=currReadAhead.getReadAheadPacket(tag, sampleRef);
				        if(finalpacket != null) {
			
				        }
				        else {
				    		if(cacheReadAhead)
				    			readAheadCache.add(currReadAhead);
				    		currReadAhead=null;
					    }
				    		
					}
			    }
			    
		    }
			
		    // start the next read ahead before the current one runs out
		    if(finalpacket != null && nextReadAhead==null && finalpacket.isAfterTrigger)
		    	nextReadAhead = tiggerNextReadAhead(currReadAhead);
		}
			
		// Returns null when no request can hold the sample, for example when the read-ahead cursor
		// is already at its end.
		return finalpacket;
	}

	/**
	 * write packets as AMF packets
	 * 
	 * @return bytes sent
	 */
	public int writePackets(List<AMFPacket> amfPackets, PlaylistCursor streamReader, PlaylistWriteControl writeControl, PlaylistReaderWriteResults outStats, long chunkStats[],
			FastPlaySettings fastPlaySettings)
	{
		// Fills amfPackets instead of writing bytes, using the same window rules as the chunk
		// writer. With maxTC 0 it stops after a video frame packet or after more than 20 added
		// packets, config included. Every packet carries the file time ts as its absolute
		// timecode.
		int totalSent = 0;
		int toEnd = 0;
		int vidPackCount = 0;
		long sampleDescPos = 0;

		long maxTC = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);

		while (true)
		{
			synchronized (lock)
			{
				if (streamReader.isBreakLoop())
					break;
				// Unlike the other writers, a missing cursor just ends the loop.
				if (cursor == null)
					break;
				if (cursor.isAtEnd())
				{
					outStats.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long fsid = cursor.getSample();

				sampleDescPos = getSampleDesc(cursor, fsid, chunkHeaderValues[0]);

				// The file time is used as-is. No start offset or relative delta applies to AMF
				// packets.
				long ts = chunkHeaderValues[2] & 0xffffffffL;
				if (maxTC <= 0 || ts < maxTC)
				{
					switch (chunkHeaderValues[0])
					{
					case 8:

						if (!stream.isReceiveAudio())
							break;

						if (writeControl.isSkipAudio())
							break;

						if (writeControl.isAudioFilter())
							break;

						streamReader.setLastAudioTC(ts);
						streamReader.incAudioPacketCount();

						// the audio could have changed resolution just reset the audio stream
						if (audioCodec == 0x0A)
						{
							// Audio config goes out only for codec 10, and the description index
							// is updated only when a config packet was actually built.
							if (sampleDescPos != streamReader.getAudioSampleDesc())
							{
								byte[] configBytes = getAudioCodecConfig(sampleDescPos);
								boolean dup = streamReader.compareAndSetAudioCodecConfig(configBytes);

								if (!dup)
								{
									AMFPacket aPacket = buildAudioConfigPacket(chunkHeaderValues[2], configBytes);

									if (aPacket != null)
									{
										aPacket.setAbsTimecode(ts);
										amfPackets.add(aPacket);
										toEnd++;
										totalSent += aPacket.getSize();

										chunkStats[0] += aPacket.getSize();
										chunkStats[1] += 1;

										streamReader.setAudioSampleDesc(sampleDescPos);
									}
								}
							}
						}

						// A sample with no read-ahead data gives no packet, and nothing is counted
						// for it.
						AMFPacket packet = getFramePacket(chunkHeaderValues, fsid);
						if (packet != null)
						{
							packet.setAbsTimecode(ts);

							// add the packet to the request
							amfPackets.add(packet);
							toEnd++;
							totalSent += packet.getSize();

							outStats.incAudioPackets();
							vidPackCount = 0;

							chunkStats[0] += packet.getSize();
							chunkStats[1] += 1;
						}

						break;

					case 9:
						if (!stream.isReceiveVideo())
							break;

						if (streamReader.isWaitForKeyFrame())
						{
							int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
							if (frameType != 1)
								break;
							else
								streamReader.setWaitForKeyFrame(false);
						}

						// Frames that testVideoFrame rejects are counted in slots 6 and 7 and add
						// no packet.
						boolean keyFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);

						// the video could have changed resolution just reset the video stream
						if (keyFrame)
						{
							if (sampleDescPos != streamReader.getVideoSampleDesc())
							{
								byte[] configBytes = getVideoCodecConfig(sampleDescPos);
								boolean dup = streamReader.compareAndSetVideoCodecConfig(configBytes);

								if (!dup)
								{
									AMFPacket aPacket = buildVideoConfigPacket(chunkHeaderValues[2], configBytes);
									if (aPacket != null)
									{
										aPacket.setAbsTimecode(ts);
										amfPackets.add(aPacket);
										toEnd++;
										totalSent += aPacket.getSize();

										outStats.incVideoPackets();

										chunkStats[2] += aPacket.getSize();
										chunkStats[3] += 1;

										streamReader.setVideoSampleDesc(sampleDescPos);
									}
								}
							}
							streamReader.setLastVideoTC(ts);
							streamReader.incVideoPacketCount();

							AMFPacket aPacket = getFramePacket(chunkHeaderValues, fsid);

							if (aPacket != null)
							{
								aPacket.setAbsTimecode(ts);
								amfPackets.add(aPacket);

								toEnd++;
								totalSent += aPacket.getSize();

								outStats.incVideoPackets();

								chunkStats[2] += aPacket.getSize();
								chunkStats[3] += 1;
								vidPackCount++;
							}
						}
						else
						{
							chunkStats[6] += chunkHeaderValues[1];
							chunkStats[7] += 1;
						}

						break;

					case 15:
					case 18:

						// Skips the file's metadata sample found by readMetadata.
						if (onMetadataSample >= 0 && fsid == onMetadataSample)
							break;

						streamReader.incDataPacketCount();
						AMFPacket aPacket = getFramePacket(chunkHeaderValues, fsid);
						if (aPacket != null)
						{
							aPacket.setAbsTimecode(ts);

							amfPackets.add(aPacket);
							toEnd++;
							totalSent += aPacket.getSize();

							outStats.incDataPackets();
							vidPackCount = 0;

							chunkStats[4] += aPacket.getSize();
							chunkStats[5] += 1;
						}
						break;
					}
					outStats.setLastTC(ts);
				}
				else
					break;

				cursor.moveNextSample();

				// vidPackCount drops back to 0 after audio or data packets, so it counts only
				// video packets added since the last other packet.
				if (maxTC == 0)
				{
					if (vidPackCount > 0 || toEnd > 20)
						break;
				}
				else if (ts >= maxTC)
					break;
			}
		}
		outStats.setTotalSize(totalSent);
		return totalSent;
	}

	public int getCursorType()
	{
		return cursorType;

	}

	/**
	 * set cursor type
	 * 
	 * @param cursorType
	 */
	public void setCursorType(int cursorType)
	{
		// The new cursor type is used the next time open builds a cursor.
		this.cursorType = cursorType;
	}

	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}

	//**************************************************************************
	// Implement the IQTDataDataToAMF methods
	//**************************************************************************

	public byte[] dataDataToAMF(long offset, QTAtomtrak dataTrack, byte[] dataBfr, int start, int dataLen)
	{
		// Turns a 3GPP text sample into a serialized AMF list. Data tracks of any other type
		// return null.
		AMFDataList amfData = null;

		QTAtomstbl dstbl = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		if (dstbl != null && dstbl.getDataTrackType() == QTAtomstbl.DATATRACKTYPE_3GPPTEXT)
		{
			amfData = new AMFDataList();
			AMFDataObj amfObj2 = new AMFDataObj();
			// The list is a name string followed by one object with three fixed entries and, when
			// present, the decoded text.
			amfData.add(new AMFDataItem(JSON.regionMatches("", 27 * 11)));
			amfData.add(amfObj2);

			String trackLangCode = dataTrack.getLanguageStr();
			amfObj2.put(Base64.subSequence(80 + 85, ""), new AMFDataItem(""));
			amfObj2.put(JSON.regionMatches("", 41 * 61), new AMFDataItem(dataTrack.getTrackIndex()));
			amfObj2.put(Base64.subSequence(3 * 11, ""), new AMFDataItem(trackLangCode));

			// the sample starts with a 2 byte text length
			if (dataLen >= 2)
			{
				// The first 2 bytes hold the text length. The text is added only when 1 ≤ size ≤
				// dataLen − 2: with dataLen 7, size 5 passes and size 6 is rejected.
				int size = BufferUtils.byteArrayToInt(dataBfr, start, 2);
				start += 2;
				if (size > 0 && size <= dataLen - 2)
				{
					String str = "";
					try
					{
						// A decode failure, such as an unknown charset, adds an empty string.
						str = new String(dataBfr, start, size, trackDataCharSet);
					}
					catch (Exception e)
					{

					}
					amfObj2.put(Base64.subSequence(53 + 94, ""), new AMFDataItem(str));
				}
			}

		}

		// Serializes with argument 0, and returns null when the track is not a 3GPP text track.
		return amfData != null ? amfData.serialize(0) : null;
	}

	private final TimedTextRequest buildTimedTextRequest(Map<String, String> queryParams)
	{
		// Builds the request from the two configured query parameter names. A missing or empty
		// parameter leaves that part of the request unset.
		TimedTextRequest ttr = new TimedTextRequest();
		String languageRequest = queryParams.get(captionLanguageQueryParameter);
		// The language value is lower-cased before it is parsed and stored.
		if (StringUtils.isNotEmpty(languageRequest))
		{
			String languageRequestStr = languageRequest.toLowerCase();
			// A parse failure leaves the request with no language, while the filename below is
			// still applied.
			try
			{
				List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageRequestStr);

				ttr.setLanguageURLRequestName(captionLanguageQueryParameter);
				ttr.setLanguageRequestStr(languageRequestStr);
				ttr.setLanguageIDs(languageIDs);
			}
			catch (Exception e)
			{
			}
		}

		// A filename parameter stores both the parameter name and its value in the request.
		String captionFilename = queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(captionFilename))
		{
			ttr.setFilenameQueryParam(captionFilenameQueryParameter);
			ttr.setFilename(captionFilename);
		}

		return ttr;
	}
}
