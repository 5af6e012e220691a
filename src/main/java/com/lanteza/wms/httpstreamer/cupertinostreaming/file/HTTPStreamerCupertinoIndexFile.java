/*
 * Serves a stored media file as segmented streaming chunks, optionally encrypted. `init` builds a
 * disconnected stream for the request and reads encryption settings. `open` obtains a
 * chunk-capable media reader, and `indexFile` has that reader build the item list and attaches
 * encryption info to each item. `fillChunk` later fills one item's chunk with an encryptor derived
 * from that info. The reader field is shared across these calls and every access to it goes
 * through `lock`.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by `open` after the reader has opened successfully, cleared by `close`, and
	 * null-checked under `lock` before every use.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private Object lock = new Object();

	private String encUrlBase = null;
	private String encKeyPath = null;
	/**
	 * Four independent ID3 frame sets; callers pick the audio pair or the main pair with the
	 * `audio` flag, as in `fillChunk` and `getID3Bitrate`.
	 */
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();
	private ID3Frames headerAudioFrames = new ID3Frames();
	private ID3Frames footerAudioFrames = new ID3Frames();
	/**
	 * Settled in `init`; when true, `indexFile` and `fillChunk` ask the module callbacks for key
	 * info instead of using the cached or stored key.
	 */
	private boolean encryptionEnabled = false;
	private String requestPath = null;

	/**
	 * Fixed order: start listener, encryptor setup from the item's info, reader fill under the
	 * lock, optional whole-chunk encryption, encryptor close, end listener. An item with no
	 * encryption info gets a null encryptor and is filled in the clear.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audio)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkStart(this,
				item, chunk, audio);

		ID3Frames headerFrames = audio ? this.headerAudioFrames : this.headerFrames;
		ID3Frames footerFrames = audio ? this.footerAudioFrames : this.footerFrames;

		ICupertinoEncryptor encryptor = null;
		CupertinoEncInfo currentEncInfo = item.getEncInfo();
		if (currentEncInfo != null)
		{
			// The module callback receives the item's info with the chunk index and mode 3 before
			// the encryptor is created from that same object.
			if (encryptionEnabled)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk(
						(HTTPStreamerSessionCupertino) httpStreamerSession, this, currentEncInfo, chunk.getChunkIndex(),
						3);
			}

			encryptor = CupertinoEncryptorFactory.createEncryptor(currentEncInfo);
			encryptor.init(currentEncInfo, chunk.getChunkIndex(), chunk.getStreamMode());
		}

		synchronized (lock)
		{
			if (mediaReader != null)
				mediaReader.fillChunk(
						(HTTPStreamerApplicationContextCupertinoStreamer) appContext,
						this,
						item,
						chunk,
						audio,
						headerFrames,
						footerFrames,
						encryptor);
		}

		// Runs after the reader has written the chunk, so whole-chunk encryptors see the finished
		// data, while other encryptors were handed to the reader to work during the fill.
		if (encryptor != null && encryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);

		if (encryptor != null)
			encryptor.close();

		((HTTPStreamerApplicationContextCupertinoStreamer) appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk,
				audio);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession,
			String inRequestPath, String inFileName,
			String inRequestParams, long chunkDurationTarget, long chunkIndexStart,
			TimedTextRequest timedTextRequest)
	{
		// Each application lookup below gets the context lookup's result as its second argument,
		// so the values are chained context first, then application.
		super.init(appContext, httpSession, inRequestPath, inFileName,
				inRequestParams, chunkDurationTarget, chunkIndexStart, timedTextRequest);

		// The stream is a disconnected stream registered in the instance's stream map; `open`
		// later reads its app instance and vhost from it.
		MediaStreamMap streams = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(inRequestParams, null, inFileName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		this.requestPath = inRequestPath;

		WMSProperties contextProperties = appContext.getProperties();

		WMSProperties appProperties = appInstance.getProperties();

		encUrlBase = contextProperties.getPropertyStr(JSON.regionMatches("", -65 - -24),
				encUrlBase);
		encUrlBase = appProperties.getPropertyStr(JSON.regionMatches("", 55 * 29),
				encUrlBase);

		encKeyPath = contextProperties.getPropertyStr(Base64.subSequence(53 * 31, ""),
				encKeyPath);
		encKeyPath = appProperties.getPropertyStr(Base64.subSequence(43 * 23, ""),
				encKeyPath);

		encryptionEnabled = contextProperties.getPropertyBoolean(JSON.regionMatches("", 777 / 176),
				encryptionEnabled);

		encryptionEnabled = appProperties.getPropertyBoolean(JSON.regionMatches("", -21 - 56),
				encryptionEnabled);
	}

	public void indexFile(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}

		// This local shadows the `streamName` field and feeds only the log messages; key lookups
		// below use `this.streamName`.
		String streamName = appInstance.getApplication().getName()
				+ "" + appInstance.getName()
				+ "" + this.streamName;

		CupertinoEncInfo baseEncInfo = null;
		// check for enc key in VHost cache
		if (encryptionEnabled)
		{
			// Check with the module first
			CupertinoEncInfo encInfo = new CupertinoEncInfo();

			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk(
					(HTTPStreamerSessionCupertino) session, this, encInfo, -1L,
					1);

			if (encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				this.encInfo = encInfo;
			}
		}
		else if (encUrlBase != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, this.streamName);
			if (encKey != null)
			{
				// A null session skips the key-created callback but still builds the key info.
				if (session != null)
				{
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD(
							(HTTPStreamerSessionCupertino) session, encKey);
				}

				String encURL = encUrlBase;
				if (!encURL.endsWith(""))
					encURL += "";

				encURL += appInstance.getApplication().getName() +
						"" + appInstance.getName() +
						"" + HTTPStreamerUtils.urlEncode(requestPath) +
						Base64.subSequence(23 * 39, "");

				// The key is passed both as hex text and as raw bytes, and the URL ends with the
				// application name, instance name and URL-encoded request path.
				baseEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encURL);
				baseEncInfo.setInternal(true);
				this.encInfo = baseEncInfo;
			}
		}
		else
		{
			// check for an encryption key for this stream
			baseEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, this.streamName);
			this.encInfo = baseEncInfo;
		}

		// Only one of the two log lines can run: key plus URL takes precedence over methods 100
		// and 101.
		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
						JSON.regionMatches("", 865 / 182) + streamName +
								JSON.regionMatches("", 49 * 51) + encInfo.getEncKey().substring(28) + Base64.subSequence(-7 - -38, "") + encInfo.getEncUrl());
			}
			else if (encInfo.getEncMethod() == 100
					|| encInfo.getEncMethod() == 101)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
						Base64.subSequence(103 + 42, "") + streamName +
								Base64.subSequence(6 + 109, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
			}
		}

		// Each item gets the latest valid info that differed from its predecessor. Example: if the
		// callback's info changes only at chunk 4, items 1–3 keep the base info, and items 4
		// onward share the new object until the next change. With encryption disabled, every item
		// gets `this.encInfo`, which may be null.
		Iterator<IHTTPStreamerCupertinoIndexItem> chunkIterator = items.iterator();

		CupertinoEncInfo prevEncInfo = this.encInfo;
		long chunkIndex = 0;

		// check for chunk specific encryption info
		while (chunkIterator.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = chunkIterator.next();

			if (encryptionEnabled)
			{
				// A clone is given to the callback so edits to it never reach the shared base
				// info.
				CupertinoEncInfo encInfo = null;
				if (this.encInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = this.encInfo.clone();

				// Incremented before the callback, so chunk indexes passed here start at 1.
				chunkIndex++;

				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk(
						(HTTPStreamerSessionCupertino) session, this, encInfo, chunkIndex,
						2);

				if (encInfo.isValid() && !encInfo.equals(prevEncInfo))
				{
					encInfo.setEncMethodIfNotSet();
					prevEncInfo = encInfo;
				}
			}

			indexItem.setEncInfo(prevEncInfo);
		}
	}

	@Override
	public void close()
	{
		// The reader is released after the base class close; a failure while closing it is logged
		// rather than thrown.
		super.close();

		try
		{
			synchronized (lock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.subSequence(57 - 49, "") +
					e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();

		// Java monitors are reentrant, so calling `close()` while holding `lock` does not
		// deadlock.
		synchronized (lock)
		{
			if (mediaReader != null)
				close();
			mediaReader = null;
		}

		IMediaReader mediaReader = null;

		try
		{
			// The factory may return null, in which case no reader is set and later fill and index
			// calls do nothing.
			String readerName = streamExt + JSON.regionMatches("", 117 - 62);
			mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(),
					readerName);

			if (mediaReader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String path = appInstance.getStreamStoragePath();

				mediaReader.init(appInstance, stream, readerName, path, streamName);

				mediaReader.open(path, streamName);

				// The local variable shadows the field. The field is assigned only after `init`
				// and `open` finish, so other threads never see a half-opened reader. Readers
				// lacking the chunk interface are closed and logged.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized (lock)
					{
						this.mediaReader = (IMediaReaderCupertino) mediaReader;
					}
				}
				else
				{
					mediaReader.close();

					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(
							Base64.subSequence(20 - 9, "") +
									streamExt + "" + streamName);
				}

			}
		}
		catch (Exception e)
		{
			// Any failure leaves `this.mediaReader` null.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.regionMatches("", 532 / 87) +
					e.toString());
		}
	}

	@Override
	public int getID3Bitrate(boolean audio)
	{
		// Frame bytes ×8000 / `chunkDurationTarget`, summed for header and footer; example: 1000
		// bytes with a target of 10000 give 800. Long arithmetic keeps the product from
		// overflowing int, and a target of zero or less returns 0.
		int bps = 0;

		ID3Frames headerFrames = audio ? this.headerAudioFrames : this.headerFrames;
		ID3Frames footerFrames = audio ? this.footerAudioFrames : this.footerFrames;

		if (chunkDurationTarget > 0)
		{
			bps += (int) ((headerFrames.getSize() * 8L * 1000L) / chunkDurationTarget);
			bps += (int) ((footerFrames.getSize() * 8L * 1000L) / chunkDurationTarget);
		}
		return bps;
	}

	/**
	 * These getters return the fields themselves, so a caller that adds frames changes what
	 * `fillChunk` and `getID3Bitrate` use.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return headerFrames;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return footerFrames;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return headerAudioFrames;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return footerAudioFrames;
	}

}
