/*
 * Manages one output rendition of a transcoding session. It creates, replaces and tears down the
 * Publisher that carries the encoded stream, and it builds the AMF metadata that describes that
 * output. Codec info updates and incoming metadata packets all go through updateWaitingOnMetadata,
 * which rebuilds the metadata and queues it only when it changed or was forced.
 * sendOnMetadataUpdate later takes the queued list and hands it to the session's data encoder
 * worker for this destination. Mutable state is guarded by the one lock, which getLock exposes so
 * callers can group several calls atomically.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	/**
	 * Set from the destination config in the constructor; setName can change it later, and it keys
	 * the data encoder worker lookup in sendOnMetadataUpdate.
	 */
	private String destinationName = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	/**
	 * Starts as the name part of the configured stream name; init expands variables in it once the
	 * source stream is known.
	 */
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;

	/**
	 * Replaced by init and nulled by shutdown; every read and write happens under lock.
	 */
	private Publisher publisher = null;
	/**
	 * Single monitor for all fields; updateEncodeCodecInfo* calls updateWaitingOnMetadata after
	 * releasing it, so the two steps are not atomic together.
	 */
	private Object lock = new Object();
	
	private MediaCodecInfoVideo encodeCodecInfoVideo = null;
	private MediaCodecInfoAudio encodeCodecInfoAudio = null;
	/**
	 * Raw payload of the last metadata packet passed to updateOnMetadata; null until one arrives,
	 * in which case metadata is built from scratch.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Bytes of the last list taken by sendOnMetadataUpdate, recorded before the extra leading item
	 * is added, so they compare directly with the next build.
	 */
	private byte[] lastSerializedMetadata = null;
	/**
	 * Queued list waiting for sendOnMetadataUpdate; cleared after each send attempt.
	 */
	private AMFDataList pendingMetadata = null;
	private long absTimecode = -1;
	/**
	 * Set only by a forced update; a forced list is sent as built, without the extra leading item.
	 */
	private boolean metadataUpdateFlag = false;

    /**
     * Stay true until a caller clears them; reset and close set them back to true.
     */
    private boolean sendPublisherCodecConfigVideo = true;
    private boolean sendPublisherCodecConfigAudio = true;
    
    /**
     * One-shot log flags, read and cleared together by the getAndClear methods.
     */
    private boolean logEncoderStartAudio = true;
    private boolean logEncoderStartVideo = true;
	

	public TranscoderSessionDestination(TranscoderSession session,TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.destinationName = destination.getName();
		
		String streamName = destination.getStreamName();
		// decodeStreamExtension returns a two-element array, with the name at index 0 and the
		// extension at index 1; the extension later sets the publisher's file extension.
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, JSON.regionMatches("", 5 - -14));
		dstStreamName = streamNameExt[0];
		dstStreamExt = streamNameExt[1];
	}

	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Must run before any data is published, because it creates the publisher that getPublisher
	 * returns.
	 */
	public void init(IMediaStream srcStream)
	{
    	synchronized(lock)
        {
    		srcStreamName = srcStream.getName();
    		
    		// Maps one placeholder key to the source stream name, so a configured destination name
    		// can embed the source name when variables are expanded.
    		Map<String, String> map = new HashMap<String, String>();
    		map.put(Base64.subSequence(21 * 33, ""), srcStreamName);
    		
            dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, map);
        }
		
	    IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();
	    WMSLoggerFactory.getLogger(TranscoderSession.class).debug(JSON.regionMatches("", -12 - -2) + appInstance.getContextStr() + "" + srcStream.getName() + JSON.regionMatches("", -65 - 50) + dstStreamName);

		// Publisher creation runs outside the lock, so slow setup does not block other calls on
		// this destination.
		Publisher newPublisher = null;
	    
		try
		{
	        // newPublisher is non-null as soon as createInstance returns, so if a later step
	        // throws, this publisher still replaces the old one below.
	        newPublisher = Publisher.createInstance(appInstance);
            newPublisher.setFileExtension(this.dstStreamExt);
            newPublisher.setStreamType(appInstance.getStreamType());
            newPublisher.createStream();

            IMediaStream stream = newPublisher.getStream();
            stream.setTranscodeResult(true);                     

            byte[] data = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
            // Hash input is the extension, the expanded name, the hex of the BigInteger's bytes
            // and one more string, all joined.
            byte[] data1 = (dstStreamExt + "" + dstStreamName + "" + BufferUtils.encodeHexString(data) + Base64.subSequence(-20 - -21, "")).getBytes();
            int a = Integer.MAX_VALUE;
            for (int i = 0; i < (data1.length); i++)
            {
              // The five shifts add to a times 16777618, so a + h is a times 16777619, wrapping
              // silently on int overflow before the XOR with each byte.
              final int h = (a<<1) + (a<<4) + (a<<7) + (a<<8) + (a<<24);
              a = (a + h) ^ data1[i];
            }
            ((MediaStream)stream).setTss(a & Integer.MAX_VALUE);	        
	                
            newPublisher.publish(dstStreamName);
            appInstance.getStreams().addLicense(stream, 2);
        }
		catch(Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 23 * 3) + appInstance.getContextStr() + "" + srcStream.getName() + JSON.regionMatches("", 20 + 38) + dstStreamName + JSON.regionMatches("", 562 / 176) + e.toString());
            e.printStackTrace();
        }

		// Swaps in the new publisher under lock; if creation returned nothing, the existing
		// publisher is kept.
		synchronized(lock)
	    {
	    	if (newPublisher != null)
	    	{
		        if (publisher != null)
		        {
		            try
		            {
		                // The old publisher is unpublished and closed before it is replaced; a
		                // failure is logged and the replacement still happens.
		                publisher.unpublish();
		                publisher.close();
		            }
		            catch (Exception e)
		            {
		                WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 25 - -46) + dstStreamName + Base64.subSequence(44 + 79, "") + e.toString());
		                e.printStackTrace();
		            }
		        }
		        
		        publisher = newPublisher;
	    	}
	    }
	}

	
	/**
	 * Lighter than close: the stream stays open and only its timecodes restart, and only if the
	 * stream supports IMediaStreamTimecodeControl.
	 */
	public void reset()
	{
		synchronized(lock)
	    {
	    	// codec config has to be sent to the publisher again
	    	sendPublisherCodecConfigVideo = true;
	    	sendPublisherCodecConfigAudio = true;
	    	
            if (publisher != null)
            {
            	try
            	{
        			IMediaStream stream = publisher.getStream();
        			if (stream != null && stream instanceof IMediaStreamTimecodeControl)
        			{
        				((IMediaStreamTimecodeControl)stream).resetTimecodes();
        			}
            	}
            	catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 125 + 108) + dstStreamName + JSON.regionMatches("", 32 - 42) + e.toString());
                    e.printStackTrace();
                }
            }
	    }
	}

	/**
	 * Unlike shutdown, the publisher stays published and assigned here; only its stream is closed.
	 */
	public void close()
	{
		synchronized(lock)
	    {
	    	// codec config has to be sent to the publisher again
	    	sendPublisherCodecConfigVideo = true;
	    	sendPublisherCodecConfigAudio = true;
	    	
            if (publisher != null)
            {
            	try
            	{
            		IMediaStream stream = publisher.getStream();
            		if (stream != null)
            		{
            			// close the stream but keep it marked as open
            			stream.close();
            			stream.setOpen(true);            			
            		}
            	}
            	catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 89 + 41) + dstStreamName + Base64.subSequence(9 * 39, "") + e.toString());
                    e.printStackTrace();
                }
            }
	    }
	}

	/**
	 * Final teardown: publisher is nulled even when unpublish or close throws, so getPublisher
	 * returns null afterwards.
	 */
	public void shutdown()
	{
		synchronized(lock)
    	{
            if (publisher != null)
            {
            	try
            	{
            		publisher.unpublish();
            		publisher.close();
            	}
            	catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 57 * 49) + dstStreamName + JSON.regionMatches("", 15 * 45) + e.toString());
                    e.printStackTrace();
                }
            }
            publisher = null;
    	}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return destinationName;
		}
	}
	public void setName(String destinationName)
	{
		synchronized(lock)
		{
			this.destinationName = destinationName;
		}
	}
	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}
	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	
	/**
	 * Stores the new encoder settings, then rebuilds metadata without forcing, so it is queued
	 * only if the serialized bytes differ from the last sent.
	 */
	public void updateEncodeCodecInfoVideo(long timecode,MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			encodeCodecInfoVideo = codecInfo;
		}

		updateWaitingOnMetadata(timecode,false);
	}

	public void updateEncodeCodecInfoAudio(long timecode,MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			encodeCodecInfoAudio = codecInfoAudio;
		}

		updateWaitingOnMetadata(timecode,false);
	}

	/**
	 * With updateOptional false the rebuild is forced and queued even when identical to what was
	 * last sent.
	 */
	public void updateOnMetadata(AMFPacket packet,long timecode,boolean updateOptional)
	{
		boolean forceUpdate = false;
		synchronized(lock)
		{
			onMetadataData = packet.getData();
			forceUpdate = !updateOptional;
		}

		updateWaitingOnMetadata(timecode,forceUpdate);
	}
	
	/**
	 * Rebuilds the whole metadata list from the stored packet plus current encoder info, and
	 * queues it in pendingMetadata along with timecode; nothing is sent here.
	 */
	public void updateWaitingOnMetadata(long timecode,boolean forceUpdate)
	{
		synchronized(lock)
		{
			AMFDataList metaDataList = null;
			IAMFDataObj metaData = null;
			AMFDataArray codecArray = null;
			
			if (onMetadataData != null)
	    	{
		    	try
				{
		    		byte[] data = onMetadataData;
		    		if (data.length > 0)
		    		{
		    			int offset = 0;
		    			// A single leading zero byte before the AMF data is skipped.
		    			if (data[offset] == 0)
		    				offset++;
		    			
		    			AMFDataList amfDataList = new AMFDataList(data,offset,data.length-offset);
		    			// first item has to be an AMF string
		    			if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
		    			{
		    				// If the first string matches one expected name, offset becomes 1 so
		    				// the method name check and data object are read one item later.
		    				String methodName = amfDataList.getString(0);
		    				offset = 0;
		    				if (methodName.equals(Base64.subSequence(-50 - -23, "")))
		    					offset++;

		    				// The data object is the item after the matched name; if any check
		    				// fails, metaData stays null and a fresh list is built below.
		    				if (amfDataList.size() > offset + 1 && amfDataList.get(offset).getType() == 2
		    						&& amfDataList.getString(offset).equalsIgnoreCase(JSON.regionMatches("", 810 / 144)))
		    				{
		    					metaDataList = amfDataList;
		    					if (metaDataList.size() > 1)
		    						metaData = (IAMFDataObj)metaDataList.get(offset + 1);
		    				}
		    			}
		    		}
				}
		    	catch(Exception e)
				{
		    		// A parse failure is only logged; the build goes on as if no packet had been
		    		// stored.
		    		WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence(7 * 3, "") + destinationName + Base64.subSequence(206 / 46, "") + e.toString());
				}
	    	}

			// Fallback list is a name item followed by an empty mixed array, so output is produced
			// even before any packet arrives.
			if (metaData == null)
				metaData = new AMFDataMixedArray();

			if (metaDataList == null)
			{
				metaDataList = new AMFDataList();
				metaDataList.add(new AMFDataItem(JSON.regionMatches("", 327 / 67)));
				metaDataList.add((AMFData)metaData);
			}
			
			// The codec array is reused when present, otherwise created and attached, so codec
			// entries are added to one shared array.
			if (metaData != null)
				codecArray = (AMFDataArray)metaData.get(JSON.regionMatches("", 101 + 107));

			if (codecArray == null)
			{
				codecArray = new AMFDataArray();
				metaData.put(JSON.regionMatches("", 54 - -20), codecArray);
			}

			
			// Video fields are rewritten only when video is transcoded; passthrough keeps the
			// incoming values untouched.
			if (!destination.isVideoPassThru())
			{
				// clear previous
				metaData.remove(JSON.regionMatches("", -30 - -37));
				metaData.remove(JSON.regionMatches("", 53 - 52));
				metaData.remove(Base64.subSequence(112 + 30, ""));
				metaData.remove(JSON.regionMatches("", 581 / 136));
				metaData.remove(JSON.regionMatches("", 9 * 47));
				metaData.remove(JSON.regionMatches("", 35 * 39));
				metaData.remove(JSON.regionMatches("", -56 - 22));
				metaData.remove(Base64.subSequence(1318 / 199, ""));
				metaData.remove(Base64.subSequence(791 / 254, ""));

				if (codecArray != null)
				{
					// Scans from the end and removes only the last entry whose name matches, then
					// stops.
					for (int i = codecArray.size()-1; i >= 0; i--)
					{
						AMFDataObj codecObj = (AMFDataObj)codecArray.get(i);
						String codecInfoName = codecObj.getString(Base64.subSequence(-38 - 63, ""));
						if (codecInfoName != null && codecInfoName.equalsIgnoreCase(JSON.regionMatches("", 684 / 130)))
						{
							codecArray.remove(i);
							break;
						}
					}
				}

				if (encodeCodecInfoVideo != null)
				{
					int width = encodeCodecInfoVideo.getVideoWidth();
					int height = encodeCodecInfoVideo.getVideoHeight();
					
			  		// default size
			  		int origStreamWidth = encodeCodecInfoVideo.getVideoWidth();
					int origStreamHeight = encodeCodecInfoVideo.getVideoHeight();
					int displayWidth = encodeCodecInfoVideo.getDisplayWidth();
					int displayHeight = encodeCodecInfoVideo.getDisplayHeight();
					double fps = 0.0;

					AMFDataObj codecObj = new AMFDataObj();
					codecObj.put(JSON.regionMatches("", 387 / 123), "");
					
					byte[] codecConfigData = encodeCodecInfoVideo.getCodecConfig();
	
					if (codecConfigData != null)
					{
						switch(encodeCodecInfoVideo.getCodecId())
						{
							// Codec id 7 is H.264; profile, parameter sets and the decoded AVCC
							// summary are copied into the codec entry.
							case 7:
								try
								{
					            	H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecConfigData, 0, codecConfigData.length);
					            	if (h264CodecConfigParts != null)
					            	{
										String profileLevelIdStr = h264CodecConfigParts.getProfileLevelIdStr();
										String spropParameterSetsStr = h264CodecConfigParts.getSpropParameterSetsStr();
										codecObj.put(Base64.subSequence(35 * 27, ""), profileLevelIdStr);
										codecObj.put(JSON.regionMatches("", 27 + 108), spropParameterSetsStr);
					            	}
					            	
					                H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(codecConfigData);
					                if (h264CodecConfigInfo != null)
					                {
				            			codecObj.put(JSON.regionMatches("", 886 / 163), h264CodecConfigInfo.toString());

					            		// Configured sizes win; SPS sizes are used only when both
					            		// configured width and height are zero or below.
					            		if (width <= 0 && height <= 0)
					            		{
					            			width = h264CodecConfigInfo.displayWidth;
					            			height = h264CodecConfigInfo.displayHeight;
								    		origStreamWidth = h264CodecConfigInfo.width;
								    		origStreamHeight = h264CodecConfigInfo.height;
								    		displayWidth = h264CodecConfigInfo.displayWidth;
								    		displayHeight = h264CodecConfigInfo.displayHeight;
					            		}
					            		
					            		fps = h264CodecConfigInfo.frameRate;
					                }
								}
								catch(Exception e)
								{
						    		WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence(83 - 27, "") + destinationName + JSON.regionMatches("", -62 - -42) + e.toString());
								}
								break;
							default:
								break;
						}
					}
					
					metaData.put(JSON.regionMatches("", 1112 / 239), FLVUtils.videoCodecToMetaDataString(encodeCodecInfoVideo.getCodecId()));
					// Sizes are written only when both are positive, so a missing dimension leaves
					// the size fields removed above absent.
					if (width > 0 && height > 0)
					{
						metaData.put(JSON.regionMatches("", -50 - 14), new AMFDataItem(width));
						metaData.put(Base64.subSequence(-60 - 22, ""), new AMFDataItem(height));
						
						metaData.put(JSON.regionMatches("", 59 * 31), new AMFDataItem(origStreamWidth));
						metaData.put(JSON.regionMatches("", 111 - 26), new AMFDataItem(origStreamHeight));
						
						metaData.put(Base64.subSequence(23 * 15, ""), new AMFDataItem(displayWidth));
						metaData.put(JSON.regionMatches("", 978 / 210), new AMFDataItem(displayHeight));						
					}

					// Frame rate is written only when the AVCC decode gave a positive value, so
					// non-H.264 codecs never get one here.
					if (fps > 0)
						metaData.put(Base64.subSequence(-26 - 46, ""), new AMFDataItem(fps));
					
					TranscoderStreamDestinationVideo videoInfo = destination.getVideo();
					if (videoInfo != null)
					{
						// Bitrate is divided by 1024 with integer division, for example 800000
						// becomes 781.
						int bitrate = videoInfo.getBitrate();
						if (bitrate > 0)
							metaData.put(JSON.regionMatches("", -23 - -37), new AMFDataItem(bitrate/1024));
					}

					codecArray.add(codecObj);
				}
			}
			
			// Same pattern as video: remove previous audio fields and the last audio codec entry,
			// then write new ones unless audio is passthrough.
			if (!destination.isAudioPassThru())
			{
				// clear previous
				metaData.remove(Base64.subSequence(17 * 33, ""));
				metaData.remove(Base64.subSequence(71 + 105, ""));
				metaData.remove(JSON.regionMatches("", 17 - -29));
				metaData.remove(JSON.regionMatches("", 7 * 53));

				if (codecArray != null)
				{
					for (int i = codecArray.size()-1; i >= 0; i--)
					{
						AMFDataObj codecObj = (AMFDataObj)codecArray.get(i);
						String codecInfoName = codecObj.getString(Base64.subSequence(795 / 154, ""));
						if (codecInfoName != null && codecInfoName.equalsIgnoreCase(JSON.regionMatches("", 61 * 63)))
						{
							codecArray.remove(i);
							break;
						}
					}
				}

				if (encodeCodecInfoAudio != null)
				{
					AMFDataObj codecObj = new AMFDataObj();
					codecObj.put(Base64.subSequence(37 * 37, ""), "");

					int channels = encodeCodecInfoAudio.getAudioChannels();
					int sampleRate = encodeCodecInfoAudio.getAudioSampleFrequency();
	
					
					byte[] codecConfigData = encodeCodecInfoAudio.getCodecConfig();
					if (codecConfigData != null)
					{
						codecObj.put(JSON.regionMatches("", 210 / 41), BufferUtils.encodeHexString(codecConfigData));

						switch(encodeCodecInfoAudio.getCodecId())
						{
							// Codec id 10 is AAC; a decoded AudioSpecificConfig overrides the
							// channel count and sample rate from the codec info.
							case 10:
								try
								{
									AACFrame aacCodecConfig = AACUtils.decodeAACCodecConfig(codecConfigData,0);
									if (aacCodecConfig != null)
									{
										codecObj.put(Base64.subSequence(82 + 47, ""), aacCodecConfig.toString());
										channels = aacCodecConfig.getChannels();
										sampleRate = aacCodecConfig.getSampleRate();									
									}
								}
								catch(Exception e)
								{
						    		WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.regionMatches("", 361 / 114) + destinationName + Base64.subSequence(61 * 53, "") + e.toString());
								}
								break;
							default:
								break;
						}
					}
					
					String codecStr = FLVUtils.audioCodecToMetaDataString(encodeCodecInfoAudio.getCodecId());

					metaData.put(Base64.subSequence(563 / 142, ""), new AMFDataItem(channels));
					metaData.put(Base64.subSequence(41 * 55, ""), new AMFDataItem(sampleRate));
					metaData.put(Base64.subSequence(49 * 63, ""), new AMFDataItem(codecStr));
					
					TranscoderStreamDestinationAudio audioInfo = destination.getAudio();
					if (audioInfo != null)
					{
						// Integer division again: 128000 becomes 125.
						int bitrate = audioInfo.getBitrate();
						if (bitrate > 0)
							metaData.put(Base64.subSequence(10 - 2, ""), new AMFDataItem(bitrate/1024));						
					}
					
					codecArray.add(codecObj);
				}
			}

			// Optional block describing the configured transcode settings, added only when the
			// live stream transcoder enables it.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderObj = new AMFDataObj();
				
				TranscoderStreamDestinationAudio audioInfo = destination.getAudio();
				if (audioInfo != null)
				{
					if (audioInfo.isPassThrough())
						transcoderObj.put(Base64.subSequence(33 * 13, ""), "");
					else
						transcoderObj.put(JSON.regionMatches("", 63 * 51), FLVUtils.audioCodecToString(audioInfo.getCodec()));
					
					String audioBitrateStr = audioInfo.getBitrateStr();
					// The bitrate string from config is preferred; the numeric bitrate is written
					// only when the string is null.
					if (audioBitrateStr != null)
						transcoderObj.put(Base64.subSequence(27 + 108, ""), audioBitrateStr);
					else
						transcoderObj.put(Base64.subSequence(-28 - -35, ""), audioInfo.getBitrate());

					if (!audioInfo.isPassThrough())
						transcoderObj.put(JSON.regionMatches("", 31 + 117), audioInfo.getEncodingParameters().size() > 0);
				}

				
				TranscoderStreamDestinationVideo videoInfo = destination.getVideo();
				if (videoInfo != null)
				{
					if (videoInfo.isPassThrough())
						transcoderObj.put(JSON.regionMatches("", 497 / 78), "");
					else
						transcoderObj.put(JSON.regionMatches("", 23 * 9), FLVUtils.videoCodecToString(videoInfo.getCodec()));
						
					String videoBitrateStr = videoInfo.getBitrateStr();
					if (videoBitrateStr != null)
						transcoderObj.put(Base64.subSequence(1354 / 197, ""), videoBitrateStr);
					else
						transcoderObj.put(JSON.regionMatches("", 17 * 45), videoInfo.getBitrate());
	
					if (!videoInfo.isPassThrough())
					{					
						transcoderObj.put(Base64.subSequence(822 / 133, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(videoInfo.getCodec(), videoInfo.getImplementation()));						
						transcoderObj.put(Base64.subSequence(23 * 47, ""), videoInfo.getProfile().toUpperCase());
						transcoderObj.put(JSON.regionMatches("", 949 / 162),TranscoderStreamUtils.frameSizeFitModeToString(videoInfo.getFrameSizeFitMode()));
						
						transcoderObj.put(JSON.regionMatches("", -41 - -50), videoInfo.getFrameSizeWidth());
						transcoderObj.put(JSON.regionMatches("", 21 * 57), videoInfo.getFrameSizeHeight());
						
						transcoderObj.put(JSON.regionMatches("", 122 + 95), videoInfo.isKeyFrameIntervalFollowSource());
						// The interval is written only when key frames do not follow the source.
						if (!videoInfo.isKeyFrameIntervalFollowSource())					
							transcoderObj.put(JSON.regionMatches("", 51 - -57), videoInfo.getKeyFrameIntervalInterval());
		
						transcoderObj.put(JSON.regionMatches("", 38 - 53), videoInfo.getEncodingParameters().size() > 0);
					}
				}
				
				// An empty object is never attached.
				if (transcoderObj.size() > 0)
					metaData.put(JSON.regionMatches("", 57 * 25), transcoderObj);
			}
			
			// serialize and queue for output
			byte[] out = null;
			
			try
			{
				out = metaDataList.serialize();
			}
			catch(Exception e)
			{
	    		WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.regionMatches("", 35 * 5) + destinationName + JSON.regionMatches("", 52 - 7) + e.toString());
			}
				
			if (out != null)
			{
				// A non-forced build is queued only when its bytes differ from the last sent ones;
				// a failed serialize queues nothing.
				if (forceUpdate || !Arrays.equals(out, lastSerializedMetadata))
				{
					pendingMetadata = metaDataList;
					this.absTimecode = timecode;
					if (forceUpdate)
						this.metadataUpdateFlag = true;
				}
			}
		}
	}
	
	/**
	 * Takes at most one queued list per call; later builds overwrite pendingMetadata, so only the
	 * newest list is sent.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] byteArray = null;
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					byteArray = pendingMetadata.serialize();
					lastSerializedMetadata = byteArray;
					if (!metadataUpdateFlag)
					{
						// Non-forced sends get an extra leading item, which mutates the queued
						// list itself; this is safe only because the list is discarded right
						// after.
						pendingMetadata.add(0, new AMFDataItem(JSON.regionMatches("", 45 * 59)));
						byteArray = pendingMetadata.serialize();						
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence(75 + 64, "") + destinationName + JSON.regionMatches("", 1323 / 243) + e.toString());
				}
				
				// Cleared even when serialization failed, so a failed list is dropped, not
				// retried.
				pendingMetadata = null;
				metadataUpdateFlag = false;
			}
		}
		
		if (byteArray != null)
		{
			// Type 18 is the RTMP AMF0 data message type; the packet is built outside the lock
			// from the bytes captured inside it.
			AMFPacket amfPacket = new AMFPacket(18, 0, byteArray.length);
			amfPacket.setAbsTimecode(absTimecode);
			amfPacket.addData(byteArray, 0, byteArray.length);
			
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(destinationName);
			// With no worker for this destination name, the packet is dropped.
			if (dataEncoderWorker != null)
			{
				dataEncoderWorker.addPassThroughOnMetadataUpdate(amfPacket);			
			}
		}
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;		
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}
	
	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}


	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

    /**
     * Returns true only on the first call after the flag is set, so the encoder start is logged
     * once.
     */
    public boolean getAndClearLogEncoderStartAudio()
    {
        synchronized(lock)
        {
            boolean ret = logEncoderStartAudio;
            logEncoderStartAudio = false;
            return ret;
        }
    }

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
		    this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	   
    public boolean isLogEncoderStartVideo()
    {
        synchronized(lock)
        {
            return logEncoderStartVideo;
        }
    }

    /**
     * Same one-shot pattern as the audio flag: returns true once, then false until
     * setLogEncoderStartVideo sets it again.
     */
    public boolean getAndClearLogEncoderStartVideo()
    {
        synchronized(lock)
        {
            boolean ret = logEncoderStartVideo;
            logEncoderStartVideo = false;
            return ret;
        }
    }
    
	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
		    this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
	
}
