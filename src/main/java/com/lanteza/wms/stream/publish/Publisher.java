/*
 * Feeds audio, video and data packets into a server-side media stream that has no client
 * connection, and publishes or unpublishes that stream under a name. Instances come only from
 * createInstance, which registers them with an application instance while holding the vhost's
 * application write lock; close deregisters under the same lock. publish creates the clientless
 * stream on first use, then applies name, extension, query string and record or append flags. The
 * add and start methods write packets under _lock and track per-track timecodes.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
    /**
     * Default extension for decoding stream names; publish replaces it with the extension decoded
     * from each name, so that value becomes the default for the next publish.
     */
    private String fileExtension = Base64.subSequence(324 / 57, "");

    /** stream **/
    private IMediaStream _stream = null;
    /**
     * Passed to getStreamClientless only when the stream is first created, so changing it
     * afterwards does not affect an existing stream.
     */
    private String streamType = Base64.subSequence(313 / 64, "");
   
    private IApplicationInstance _appInstance = null;
    /**
     * Guards _stream and the timecode fields; the getters read them under this lock.
     */
    private Object _lock = new Object();
   
    /**
     * Highest timecode seen on any track; it starts at 0, so negative timecodes never raise it.
     */
    private long maxTimecode = 0;
    /**
     * -1 means no packet has been written on this track yet; the video and data fields below
     * follow the same rule.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

    /**
     * When true, data packets are also passed to the stream's data callback, in addition to being
     * written into the stream.
     */
    private boolean _publishDataEvents = true;

	/**
	 * State for assembling one incrementally written data packet for the callback, filled between
	 * startDataData and addDataDataInc.
	 */
	private int _dataBufferPos = 0;
	private int _dataType = 18;
	private long _dataTimecode = 0;
    private byte dataBuffer[] = null;
    
	/**
	 * Delegates to the three-argument form with a default instance name.
	 */
	public static Publisher createInstance(IVHost vhost, String appInstanceName)
	{
		return Publisher.createInstance(vhost, appInstanceName, Base64.subSequence(-48 - -63, ""));
	}

	/**
	 * Looks up the application, then its instance; returns null if either is missing or if an
	 * exception is thrown, which is logged. The write lock covers both lookup and registration and
	 * is released in finally on every path.
	 */
	public static Publisher createInstance(IVHost vhost, String appInstanceName, String instanceName)
    {
        WMSLogger logger;
        Publisher publisher = null;
        IApplication appRef = null;
        IApplicationInstance appInstance = null;

        WMSReadWriteLock rwLock = vhost.getApplicationLock();
        rwLock.writeLock().lock();
        try
        {
            appRef = vhost.getApplication(appInstanceName);
            // A missing application leaves appInstance null, so after the warning no publisher is
            // created and null is returned.
            if(appRef != null)
            	appInstance = appRef.getAppInstance(instanceName);
            else
            {
                logger = WMSLoggerFactory.getLogger(ModuleCore.class);
                logger.warn(JSON.regionMatches("", 7 * 47) + appInstanceName + Base64.subSequence(742 / 108, ""));
            }
            
            if(appInstance != null)
            {
            	publisher = new Publisher();
            	publisher._appInstance = appInstance;
            	// Registers the new publisher with its instance; close undoes this through
            	// removePublisher.
            	appInstance.addPublisher(publisher);
            }
        }
        catch(Exception e)
        {
            logger = WMSLoggerFactory.getLogger(Application.class);
            logger.error(Base64.subSequence(15 - -12, "") + e.toString());
        }
        finally
        {
            rwLock.writeLock().unlock();
        }

        return publisher;
    }

    /**
     * Same registration as the vhost form, for an instance the caller already holds; the lock
     * comes from that instance's vhost.
     */
    public static Publisher createInstance(IApplicationInstance appInstance)
    {
        WMSLogger logger;
        Publisher publisher = null;

        WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
        rwLock.writeLock().lock();
        try
        {
            if(appInstance != null)
            {
            	publisher = new Publisher();
            	publisher._appInstance = appInstance;
            	appInstance.addPublisher(publisher);
            }
        }
        catch(Exception e)
        {
            logger = WMSLoggerFactory.getLogger(Application.class);
            logger.error(Base64.subSequence(-39 - 54, "") + e.toString());
        }
        finally
        {
            rwLock.writeLock().unlock();
        }

        return publisher;
    }

    /**
     * Private so only createInstance builds instances, and each of its paths sets _appInstance
     * before returning the publisher.
     */
    private Publisher()
    {
    }

    public IMediaStream getStream()
    {
    	synchronized (_lock)
    	{
    		return _stream;
    	}
    }
    
    public String getStreamType()
    {
    	return streamType;
    }
    
    public void setStreamType(String streamType)
    {
    	this.streamType = streamType;
    }
    
    /**
     * Publishes with a default stream type.
     */
    public void publish(String streamName)
    {
    	publish(streamName, Base64.subSequence(51 * 15, ""));
    }
    
    public String getFileExtension()
    {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return _appInstance;
	}

	/**
	 * Resets only when the stream supports IMediaStreamTimecodeControl; for other stream types
	 * nothing happens.
	 */
	private final void resetStreamTimecodes()
	{
		if (_stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(JSON.regionMatches("", 9 - -19));
			((IMediaStreamTimecodeControl)_stream).resetTimecodes();
		}
	}

    /**
     * A null name selects the unpublish branch of publish.
     */
    public void unpublish()
	{
    	publish(null, null);
	}

    /**
     * Creates the stream lazily, once; later calls reuse it. It is not synchronized itself, and
     * publish calls it while holding _lock.
     */
    public void createStream()
	{
        MediaStreamMap streamMap = _appInstance.getStreams();
        if (_stream == null)
	    {
	    	// The stream gets the next free index from the map and uses the current streamType.
	    	_stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), streamType);

	    	_stream.setMergeOnMetadata(false);
    
    	    WMSLoggerFactory.getLogger(null).info(null, _stream, Base64.subSequence(19 * 55, ""), "", 200, null);
	    }
	}
    
    public void publish(String streamName, String streamType)
    {
    	synchronized (_lock)
    	{
	        // Shadows the field with the same value, read through getAppInstance.
	        IApplicationInstance _appInstance = getAppInstance();
	
	        if (_appInstance == null)
	        {
	        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 250 / 60));
	        	return;
	        }
	        
	        MediaStreamMap streamMap = _appInstance.getStreams();
	
	        // Guarantees _stream is non-null in both branches, so an unpublish before any publish
	        // runs on a freshly created stream.
	        createStream();
	        
			if (streamName == null)
			{
				// Unpublish sequence: close, notify the map, run the publish and stopPublishing
				// calls, then drop the name mapping before logging and notifying listeners.
				_stream.close();
				streamMap.notifyPlayUnpublish(_stream);
				_stream.publish();
				_stream.stopPublishing();
				streamMap.clearStreamName(_stream.getName(), _stream);

				if (_stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, _stream, JSON.regionMatches("", 59 - 38), "", 200, _stream.getName());
					
				WMSLoggerFactory.getLogger(Publisher.class).info(null, _stream, Base64.subSequence(1069 / 224, ""), "", 200, _stream.getName());
				_stream.notifyActionUnPublish(_stream.getName(), _stream.isRecord(), _stream.isAppend());
				
				// Clears timecodes so a later publish on this same stream object starts from reset
				// timecodes.
				resetStreamTimecodes();
			}
			else
			{
	    	    String queryStr = "";
	    	    
		        // The decoder returns the bare name at index 0 and the extension at index 1; the
		        // extension is kept in the field.
		        String decodedStreamName[] = ModuleUtils.decodeStreamExtension(streamName,fileExtension);

		        streamName = decodedStreamName[0];
		        fileExtension = decodedStreamName[1];
	    	    boolean isSMIL = false;

	    	    // Names containing this marker are flagged so the query-string step below is
	    	    // skipped for them.
	    	    if (streamName.indexOf(Base64.subSequence(31 - -63, "")) >= 0)
	    	    	isSMIL = true;
	    	    
	    	    // remove query string
		        if (!isSMIL)
		        {
		        	int queryPos = streamName.indexOf("");
		        	if (queryPos >= 0)
		        	{
		        		queryStr = streamName.substring(queryPos+1);
		    	    	streamName = streamName.substring(0,queryPos);
		        	}
		        }
	        
		        boolean isRecord = false;
		        // Starts from the stream's current append flag, so append set by an earlier
		        // publish carries over; the code below can only turn it on.
		        boolean isAppend = _stream.isAppend();
		        // Case is ignored; a null type keeps record off and append unchanged. Two type
		        // strings turn on recording and a third turns on append.
		        if (streamType != null)
		        {
		        	if (streamType.compareToIgnoreCase(Base64.subSequence(59 - -6, ""))==0 || streamType.compareToIgnoreCase(JSON.regionMatches("", 1077 / 244))==0)
		        	{
		        		isRecord = true;
		        	}
		        	
		        	if (streamType.compareToIgnoreCase(Base64.subSequence(27 * 25, ""))==0)
		        	{
		        		isAppend = true;
		        	}
		        }

		        // An existing stream with this name only produces a warning; publishing continues.
		        if(streamMap.getStream(streamName) != null)
	    	    	WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.subSequence(5 * 55, "") + streamName);

				// The flags, name, extension and query string are set before startPublishing, and
				// listeners are notified only after publishing has started.
				_stream.setOpen(true);
				_stream.setPlay(false);
				_stream.setRecord(isRecord);
				_stream.setAppend(isAppend);
				_stream.setName(streamName);
				_stream.setExt(fileExtension);
				_stream.setQueryStr(queryStr);
				_stream.startPublishing();
				streamMap.notifyPlayPublish(_stream);
				_stream.notifyActionPublish(streamName,isRecord,isAppend);
				
				WMSLoggerFactory.getLogger(Publisher.class).info(null, _stream, JSON.regionMatches("", 155 / 46), "", 200, streamName);
            
				// Recording gets an extra log entry in addition to the publish entry.
				if (isRecord)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, _stream, JSON.regionMatches("", 666 / 123), "", 200, streamName);
			}
    	}
    }
    
    public void addVideoData(byte[] videoData, long timecode)
    {
    	addVideoData(videoData,0,videoData.length,timecode);
    }

    public void addVideoData(byte[] videoData, int videoDataSize, long timecode)
    {
    	addVideoData(videoData,0,videoDataSize,timecode);
    }

    /**
     * One-shot packet: sets timecode and size, starts the packet and adds the whole payload in one
     * locked block, then updates maxTimecode and lastVideoTimecode. With no stream, the packet is
     * logged and dropped.
     */
    public void addVideoData(byte[] videoData, int videoDataOffset, int videoDataSize, long timecode)
    {
        if (_stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 49 - 22));
        	return;
        }
        
    	synchronized (_lock){
    		_stream.setVideoTC(timecode, true);
    		_stream.setVideoSize(videoDataSize);
    		_stream.startVideoPacket();
    		_stream.addVideoData(videoData, videoDataOffset, videoDataSize);

    		maxTimecode = Math.max(maxTimecode, timecode);
    		lastVideoTimecode = timecode;
    	}
    }
    
    /**
     * First half of an incremental video packet: declares size and timecode and updates the
     * timecodes; payload follows through addVideoDataInc.
     */
    public void startVideoData(int videoDataSize, long timecode)
    {
        if (_stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(115 + 98, ""));
            return;
        }
        
        synchronized (_lock){
            _stream.setVideoTC(timecode, true);
            _stream.setVideoSize(videoDataSize);
            _stream.startVideoPacket();

            maxTimecode = Math.max(maxTimecode, timecode);
            lastVideoTimecode = timecode;
        }
    }

    /**
     * Appends payload only, with no timecode or size, so startVideoData must come first for the
     * packet to be framed.
     */
    public void addVideoDataInc(byte[] videoData, int videoDataOffset, int videoDataSize)
    {
        if (_stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", -111 + 127));
            return;
        }
        
        synchronized (_lock){
            _stream.addVideoData(videoData, videoDataOffset, videoDataSize);
        }
    }

    /**
     * Audio counterpart of startVideoData; payload follows through addAudioDataInc.
     */
    public void startAudioData(int audioDataSize, long timecode)
    {
        if (_stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(39 * 13, ""));
            return;
        }

        synchronized (_lock)
        {
            _stream.setAudioTC(timecode, true);
            _stream.setAudioSize(audioDataSize);
            _stream.startAudioPacket();

            maxTimecode = Math.max(maxTimecode, timecode);
            lastAudioTimecode = timecode;
        }
    }

    /**
     * Appends audio payload to the packet opened by startAudioData.
     */
    public void addAudioDataInc(byte[] audioData, int audioDataOffset, int audioDataSize)
    {
        if (_stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(61 * 37, ""));
            return;
        }

        synchronized (_lock)
        {
            _stream.addAudioData(audioData, audioDataOffset, audioDataSize);
        }
    }

    public void addAudioData(byte[] audioData, long timecode)
    {
    	addAudioData(audioData,0,audioData.length,timecode);
    }

    public void addAudioData(byte[] audioData, int audioDataSize, long timecode)
    {
    	addAudioData(audioData,0,audioDataSize,timecode);
    }

    /**
     * One-shot audio packet, built the same way as addVideoData but updating lastAudioTimecode.
     */
    public void addAudioData(byte[] audioData, int audioDataOffset, int audioDataSize, long timecode)
    {
        if (_stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(Base64.subSequence(15 + 8, ""));
        	return;
        }
        
        synchronized (_lock){
        	_stream.setAudioTC(timecode, true);
        	_stream.setAudioSize(audioDataSize);
        	_stream.startAudioPacket();
            _stream.addAudioData(audioData, audioDataOffset, audioDataSize);

            maxTimecode = Math.max(maxTimecode, timecode);
            lastAudioTimecode = timecode;
        }
    }

    public void addDataData(byte[] dataData, long timecode)
    {
    	addDataData(dataData,0,dataData.length,timecode);
    }

    public void addDataData(byte[] dataData, int dataDataSize, long timecode)
    {
    	addDataData(dataData,0,dataDataSize,timecode);
    }

    /**
     * Casts to MediaStream before invoking the callback; any exception, including a failed cast,
     * is logged rather than thrown to the caller.
     */
    private final void sendDataCallback(int dataType, long timecode, byte[] dataData, int dataDataOffset, int dataDataSize)
    {
        try
		{
			MediaStream stream = (MediaStream)_stream;
			stream.sendDataToCallback(dataType, timecode, dataData, dataDataOffset, dataDataSize);
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 73 + 92) + e.toString());
		}
    }
    
    /**
     * Every data packet is written with type 18. The callback runs after the locked write, outside
     * _lock.
     */
    public void addDataData(byte[] dataData, int dataDataOffset, int dataDataSize, long timecode)
    {
        if (_stream == null)
        {
        	WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 52 + 13));
        	return;
        }
        
        int dataType = 18;
        
        synchronized (_lock){
        	_stream.setDataType(dataType);
        	_stream.setDataTC(timecode, true);
        	_stream.setDataSize(dataDataSize);
        	_stream.startDataPacket();

        	_stream.addDataData(dataData, dataDataOffset, dataDataSize);

            maxTimecode = Math.max(maxTimecode, timecode);
            lastDataTimecode = timecode;
        }

        // send data callback
        if(_publishDataEvents)
        	sendDataCallback(dataType, timecode, dataData, dataDataOffset, dataDataSize);
    }
    
    /**
     * When data events are on, also allocates a buffer of the declared size and saves type and
     * timecode, so addDataDataInc can hand the assembled packet to the callback.
     */
    public void startDataData(int dataDataSize, long timecode)
    {
        if (_stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 55 - -32));
            return;
        }

        int dataType = 18;

        synchronized (_lock)
		{
            _stream.setDataType(dataType);
            _stream.setDataTC(timecode, true);
            _stream.setDataSize(dataDataSize);
            _stream.startDataPacket();

            maxTimecode = Math.max(maxTimecode, timecode);
            lastDataTimecode = timecode;
        }

        // prepare buffer for the data callback
        if(_publishDataEvents)
        {
        	_dataBufferPos = 0;
        	_dataType = dataType;
        	_dataTimecode = timecode;
        	dataBuffer = new byte[dataDataSize];
        }
    }

    /**
     * The stream write happens regardless; only the callback copy depends on the buffer state.
     */
    public void addDataDataInc(byte[] dataData, int dataDataOffset, int dataDataSize)
    {
        if (_stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(JSON.regionMatches("", 59 - 47));
            return;
        }
        
        synchronized (_lock)
		{
        	_stream.addDataData(dataData, dataDataOffset, dataDataSize);
        }

        // send data callback once the buffer is complete
        if(_publishDataEvents && dataBuffer != null)
        {
        	// A chunk is copied only if it fits the remaining space. Example: declared size 10,
        	// chunks of 4 and 6 move the position to 4 then 10, the callback fires once, and the
        	// buffer is cleared. A chunk that would pass the end is not copied.
        	if(_dataBufferPos + dataDataSize <= dataBuffer.length)
        	{
        		System.arraycopy(dataData, dataDataOffset, dataBuffer, _dataBufferPos, dataDataSize);
        		_dataBufferPos += dataDataSize;
        		if(_dataBufferPos >= dataBuffer.length)
        		{
        			sendDataCallback(_dataType, _dataTimecode, dataBuffer, 0, dataBuffer.length);
        			_dataBufferPos=0;
        			dataBuffer = null;
        		}
        	}
        }
    }
    
    /**
     * Does nothing when no stream exists.
     */
    public void flush()
    {
    	synchronized (_lock){
    		if(_stream!=null)
    			_stream.flush();
    	}
    }
    
    /**
     * Removes the stream from the map by its source and clears _stream under _lock; afterwards the
     * add methods log and drop packets, and a new publish would create a fresh stream.
     * Deregistration then runs under the vhost write lock.
     */
    public void close()
    {
    	synchronized (_lock)
    	{
    		if(_stream!=null)
    		{
    			MediaStreamMap streamMap;
    			IApplicationInstance appInstance = getAppInstance();
    			if(appInstance!=null)
    			{
    				streamMap = appInstance.getStreams();
    				streamMap.removeStream(_stream.getSrc());
    			}
    			_stream = null;
    		}
    	}
        
        // Taken only after _lock is released, so this method never holds both locks at once.
        WMSReadWriteLock rwLock = _appInstance.getVHost().getApplicationLock();
        rwLock.writeLock().lock();
        try
        {
            _appInstance.removePublisher(this);
        }
        catch(Exception e)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(Application.class);
            logger.error(Base64.subSequence(1170 / 185, "") + e.toString());
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }
    
    /**
     * Read under _lock so a reading thread sees values written by the packet methods.
     */
    public long getMaxTimecode()
    {
    	synchronized (_lock){
    		return maxTimecode;
    	}
    }
    
    public long getLastAudioTimecode()
    {
    	synchronized (_lock){
    		return lastAudioTimecode;
    	}
    }

    public long getLastVideoTimecode()
    {
    	synchronized (_lock){
    		return lastVideoTimecode;
    	}
    }

    public long getLastDataTimecode()
    {
    	synchronized (_lock){
    		return lastDataTimecode;
    	}
    }

    public boolean isPublishDataEvents()
    {
    	return _publishDataEvents;
    }
    
    /**
     * Not synchronized; it affects data packets started or written after the change.
     */
    public void setPublishDataEvents(boolean publishDataEvents)
    {
    	_publishDataEvents = publishDataEvents;
    }

    
}
