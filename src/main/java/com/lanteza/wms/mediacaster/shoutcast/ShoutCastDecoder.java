/*
 * Splits an incoming ShoutCast stream into a text header, periodic in-band metadata blocks and
 * audio, and cuts the audio into MP3 or AAC frames for an IShoutCastFrameReceiver. addData is the
 * single entry point. Under a lock it first collects header bytes up to a blank-line terminator.
 * It then alternates between metaInterval bytes of audio and one length-prefixed metadata block,
 * or treats every later byte as audio when no interval is set. Audio accumulates in a growable
 * frameBuffer, is synced once SYNCBLOCKSIZE bytes are present, is framed, and is then compacted.
 * Too many bad frames make addData schedule ForceReset on the host's handler thread pool, while
 * reset() returns all parsing state to the header stage.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{

	/**
	 * Upper bound on a computed MP3 frame size; processMp3 treats any larger value as a false
	 * sync.
	 */
	static public final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Bytes (10240) that must be buffered before the first sync, and before any forced resync, is
	 * attempted in processMp3 or processAac.
	 */
	static final public int SYNCBLOCKSIZE = 1024 * 10;
	static public final int SOUNDFORMAT_MP3 = 1;
	static public final int SOUNDFORMAT_AAC = 2;

	/**
	 * True once the pending header or metadata block is finished and bytes go to audio; addData
	 * clears it when metaCount reaches metaInterval so the next bytes are read as a metadata
	 * block.
	 */
	private boolean blockComplete = false;

	/**
	 * Header bytes seen so far without a terminator; readHeader prepends them to the next chunk.
	 */
	private byte[] headerBuffer = null;
    /**
     * Completed header with the terminator excluded, handed to processHeader.
     */
    private byte[] headerBytes = null;

    /**
     * Unframed audio bytes. Only the first bufferLength bytes are valid, and readPosition marks
     * the next unread byte. The array grows to fit but is never shrunk.
     */
    private byte[] frameBuffer = null;
    private long bufferLength = 0;
    private long readPosition = 0;

    
   	private MP3HeaderData mp3Header = new MP3HeaderData();

    private IShoutCastFrameReceiver frameReceiver = null;
    private ShoutCastReceiver receiver = null;
    

    /**
     * Four-byte sliding window in which processMp3 looks for an MP3 frame header.
     */
    private byte[] syncBuffer = new byte[4];

    /**
     * Guards all parsing state; addData and reset both hold it.
     */
    private Object lock = new Object();
	/**
	 * True until the audio start has been synced; a bad frame sets it again so the next call
	 * resyncs on the buffered data.
	 */
	private boolean firstChunk = true;
	/**
	 * Filled by parseHeader and returned by it, so processHeader's foundHeaders and this map are
	 * one instance; processMp3 later reads a bitrate from it.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	/**
	 * Audio bytes between metadata blocks, taken from the header; 0 means no metadata blocks are
	 * expected.
	 */
	private int metaInterval = 0;
	/**
	 * Audio bytes passed since the last metadata block, kept within 0..metaInterval.
	 */
	private int metaCount = 0;
	
	private boolean readingHeader = true;
	
	private int format=SOUNDFORMAT_MP3;

	/**
	 * Set until the first AAC frame after a reset has been reported through onCodecConfigAAC.
	 */
	private boolean codecConfigPending = true;
	

	/**
	 * Executed on the handler thread pool by addData after its lock is released; any exception
	 * from forceReset is swallowed.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
				{
					receiver.forceReset();
				}
			}
			catch (Exception e)
			{
			}				
		}
	}
	
	
	private long lastWarningTime = -1;
	/**
	 * Returns true on the first call, and afterwards only when more than 5000 ms have passed since
	 * the last true result, which restarts the window. Example: true at 1000, false at 5500, true
	 * at 6001.
	 */
	public boolean sendWarningReport(long now)
	{
		boolean result = false;
		
		if (lastWarningTime == -1)
		{
			result = true;
			lastWarningTime = now;
		}
		else if ((now - lastWarningTime) > 5000)
		{
			result = true;
			lastWarningTime = now;
		}
		
		return result;
	}
	
	/**
	 * Counts invalid frames in processMp3 and processAac and is not cleared by reset, so after
	 * five such errors each further one makes the call return false.
	 */
	private int errorCount = 0;
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Returns the decoder to the header stage, so the next addData bytes are parsed as a fresh
	 * stream header; errorCount, lastWarningTime and the headers map are kept.
	 */
	public void reset()
	{
		synchronized (lock)
		{
	   		blockComplete = false;
			headerBytes = null;
		    headerBuffer = null;
		    frameBuffer = null;
		    bufferLength = 0;
		    readPosition = 0;
		    format = SOUNDFORMAT_MP3;
		    codecConfigPending = true;
		    mp3Header = new MP3HeaderData();
		    readingHeader = true;
		    firstChunk = true;
		    metaInterval = 0;
		    metaCount = 0;
		    blockLength = -1;
		    blockData = null;
		    blockOffset = 0;
		}
	}

    /**
     * Loops until every byte of b[offset..offset+length) has been given to the header, to a
     * metadata block or to audio. Exceptions are logged and swallowed. A failed frame parse only
     * sets doReset, which is acted on after the lock is released.
     */
    public void addData(byte[] b, int offset, int length)
    {
    	boolean doReset = false;
    	
    	synchronized (lock)
    	{
    		try
    		{
	    		
	    		// curIdx is relative to offset and advances by exactly the bytes each stage
	    		// consumed.
	    		int curIdx = 0;
	    		
	    		do
	    		{
	    			if (!blockComplete)
	    			{
	    				if (readingHeader)
	    				{
	    					curIdx += readHeader(b, offset+curIdx, length - curIdx);
		    				// blockComplete stays true after the header, so with no meta interval
		    				// all later bytes go straight to audio.
		    				if (blockComplete)
		    				{
		    					processHeader(headerBytes);
		    					readingHeader = false;
		    					// Starts the audio count at zero so the first metadata block is
		    					// expected metaInterval bytes after the header.
		    					resetMetaState();
		    				}
	    				}
	    				else
	    				{
			    			curIdx += readBlock(b, offset+curIdx, length - curIdx);
			    			if (blockComplete)
			    			{
			    				// The finished block is parsed and then cleared, so the next block
			    				// starts with a new length byte.
			    				parseMetaData(headerBytes);
			    				resetBlock();
			    			}
	    				}
	    			}
	    		
		    		// do the audio
		
		    		if (curIdx < length)
		    		{

	    				// Audio is capped at the bytes left before the next metadata block.
	    				// Example: metaInterval 8192, metaCount 8000 and 500 bytes left give 192
	    				// audio bytes, and the remaining 308 start a metadata block.
	    				if (metaInterval > 0)
	    				{
	    					int len = length - curIdx;
	    					if (len >= (metaInterval - metaCount))
	    						len = metaInterval - metaCount;
	    					if (len > 0)
	    					{
	    			    		boolean result = true;
	    						switch (format)
	    			    		{
	    			    			case SOUNDFORMAT_MP3:	    			    				
	    			    				result = processMp3(b, offset+curIdx, len);
	    			    				if (!result)
	    			    					doReset = true;
	    			    				break;
	    			    			case SOUNDFORMAT_AAC:
	    			    				result = processAac(b, offset+curIdx, len);
	    			    				if (!result)
	    			    					doReset = true;
	    			    				break;
	    			    		}
	
	    						curIdx += len;
	    						metaCount += len;
	    					}
	    	
	    					// Reaching the interval switches the next loop pass to readBlock.
	    					if (metaCount == metaInterval)
	    					{
	    						blockComplete = false;
	    						metaCount = 0;
	    					}
	    				}
	    				else
	    				{
	    		    		boolean result = true;
	
	    		    		switch (format)
	    		    		{
	    		    			case SOUNDFORMAT_MP3:	    		    				
	    		    				result = processMp3(b, offset+curIdx, length - curIdx);
	    		    				if (!result)
	    		    					doReset = true;
	    		    				break;
	    		    			case SOUNDFORMAT_AAC:
	    		    				result = processAac(b, offset+curIdx, length - curIdx);
	    		    				if (!result)
	    		    					doReset = true;
	    		    				break;
	    		    		}
	    		    		
	    					// With no meta interval the rest of the chunk is audio, which ends the
	    					// loop.
	    					curIdx += (length - curIdx);
	    				}
		    		}
	    		}
	    		while (curIdx != length);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 17 * 63)+e.toString());
    			e.printStackTrace();
    		}

    	}
    	
    	// Outside the lock, this logs at most one warning per rate window and schedules ForceReset
    	// asynchronously.
    	if (doReset)
    	{
			if (sendWarningReport(System.currentTimeMillis()))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence(-40 - -18, "")+receiver.getStream().getName()+Base64.subSequence(-62 - -57, ""));
			}
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
    	}
    }

    
    /**
     * -1 means the length byte of the next metadata block has not been read yet.
     */
    private int blockLength = -1;
   	private byte[] blockData = null;
   	private int blockOffset = 0;
    
   	private final void resetBlock()
	{
		blockLength = -1;
		blockData = null;
		blockOffset = 0;
	}
   	
   	/**
   	 * The first byte times 16 gives the payload length: 0x02 gives 32 bytes, and 0 gives an empty
   	 * block completed at once. A block may span calls. Returns the bytes consumed from this call,
   	 * including the length byte.
   	 */
   	private final int readBlock(byte[] b, int offset, int length)
   	{
   		int retLen = 0;
   		
   		if (blockLength == -1)
   		{
   			blockLength = (b[offset] & 0xff);
   			blockLength <<= 4;
   			blockData = new byte[blockLength];
   			blockOffset = 0;
   			
   			offset++;
   			retLen++;
   			length--;
   		}
   		
   		int dataLen = length;
   		if (dataLen > (blockLength-blockOffset))
   			dataLen = blockLength - blockOffset;
		if (dataLen > 0)
		{
			System.arraycopy(b, offset, blockData, blockOffset, dataLen);
			blockOffset += dataLen;
			retLen += dataLen;
		}
		
		if (blockOffset == blockLength)
			blockComplete = true;
		
		return retLen;
   	}
    

   	/**
   	 * Decodes blockData with the receiver's character encoding, splits it into entries, trims them
   	 * and drops empty ones. A value wrapped in single quotes loses them, so 'abc' becomes abc,
   	 * while a lone quote is left as is. onMetaData is called only with a non-empty map, and decode
   	 * errors are logged, not thrown.
   	 */
   	private final void parseMetaData(byte[] data)
   	{
   		if (blockData != null && blockData.length > 0)
   		{
   			try
   			{
   				
   				Map<String, String> metaDataMap = new HashMap<String, String>();
   				String metaString = new String(blockData, this.receiver.getCharacterEncoding());
   				String[] meta = metaString.split(Base64.subSequence(536 / 165, ""));
   				
   				for (int i = 0; i < meta.length; i++)
   				{
   					String s = meta[i].trim();
   					if (s.length() > 0)
   					{
    					int idx = s.indexOf("");
    					if (idx > 0)
    					{
    						String k = s.substring(0, idx);
    						String v = s.substring(idx+1);
    						if (v.length() >= 2 && v.charAt(0) == '\'' && v.charAt(v.length()-1) == '\'')
   								v = v.substring(1, v.length()-1);
   							metaDataMap.put(k, v);
    					}
   					}
   				}

   				if (metaDataMap.size() > 0 && frameReceiver != null)
   					frameReceiver.onMetaData(metaDataMap);
   				
   			}
   			catch (Exception e)
   			{
   				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 231 / 57)+e.toString());
   			}
   		}
   	}

   	
   	/**
   	 * Drops the finished header; metaCount restarts at zero.
   	 */
   	private final void resetMetaState()
   	{
   		headerBytes = null;
   		metaCount = 0;
   	}
   	
   	/**
   	 * Accumulates header bytes across calls and searches the combined bytes for CR LF CR LF, four
   	 * LFs or four CRs. On a match it returns i+4-alreadyRead: 10 buffered bytes, a 20-byte chunk
   	 * and a terminator at 12 use 6 bytes and leave 14 for audio. Without a match, when the
   	 * combined data holds at least four bytes, it returns length and keeps everything in
   	 * headerBuffer.
   	 */
   	private final int readHeader(byte[] data, int offset, int length)
   	{
   		int alreadyRead = 0;
   		
   		byte[] newData = null;
   		
   		if (headerBuffer != null)
   		{
   			alreadyRead = headerBuffer.length;
   			newData = new byte[headerBuffer.length+length];
   			System.arraycopy(headerBuffer, 0, newData, 0, headerBuffer.length);
			System.arraycopy(data, offset, newData, headerBuffer.length, length);
   			headerBuffer = null;
   		}
   		else
   		{
   			newData = new byte[length];
			System.arraycopy(data, offset, newData, 0, length);
   		}
   		
    	int i=0;
    	for(; i<=newData.length-4;i++)
    	{
	        if(
	           (newData[i]==0x0d && newData[i+1]==0x0a && newData[i+2]==0x0d && newData[i+3]==0x0a) ||
	           (newData[i]==0x0a && newData[i+1]==0x0a && newData[i+2]==0x0a && newData[i+3]==0x0a) ||
	           (newData[i]==0x0d && newData[i+1]==0x0d && newData[i+2]==0x0d && newData[i+3]==0x0d)
		   )
	        {
	            blockComplete = true;
	            break;
	        }
        }
    	
    	if(!blockComplete)
    	{
    		headerBuffer = newData;
    		// Backs i up to newData.length-4 so the return value below equals the whole chunk.
    		i -= 1;
    	}
    	else
    	{
			headerBuffer = null;
			// headerBytes stops before the terminator.
			headerBytes = new byte[i];
			System.arraycopy(newData, 0, headerBytes, 0, i);
    	}

		return i+4-alreadyRead;
       
   	}
   	
   	/**
   	 * Parses the header, picks the audio format and the meta interval, then acts on the status
   	 * fields only when both are present. Under the matching code prefix, one status value triggers
   	 * receiver.doRedirect with a header value, another passes the headers to onHeaderData, and any
   	 * other is logged. Without that prefix the headers are logged and passed on.
   	 */
   	private final void processHeader(byte[] data)
   	{
		Map<String, String> foundHeaders = parseHeader(data);
		String statusCodeStr = foundHeaders.get(Base64.subSequence(61 * 29, ""));
		String statusStr = foundHeaders.get(JSON.regionMatches("", 23 + 118));
		// headers is the map parseHeader just returned, so this reads the same data as
		// foundHeaders.
		String contentType = headers.get(Base64.subSequence(59 * 45, ""));
		
		// MP3 is the default; only a header value with the matching prefix, compared in lower
		// case, selects AAC.
		format = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(Base64.subSequence(39 * 59, "")))
		{
			format = SOUNDFORMAT_AAC;
		}
		
		// A missing or unparseable value leaves metaInterval at 0, so all audio passes without
		// metadata blocks.
		metaInterval = 0;
		String metaIntervalStr = foundHeaders.get(JSON.regionMatches("", -22 - -1));
		if (metaIntervalStr != null)
		{
			try
			{
				metaInterval = Integer.parseInt(metaIntervalStr);
			}
			catch (Exception e)
			{
			}
		}
		
		if (statusCodeStr != null && statusStr != null)
		{
			if (statusCodeStr.toLowerCase().startsWith(JSON.regionMatches("", 35 - -9)))
			{
				if (statusStr.equals(JSON.regionMatches("", 125 + 124)))
				{
					String locationStr = foundHeaders.get(JSON.regionMatches("", 23 * 5));
					if (locationStr != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.subSequence(21 - -49, "")+receiver.getStream().getName()+JSON.regionMatches("", 52 + 19)+locationStr);
						receiver.doRedirect(locationStr);
					}
				}
				else if (statusStr.equals(JSON.regionMatches("", 27 * 15)))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.regionMatches("", 52 - 45)+receiver.getStream().getName()+JSON.regionMatches("", -41 - 23));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(foundHeaders);
				}
				else
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.regionMatches("", 118 + 38)+receiver.getStream().getName()+JSON.regionMatches("", 1244 / 211)+statusStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.subSequence(-8 - -36, "")+receiver.getStream().getName()+Base64.subSequence(39 * 17, "")+foundHeaders.get(JSON.regionMatches("", 1228 / 194)));
				if (statusStr.startsWith("") && frameReceiver != null)
					frameReceiver.onHeaderData(foundHeaders);
			}
		}
   	}
   	
   	/**
   	 * Clears and refills the shared headers map after normalising line endings to LF. A non-empty
   	 * first line is stored whole and as its first three space-separated tokens; with fewer tokens
   	 * the exception is logged and entries already put remain. Later lines are kept only if they
   	 * split into exactly two parts, with the key lower-cased.
   	 */
   	private final Map<String, String> parseHeader(byte[] data)
   	{
		headers.clear();
		String[] rawHeaders = null;
	
		try
		{
			rawHeaders = new String(data, this.receiver.getCharacterEncoding()).replace(JSON.regionMatches("", 120 - 103), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence(63 * 39, "") + e.toString());
		}
		
		if (rawHeaders != null)
		{
			
			for (int i = 0; i < rawHeaders.length; i++)
			{
				if (rawHeaders[i].length()==0)
					continue;
					
				if (i==0)
				{
					// parse the response line
					try
					{
						String[] s = rawHeaders[i].split(" ");
						headers.put(JSON.regionMatches("", 62 - 35), rawHeaders[i]);
						headers.put(Base64.subSequence(504 / 84, ""), s[0]);
						headers.put(JSON.regionMatches("", 54 - -42), s[1]);
						headers.put(JSON.regionMatches("", 52 - -50), s[2]);				
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.subSequence(41 * 3, "")+e.toString());
					}
				}
				else
				{
					try
					{
						String[] s = rawHeaders[i].split(Base64.subSequence(368 / 59, ""));
						if (s.length != 2)
							s = rawHeaders[i].split("");
						if (s.length == 2)
							headers.put(s[0].toLowerCase(), s[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 59 * 57)+e.toString());
					}
				}
			}
		}
		
		return headers;
   	}
   	
	/**
	 * Copies length bytes from frameBuffer at readPosition and advances it; callers check the
	 * available bytes first.
	 */
	private final void readFrameData(byte[] data, int offset, int length)
	{
		System.arraycopy(frameBuffer, (int)readPosition, data, offset, length);
		readPosition += length;
	}

	private final long getReadPosition()
	{
		return readPosition;
	}

	private final void setReadPosition(long pos)
	{
		readPosition = pos;
	}

	/**
	 * Unread bytes left in frameBuffer.
	 */
	private final long getAvailableBytes()
	{
		return bufferLength - readPosition;
	}

   	/**
   	 * channels is 2 for modes 0 to 2 and 1 for mode 3. asc starts at 0x22 plus channels-1, and
   	 * sampling-rate bits are then ORed in: stereo at 44100 gives 0x23|0xC = 0x2F, and mono at
   	 * 22050 gives 0x22|0x8 = 0x2A.
   	 */
   	private final void emitMp3Frame(MP3HeaderData mp3Header, int header, int frameSize)
   	{
   		int channels = 0;
   		
		int samplingRate = MP3BufferedDecoder.frequency(mp3Header);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
		
		switch (mp3Header.h_mode)
		{
			case 0: // stereo
				channels = 2;
				break;
			case 1: // joint stereo
				channels = 2;
				break;
			case 2: // dual channel stereo
				channels = 2;
				break;
			case 3: // mono
				channels = 1;
				break;
		}

		
		byte[] mp3header = new byte[4];
		
		byte[] asc = new byte[1];
		asc[0] = 0x22;
		asc[0] += (channels - 1);
		
		if (samplingRate > 22050)
			asc[0] |= 0xC;
		else if (samplingRate > 11025)
			asc[0] |= 0x8;
		else if (samplingRate > 8000)
			asc[0] |= 0x4;
		
		// The 32-bit header is stored big-endian, so 0xFFFB9064 becomes FF FB 90 64.
		mp3header[3] = (byte)(header & 0xff);
		mp3header[2] = (byte)((header >> 8) & 0xff);
		mp3header[1] = (byte)((header >> 16) & 0xff);
		mp3header[0] = (byte)((header >> 24) & 0xff);

		byte[] frameData = new byte[frameSize];
		// Reads the frameSize bytes after the four header bytes and advances readPosition past the
		// frame.
		readFrameData(frameData, 0, frameSize);
    	
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(samplingRate, samplesPerFrame, channels, mp3header, asc, frameData);
    	
   	}
   	
	/**
	 * Appends the chunk to frameBuffer, syncs once SYNCBLOCKSIZE bytes are buffered, then reports
	 * each complete AAC frame by its offset in frameBuffer. An incomplete tail stays buffered for
	 * the next call. Returns false only when more than five bad frames have been counted.
	 */
	private final boolean processAac(byte[] data, int offset, int length)
	{
		boolean result = true;
		
		try
		{
			if (frameBuffer == null)
			{
				frameBuffer = new byte[length]; // could be > length, but since we trim immediately, this should be ok.
			}
			
			// Growth is to the exact size needed; any bytes past bufferLength in a larger array
			// are ignored.
			int newBufferLen = (int)(bufferLength + length);
			
			if (frameBuffer.length < newBufferLen)
			{
				byte[] newBuffer = new byte[newBufferLen];
				System.arraycopy(frameBuffer, 0, newBuffer, 0, (int)bufferLength);
				frameBuffer = newBuffer;
			}
			
			System.arraycopy(data, offset, frameBuffer, (int)bufferLength, length);
			bufferLength += length;

			long bytesLeft = 0;
			
			// Until synced, data only accumulates; the early return skips compaction, so
			// readPosition stays 0.
			if (firstChunk)
			{
				if (bufferLength < (SYNCBLOCKSIZE))
				{
					return result;
				}

				long startAt = AACUtils.decodeFirstChunkAACP(frameBuffer, 0, bufferLength);
				setReadPosition(startAt);

				firstChunk = false;
			}

			bytesLeft = getAvailableBytes();
			int frameCount = 0;

			while (bytesLeft > 0)
			{
				
				// At least 7 unread bytes are needed before decodeFrame is tried.
				if (bytesLeft < 7)
				{
					break; // not enough data to process a frame
				}

				AACFrame aacFrame = AACUtils.decodeFrame(frameBuffer, getReadPosition());

				// A null frame stops framing for this call and forces a resync from the buffered
				// bytes on the next call.
				if (aacFrame == null)
				{
					// force a resync on the next chunk
					firstChunk = true;
					errorCount++;
					if (errorCount > 5) 
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence(1602 / 242, "")+receiver.getStream().getName()+JSON.regionMatches("", 45 * 43));
						result = false;
					}
					else 
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence(67 + 26, "")+receiver.getStream().getName()+JSON.regionMatches("", 49 * 5));
					}
					break;
				}
				
				if (bytesLeft < aacFrame.getSize())
				{
					break; // not enough data
				}

				// Only the first frame after reset triggers codec config; a resync does not set
				// this again.
				if (codecConfigPending)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(aacFrame, frameBuffer, getReadPosition());
					codecConfigPending = false;
				}
				
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(aacFrame, frameBuffer, getReadPosition());

				setReadPosition(getReadPosition() + aacFrame.getSize());
				frameCount++;
				bytesLeft = getAvailableBytes();
			}
			
			// onTrim comes before the compaction below, because receivers were given offsets into
			// frameBuffer and those bytes are about to move.
			if (frameCount > 0 && frameReceiver != null)
			{
				frameReceiver.onTrim();
			}
			
			// Shifts unread bytes to the front: bufferLength 5000 and readPosition 4800 leave 200
			// bytes starting at index 0.
			System.arraycopy(frameBuffer, (int)readPosition, frameBuffer, 0, (int)(bufferLength - readPosition));
			bufferLength -= readPosition;
			readPosition = 0;

		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 39 * 31)+offset+JSON.regionMatches("", 169 / 34)+length+JSON.regionMatches("", 230 / 41)+e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Appends the chunk and syncs once SYNCBLOCKSIZE bytes are buffered, using a bitrate from the
	 * headers map (-1 if absent or not a number). It then scans a four-byte window for frame
	 * headers. A valid header whose whole frame and the next four bytes are present is emitted,
	 * and the window is refilled from the bytes after it; otherwise the window slides one byte.
	 * Returns false only after more than five bad frames.
	 */
	private final boolean processMp3(byte[] data, int offset, int length)
	{
		boolean result = true; 
		try
		{
			if (frameBuffer == null)
			{
				frameBuffer = new byte[length]; // could be > length, but since we trim immediately, this should be ok.
			}
			
			int newBufferLen = (int)(bufferLength + length);
			
			if (frameBuffer.length < newBufferLen)
			{
				byte[] newBuffer = new byte[newBufferLen];
				System.arraycopy(frameBuffer, 0, newBuffer, 0, (int)bufferLength);
				frameBuffer = newBuffer;
			}
			
			System.arraycopy(data, offset, frameBuffer, (int)bufferLength, length);
			bufferLength += length;
			
			
    		if (firstChunk)
    		{
    			if (bufferLength < SYNCBLOCKSIZE)
    			{
    				return result; // waiting on a full first chunk before we try to sync
    			}
    			
    			int bitrate = -1;
    			String bitrateStr = headers.get(Base64.subSequence(-29 - -40, ""));
    			if (bitrateStr != null)
    			{
    				try
    				{
    					bitrate = Integer.parseInt(bitrateStr);
    				}
    				catch (Exception e)
    				{
    					bitrate = -1;
    					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.subSequence(-20 - 42, "")+bitrateStr);
    				}
    			}
				// A negative start offset is clamped to 0, so reading begins at the buffer start.
				int s = MP3Utils.decodeFirstChunkMP3(frameBuffer, 0, bufferLength, bitrate);
				if (s < 0)
					s = 0;
				setReadPosition(s);
    			firstChunk = false;
    		}

			long bytesLeft = getAvailableBytes();
			int lastFrameSize = 0;
			if (bytesLeft >= 4)
			{
				// read the first four bytes to sync on
				
				readFrameData(syncBuffer, 0, 4);
				bytesLeft -= 4;

				while (true)
				{
					int head = MP3BufferedDecoder.syncHeader((byte) 0, syncBuffer, mp3Header);
	
					if (head != 0) // sync frame
					{
						MP3BufferedDecoder.decodeHeader(head, 0, mp3Header);
	
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitrate = mp3Header.bitrate_instant();
	
						// A size or rate outside these bounds is treated as a false sync.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || (bitrate <= 0 || samplesPerFrame <= 0))
						{
							firstChunk = true;
							errorCount++;
	    					if (errorCount > 5) 
	    					{
	    						if (sendWarningReport(System.currentTimeMillis()))
	    							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.regionMatches("", 283 / 61)+receiver.getStream().getName()+Base64.subSequence(59 - -44, ""));
	    						result = false;
	    						break;
	    					}
	    					else 
	    					{
	    						if (sendWarningReport(System.currentTimeMillis()))
	    							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence(144 / 44, "")+receiver.getStream().getName()+Base64.subSequence(78 + 36, ""));
	    					}
							break;
						}
	
						// frameSize counts the bytes after the header, and four more must follow
						// to fill the next window. If they are missing, readPosition moves back to
						// the header so it is reparsed on the next call; with bytesLeft 400 and
						// frameSize 417, for example, the call waits.
						if (frameSize + 4 > bytesLeft)
						{
							setReadPosition(getReadPosition() - 4);
							break; // not enough data
						}
						
						emitMp3Frame(mp3Header, head, frameSize);
						lastFrameSize = frameSize;
	
						// The three bytes after the frame fill window slots 1..3; the shift below
						// moves them to 0..2 and reads the fourth.
						readFrameData(syncBuffer, 1, 3);
						bytesLeft -= (frameSize + 3);
	
					}
					else
					{
						// No header here, so the window advances one byte per pass.
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.subSequence(561 / 81, "")+receiver.getStream().getName()+JSON.regionMatches("", 344 / 111));
					}
					
					if (bytesLeft == 0)
					{
						break;
					}
	
					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];
	
					readFrameData(syncBuffer, 3, 1);
					bytesLeft--;
	
				}
			}
			
			if (lastFrameSize > 0 && frameReceiver != null)
			{
				frameReceiver.onTrim();
			}
			
			// Compacts frameBuffer the same way as processAac, keeping only the unread bytes.
			System.arraycopy(frameBuffer, (int)readPosition, frameBuffer, 0, (int)(bufferLength - readPosition));
			bufferLength -= readPosition;
			readPosition = 0;
		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.regionMatches("", 33 - 31)+offset+JSON.regionMatches("", 5 - 36)+length+JSON.regionMatches("", 32 + 64)+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
}
