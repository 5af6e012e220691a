/*
 * Queues media packets and control commands from one live stream and delivers them, on a
 * thread-pool thread, to each named live-stream transcoder that the stream currently resolves.
 * Each public enqueue method adds a PacketHolder under lock and hands this runner to the pool only
 * if no pass is already marked running, so one runner has at most one pass scheduled at a time. A
 * pass in run() handles at most maxCycleCount items, then clears the running flag and reschedules
 * itself if items remain, so a busy stream gives its pool thread back between batches. For each
 * transcoder a TranscoderInfo records the first audio and video codec seen and whether a codec
 * config packet still has to be sent before media. A codec change or a reset command clears that
 * record and resets the transcoder.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Values for PacketHolder.kind; run() picks its branch from these, and any other value is
	 * ignored.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;	
	public static final int COMMAND_SHUTDOWN = 5;
	

	private ThreadPool threadPool = null;
	/**
	 * Stored as given; run() uses only transcoderNames and asks the stream for each transcoder by
	 * name.
	 */
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	/**
	 * Per-transcoder state, created lazily and read or written only inside run(), so it is not
	 * guarded by lock.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO queue guarded by lock; producers append and run() removes from index 0.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();

	/**
	 * True from the moment a pass is handed to the pool until that pass finishes; read and written
	 * only under lock.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Each loop pass increments the count before checking it, so with 20 the 21st pass ends the
	 * batch and at most 20 items are handled per scheduling.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;

	/**
	 * Snapshot of the transcoder names that run() iterates for every queued item.
	 */
	private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Copies the key set so later iteration in run() does not walk the map itself; a null map
	 * throws here.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		this.transcoders = transcoders;
		this.transcoderNames.clear();
		this.transcoderNames.addAll(transcoders.keySet());
	}

	/**
	 * Queues a reset command; like the other enqueue methods it starts a pass only when none is
	 * running, and a running pass picks the new item up in its own loop.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}

	}

	/**
	 * The timecode and isSDP flag travel with the packet and are handed unchanged to each
	 * transcoder's handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket amfPacket, long absTimecode, boolean isSDP)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(amfPacket, absTimecode, isSDP));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}

	}

	public void handlePacket(AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(amfPacket));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	

	public void close()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called at the end of run() while lock is already held; Java monitors are reentrant, so the
	 * nested synchronized does not block.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			// if there is still work to do, then reschedule.
			if (!running && packetQueue.size() > 0)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		int processCount = 0;
		boolean doneProcessing = false;
		stream.getName();
		stream.getStreams();
		
		do
		{
			try
			{
				PacketHolder packetHolder = null;
				
				int packetQueueSize = 0;
				int nextIndex = 0;
				// Only the removal happens under lock; transcoder work runs outside it, so
				// producers are not blocked while transcoders handle a packet.
				synchronized (lock)
				{
					processCount++;
					
					// The cycle limit is checked before the queue, so a pass that hits the limit
					// leaves the remaining items for the rescheduled pass.
					if (processCount > maxCycleCount)
						doneProcessing = true;
					else if (packetQueue.size() > 0)
					{
						packetQueueSize = packetQueue.size();
						
						packetHolder = packetQueue.remove(nextIndex);
					}
					else
						doneProcessing = true;
				}
				
				// if we have a real packet then process
				if (packetHolder != null)
				{
					for(String liveStreamTranscoderName : transcoderNames)
					{
						ILiveStreamTranscoder transcoder = stream.getLiveStreamTranscoder(liveStreamTranscoderName);
						
						// Names the stream no longer resolves are skipped and get no
						// TranscoderInfo.
						if (transcoder == null)
							continue;

						TranscoderInfo transcoderInfo = transcoderInfos.get(liveStreamTranscoderName);
						if (transcoderInfo == null)
						{
							transcoderInfo = new TranscoderInfo();
							transcoderInfos.put(liveStreamTranscoderName, transcoderInfo);
						}
	
						// The first non-empty audio (type 8) or video (type 9) packet fixes the
						// codec id; a later packet whose id differs triggers resetTranscoder,
						// which also re-arms both pending flags so config is sent again before
						// this packet.
						if (packetHolder.kind == COMMAND_PACKET)
						{
							boolean codecChanged = false;
							int packetType = packetHolder.amfPacket.getType();
							if(packetType == 8) // audio packet
							{
								if(packetHolder.amfPacket.getSize() > 0)
								{
									int codecId = FLVUtils.getAudioCodec(packetHolder.amfPacket);
									if(transcoderInfo.audioCodec < 0)
										transcoderInfo.audioCodec = codecId;
									else if(transcoderInfo.audioCodec != codecId)
										codecChanged = true;
								}
							}
							else if(packetType == 9) // video packet
							{
								if(packetHolder.amfPacket.getSize() > 0)
								{
									int codecId = FLVUtils.getVideoCodec(packetHolder.amfPacket);
									if(transcoderInfo.videoCodec < 0)
										transcoderInfo.videoCodec = codecId;
									else if(transcoderInfo.videoCodec != codecId)
										codecChanged = true;
								}
							}
							
							if(codecChanged)
							{
								resetTranscoder(transcoder, transcoderInfo);
							}										
							
							AMFPacket codecConfigPacket = null;
							
							// handle codec config packets
							if(transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
							{
								if(transcoderInfo.audioConfigPending && packetType == 8)
								{
									transcoderInfo.audioConfigPending = false;
									if(packetHolder.amfPacket.getSize() <= 0)
									{
										transcoderInfo.audioConfigPending = true;
									}
									else if(FLVUtils.getAudioCodec(packetHolder.amfPacket) == 10) // AAC
									{
										if(!FLVUtils.isAudioCodecConfig(packetHolder.amfPacket))	// if we don't already have codec config packet, then get it from the stream
										{
											codecConfigPacket = stream.getAudioCodecConfigPacket(packetHolder.amfPacket.getAbsTimecode());
											if(codecConfigPacket == null)
												transcoderInfo.audioConfigPending = true;
										}
									}
								}
								else if(transcoderInfo.videoConfigPending && packetType == 9)
								{
									transcoderInfo.videoConfigPending = false;
									if(packetHolder.amfPacket.getSize() <= 0)
									{
										transcoderInfo.videoConfigPending = true;
									}
									else if(FLVUtils.getVideoCodec(packetHolder.amfPacket) == 7) // H.264
									{
										if(!FLVUtils.isVideoCodecConfig(packetHolder.amfPacket))	// if we don't already have codec config packet, then get it from the stream
										{
											codecConfigPacket = stream.getVideoCodecConfigPacket(packetHolder.amfPacket.getAbsTimecode());
											
											if(codecConfigPacket == null)
												transcoderInfo.videoConfigPending = true;
										}
									}
								}
							}
					
							LicenseHolder licenseHolder = transcoder.getLicenseHolder();								
							if (codecConfigPacket != null)
							{
								// Builds a separate packet from the stored config so its timecode
								// can be set to the current packet's without touching the stored
								// one.
								AMFPacket configPacket = new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
								configPacket.setAbsTimecode(packetHolder.amfPacket.getAbsTimecode());
								configPacket.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());
								// Transcoder calls are gated on a valid license; without one the
								// packet is dropped, but codec tracking above still updates.
								if(licenseHolder != null && licenseHolder.isValid())
									transcoder.handlePacket(stream, configPacket);
							}

							if(licenseHolder != null && licenseHolder.isValid())
								transcoder.handlePacket(stream, packetHolder.amfPacket);
						}
						else if (packetHolder.kind == COMMAND_ONMETADATA)
						{
							LicenseHolder licenseHolder = transcoder.getLicenseHolder();								
							if(licenseHolder != null && licenseHolder.isValid())
								transcoder.handleOnMetadata(stream, packetHolder.amfPacket, packetHolder.timecode, packetHolder.isSDP);
						}
						else if (packetHolder.kind == COMMAND_RESETSTREAM)
						{
							resetTranscoder(transcoder, transcoderInfo);
						}
						else if (packetHolder.kind == COMMAND_CLOSE)
						{
							// Resetting the info first means a reused transcoder gets config
							// packets again; an exception is logged and the loop moves on to the
							// next transcoder.
							try
							{
								transcoderInfo.reset();
								LicenseHolder licenseHolder = transcoder.getLicenseHolder();								
								if(licenseHolder != null && licenseHolder.isValid())
									transcoder.close(stream);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.subSequence(91 + 38, "") + e.toString());
							}
						}
						else if (packetHolder.kind == COMMAND_SHUTDOWN)
						{
							// As for close, but the transcoder is shut down and the application
							// instance is notified of its destruction, both only when the license
							// is valid.
							try
							{
								transcoderInfo.reset();
								LicenseHolder licenseHolder = transcoder.getLicenseHolder();								
								if(licenseHolder != null && licenseHolder.isValid())
								{
									transcoder.shutdown(stream);
									stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, stream);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.regionMatches("", 17 * 13) + e.toString());
							}
							{
								LicenseHolder lh = transcoder.getLicenseHolder();
								if(lh != null)
								{
									try
									{
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();
										int contextType = 1;
										BigInteger lv11 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(21 * 61, ""));
										BigInteger lv12 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 590 / 112));
										
										byte[] lv11b = lv11.toByteArray();
										byte[] lv12b = lv12.toByteArray();
										
										byte[] lc1 = new byte[ModuleConnect.lc.length];
										
										System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
										for(int i = 0; i < lc1.length; i++)
										{		
											lc1[i] = (byte)(lc1[i] ^ lv11b[(i+11) % lv11b.length]);
										}
										
										synchronized(Server.getInstance().getLicenseCounter(contextType))
										{
											((ApplicationInstance)appInstance).getLicenseCounter(contextType).disconnect(lh, lc1);
										}
										
										byte[] lc2 = new byte[ModuleConnect.lc.length];
										
										System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
										int i = 0;
										int length = ModuleConnect.lc.length;
										while(i < length)
										{
											byte b1 = lc2[i];
											lc2[i] = (byte)(lc2[i] ^ lv11b[(i+11) % lv11b.length]);
											byte b2 = lc2[i];
											lc2[i] = (byte)(lc2[i] ^ lv12b[(i+8) % lv12b.length]);
											byte b3 = lc2[i];
											if(lc1[i] != lc2[i])
											{
												WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 5 + 97)+i+JSON.regionMatches("", 37 * 5)+lc1[i]+JSON.regionMatches("", 553 / 94)+lc2[i]+Base64.subSequence(41 * 25, "")+b1+""+b2+""+b3+""+Base64.subSequence(73 + 28, "")+lv11b.length+""+lv12b.length+JSON.regionMatches("", 45 * 51)+lc1.length+""+ModuleConnect.lc.length+""+lc2.length+"");
												System.exit(1);
											}
											i++;
										}
									}
									catch(Exception e) {
									}
								}
							}

							try
							{
								BigInteger lv11 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 232 / 67));
								BigInteger lv12 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 236 / 35));
								
								byte[] lv11b = lv11.toByteArray();
								byte[] lv12b = lv12.toByteArray();
								
								byte[] lc1 = new byte[ModuleConnect.lc.length];
								
								System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
								for(int i = 0; i < lc1.length; i++)
								{		
									lc1[i] = (byte)(lc1[i] ^ lv11b[(i+11) % lv11b.length]);
								}
								Server.getInstance().unregisterLiveStreamTranscoder(transcoder, lc1);
								
								if(lc1 != null)
								{
									byte[] lc2 = new byte[ModuleConnect.lc.length];
									
									System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);								
									for(int i = 0; i < lc2.length; i++)
									{		
										lc2[i] = (byte)(lc2[i] ^ lv11b[(i+11) % lv11b.length]);
										lc2[i] = (byte)(lc2[i] ^ lv12b[(i+13) % lv12b.length]);								
										if(lc2[i] != lc1[i])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.subSequence(823 / 193, "")+lc1[i]+""+lc2[i]);
											System.exit(1);
										}
									}
								}
							}
							catch(Exception e) {
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.subSequence(1134 / 216, "") + e.toString());
			}

		} while (doneProcessing == false);

		// Clearing running and checking the queue under the same lock closes the gap where an item
		// queued after the last poll, while running was still true, would otherwise wait until the
		// next enqueue.
		synchronized (lock)
		{
			running = false;
			scheduleIfPending();
		}

	}

	/**
	 * Clears the tracked codecs and re-arms both config flags, then asks the transcoder to reset
	 * only if its license is valid.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder transcoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		LicenseHolder licenseHolder = transcoder.getLicenseHolder();		
		if(licenseHolder != null && licenseHolder.isValid())
			transcoder.resetStream(stream);
	}

	/**
	 * One queued item: a packet, a metadata packet with timecode and SDP flag, or a bare command;
	 * the constructor used sets kind.
	 */
	class PacketHolder
	{
		AMFPacket amfPacket = null;
		long timecode = 0;
		boolean isSDP = false;
		int kind = COMMAND_PACKET;

		public PacketHolder(int kind)
		{
			this.kind = kind;
		}

		public PacketHolder(AMFPacket amfPacket)
		{
			this.amfPacket = amfPacket;
			this.kind = COMMAND_PACKET;
		}

		public PacketHolder(AMFPacket amfPacket, long timecode, boolean isSDP)
		{
			this.amfPacket = amfPacket;
			this.timecode = timecode;
			this.isSDP = isSDP;
			this.kind = COMMAND_ONMETADATA;
		}
	}

	/**
	 * Codec ids of -1 mean no non-empty packet of that type has been seen since creation or the
	 * last reset.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
}
