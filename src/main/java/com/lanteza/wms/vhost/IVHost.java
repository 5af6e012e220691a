package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
    public static final String VHOST_DEFAULT = "_defaultVHost_";
    
    public static final int LICENSECOUNTER_PUBLISHER = 0;
    public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
    public static final int LICENSECOUNTER_TRANSCODE_ENCODE    = 2;
    public static final int LICENSECOUNTER_NDVR    = 3;
    public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
    public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
    public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
    public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
    public static final int LICENSECOUNTER_PUBLISHERTRANSCODER    = 8;
    public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
    public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
    public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
    public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING    = 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES    = 13;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO    = 14;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO    = 15;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO    = 16;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO    = 17;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO    = 18;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO    = 19;
	
    public static final int LICENSECOUNTER_TOTAL = 20;
    
    public static final int COUNTER_RTMP=0;
    public static final int COUNTER_RTP=1;
    public static final int COUNTER_HTTPCUPERTINO=2;
    public static final int COUNTER_HTTPSMOOTH=3;
    public static final int COUNTER_HTTPSANJOSE=4;
    public static final int COUNTER_HTTPWEBM=5;
    public static final int COUNTER_HTTPMPEGDASH=6;
    public static final int COUNTER_HTTPDVRCHUNKS=7;
    public static final int COUNTER_TOTAL=8;
    
    public static final int CODEC_VIDEO_UNKNOWN = -1;
    public static final int CODEC_VIDEO_SPARK = 2;
    public static final int CODEC_VIDEO_SCREEN = 3;
    public static final int CODEC_VIDEO_VP6 = 4;
    public static final int CODEC_VIDEO_VP6A = 5;
    public static final int CODEC_VIDEO_SCREEN2 = 6;
    public static final int CODEC_VIDEO_H264 = 7;
    public static final int CODEC_VIDEO_VP8 = 8;
    public static final int CODEC_VIDEO_H263 = 9;
    public static final int CODEC_VIDEO_MPEG4 = 10;
    public static final int CODEC_VIDEO_MPEG2 = 11;

    public static final int CODEC_AUDIO_UNKNOWN = -1;
    public static final int CODEC_AUDIO_PCM_BE = 0;
    public static final int CODEC_AUDIO_PCM_SWF = 1;
    public static final int CODEC_AUDIO_AC3 = 1;
    public static final int CODEC_AUDIO_MP3 = 2;
    public static final int CODEC_AUDIO_PCM_LE = 3;
    public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
    public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
    public static final int CODEC_AUDIO_NELLYMOSER = 6;
    public static final int CODEC_AUDIO_G711_ALAW = 7;
    public static final int CODEC_AUDIO_G711_MULAW = 8;
    public static final int CODEC_AUDIO_RESERVED = 9;
    public static final int CODEC_AUDIO_VORBIS = 9;
    public static final int CODEC_AUDIO_AAC = 10;
    public static final int CODEC_AUDIO_SPEEX = 11;
    public static final int CODEC_AUDIO_MP3_8 = 15;

    public static final int CODEC_STREAM_UNKNOWN = -1;
    public static final int CODEC_STREAM_MP2T = 0;

    public static final int FILEFORMAT_UNKNOWN = -1;
    public static final int FILEFORMAT_FLV = 1;
    public static final int FILEFORMAT_MP4 = 2;

    // List of data received from clients that can be handled
    public static final byte CONTENTTYPE_UKNOWN = 0x00;
    public static final byte CONTENTTYPE_SETCHUNKSIZE = 0x01;
    public static final byte CONTENTTYPE_WATCHDOG = 0x03;
    public static final byte CONTENTTYPE_BUFFERSIZE = 0x04;
    public static final byte CONTENTTYPE_ACKBANDWIDTH = 0x05;
    public static final byte CONTENTTYPE_SETBANDWIDTH = 0x06;
    public static final byte CONTENTTYPE_AUDIO = 0x08;
    public static final byte CONTENTTYPE_VIDEO = 0x09;

    public static final byte CONTENTTYPE_DATA     = 0x12;
    public static final byte CONTENTTYPE_DATA0    = 0x12;
    public static final byte CONTENTTYPE_DATA3    = 0x0F;

    public static final byte CONTENTTYPE_SHAREDOBJECTS     = 0x13;
    public static final byte CONTENTTYPE_SHAREDOBJECTS0    = 0x13;
    public static final byte CONTENTTYPE_SHAREDOBJECTS3    = 0x10;

    public static final byte CONTENTTYPE_FUNCTION     = 0x14;
    public static final byte CONTENTTYPE_FUNCTION0    = 0x14;
    public static final byte CONTENTTYPE_MEDIACHUNK     = 0x16;
    public static final byte CONTENTTYPE_FUNCTION3    = 0x11;

    public static final byte CONTENTTYPE_PLAYCALLBACK = 0x7f;

    public static final String ACCEPTORS_ACCEPTOR = "acceptor";
    public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";

    
    /**
     * Called when VHost is being initialized.
     * 
     * @param vhostName VHost name
     */
	public void init(String vhostName);

    /**
     * Called when VHost is being shutdown.
     */
    public void shutdown();

    /**
     * Returns the list of stream types that are supported.
     * 
     * @see com.lanteza.wms.vhost.StreamList
     * @see com.lanteza.wms.vhost.StreamItem
     */
    public StreamList getStreamTypes();

    /**
     * Returns a property string configured in VHost.xml
     * 
     * @param name the name of the property
     * @return the property string if found
     */
    public String getProperty(String name);

    /**
     * Returns the client idle timeout.
     */
    public int getClientTimeout();

    /**
     * Returns the next NetConnection ID.
     */
    public int getNextNetConnectionId();

    /**
     * Returns the client with the specified client ID.
     */
    public IClient getClient(int clientid);

	/**
     * Returns the client with the specified client ID.
     */
    public IClient getClient(int clientid, boolean reparent);

    /**
     * Removes the client with the specified client ID.
     */
    public void removeClient(int clientid);

    /**
     * Kills the client with the specified client ID.
     */
    public void killClient(int clientid);

    /**
     * Kills the RTSP connection with the specified session ID.
     */
    public void killRTSPSession(String sessionId);

    public IApplication getApplication(String appName);

    public boolean isApplicationLoaded(String appName);
    
	/**
     * Returns the home path.
     */
	public String getHomePath();
    
    /**
     * Returns the settings configured in VHost.xml for use in server side modules
     * 
     * @see com.lanteza.wms.application.WMSProperties
     */
    public WMSProperties getProperties();

    /**
     * Returns the core pool size for thread that handle network connection traffic. 
     */
    public int getCoreHandlerPoolSize();
    
	/**
	 * Returns the core pool size for thread that handle transport connection traffic (rtsp, udp clients, etc...). 
	 */
    public int getCoreTransportPoolSize();

    
    /**
     * Sets the core pool size for thread that handle network connection traffic.
     * 
     * @param coreHandlerPoolSize - new network connection pool size
     */
    public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
    
    /**
     * Sets the core pool size thread that handle transport connection traffic (rtsp, udp clients, etc...).
     * 
     * @param coreTransportPoolSize - new transport connection pool size 
     */
    public void setCoreTransportPoolSize(int coreTransportPoolSize);
    
    /**
     * Returns the thread pool size for thread that handler read/write operations to disk.
     */
    public int getFileIOPoolSize();

    /** 
     * Sets the core pool size thread that handle disk read/write operations.
     * 
     * @param fileIOPoolSize - new file IO thread pool size
     */
    public void setFileIOPoolSize(int fileIOPoolSize);

    /**
     * Sets the idle timeout for clients and RTSP connection. When idle timeout is exceeded connection is disconnected. 
     * 
     * @param milliSeconds idle time before client is disconnected.
     */
    public void setClientTimeout(int milliSeconds);

    /**
     * Returns the list of IP address and ports to which the server binds.
     */
    public HostPortList getHostPortsList();
	
	@NoMBean
	public ThreadPool getThreadPool();
    
	@NoMBean
	public ThreadPool getTransportThreadPool();

	@NoMBean
	public ThreadPool getHandlerThreadPool();

    /**
     * Returns the vhost name.
     */
    public String getName();
    
    /**
     * Sets the ip/port of the Admin acceptor.
     * 
     * @param adminListenerHostPort the ip/port to which the Admin acceptor should listen
     */
    public void setAdminInterfaceHostPort(HostPort adminListenerHostPort);

    /**
     * Returns the number of connected clients.
     */
    public int getClientCount();
    
	/**
	 * Returns the ip/port to which the NetConnection acceptor is bound.
	 */
	public HostPortConfig getNetConnectionHostPortConfig();
	
    public int getNetConnectionProcessorCount();
    
    public void setNetConnectionProcessorCount(int processorCount);

    public void addApplicationListener(IApplicationNotify notify);
    
    public void removeApplicationListener(IApplicationNotify notify);
    
    public void addAcceptorListener(IAcceptorNotify notify);
    
    public void removeAcceptorListener(IAcceptorNotify notify);

    public IOScheduler getIOScheduler();
    
    public IOPerformanceCounter getIoPerformanceCounter();

    public IOPerformanceCounter getIoPerformanceCounter(int index);

    public ConnectionCounter getConnectionCounter();

    public ConnectionCounterSimple getConnectionCounter(int protocol);
    
    public String getDateStarted();
    
    public String getTimeRunning();
    
    public double getTimeRunningSeconds();
    
    public int getConnectionLimit();
    
    public MediaReaderList getMediaReaders();
    
    public MediaWriterList getMediaWriters();
    
    public Map getMp3TagMap();
    
    public void updateLoggingDuration();

	public int getApplicationTimeout();
	public void setApplicationTimeout(int value);

	public int getPingTimeout();
	public void setPingTimeout(int value);

	public int getValidationFrequency();
	public void setValidationFrequency(int value);

	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int value);
	
	public int getMaximumPendingReadBytes();
	public void setMaximumPendingReadBytes(int value);
	
	public int getMaximumSetBufferTime();
	public void setMaximumSetBufferTime(int value);
	
	public WMSReadWriteLock getApplicationLock();

    public int getClientIdleFrequency();
	
    public void setClientIdleFrequency(int seconds);

    public int getRTPIdleFrequency();
	
    public void setRTPIdleFrequency(int seconds);

    public int getNetConnectionIdleFrequency();
	
    public void setNetConnectionIdleFrequency(int seconds);

    public int getIdleCheckFrequency();
	
    public void setIdleCheckFrequency(int seconds);
	
    public int getIdleWorkerCount();
    
    public void setIdleWorkerCount(int idleWorkerCount);

    public int getKeepAliveTimeout();
    public void setKeepAliveTimeout(int timeout);

    public void addIdleWorkerListener(IIdleWorkerNotify notify);
	
    public void removeIdleWorkerListener(IIdleWorkerNotify notify);
    
	public MediaCasterSettings getMediaCasterSettings();

    public MediaCasterList getMediaCasterList();

	public List getApplicationNames();
	
	public List getApplicationFolderNames();
	
	public boolean applicationExists(String appName);
	
	public RTPContext getRTPContext();

	public HTTPStreamerContext getHTTPStreamerContext();
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();
	
	public AuthenticationList getAuthenticationList();

	public int getIdleMinimumWaitTime();

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	
	public IdleWorkersUtil getIdleWorkers();
	
	public boolean isShuttingDown();

	public void setShuttingDown(boolean shuttingDown);
	
	public void reparentClient(IClient client);
	
	public Properties getDynamicLogProperties();
	
	public void setDynamicLogProperties(Properties logProperties);
	
	public void shutdownApplication(String appName);
	
	public void unbindAllHostPorts();
	
	public void suspendAllHostPorts();
	
	public void closeHostPort(HostPort hostPort, boolean suspend);
	
	public boolean isSuspended();
	
	public boolean touchApplicationInstance(String appName);
	public boolean touchApplicationInstance(String appName, String appInstance);
	public boolean startApplicationInstance(String appName);
	public boolean startApplicationInstance(String appName, String appInstance);
	
	public UDPTransportManager getUDPTransportManager();

	public HTTPStreamerList getHTTPStreamerList();

	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String musrl);
	public void putHTTPStreamerAdapter(String musrl, IHTTPStreamerAdapter adapter);
	public List<String> getHTTPStreamerAdapterIDs();
	
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	public TimedTextProviderConfiguration getTimedTextProviderConfig();

	public List<StartupStream> getStartupStreams();
	public void addStartupStream(StartupStream startupStream);
	
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean startStarupStreams);
	
	public void startStartupStreams();
	public void stopStartupStreams();

	public boolean createApplication(String appName, String appFolder, String appTemplate);
	public boolean removeApplication(String appName);
	public String readVHostConfig(String vHostName);
	public boolean writeVHostConfig(String vHostName, String xml);
	public DvrRecorderList getDvrRecorderList();

	public DvrStoreList getDvrStoreList();
	public int getMediaReaderContentType(String sdp);
	public void getProtocolUsage(boolean[] arrUsed);

}
