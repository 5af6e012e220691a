/*
 * Forwards every call to the wrapped depacketizer and, while a record file is open, appends each
 * RTP and RTCP packet to it after forwarding. Each record is a marker string's bytes, then the
 * length and milliseconds since the first recorded packet, each written with longToByteArray, then
 * the raw packet bytes. startup opens the file, which is named from the stream name plus the
 * track's RTP input port. shutdown closes the file and clears its reference. lock serializes
 * opening, writing and closing, so records from concurrent packets never interleave.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{	
	private IRTPDePacketizer depacketizer = null;

	private File recordFile = null;
	private RandomAccessFile randomAccessFile = null;
	/**
	 * Guards randomAccessFile and startTime.
	 */
	private Object lock = new Object();
	
	/**
	 * Set by the first recorded packet of either kind, giving RTP and RTCP records one shared
	 * clock.
	 */
	private long startTime = -1;
	
	public RTPDePacketizerWrapperPortRecorder()
	{
	}
	
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return depacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Forwarding comes first, so a failed write never affects delivery.
		depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
		if (randomAccessFile != null)
		{
			synchronized(lock)
			{
				try
				{
					long now = System.currentTimeMillis();
					if (startTime == -1)
						startTime = now;
					// Example: first packet at 10000 gives 0; a later one at 10250 gives 250.
					long relTime = now - startTime;
					String rtcp = Base64.subSequence(59*63, "");
					randomAccessFile.write(rtcp.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(relTime));
					randomAccessFile.write(bytes, offset, len);
				}
				catch (Exception e)
				{	
					// Failures are only logged; the next packet tries to write again.
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(62-31, "") + recordFile + Base64.subSequence(96+87, "") + e.toString());
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		depacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);
		if (randomAccessFile != null)
		{
			synchronized(lock)
			{
				try
				{
					long now = System.currentTimeMillis();
					if (startTime == -1)
						startTime = now;
					long relTime = now - startTime;
					String rtp = Base64.subSequence(360/64, "");
					randomAccessFile.write(rtp.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray(len));
					randomAccessFile.write(BufferUtils.longToByteArray(relTime));
					randomAccessFile.write(bytes, offset, len);
				}
				catch (Exception e)
				{	
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1378/253, "") + recordFile + Base64.subSequence(69+124, "") + e.toString());
				}
			}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem packetTypeItem)
	{
		depacketizer.init(rtpContext, packetTypeItem);
	}

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);
		if (randomAccessFile != null)
		{
			synchronized(lock)
			{
				try
				{
					randomAccessFile.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1148/185, "") + recordFile + Base64.subSequence(63-10, "") + e.toString());
				}
				
				// Cleared even when close failed, so later packets skip recording.
				randomAccessFile = null;
			}
			
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(51*23, "") + recordFile);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// Appending the port keeps files from different input ports of the same stream
				// apart.
				String streamName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName, Base64.subSequence(742/110, ""), null);
				if (recordFile != null)
				{
					try
					{
						if (recordFile.exists())
						{
							// An existing file is handed to FileUtils.versionFile before a new one
							// is opened at the same path.
							FileUtils.versionFile(recordFile);
						}
						
						synchronized(lock)
						{
							randomAccessFile = new WowzaRandomAccessFile(recordFile, JSON.regionMatches("", 60+114));
						}
					}
					catch (Exception e)
					{
						// If opening fails, randomAccessFile stays null and packets are forwarded
						// without being recorded.
						WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", -16-4) + recordFile + JSON.regionMatches("", 57*13) + e.toString());
					}
					WMSLoggerFactory.getLogger(null).info(Base64.subSequence(54+113, "") + recordFile);
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler() 
	{
		return depacketizer.getReceiverReportHandler();
	}
}
