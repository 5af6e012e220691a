/*
 * Builds the media-list rendition entry for one named transcoder destination: its name, audio and
 * video bitrates, codec ID strings and display size, taken from the stream destination and the
 * live session. It also reports which of those facts are still unknown. checkRediness looks up
 * both destination objects by the member's name, fills mediaListRendition and raises flags on a
 * shared TranscoderStreamNameGroupRediness. Once a pass finds nothing missing, it latches
 * isAllReady, and later calls return at once. The lock object guards name, the rendition reference
 * and the latch, and setLock can replace it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Monitor for name, mediaListRendition and the isAllReady latch; setLock swaps it so this
	 * member can synchronize on a monitor owned elsewhere.
	 */
	protected Object lock = new Object();		
	
	/**
	 * Key used for stream.getDestination, getSessionDestination and the per-name audio and video
	 * encoders; it stays empty until setName is called.
	 */
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * isVideo and isAudio decide which half checkRediness and the codec getters examine; both
	 * start true, so a member covers audio and video by default.
	 */
	protected boolean isVideo = true;
    protected boolean isAudio = true;
    /**
     * Set to true by checkRediness after a pass with nothing missing; this class never sets it
     * back to false.
     */
    protected boolean isAllReady = false;
    
    /**
     * Returns the destination's audio codec ID. If the destination reports -1, it returns the
     * session's source audio codec instead. It returns -1 when audio is off for this member, or
     * when the stream destination, session destination or audio settings are absent.
     */
    public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
    {
		int ret = -1;
        if (isAudio)
        {
		    TranscoderStreamDestination dst = stream.getDestination(name);
		    TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
		    TranscoderSessionDestination tsd = transcoderSession.getSessionDestination(name);
		    if (dst != null && tsd != null)
			{
		        TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
		        if (dstAudio != null)
		        {
		            ret = dstAudio.getCodec();
					// A destination value of -1 defers to the source, e.g. a destination codec of
					// -1 with a source codec of 10 yields 10.
					if (ret == -1)
						ret = transcoderSession.getSourceAudioCodec();
				}
			}
		}
        return ret;
    }
    
    /**
     * Video counterpart of getAudioCodec, with the same lookups and the same -1 fallback, here to
     * the session's source video codec.
     */
    public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
    {
    	int ret = -1;
        if(isVideo)
        {
		    TranscoderStreamDestination dst = stream.getDestination(name);
		    TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
		    TranscoderSessionDestination tsd = transcoderSession.getSessionDestination(name);
		    if (dst != null && tsd != null)
			{
		        TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
		        if (dstVideo != null)
		        {
		            ret = dstVideo.getCodec();
					if (ret == -1)
						ret = transcoderSession.getSourceVideoCodec();
				}
			}
		}
        return ret;
    }
    
    /**
     * Fills mediaListRendition for this member and raises the matching missing flags on rediness.
     * Flags are only ever set to true here, so one rediness object can collect the results of
     * several members. Nothing happens once isAllReady is latched. Nothing happens either when the
     * stream destination or the session destination for name is absent, and then no flag is raised
     * at all.
     */
    public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder transcoder, TranscoderStream stream)
	{
		// Only the latch check holds the lock; the lookups and rendition updates below run without
		// it.
		synchronized(lock)
		{
			if (isAllReady)
				return;
		}
		TranscoderStreamDestination dst = stream.getDestination(name);
	    TranscoderSession transcoderSession = transcoder.getTranscodingSession();
	    TranscoderSessionDestination tsd = transcoderSession.getSessionDestination(name);
	    if (dst != null && tsd != null)
		{
	    	String streamExt = tsd.getDstStreamExt();
	    	String streamName = tsd.getDstStreamName();
    		// The rendition name joins the session destination's stream extension and stream name.
    		mediaListRendition.setName(streamExt + "" + streamName);
	    	
			// Per-pass missing flags; they are copied onto rediness at the end, and all five must
			// stay false for the latch to be set.
			boolean isAudioMissingBitrate = false;
			boolean isAudioMissingCodec = false;
			
			boolean isVideoMissingBitrate = false;
			boolean isVideoMissingCodec = false;
			boolean isVideoMissingSize = false;
			
            // Audio is examined only for an enabled destination with isAudio set; a disabled
            // destination raises no audio or video flags and so latches isAllReady.
            if (dst.isEnable() && isAudio)
            {
    			TranscoderStreamDestinationAudio dstAudio = dst.getAudio();
    			// A null audio block raises no flag here, whereas the video side marks bitrate,
    			// codec and size missing in that case.
    			if (dstAudio != null)
                {
    				int dstAudioCodec = dstAudio.getCodec(); 
    				// Passthrough takes bitrate and codec from the source as the session sees it,
    				// not from destination settings.
    				if (dstAudioCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
                	{
    					// The bitrate counts as missing until the session reports the source audio
    					// bitrate available; the long value is cast to int.
    					if (transcoderSession.isSourceAudioBitrateAvailable())
    					{
    						mediaListRendition.setBitrateAudio((int)transcoderSession.getSourceAudioBitrate());
    					}
    					else
    					{
		                    isAudioMissingBitrate = true;
    					}
	                    int srcAudioCodec = transcoderSession.getSourceAudioCodec();
	                	// -1 means the source codec is not yet known, which marks the codec
	                	// missing.
	                	if (srcAudioCodec != -1)
	                	{
			                // For source codecs 10 and 2, the codec string needs the session's
			                // parsed codec info, which may not exist yet; any other codec gets a
			                // string built from its ID alone.
			                if (srcAudioCodec == 10)
			                {	
			                	MediaCodecInfoAudio codecInfoAudio = transcoderSession.getSessionAudio().getCodecInfo();
	                			if (codecInfoAudio != null)
	                			{
	                				mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
	                			}
	                			else
	                			{
			                		isAudioMissingCodec = true;
	                			}
							}
			                else if (srcAudioCodec == 2)
			                {	        
			                	MediaCodecInfoAudio codecInfoAudio = transcoderSession.getSessionAudio().getCodecInfo();
	                			if (codecInfoAudio != null)
	                			{
									String codecId = codecInfoAudio.toCodecsStr();
		                			mediaListRendition.setAudioCodecId(codecId);
		                		}
	                			else
	                			{
	                				isAudioMissingCodec = true;
	                			}
    						}
			                else
			                {
								MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(srcAudioCodec);
			                	mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
    						}
						}
	                	else
	                	{
	                		isAudioMissingCodec = true;
	                	}
                	}
    				else if (dstAudioCodec == 10)
                	{
    	                int bitrate = dstAudio.getBitrate();
    	                // A bitrate of zero or less counts as not configured, e.g. 0 marks the
    	                // bitrate missing and 128000 is stored.
    	                if (bitrate > 0)
    	                {
    	                	mediaListRendition.setBitrateAudio(bitrate);
    	                }
    	                else
    	                {
    	                	isAudioMissingBitrate = true;
    	                }
        		    
    	                MediaCodecInfoAudio codecInfoAudio = null;
    		            TranscoderSessionAudioEncode ase = transcoderSession.getSessionAudio().getEncode(name);
    		            if (ase != null)
    		        	    codecInfoAudio = ase.getCodecInfo();

                		if (codecInfoAudio != null)
                		{
			            	String codecId = codecInfoAudio.toCodecsStr();
                			mediaListRendition.setAudioCodecId(codecId);
                		}
                		else
                		{
                			isAudioMissingCodec = true;
                		}
                	}
                	else if (dstAudioCodec == 9)
                	{
    	                int bitrate = dstAudio.getBitrate();
    	                if (bitrate > 0)
    	                {
    	                	mediaListRendition.setBitrateAudio(bitrate);
    	                }
    	                else
    	                {
    	                	isAudioMissingBitrate = true;
    	                }
        		    
    	                MediaCodecInfoAudio codecInfoAudio = null;
    		            TranscoderSessionAudioEncode ase = transcoderSession.getSessionAudio().getEncode(name);
    		            if (ase != null)
    		        	    codecInfoAudio = ase.getCodecInfo();

                		if (codecInfoAudio != null)
                		{
			            	String codecId = codecInfoAudio.toCodecsStr();
                			mediaListRendition.setAudioCodecId(codecId);
                		}
                		else
                		{
                			isAudioMissingCodec = true;
                		}
                	}
                	else
                	{
    	                int bitrate = dstAudio.getBitrate();
    	                if (bitrate > 0)
    	                {
    	                	mediaListRendition.setBitrateAudio(bitrate);
    	                }
    	                else
    	                {
    	                	isAudioMissingBitrate = true;
    	                }
    	            	
    	                MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
    	                codecInfoAudio.setCodecId(dstAudioCodec);
			            String codecId = codecInfoAudio.toCodecsStr();
                		mediaListRendition.setAudioCodecId(codecId);
                	}
                }
	        }

            // Video follows the audio path, but each codec-info failure also marks the size
            // missing, since display width and height come from that same codec info.
            if (dst.isEnable() && isVideo)
            {
    			TranscoderStreamDestinationVideo dstVideo = dst.getVideo();
    			if (dstVideo != null)
                {
    				int dstVideoCodec = dstVideo.getCodec();
    				if (dstVideoCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
                	{
    					if (transcoderSession.isSourceVideoBitrateAvailable())
    					{
	                        mediaListRendition.setBitrateVideo((int)transcoderSession.getSourceVideoBitrate());
    					}
    					else
    					{
	                        isVideoMissingBitrate = true;
    					}
    						
	                    int srcVideoCodec = transcoderSession.getSourceVideoCodec();
	                	if (srcVideoCodec != -1)
	                	{
	    	                // Only source codec 7 reads the session's video codec info, which also
	    	                // supplies the size; other codecs get an ID-only string, no size, and
	    	                // no size flag.
	    	                if (srcVideoCodec == 7)
	    	                {
	    	                	MediaCodecInfoVideo codecInfoVideo = transcoderSession.getSessionVideo().getCodecInfo();
		                		if (codecInfoVideo != null)
		                		{
				            		String codecId = codecInfoVideo.toCodecsStr();
				            		mediaListRendition.setVideoCodecId(codecId);
				            		mediaListRendition.setSize(codecInfoVideo.getDisplayWidth(), codecInfoVideo.getDisplayHeight());
		                		}
		                		else
		                		{
				            		isVideoMissingCodec = true;
				            		isVideoMissingSize = true;
		                		}
    						}
	    	                else
	    	                {
		                		MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	    	                	codecInfoVideo.setCodecId(srcVideoCodec);
			            		String codecId = codecInfoVideo.toCodecsStr();
		                		mediaListRendition.setVideoCodecId(codecId);
    						}
						}
	                	else
	                	{
	                		isVideoMissingCodec = true;
	                		isVideoMissingSize = true;
	                	}
                	}
    				else if (dstVideoCodec == 7)
                	{
    	                int bitrate = dstVideo.getBitrate();
    	                if (bitrate > 0)
    	                {
    		                mediaListRendition.setBitrateVideo(bitrate);	            		
    	                }
    	                else
    	                {
    		                isVideoMissingBitrate = true;
    	                }
    		           
	            		MediaCodecInfoVideo codecInfoVideo = null;
    		            TranscoderSessionVideoEncode tve = transcoderSession.getSessionVideo().getEncode(name);
    		            if (tve != null)
    		        	    codecInfoVideo = tve.getCodecInfo();
	                	if (codecInfoVideo != null)
	                	{
		            		String codecId = codecInfoVideo.toCodecsStr();
		            		mediaListRendition.setVideoCodecId(codecId);
		            		mediaListRendition.setSize(codecInfoVideo.getDisplayWidth(), codecInfoVideo.getDisplayHeight());
	                	}
	                	else
	                	{
		            		isVideoMissingCodec = true;
		            		isVideoMissingSize = true;
	                	}
                	}
                	else if (dstVideoCodec == 8)
                	{
    	                int bitrate = dstVideo.getBitrate();
    	                if (bitrate > 0)
    	                {
    		                mediaListRendition.setBitrateVideo(bitrate);	            		
    	                }
    	                else
    	                {
    		                isVideoMissingBitrate = true;
    	                }
    		           
	            		MediaCodecInfoVideo codecInfoVideo = null;
    		            TranscoderSessionVideoEncode tve = transcoderSession.getSessionVideo().getEncode(name);
    		            if (tve != null)
    		        	    codecInfoVideo = tve.getCodecInfo();
	                	if (codecInfoVideo != null)
	                	{
		            		String codecId = codecInfoVideo.toCodecsStr();
		            		mediaListRendition.setVideoCodecId(codecId);
		            		mediaListRendition.setSize(codecInfoVideo.getDisplayWidth(), codecInfoVideo.getDisplayHeight());
	                	}
	                	else
	                	{
		            		isVideoMissingCodec = true;
		            		isVideoMissingSize = true;
	                	}
                	}
                	else
                	{
    	                int bitrate = dstVideo.getBitrate();
    	                if (bitrate > 0)
    	                {
    		                mediaListRendition.setBitrateVideo(bitrate);	            		
    	                }
    	                else
    	                {
    		                isVideoMissingBitrate = true;
    	                }
    		           
	            		MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    	                codecInfoVideo.setCodecId(dstVideoCodec);
	            		String codecId = codecInfoVideo.toCodecsStr();
                		mediaListRendition.setVideoCodecId(codecId);
                	}
                }
    			else
    			{
    				isVideoMissingBitrate = true;
    				isVideoMissingCodec = true;
    				isVideoMissingSize = true;
    			}
	        }
            
            
            // Flags are only raised here, never cleared, so rediness accumulates across members;
            // audio and video share the single bitrate flag.
            if (isAudioMissingBitrate || isVideoMissingBitrate)
                rediness.bitrateMissing = true;

            if (isAudioMissingCodec)
            	rediness.audioCodecIdMissing = true;

            if (isVideoMissingCodec)
                rediness.videoCodecIdMissing = true;

            if (isVideoMissingSize)
                rediness.sizeMissing = true;

            // Latch only when this pass found nothing missing; after that, calls return at the top
            // without refreshing the rendition.
            synchronized(lock)
			{
	            if (!isAudioMissingBitrate && !isAudioMissingCodec && !isVideoMissingBitrate && !isVideoMissingCodec && !isVideoMissingSize)
	            	isAllReady = true;
			}
        }
	}

    
	/**
	 * Returns the name with each occurrence of a fixed marker string replaced by
	 * defaultStreamName. getName() returns the same field, so the prefixing branch is taken only
	 * when name is null.
	 */
	public String getName(String defaultStreamName)
	{
		String ret = getName(); 
		if (ret == null)
			ret = Base64.subSequence(53 + 15, "") + name;
		return ret.replace(Base64.subSequence(12 - -24, ""), defaultStreamName);
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	
	/**
	 * Returns the rendition object itself, not a copy; the lock covers only the read of the
	 * reference.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}	

}
