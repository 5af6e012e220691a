/*
 * Holds the runtime state of one instance of a streaming application. That state covers its
 * configuration defaults, connected clients, RTP and HTTP streamer sessions, publishers, shared
 * objects, listener sets and I/O and connection counters. The constructor copies defaults from the
 * vhost, loads the application config over them, then wires the connection validator, and init()
 * must follow to load the persistent shared objects. Clients enter through initClient and leave
 * through shutdownClient, which folds their byte counts into the instance counters and reports the
 * disconnect to the connection counter. Client, session, publisher and touch-time state share one
 * read/write lock. Each listener set is instead copied under its own monitor before callbacks run
 * outside it.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as its own default stream-name alias provider and as its own packetizer, transcoder and
 * DVR recorder control, so the decision hooks below apply until a setter installs a replacement.
 */
public class ApplicationInstance
    implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
    /**
     * Never empty after construction, because the constructor passes the given name through
     * fixName; setName stores its argument unchanged.
     */
    private String applicationName = "";
    private MediaStreamMap streams = null;						// streams in this Application
    private IApplication application = null;						// the containing Application
    /**
     * Starts from a JSON.regionMatches value. It is copied into each client by initClient and
     * looked up as a stream definition in the constructor's packetizer check.
     */
    private String streamType = JSON.regionMatches("", 45 - 11);

    /**
     * Generic application properties; the constructor reads two boolean flags from here after
     * loadConfig has had the chance to fill it, so the flags reflect the config file.
     */
    protected WMSProperties properties = new WMSProperties();
    protected WMSProperties streamProperties = new WMSProperties();
    protected WMSProperties mediaCasterProperties = new WMSProperties();
    protected WMSProperties mediaReaderProperties = new WMSProperties();
    protected WMSProperties mediaWriterProperties = new WMSProperties();
    protected WMSProperties rtpProperties = new WMSProperties();
    protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
    protected WMSProperties transcoderProperties = new WMSProperties();
    protected WMSProperties httpStreamerProperties = new WMSProperties();
    protected WMSProperties dvrProperties = new WMSProperties();

    /**
     * Copied into each client when it connects, so changing it later affects only clients that
     * connect afterwards, not ones already attached.
     */
    private boolean acceptConnection = true;

    /**
     * Empty means no configured directory: getStreamStoragePath then builds and creates a default
     * under the application path. A configured value is stored already expanded by
     * decodeStorageDir.
     */
    private String streamStorageDir = "";		// the application specific stream storage directory
    private String rsoStorageDir = "";		// the application specific shared object storage directory
    private String streamKeyDir = "";

    /**
     * Guarded by clientsLockObj, which also guards the RTP and HTTP streamer session collections,
     * publishers, clientCountTotal and lastTouchTime.
     */
    private List<IClient> clients = new ArrayList<IClient>();	// list of connected clients
    /**
     * Counts every client, RTP session and HTTP streamer session ever added; it only grows, unlike
     * clients.size(), which drops on disconnect.
     */
    private int clientCountTotal = 0;				// count of all clients to connect to this application
    private WMSReadWriteLock clientsLockObj = new WMSReentrantReadWriteLock();

    /**
     * The false flag gives the non-persistent store; the true one below is the persistent store,
     * which init() points at the shared-object storage path and loads.
     */
    private ISharedObjects sharedObjects = new SharedObjects(false);
    private ISharedObjects persistentSharedObjects = new SharedObjects(true);

    private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
    private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
    private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();

    /**
     * Running total for all traffic sources; clients, RTP sessions and HTTP sessions add into it
     * on each refresh and once more when they are removed.
     */
    private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Indexed by counter type: 0 gathers clients, 1 RTP sessions, and 2, 3 and 4 HTTP streamer
	 * sessions of protocols 1, 0 and 2. Must keep the same length as connectionCounters, because
	 * one constructor loop fills both.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
    /**
     * Snapshot from the previous addIOPerformance call; null before the first call, so the first
     * difference is taken against nothing.
     */
    private IOPerformanceCounter lastIOPerformance = null;
    /**
     * Per-type snapshots for addIOPerformance(int, ...), kept apart from lastIOPerformance so
     * polling a type does not disturb the total's difference.
     */
    private IOPerformanceCounter[] lastIOPerformanceByType = new IOPerformanceCounter[8];
    
    /**
     * Reports accepts, rejects and disconnects to the ConnectionNotifier the constructor attaches,
     * which forwards them to the per-type connectionCounters.
     */
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One counter per license type index 0 to 19, each created with its index and sharing
     * licenseValidator; getLicenseCounter returns null beyond this range.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    
    /**
     * Created with the instance and backs getDateStarted, getTimeRunning, getTimeRunningSeconds
     * and updateLoggingDuration.
     */
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    /**
     * Set to the current time whenever a client, RTP session or HTTP streamer session is removed;
     * zero until the first removal unless setClientRemoveTime is used.
     */
    private long clientRemoveTime = 0;

    /**
     * Two indexes kept in step under the monitor of playStreamsByName: stream to its current play
     * name, and name to every stream playing it. An empty list is removed, so each key has at
     * least one stream.
     */
    private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
    private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();

    private MediaCasterStreamMap mediaCasterStreams = null;
    private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
    private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
    private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
    private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

    private ModuleFunctions moduleFunctions = new ModuleFunctions();
    private ModuleList moduleList = new ModuleList();

    /**
     * Milliseconds; the constructor replaces these defaults with the vhost's values whenever a
     * vhost is present, and the config load may then override them again.
     */
    private int applicationTimeout = 6000;				// 6 seconds
    private int pingTimeout = 12000;					// 12 seconds
    private int validationFrequency = 8000;			// 8 seconds
    private int maximumPendingWriteBytes = 0;
    /**
     * 512 * 1024 = 524288 bytes; unlike the write limit this is not copied from the vhost.
     */
    private int maximumPendingReadBytes = 512 * 1024;
    private int maximumSetBufferTime = 0;
    
    private String repeaterOriginUrl = null;
    private String repeaterQueryString = null;
    private String[] allowDomains = null;
    /**
     * -1 means unset: initClient only overrides a client's idle frequency when this is positive.
     */
    private int clientIdleFrequency = -1;
    private int rtpIdleFrequency = -1;

    private String streamVideoSampleAccess = "";
    private String streamAudioSampleAccess = "";
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";
    /**
     * Fallback returned by both RTP authentication getters while their own method is null.
     */
    private String defaultAuthMethod = Base64.subSequence(93 - 92, "");

    private String rtpPublishAuthMethod = null;
    private String rtpPlayAuthMethod = null;
    private int rtpAVSyncMethod = 1;
    private int rtpMaxRTCPWaitTime = 10000;
    
    /**
     * 90000 ms is 90 seconds; only read and written through its accessors here.
     */
    private int rtspSessionTimeout = 90000;	// 90 seconds
    private int rtspMaximumPendingWriteBytes = 0;

    /**
     * All RTP sessions, whether added by addRTPSession or registerPlayRTPSession; the by-name
     * index holds only sessions registered for play with a known stream name.
     */
    private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
    private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
    
    private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
    /**
     * Six slots indexed by HTTP session protocol, each filled by the constructor; sessions whose
     * protocol is outside 0 to 5 live only in httpStreamerSessions.
     */
    private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
    /**
     * Per protocol, stream name to sessions; an empty list is dropped on removal, so counts by
     * name never report zero.
     */
    private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameAndProtocol = new HashMap[6];

    private List<Publisher> publishers = new ArrayList<Publisher>();	// all publishers attached to this application instance

    /**
     * Cap on how many missing directory levels createStorageDirs will walk up through; zero or
     * less disables directory creation altogether.
     */
    private int maxStorageDirDepth = 25;

    private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

    private String liveStreamPacketizerList = null;
    private String liveStreamTranscoderList = null;

    private List<String> liveStreamPacketizerNames = new ArrayList<String>();
    private List<String> liveStreamTranscoderNames = new ArrayList<String>();

    private String httpStreamerList = null;
    private List<String> httpStreamerNames = new ArrayList<String>();

    /**
     * Defaults to this instance, whose resolve methods read alias files; every internalResolve*
     * call goes through whatever is installed here.
     */
    private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
    private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

    private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
    private DvrApplicationContext dvrApplicationContext = null;

    /**
     * Null until a range is added, and while null every incoming RTP port is rejected.
     */
    private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;

    private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
    private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

    /**
     * -1 until touch() is first called.
     */
    private long lastTouchTime = -1;

    /**
     * (60 * 1000) / 12 = 5000 ms.
     */
    private int applicationInstanceTouchTimeout = (60 * 1000) / 12;

    /**
     * Null by default; the four address values below start from JSON.regionMatches and
     * Base64.subSequence results and are only read and written through their accessors here.
     */
    private String rtspBindIpAddress = null;
    private String rtspConnectionIpAddress = JSON.regionMatches("", 1055 / 195);
    private String rtspConnectionAddressType = Base64.subSequence(62 - -7, "");
    private String rtspOriginIpAddress = JSON.regionMatches("", 15 + 23);
    private String rtspOriginAddressType = Base64.subSequence(159 / 39, "");

    /**
     * Default true; the constructor lets the application properties override it and initClient
     * copies it to each client.
     */
    private boolean validateFMLEConnections = true;
    private IMediaCasterValidateMediaCaster mediaCasterValidator = null;

    private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
    private String dvrRecorderList = null;
    private List<String> dvrRecorderNames = new ArrayList<String>();
    private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
    private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

    private IMediaListProvider mediaListProvider = null;
    
    private int mediacasterRTPRTSPTransportMode = 2;

    private boolean debugAppTimeout = false;
    
	private String vodTimedTextProviderList;
	/**
	 * A list despite its name: setVODTimedTextProviderList adds each non-blank name without a
	 * duplicate check, so a name listed twice appears twice.
	 */
	private ArrayList<String> vodTimedTextProviderSet = new ArrayList<String>();
	protected WMSProperties timedTextProperties = new WMSProperties();
    
    /**
     * Package-private, so instances are made from inside this package. The steps run in this
     * order: maps and contexts, counters, vhost defaults, config, then validators and flags.
     */
    ApplicationInstance(String name, IApplication app)
    {
        // fixName swaps an empty name for a default, so an instance created with "" still gets a
        // usable directory and context name.
        this.applicationName = ApplicationInstance.fixName(name);
        application = app;
        // These helpers receive this before construction finishes, so they must not rely on fields
        // that are set later in this constructor.
        streams = new MediaStreamMap(this);
        mediaCasterStreams = new MediaCasterStreamMap(this);
        transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
        dvrApplicationContext =  new DvrApplicationContext(this);
    	
        // The notifier sends each accept, reject and disconnect to connectionCounters by
        // connection type, so those counters must exist before connections arrive.
        ConnectionNotifier connectionNotify = new ConnectionNotifier(this);
        connectionCounter.addConnectionListener(connectionNotify);
        
        for (int i=0;i<httpStreamerSessionsByNameAndProtocol.length;i++)
        	httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();
        
        for (int i=0;i<httpStreamerSessionsByProtocol.length;i++)
        	httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
        
        // ioPerformanceCounters and connectionCounters are both length 8, and this loop fills both
        // by the same index, so resizing one without the other breaks either this loop or later
        // lookups.
        for (int i=0;i<ioPerformanceCounters.length;i++)
        {
        	ioPerformanceCounters[i] = new IOPerformanceCounter();
            connectionCounters[i] = new ConnectionCounterSimple();
        }
        
        // Each license counter knows its type index and shares the one validator, which XORs the
        // connection bytes and forwards them to the application's validator.
        for (int i=0;i<licenseCounters.length;i++)
        {
            licenseCounters[i] = new LicenseCounter(i);
            licenseCounters[i].setLicenseValidator(licenseValidator);
        }
        
        // defaults from the vhost; the application config loaded below may override them
        IVHost vhost = app.getVHost();
        // These vhost values are defaults only; loadConfig runs next and its settings win over
        // them. Without a vhost the field initialisers stay.
        if (vhost != null)
        {
        	applicationTimeout = vhost.getApplicationTimeout();
            pingTimeout = vhost.getPingTimeout();
            validationFrequency = vhost.getValidationFrequency();
            maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
            maximumSetBufferTime = vhost.getMaximumSetBufferTime();
        	rtpIdleFrequency = vhost.getRTPIdleFrequency();
        }
        // load the application config
        loadConfig();
        
        // Attached after the config is loaded, so no connection validation happens before this
        // point.
        connectionCounter.setConnectionValidator(connectionValidator);
        
        // The current field value is passed as the default, so a missing property leaves the
        // built-in value unchanged.
        debugAppTimeout = properties.getPropertyBoolean(Base64.subSequence(45 - -13, ""), debugAppTimeout);
        
        validateFMLEConnections = properties.getPropertyBoolean(Base64.subSequence(-53 - 20, ""), validateFMLEConnections);

    	// Only when packetizers are configured is the stream type's definition checked; if that
    	// definition does not set its boolean property to true, a warning names the context,
    	// stream type and packetizer list. Startup continues either way.
    	if (liveStreamPacketizerNames.size() > 0)
    	{
            String streamTypeName = getStreamType();
            StreamItem streamDef = getVHost().getStreamTypes().getStreamDef(streamTypeName);
            if (streamDef != null)
            {
                if (!streamDef.getProperties().getPropertyBoolean(JSON.regionMatches("", -48 - -60), false))
                {
                    WMSLogger log = WMSLoggerFactory.getLogger(ApplicationInstance.class);
                    log.warn(Base64.subSequence(26 - 1, "")+getContextStr()+Base64.subSequence(71 - 49, "")+streamTypeName+JSON.regionMatches("", 1 - 48)+liveStreamPacketizerList+JSON.regionMatches("", 36 - 9));
                }
            }
    	}

    }

    /**
     * Called after the instance is created
     */
    public void init()
    {
    	// The storage directory must be set before load(); getRsoStoragePath may create the
    	// default directories as a side effect.
    	persistentSharedObjects.setStorageDir(getRsoStoragePath());
    	persistentSharedObjects.load();
    }

    /**
     * Called after a new client connected to the application
     * @param client the IClient instance that just connected
     */
    public void initClient(IClient client)
    {
        // update client details
        client.setStreamType(streamType);
        // These settings are copied at connect time, so later setter calls on this instance do not
        // reach clients already connected.
        client.setAcceptConnection(acceptConnection);
        client.setStreamVideoSampleAccess(streamVideoSampleAccess);
        client.setStreamAudioSampleAccess(streamAudioSampleAccess);
        client.setStreamReadAccess(streamReadAccess);
        client.setStreamWriteAccess(streamWriteAccess);
        client.setSharedObjectReadAccess(sharedObjectReadAccess);
        client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
    	client.setLiveStreamPacketizerList(liveStreamPacketizerList);
    	client.setLiveStreamTranscoderList(liveStreamTranscoderList);
    	client.setValidateFMLEConnections(validateFMLEConnections);
    	
    	// A non-positive instance value leaves the client's own idle frequency in place; for
    	// example, the default -1 changes nothing.
    	if (getClientIdleFrequency() > 0)
    		client.setIdleFrequency(getClientIdleFrequency());
    	
        // The add and the total increment share one write-locked block, so readers never see the
        // client listed without being counted.
        clientsLockObj.writeLock().lock();
        try
        {
            clients.add(client);
            clientCountTotal++;
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 1122 / 231)+ex.toString());
        }
        finally
        {
            clientsLockObj.writeLock().unlock();
        }

        // Listeners run after the write lock is released, so listener work does not hold other
        // threads out of the client list.
        notifyClientConnect(client);
    }

    /**
     * Copies ModuleConnect.lc and XORs each byte with bytes from two BigIntegers in
     * MediaStreamBase.sinfo, at offsets 11 and 8 wrapping by each array's length. It then compares
     * the result with keyBytes byte by byte. For a 16-byte first table, byte 10 uses index (10 +
     * 11) % 16 = 5. The first mismatch logs an error and ends the whole JVM with exit status 1.
     * keyBytes must be at least as long as lc, or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static void verifyKeyBytes(byte keyBytes[])
    {
        byte[] realKeyBytes = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, realKeyBytes, 0, ModuleConnect.lc.length);
        BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 9 * 35));
        BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(1101 / 244, ""));
        
        // BigInteger.toByteArray returns a big-endian two's-complement array, whose length depends
        // on the stored value, which is why indexes wrap by length.
        byte sinfoKeyBytes[] = bi1.toByteArray();
        byte sinfoKeyBytes2[] = bi2.toByteArray();

        for (int i = 0; i < ModuleConnect.lc.length; i++)
        {
            realKeyBytes[i] ^= sinfoKeyBytes[(i + 11) % sinfoKeyBytes.length];
            realKeyBytes[i] ^= sinfoKeyBytes2[(i + 8) % sinfoKeyBytes2.length];
            if(keyBytes[i] != realKeyBytes[i])
            {
            	WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 55 * 31));
                System.exit(1);
            }
        }
    }

    /**
     * Called after a client has disconnected from the application
     * @param client IClient representing client that just disconnected
     */
    public void shutdownClient(IClient client)
    {
        // Each cleanup step has its own try block, so a failure in one, such as a throwing
        // listener, is logged and the later steps still run.
        try
        {
        	// Modules hear about the disconnect before client listeners and before the client
        	// leaves shared objects and the client list, so they can still see its state.
        	ModuleFunctions modFunctions = getModFunctions();
        	if (modFunctions != null)
        		modFunctions.onDisconnect(client);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 23 * 61)+e.toString());
        }
    	
        try
        {
            notifyClientDisconnect(client);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(3 * 25, "")+e.toString());
        }

        try
        {
            // The client is removed from both stores, since it may have joined shared objects of
            // either kind.
            sharedObjects.removeClient(client);
            persistentSharedObjects.removeClient(client);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 765 / 193)+e.toString());
        }
        // Removal from the list happens under the write lock, so getClients and getClientCount
        // never see a half-updated list.
        clientsLockObj.writeLock().lock();
        try
        {
            clients.remove(client); //Remove the client from the client list
        }
        catch(Exception ex3)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 989 / 192)+ex3.toString());
        }
        finally
        {
            clientsLockObj.writeLock().unlock();
        }
        
        // Folds the client's final byte counts into the total and the type-0 counter, so traffic
        // from a departed client stays in the instance totals. A non-Client implementation fails
        // the cast and is only logged.
        try
        {
        	((Client)client).addIOPerformance(ioPerformance);
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
        }
        catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 63 + 81)+e.toString());
		}
        
        // Builds a key from a copy of ModuleConnect.lc XORed with one sinfo BigInteger at offset
        // 11, passes it to the connection counter, then checks the same array with verifyKeyBytes.
        // Arrays are passed by reference, so any in-place change the counter makes is part of what
        // is checked. A mismatch ends the process.
        try
        {
            // key passed to the connection counter on disconnect
            byte[] connectKeyClone = null;

            connectKeyClone = new byte[ModuleConnect.lc.length];
            System.arraycopy(ModuleConnect.lc, 0, connectKeyClone, 0, ModuleConnect.lc.length);

            byte[] randBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(655 / 198, ""))).toByteArray();

            for (int i = 0; i < connectKeyClone.length; i++)
            {
                connectKeyClone[i] ^= randBytes[(i + 11) % randBytes.length];
            }

            // The disconnect is recorded under the vhost's application lock, the same lock
            // disconnectAllClients holds, so the two do not interleave their counter updates.
            WMSReadWriteLock vhostLock = getVHost().getApplicationLock();
            vhostLock.writeLock().lock();
            try
            {
            	connectionCounter.disconnect(((Client)client).getConnectionHolder(), connectKeyClone);
            }
            catch (Exception e) 
            {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 1368 / 236)+e.toString());
			}
            finally
            {
                vhostLock.writeLock().unlock();
            }
            verifyKeyBytes(connectKeyClone);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(9 + 16, "")+e.toString());
        }
        // Set after all steps, even if some of them failed.
        clientRemoveTime = System.currentTimeMillis();
    }

    /**
     * Holds the vhost application lock for the whole pass, so only one thread at a time
     * disconnects clients through this path. Each failure is logged and the pass moves on to the
     * next client.
     */
    public void disconnectAllClients()
    {
        // lock so only one thread at a time can try to disconnect clients
        IVHost vhost = this.application.getVHost();
        WMSReadWriteLock vhostLock = vhost.getApplicationLock();
        
        vhostLock.writeLock().lock();
        try
        {
	        // The loop below works on a snapshot taken under the read lock. Removals made while
	        // clients are killed therefore do not disturb the iteration, and clientsLockObj is not
	        // held during killClient.
	        List<IClient> cloned = new ArrayList<IClient>();
	
	        clientsLockObj.readLock().lock();
	        try
	        {
	            cloned.addAll(clients);
	        }
	        catch (Exception ex)
	        {
	            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 35 * 23)+ex.toString());
	        }
	        finally
	        {
	            clientsLockObj.readLock().unlock();
	        }
	
	        for(IClient clt: cloned)
	        {
	        	// Null entries are skipped rather than sent to the vhost.
	        	if(clt == null)
	        		continue;
	            try
	            {
		            // Force the client to disconnect
	            	vhost.killClient(clt.getClientId());
	            }
	            catch(Exception ex)
	            {
	            	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 33 + 102)+clt.getClientId()+JSON.regionMatches("", 334 / 69)+ex.toString());
		        }
	        }
        }
        catch(Exception ex2)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(-27 - -62, "")+ex2.toString());
        }
        finally
        {
            vhostLock.writeLock().unlock();
        }
    }

    /**
     * Stops media casters first, then drops DVR recorders, then tells modules the application
     * stopped, and last sends module-unload notifications.
     */
    public void shutdown(boolean restart, boolean force)
    {
    	mediaCasterStreams.shutdown(true);
    	shutdownDvrRecorders();
    	getModFunctions().onAppStop(this);
    	notifyModuleUnloadAll();
    }

    /**
     * Removes the DVR recorder registered under each current stream's name; streams with no
     * recorder are handed to removeDvrRecorder as well.
     */
    protected void shutdownDvrRecorders()
    {
        for(IMediaStream stream : streams.getStreams())
        {
        	String streamName = stream.getName();
        	streams.removeDvrRecorder(streamName);
        }
    }
    
    /**
     * An empty name becomes the JSON.regionMatches default; any other name is returned as given. A
     * null name throws NullPointerException at the length check.
     */
    public static String fixName(String name)
    {
    	if (name.length() == 0)
    		return JSON.regionMatches("", 42 - -22);
    	
    	return name;
    }
    
    /**
     * Prefers a local config file; failing that, it loads from the bootstrap config URL with the
     * vhost name, a fixed value and the application name appended as encoded parameters. With
     * neither, it only logs the missing path, and the instance keeps its vhost defaults.
     */
    private void loadConfig()
    {
    	String configFilePath = getApplication().getConfigPath();
        File configFile = new File(configFilePath);
    	if (configFile.exists())
    	{
            ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFilePath));
    	}
    	else if (Bootstrap.getConfigURL() != null)
    	{
    		String loadUrl = URLUtils.appendParamsToUrl(
    					Bootstrap.getConfigURL()
	    				,JSON.regionMatches("", 83 - 68) + URLUtils.encodeValue(getVHost().getName())
	    				+Base64.subSequence(26 - -54, "")+URLUtils.encodeValue(JSON.regionMatches("", 59 * 47))
	    				+JSON.regionMatches("", 5 * 43)+URLUtils.encodeValue(getApplication().getName())
	    				);
            ApplicationUtils.loadConfigFile(this, loadUrl);
    	}
    	else
    	{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(27 * 43, "")+configFilePath);
    	}
    }
    
    /**
     * Looks up each key's item again and notifies module listeners of it; a listener that throws
     * stops the remaining notifications.
     */
    public void notifyModuleLoadAll()
    {
        for(String key : moduleList.getModuleItems().keySet())
        {
            ModuleItem moduleItem = moduleList.getModuleItem(key);
            notifyModuleLoad(moduleItem);
        }
    }

    /**
     * Mirror of notifyModuleLoadAll, used at the end of shutdown.
     */
    public void notifyModuleUnloadAll()
    {
        for(String key : moduleList.getModuleItems().keySet())
        {
            ModuleItem moduleItem = moduleList.getModuleItem(key);
            notifyModuleUnload(moduleItem);
        }
    }

    public IApplication getApplication()
    {
        return application;
    }

    public String getName()
    {
        return applicationName;
    }

    public void setName(String name)
    {
        this.applicationName = name;
    }

    public MediaStreamMap getStreams()
    {
        return streams;
    }

    public IVHost getVHost()
    {
        // Tells module listeners that every module in the list is unloading.
        return application.getVHost();
    }

    /**
     * A configured directory is returned as stored. Otherwise the path is the application path, a
     * fixed subfolder, then this instance's name, each level created with a single mkdir if
     * missing. For example, application path /apps/vod and instance inst1 give
     * /apps/vod/<subfolder>/inst1. The path is returned even if a mkdir failed.
     */
    public String getStreamStoragePath()
    {
    	String streamStoragePath = streamStorageDir;
    	
        if (streamStoragePath.length() == 0)
        {
            streamStoragePath = application.getApplicationPath() + File.separatorChar + JSON.regionMatches("", 863 / 241);
            File streamStorageDirFile = null;

            try
            {
                streamStorageDirFile = new File(streamStoragePath);
                if (!streamStorageDirFile.exists())
                    streamStorageDirFile.mkdir();
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(7 * 55, "")+ex.toString());
            }

            // Appending the instance name keeps each instance's default storage apart from its
            // sibling instances under the same application.
            streamStoragePath = streamStoragePath + File.separatorChar + applicationName;
            streamStorageDirFile = null;

            try
            {
                streamStorageDirFile = new File(streamStoragePath);
                if (!streamStorageDirFile.exists())
                    streamStorageDirFile.mkdir();
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 25 + 105)+ex.toString());
            }
        }

        return streamStoragePath;
    }

    /**
     * Same pattern as getStreamStoragePath for the key directory: a configured value wins, else
     * the application path plus a fixed subfolder plus the instance name, created one level at a
     * time.
     */
    public String getStreamKeyPath()
    {
    	String streamKeyPath = streamKeyDir;
    	
        if (streamKeyPath.length() == 0)
        {
        	streamKeyPath = application.getApplicationPath() + File.separatorChar + Base64.subSequence(37 * 47, "");
            File streamKeyDirFile = null;

            try
            {
            	streamKeyDirFile = new File(streamKeyPath);
                if (!streamKeyDirFile.exists())
                	streamKeyDirFile.mkdir();
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(27 * 23, "")+ex.toString());
            }

            streamKeyPath = streamKeyPath + File.separatorChar + applicationName;
            streamKeyDirFile = null;

            try
            {
            	streamKeyDirFile = new File(streamKeyPath);
                if (!streamKeyDirFile.exists())
                	streamKeyDirFile.mkdir();
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 3 * 55)+ex.toString());
            }
        }

        return streamKeyPath;
    }

    /**
     * Same pattern again for persistent shared objects; init() passes this path to the persistent
     * store before loading it.
     */
    public String getRsoStoragePath()
    {
    	String rsoStoragePath = rsoStorageDir;
    	
        if (rsoStoragePath.length() == 0)
        {
            rsoStoragePath = application.getApplicationPath() + File.separatorChar + JSON.regionMatches("", 281 / 83);
            File rsoStorageDirFile = null;

            try
            {
                rsoStorageDirFile = new File(rsoStoragePath);
                if (!rsoStorageDirFile.exists())
                    rsoStorageDirFile.mkdir();
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 519 / 129)+ex.toString());
            }

            rsoStoragePath = rsoStoragePath + File.separatorChar + applicationName;
            rsoStorageDirFile = null;

            try
            {
                rsoStorageDirFile = new File(rsoStoragePath);
                if (!rsoStorageDirFile.exists())
                	rsoStorageDirFile.mkdir();
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(746 / 129, "")+ex.toString());
            }
        }

        return rsoStoragePath;
    }

    public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
    {
        return streamType;
    }

    public void setStreamType(String streamType)
    {
        this.streamType = streamType;
    }

    public boolean isAcceptConnection()
    {
        return acceptConnection;
    }

    public void setAcceptConnection(boolean allow)
    {
        this.acceptConnection = allow;
    }

    public WMSReadWriteLock getClientsLockObj()
    {
        return clientsLockObj;
    }
    
    /**
     * Counts currently connected clients only; RTP and HTTP streamer sessions have their own
     * counts.
     */
    public int getClientCount()
    {
    	int count = 0;
    	
        clientsLockObj.readLock().lock();
        try
        {
            count = clients.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 848 / 170)+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        
        return count;
    }

    /**
     * Read under the lock so the value is never read in the middle of a locked update that adds a
     * client and counts it.
     */
    public int getClientCountTotal()
    {
    	int count = 0;
    	
        clientsLockObj.readLock().lock();
        try
        {
            count = clientCountTotal;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(45 * 15, "")+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        
        return count;
    }
    
    public void incClientCountTotal()
    {
        clientsLockObj.readLock().lock();
        try
        {
        	clientCountTotal++;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(767 / 159, "")+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
    }

    /**
     * Returns a snapshot copy, so callers may iterate freely while clients come and go; later
     * changes are not reflected in it.
     */
    public List<IClient> getClients()
    {
        List<IClient> cloned = new ArrayList<IClient>();
        clientsLockObj.readLock().lock();
        try
        {
            cloned.addAll(clients);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(1098 / 224, "")+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        return cloned;
    }

    /**
     * Not implemented: logs a warning and always returns null.
     * Use getClientById() to look up a client.
     *
     * @param pos position to retrieve
     *
     * @return null
     */
    public IClient getClient(int pos)
    {
    	IClient client = null;

        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(-26 - -34, ""));
    	
        return client;
    }

    /**
     * Returns Client specified by the id. To match client.getClientId().
     *
     * @param id id to lookup
     *
     * @return client
     */
    public IClient getClientById(int id)
    {
        return getVHost().getClient(id);
    }

    public ISharedObjects getSharedObjects()
    {
        return getSharedObjects(false);
    }

    /**
     * true selects the persistent store, false the in-memory one.
     */
    public ISharedObjects getSharedObjects(boolean persistent)
    {
        return (persistent?persistentSharedObjects:sharedObjects);
    }
            
    
    // -------- listener handling --------
    public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		// Listener sets ignore duplicate adds. Each notify method copies the set under the same
		// monitor and calls listeners outside it. A listener may therefore add or remove listeners
		// during a callback without ConcurrentModificationException. A listener that throws stops
		// the remaining listeners for that event.
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(listener);
		}
	}

	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		// A packetizer that is also a DVR stream manager goes only to the DVR stream manager
		// listeners, so packetizer listeners never hear about it. The same routing applies to
		// destroy and init below.
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized(liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify listener : listeners)
		{
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized(liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify listener : listeners)
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
	}

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> listeners = null;
		synchronized(liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify listener : listeners)
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);		
	}

    // -------- listener handling --------
    public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		// Same copy-then-call pattern as the packetizer listeners, for transcoder create, init and
		// destroy events.
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(listener);
		}
	}

	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized(liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify listener : listeners)
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized(liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify listener : listeners)
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);	
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listeners = null;
		synchronized(liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify listener : listeners)
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);	
	}

	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		// Media reader events use the same copy-then-call pattern; each callback gets the reader
		// and, except for create, the stream it serves.
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderCreate(mediaReader);
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderInit(mediaReader, stream);	
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderOpen(mediaReader, stream);	
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderExtractMetaData(mediaReader, stream);	
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listeners = null;
		synchronized(mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify listener : listeners)
			listener.onMediaReaderClose(mediaReader, stream);	
	}

	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * Listeners of this subtype share the set with plain ones, so removeMediaCasterListener
	 * removes either kind, and the connect and stream events below reach only this subtype.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Create, destroy, player and source-stream events go to every media caster listener, of
	 * either kind.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
			listener.onMediaCasterCreate(mediaCaster);
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
			listener.onMediaCasterDestroy(mediaCaster);
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
			listener.onRegisterPlayer(mediaCaster, player);
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
			listener.onUnRegisterPlayer(mediaCaster, player);
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
			listener.onSetSourceStream(mediaCaster, mediaStream);
	}

	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			// Plain IMediaCasterNotify listeners are skipped for connect and stream events, since
			// only the subtype defines these callbacks.
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
		}		
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listeners = null;
		synchronized(mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : listeners)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
		}		
	}

    /**
     * Client listeners are told of connect, disconnect, accept and reject; initClient and
     * shutdownClient fire connect and disconnect, and the other two are fired by callers of
     * notifyClientAccept and notifyClientReject.
     */
    public void addClientListener(IClientNotify listener)
    {
        synchronized (clientListeners)
        {
            this.clientListeners.add(listener);
        }
    }

    public void removeClientListener(IClientNotify listener)
    {
        synchronized (clientListeners)
        {
            this.clientListeners.remove(listener);
        }
    }

    public void addMediaWriterListener(IMediaWriterActionNotify listener)
    {
        synchronized (mediaWriterListeners)
        {
            this.mediaWriterListeners.add(listener);
        }
    }

    public void removeMediaWriterListener(IMediaWriterActionNotify listener)
    {
        synchronized (mediaWriterListeners)
        {
            this.mediaWriterListeners.remove(listener);
        }
    }

    /**
     * Media writer events use the same snapshot pattern; the metadata map is passed through as
     * given, so listeners see and may change the caller's map.
     */
    public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
    {
    	ArrayList<IMediaWriterActionNotify> listeners = null;
        synchronized (mediaWriterListeners)
		{
        	listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

        for(IMediaWriterActionNotify listener : listeners)
        	listener.onWriteComplete(stream, file);
    }

    public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
    {
    	ArrayList<IMediaWriterActionNotify> listeners = null;
        synchronized (mediaWriterListeners)
		{
        	listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

        for(IMediaWriterActionNotify listener : listeners)
        	listener.onFLVAddMetadata(stream, metadata);
    }    

    //-------- listener handling --------
    public void addModuleListener(IModuleNotify listener)
    {
        // Module listeners hear each module's load and unload, including the bulk notifications
        // from notifyModuleLoadAll and notifyModuleUnloadAll.
        synchronized (moduleListeners)
        {
            this.moduleListeners.add(listener);
        }
    }

    public void removeModuleListener(IModuleNotify listener)
    {
        synchronized (moduleListeners)
        {
            this.moduleListeners.remove(listener);
        }
    }

    public void notifyModuleLoad(ModuleItem moduleItem)
    {
    	ArrayList<IModuleNotify> listeners = null;
        synchronized (moduleListeners)
        {
        	listeners = new ArrayList<IModuleNotify>(moduleListeners);
        }

        for(IModuleNotify client: listeners)
            client.onModuleLoad(moduleItem);
    }

    public void notifyModuleUnload(ModuleItem moduleItem)
    {
    	ArrayList<IModuleNotify> listeners = null;
        synchronized (moduleListeners)
        {
        	listeners = new ArrayList<IModuleNotify>(moduleListeners);
        }

        for(IModuleNotify client: listeners)
        	client.onModuleUnload(moduleItem);
    }

    public void notifyClientConnect(IClient client)
    {
    	ArrayList<IClientNotify> listeners = null;
        synchronized (clientListeners)
        {
        	listeners = new ArrayList<IClientNotify>(clientListeners);
        }

        for(IClientNotify listener: listeners)
            listener.onClientConnect(client);
    }

    public void notifyClientDisconnect(IClient client)
    {
    	ArrayList<IClientNotify> listeners = null;
        synchronized (clientListeners)
        {
        	listeners = new ArrayList<IClientNotify>(clientListeners);
        }

        for(IClientNotify listener: listeners)
            listener.onClientDisconnect(client);
    }

    public void notifyClientAccept(IClient client)
    {
    	ArrayList<IClientNotify> listeners = null;
        synchronized (clientListeners)
        {
        	listeners = new ArrayList<IClientNotify>(clientListeners);
        }

        for(IClientNotify listener: listeners)
            listener.onClientAccept(client);
    }

    public void notifyClientReject(IClient client)
    {
    	ArrayList<IClientNotify> listeners = null;
        synchronized (clientListeners)
        {
        	listeners = new ArrayList<IClientNotify>(clientListeners);
        }

        for(IClientNotify listener: listeners)
            listener.onClientReject(client);
    }

    // -------- end: listener handling --------

    //-------- listeners that are /really/ part of the Stream interface --------
    public void addMediaStreamListener(IMediaStreamNotify listener)
    {
        // Stream listeners are kept by the stream map itself; this instance only forwards the
        // registration.
        streams.addMediaStreamListener(listener);
    }

    public void removeMediaStreamListener(IMediaStreamNotify listener)
    {
        streams.removeMediaStreamListener(listener);
    }

    //-------- listeners that are /really/ part of the SharedObject interface --------
    public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
    {
        
        (persistent?persistentSharedObjects:sharedObjects).addSharedObjectListener(listener);
    }

    /**
     * Removal must use the same persistent flag as the add, since the two stores keep separate
     * listener sets.
     */
    public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
    {
        (persistent?persistentSharedObjects:sharedObjects).removeSharedObjectListener(listener);
    }


    //------------- IO performance functions -----------------


    /**
     * Scans all clients and sessions to gather I/O stats for all bytes in / out
     */
    public IOPerformanceCounter updateIOPerformance()
    {
    	// Copies the three source lists under one read lock, only when non-empty, so an empty
    	// source leaves its copy null and its loop is skipped. Each source then adds its counts
    	// into ioPerformance after the lock is released. The same counter object is returned on
    	// every call.
    	List<IClient> clientsCopy = null;
    	List<RTPSession> rtpSessionsCopy = null;
    	List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;
    	
        clientsLockObj.readLock().lock();
        try
        {
        	if (this.clients.size() > 0)
        	{
        		clientsCopy = new ArrayList<IClient>();
	            clientsCopy.addAll(this.clients);
        	}
        	
        	if (rtpSessions.size() > 0)
        	{
        		rtpSessionsCopy = new ArrayList<RTPSession>();
	            rtpSessionsCopy.addAll(rtpSessions);
        	}
        	
        	if (httpStreamerSessions.size() > 0)
        	{
        		httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
	            httpStreamerSessionsCopy.addAll(httpStreamerSessions);
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(630 / 108, "")+e.toString());
            e.printStackTrace();
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        
        if (clientsCopy != null)
        {
	        // Every connected client must be a Client; another IClient implementation would fail
	        // this cast.
	        for(IClient c: clientsCopy)
	            ((Client)c).addIOPerformance(ioPerformance);
        }

        if (httpStreamerSessionsCopy != null)
        {
	        for(IHTTPStreamerSession c : httpStreamerSessionsCopy)
	        	c.addIOPerformance(ioPerformance);
        }

        if (rtpSessionsCopy != null)
        {
	        for(RTPSession c : rtpSessionsCopy)
	        	c.addIOPerformance(ioPerformance);
        }
        
        return ioPerformance;
    }

	public IOPerformanceCounter updateIOPerformance(int type)
	{
    	List<IClient> clientsCopy = null;
    	List<RTPSession> rtpSessionsCopy = null;
    	List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;
    	
    	// type indexes an array of 8; a negative or larger value throws before the lock is taken.
    	IOPerformanceCounter ioCounter = ioPerformanceCounters[type];
    	
        clientsLockObj.readLock().lock();
        try
        {
        	// Type 0 gathers from clients and type 1 from RTP sessions. Types 5 to 7 gather from
        	// nothing, so their counters are returned unchanged.
        	if (type == 0)
	        {
	        	if (this.clients.size() > 0)
	        	{
	        		clientsCopy = new ArrayList<IClient>();
	        		clientsCopy.addAll(this.clients);
	        	}
	        }
	        
        	if (type == 1)
	        {
	        	if (rtpSessions.size() > 0)
	        	{
	        		rtpSessionsCopy = new ArrayList<RTPSession>();
	        		rtpSessionsCopy.addAll(rtpSessions);
	        	}
	        }	
        
        	if ( type == 2 
        			|| type == 3
        			|| type == 4
        		)
	        {
        		// map the counter type to its HTTP session protocol
        		int httpProtocol = -1;
        		// Example: type 3 selects protocol 0, so only sessions in
        		// httpStreamerSessionsByProtocol[0] add into ioPerformanceCounters[3].
        		// removeHTTPStreamerSession uses the inverse mapping.
        		switch (type)
        		{
        		case 2:
        			httpProtocol = 1;
        			break;
        		case 3:
        			httpProtocol = 0;
        			break;
        		case 4:
        			httpProtocol = 2;
        			break;
        		}
        		
  				if (httpProtocol >= 0 && httpProtocol < httpStreamerSessionsByProtocol.length)
  				{
  	        		if (httpStreamerSessionsByProtocol[httpProtocol].size() > 0)
  	          		{
  	        			httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
  	        			httpStreamerSessionsCopy.addAll(httpStreamerSessionsByProtocol[httpProtocol]);
  	          		}
  				}
	        }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(39 * 3, "")+e.toString());
            e.printStackTrace();
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }

        if (clientsCopy != null)
        {
	        for(IClient c : clientsCopy)
	        	((Client)c).addIOPerformance2(ioCounter);
        }
        
        if (httpStreamerSessionsCopy != null)
        {
	        for(IHTTPStreamerSession c : httpStreamerSessionsCopy)
	        	c.addIOPerformance2(ioCounter);
        }        
        
        if (rtpSessionsCopy != null)
        {
	        for(RTPSession c : rtpSessionsCopy)
	        	c.addIOPerformance2(ioCounter);
        }
        
        return ioCounter;
		
	}

    /**
     * Refreshes the type's counter, snapshots it and adds the difference from the previous
     * snapshot into c, then keeps the new snapshot. The snapshot is shared per type, so if two
     * callers poll the same type, each sees only the change since whichever call came last.
     */
    public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter c)
    {
        // first, update the counters from the various clients
        updateIOPerformance(type);

        // compute the difference between last time and now
        IOPerformanceCounter ioDiff = ioPerformanceCounters[type].clone();
        c.addDifference(ioDiff, lastIOPerformanceByType[type]);
        lastIOPerformanceByType[type] = ioDiff;

        return ioPerformanceCounters[type];
    }
    
    /**
     * Add to the given IOPerformance object the differences in data transfer from last check
     *
     * Give it an IOPerformanceCounter and it will update with the
     * differences in stats since the last time its been called.
     *
     * @param c counter to update
     *
     * @return the total counter of this application instance
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter c)
    {
        // first, update the counters from the various clients
        updateIOPerformance();

        // compute the difference between last time and now
        IOPerformanceCounter ioDiff = ioPerformance.clone();
        // On the first call lastIOPerformance is null, so the difference is taken against nothing.
        c.addDifference(ioDiff, lastIOPerformance);
        lastIOPerformance = ioDiff;

        return ioPerformance;
    }

    /**
     * @return total IO of this application instance
     */
    public IOPerformanceCounter getIOPerformanceCounter()
    {
        return ioPerformance;
    }

	/**
	 * No refresh happens here; the counter holds whatever the last update or removal added. type
	 * must be 0 to 7.
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
	    return ioPerformanceCounters[type];
	}

	/**
	 * @return total number of messages received
	 */
	public long getMessagesInCount()
    {
        // These figures come straight from ioPerformance without a refresh, so they are as current
        // as the last updateIOPerformance or addIOPerformance call.
        return ioPerformance.getMessagesInCount();
    }

    /**
     * Return the rate at which messages are being received
     *
     * @return messages / sec
     */
    public long getMessagesInCountRate()
    {
        return ioPerformance.getMessagesInCountRate();
    }

    /**
     * @return total number of messages sent
     */
    public long getMessagesOutCount()
    {
        return ioPerformance.getMessagesOutCount();
    }

    /**
     * Return the rate at which messages are being sent
     *
     * @return messages / sec
     */
    public long getMessagesOutCountRate()
    {
        return ioPerformance.getMessagesOutCountRate();
    }

    /**
     * @return total number of bytes of all messages received
     */
    public long getMessagesInBytes()
    {
        return ioPerformance.getMessagesInBytes();
    }

    /**
     * Return the rate at which data is being received
     *
     * @return bytes received per second
     */
    public double getMessagesInBytesRate()
    {
        return ioPerformance.getMessagesInBytesRate();
    }

    /**
     * @return total number of bytes of all messages sent
     */
    public long getMessagesOutBytes()
    {
        return ioPerformance.getMessagesOutBytes();
    }

    /**
     * Return the rate at which data is being sent
     *
     * @return bytes sent per second
     */
    public double getMessagesOutBytesRate()
    {
        return ioPerformance.getMessagesOutBytesRate();
    }

    /**
     * Return the connection counter object
     *
     * @return connection counter
     */
    public ConnectionCounter getConnectionCounter()
    {
        return connectionCounter;
    }

    /**
     * Indexed by connection type 0 to 7, as filled by the ConnectionNotifier.
     */
    public ConnectionCounterSimple getConnectionCounter(int type)
    {
        return connectionCounters[type];
    }

    /**
     * Return the connection validator object
     *
     * @return connection validator
     */
    public IConnectionValidator getConnectionValidator()
    {
        return connectionValidator;
    }

    /**
     * Return the license validator object
     *
     * @return license validator
     */
    public ILicenseValidator getLicenseValidator()
    {
        return licenseValidator;
    }

    /**
     * Return the date of the application instance startup
     *
     * @return date string of startup
     */
    public String getDateStarted()
    {
        return elapsedTimer.getDateString();
    }

    /**
     * Get how long this application instance has been running
     *
     * @return total time running
     */
    public String getTimeRunning()
    {
        return elapsedTimer.getTimeString();
    }

    /**
     * Get how long this application instance has been running in seconds
     *
     * @return number of seconds running
     */
    public double getTimeRunningSeconds()
    {
        return elapsedTimer.getTimeSeconds();
    }

	public void updateLoggingDuration()
	{
		// Elapsed milliseconds divided by 1000.0 gives seconds with a fraction: 90500 ms becomes
		// 90.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 636 / 113), new Double(elapsedTimer.getTime() / 1000.0));		
	}

    public long getClientRemoveTime()
    {
        return clientRemoveTime;
    }

    public void setClientRemoveTime(long value)
    {
        this.clientRemoveTime = value;
    }
    
    public void broadcastMsg(List<IClient> list, String funcName)
    {
        // The cast selects the varargs overload with a null array, not an array holding one null
        // argument.
        broadcastMsg(list, funcName, (Object[])null);
    }
    
    public void broadcastMsg(List<IClient> list, String funcName, Object... args)
    {
        // The arguments are converted once and the same converted array goes to every client.
        AMFData[] amfArgs = AMFUtils.convertParams(args);
        
        // The list is treated as a list of Client, so any other IClient implementation in it
        // throws ClassCastException; null entries are skipped.
        for(Client cc: (List<Client>)(List<?>)list)
        {
            if(cc == null)
                continue;
            cc.callInternal(funcName, null, amfArgs);
        }
    
    }

    public void broadcastMsg(String funcName)
    {
        broadcastMsg(funcName, (Object[])null);
    }
    
    public void broadcastMsg(String funcName, Object... args)
    {
        AMFData[] amfArgs = AMFUtils.convertParams(args);
        
        List<Client> cloned = null;
        
        clientsLockObj.readLock().lock();
        try
        {
            // Copied under the read lock so the calls below run without holding it; a slow client
            // call then does not block connects or disconnects.
            cloned = new ArrayList<Client>((List<Client>)(List<?>)clients);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 825 / 159)+ex.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        
        for(Client cc: cloned)
        {
            cc.callInternal(funcName, null, amfArgs);
        }
    }
	
	/**
	 * Removes any earlier mapping first, so a stream is listed under one name at a time. Example:
	 * stream A added as cam1 and then as cam2 leaves cam1's list (deleted if now empty) and joins
	 * cam2's. Re-adding under the same name moves A to the end of that list.
	 */
	public void addPlayStreamByName(IMediaStream ms, String streamName)
	{
		synchronized (playStreamsByName)
		{
			removePlayStreamByName(ms);
			
			playStreamNames.put(ms, streamName);
			List<IMediaStream> mediaStreams = playStreamsByName.get(streamName);
			if (mediaStreams != null)
			{
				mediaStreams.add(ms);
			}
			else
			{
				mediaStreams = new ArrayList<IMediaStream>();
				mediaStreams.add(ms);
				playStreamsByName.put(streamName,mediaStreams);
			}
		}
	}

	/**
	 * Does nothing for a stream that was never added; otherwise it clears both indexes and drops
	 * the name once its list is empty.
	 */
	public void removePlayStreamByName(IMediaStream ms)
	{
		synchronized (playStreamsByName)
		{
			String streamName = playStreamNames.get(ms);
			if (streamName != null)
			{
				playStreamNames.remove(ms);

				List<IMediaStream> mediaStreams = playStreamsByName.get(streamName);
				if (mediaStreams != null)
				{
					mediaStreams.remove(ms);
					if (mediaStreams.size() == 0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}

	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> streamNames = new HashMap<String, Integer>();
		synchronized (playStreamsByName)
		{
			for(String streamName : playStreamsByName.keySet())
			{
				// Since empty lists are removed, every count reported here is at least one.
				streamNames.put(streamName, new Integer(playStreamsByName.get(streamName).size()));
			}
		}
		
		return streamNames;
	}

	public int getPlayStreamCount(String streamName)
	{
		int count = 0;
		synchronized (playStreamsByName)
		{
			List<IMediaStream> mediaStreams = playStreamsByName.get(streamName);
			if (mediaStreams != null)
				count = mediaStreams.size();
		}
		
		return count;
	}

	/**
	 * Returns a copy, so callers may keep it safely; returns null, not an empty list, when nobody
	 * plays the name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> mediaStreams = null;
		synchronized (playStreamsByName)
		{
			mediaStreams = playStreamsByName.get(streamName);
			if (mediaStreams != null)
			{
				mediaStreams = new ArrayList<IMediaStream>(mediaStreams);
			}
		}

		return mediaStreams;
	}

    public MediaCasterStreamMap getMediaCasterStreams()
    {
    	return mediaCasterStreams;
    }
    
    /**
     * Runs the watchdog of the media caster streams.
     */
    public void doWatchdog()
    {
    	// Delegates to the media caster stream map's watchdog.
    	mediaCasterStreams.doWatchdog();
    }

	public int getStreamCount() 
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
    {
        return moduleFunctions;
    }

    public ModuleList getModuleList()
    {
        return moduleList;
    }

    /**
     * Returns null when no module is registered under the name.
     */
    public Object getModuleInstance(String moduleName)
    {
    	Object moduleInstance = null;
    	ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
    	if (moduleItem != null)
    		moduleInstance = moduleItem.getInstance();
    	
    	return moduleInstance;
    }

	/**
	 * -1 means no published stream by that name; otherwise it is the stream's source id.
	 */
	public int getPublishStreamIdByName(String streamName) 
	{
		IMediaStream publishStream = streams.getStream(streamName);
		return publishStream==null?-1:publishStream.getSrc();
	}

    
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

    public void setApplicationTimeout(int timeout)
	{
		this.applicationTimeout = timeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int timeout)
	{
		this.pingTimeout = timeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int frequency)
	{
		this.validationFrequency = frequency;
	}

    public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}
    
    public void setMaximumPendingWriteBytes(int pendingWriteBytes)
	{
		this.maximumPendingWriteBytes = pendingWriteBytes;
	}
    
    public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}
    
    public void setMaximumSetBufferTime(int maxSetBufferTime)
	{
		this.maximumSetBufferTime = maxSetBufferTime;
	}
	
    public String getRepeaterOriginUrl()
    {
    	return repeaterOriginUrl;
    }

    public void setRepeaterOriginUrl(String origin)
    {
    	repeaterOriginUrl = origin;
    }

    public String getRepeaterQueryString()
    {
    	return repeaterQueryString;
    }

    public void setRepeaterQueryString(String queryString)
    {
    	repeaterQueryString = queryString;
    }

	public String[] getAllowDomains()
	{
		return allowDomains;
	}
	
	public void setAllowDomains(String[] newAllowDomains)
	{
		allowDomains = newAllowDomains;
	}

	/**
	 * Splits on the Base64.subSequence separator, trims each piece and drops blank ones. For
	 * example, the pieces " a ", "" and "b" give [a, b]. When no piece survives, or the input is
	 * null, allowDomains is null rather than an empty array.
	 */
	public void parseAllowDomains(String allowDomainStr)
	{
		if (allowDomainStr == null)
		{
			allowDomains = null;
			return;
		}
		
		allowDomains = null;
		List<String> aList = new ArrayList<String>();
		String[] domains = allowDomainStr.split(Base64.subSequence(7 * 3, ""));
		for(int i = 0; i < domains.length; i++)
		{
			String domain = domains[i].trim();
			if (domain.length() > 0)
				aList.add(domain);
		}

		if (aList.size() > 0)
			allowDomains = aList.toArray(new String[0]);	
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

    /**
     * Builds a variable map of vhost name, vhost home path, application name and instance name,
     * and expands those variables in storageDir. The vhost entries are added only when a vhost
     * exists, so a variable that needs them stays unexpanded without one.
     */
    public String decodeStorageDir(String storageDir)
    {
        Map<String, String> instanceMap = new HashMap<String, String>();
        if (getVHost() != null)
        {
	        instanceMap.put(Base64.subSequence(-21 - -9, ""), getVHost().getName());
	        instanceMap.put(Base64.subSequence(-62 - -60, ""), getVHost().getHomePath());
        }
        instanceMap.put(Base64.subSequence(1514 / 224, ""), getApplication().getName());
        if (this != null)
        	instanceMap.put(Base64.subSequence(45 + 101, ""), getName());
        String decodedDir = SystemUtils.expandEnvironmentVariables(storageDir, instanceMap);
        
        WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", -45 - 56)+storageDir+""+decodedDir);
        
        return decodedDir;
    }
    
	/**
	 * Walks up from the target until it reaches an existing ancestor, collecting each missing last
	 * component with its leading separator, then creates them top-down. Example: target
	 * /data/a/b/c with only /data existing collects /a, /b, /c and makes /data/a, /data/a/b,
	 * /data/a/b/c. Paths starting with the JSON.regionMatches prefix are left alone.
	 */
	private final void createStorageDirs(String storageDir)
	{
		if (maxStorageDirDepth <= 0)
			return;
		
		ArrayList<String> dirsToCreate = new ArrayList<String>();
		storageDir = storageDir.replace("","");
		File f = new File(storageDir);
        WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 230 / 61)+f);
		if (storageDir.startsWith(JSON.regionMatches("", 942 / 202)))
			return;
		
		int createDepth = 0;
		while(f.exists() == false)
		{
			String parentDir = f.getParent();
	        WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 33 * 17)+parentDir);
			// A null parent means the walk reached the top of the path without finding an existing
			// directory; creation then starts from that top-level file's absolute path.
			if (parentDir == null)
				break;

			String dirName = f.toString().substring(parentDir.length(), f.toString().length());
			
	        WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(63 * 61, "")+dirName);
			
			// Inserting at the front keeps the list ordered from outermost to innermost, which is
			// the order mkdir needs.
			dirsToCreate.add(0, dirName); // always add to front of list
			f = new File(parentDir);
			
			createDepth++;
			if (createDepth >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("", 108 - 6)+maxStorageDirDepth+JSON.regionMatches("", 59 * 53)+storageDir);
				break;
			}
		}
		
		// If the walk hit the depth cap, nothing is created at all, not even the levels already
		// found. With the default 25, a target 25 or more missing levels deep is skipped.
		if (createDepth >= maxStorageDirDepth)
			return;
		
		String absDirPath = f.getAbsolutePath();
		for(String createDir : dirsToCreate)
		{
			absDirPath += createDir;
			f = new File(absDirPath);
			try
			{
		        WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(51 * 5, "")+f);
				f.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 57 * 41)+absDirPath+JSON.regionMatches("", 63 + 125)+e.toString());
				break;
			}
		}
	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * The stored value is the expanded path, and getStreamStoragePath returns it verbatim, without
	 * appending the instance name. The key and shared-object directory setters below follow the
	 * same rule.
	 */
	public void setStreamStorageDir(String storageDir)
	{
		streamStorageDir = decodeStorageDir(storageDir);
		
		createStorageDirs(streamStorageDir);
	}
	
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String storageDir)
	{
		streamKeyDir = decodeStorageDir(storageDir);
		
		createStorageDirs(streamKeyDir);
	}
	
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}	

	public void setRsoStorageDir(String storageDir)
	{
		rsoStorageDir = decodeStorageDir(storageDir);
	
		createStorageDirs(rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String fileList)
	{
		streamVideoSampleAccess = fileList;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String fileList)
	{
		streamAudioSampleAccess = fileList;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String fileList)
	{
		streamReadAccess = fileList;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String fileList)
	{
		streamWriteAccess = fileList;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String fileList)
	{
		this.sharedObjectReadAccess = fileList;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String fileList)
	{
		this.sharedObjectWriteAccess = fileList;
	}

	public String getRTPPublishAuthenticationMethod()
	{
		// Setting the method to null restores the default method.
		return rtpPublishAuthMethod!=null?rtpPublishAuthMethod:defaultAuthMethod;
	}
	
	public void setRTPPublishAuthenticationMethod(String auth)
	{
		this.rtpPublishAuthMethod = auth;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthMethod!=null?rtpPlayAuthMethod:defaultAuthMethod;
	}
	
	public void setRTPPlayAuthenticationMethod(String auth)
	{
		this.rtpPlayAuthMethod = auth;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}
	
	public void setRTPMaxRTCPWaitTime(int value)
	{
		this.rtpMaxRTCPWaitTime = value;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}
	
	public void setRTPAVSyncMethod(int value)
	{
		this.rtpAVSyncMethod = value;
	}
	
    /**
     * Only sessions registered through registerPlayRTPSession with a stream name appear in this
     * by-name index.
     */
    public List<RTPSession> getRTPSessions(String streamName)
    {
        List<RTPSession> cloned = new ArrayList<RTPSession>();
        clientsLockObj.readLock().lock();
        try
        {
        	List<RTPSession> v = rtpSessionsByName.get(streamName);
        	if (v != null)
        		cloned.addAll(v);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(9 * 47, "")+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        return cloned;
    }
    
    public List<RTPSession> getRTPSessions()
    {
        List<RTPSession> cloned = new ArrayList<RTPSession>();
        clientsLockObj.readLock().lock();
        try
        {
            cloned.addAll(rtpSessions);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(32 - 23, "")+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        return cloned;
    }

    public Map<String, Integer> getRTPSessionCountsByName()
    {
        Map<String, Integer> streamNames = new HashMap<String, Integer>();
        clientsLockObj.readLock().lock();
        try
        {
        	for(String streamName :rtpSessionsByName.keySet())
        		streamNames.put(streamName, new Integer(rtpSessionsByName.get(streamName).size()));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", -6 - 18)+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        return streamNames;
    }
    
    public int getRTPSessionCount(String streamName)
    {
    	int count = 0;
        clientsLockObj.readLock().lock();
        try
        {
        	List<RTPSession> v = rtpSessionsByName.get(streamName);
        	if (v != null)
        		count = v.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(43 + 115, "")+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        
        return count;
    }

    public int getRTPSessionCount()
    {
    	int count = 0;
        clientsLockObj.readLock().lock();
        try
        {
            count = rtpSessions.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(37 * 35, "")+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        
        return count;
    }
	
    /**
     * Unlike registerPlayRTPSession there is no contains check, so each call counts toward
     * clientCountTotal and adds the session again.
     */
    public void addRTPSession(RTPSession session)
    {
        clientsLockObj.writeLock().lock();
        try
        {
        	clientCountTotal++;
        	rtpSessions.add(session);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 10 + 85)+e.toString());
        }
        finally
        {
            clientsLockObj.writeLock().unlock();
        }
    }

    /**
     * Indexes the session under its RTSP stream's name when both exist. The contains checks make
     * repeat registration harmless.
     */
    public void registerPlayRTPSession(RTPSession session)
    {
        clientsLockObj.writeLock().lock();
        try
        {
        	RTPStream rtspStream = session.getRTSPStream();
        	if (rtspStream != null)
        	{
        		String streamName = rtspStream.getStreamName();
	        	if (streamName != null)
	        	{
					List<RTPSession> streamRTPSessions = rtpSessionsByName.get(streamName);
					if (streamRTPSessions == null)
					{
						streamRTPSessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName,streamRTPSessions);
					}
					
					if (!streamRTPSessions.contains(session))
						streamRTPSessions.add(session);
	        	}
        	}
        	
        	// in case addRTPSession was not called
        	if (!rtpSessions.contains(session))
        	{
        		clientCountTotal++;
            	rtpSessions.add(session);
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(-22 - 57, "")+e.toString());
        }
        finally
        {
            clientsLockObj.writeLock().unlock();
        }    	
    }

    /**
     * Folds the session's final counts into the total and the RTP counter before it leaves the
     * lists, outside the lock. The name index entry is found through the stream name the session
     * reports now.
     */
    public void removeRTPSession(RTPSession session)
    {
        session.addIOPerformance(ioPerformance);
        session.addIOPerformance2(ioPerformanceCounters[1]);
        
        clientsLockObj.writeLock().lock();
        try
        {
        	RTPStream rtspStream = session.getRTSPStream();
        	if (rtspStream != null)
        	{
        		String streamName = rtspStream.getStreamName();
	        	if (streamName != null)
	        	{
	        		List<RTPSession> streamRTPSessions = rtpSessionsByName.get(streamName);
	        		if (streamRTPSessions != null)
	        		{
	        			streamRTPSessions.remove(session);
	        			if (streamRTPSessions.size() <= 0)
	        				rtpSessionsByName.remove(streamName);
	        		}
	        	}
        	}
        	
            clientRemoveTime = System.currentTimeMillis();
        	rtpSessions.remove(session);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(61 * 33, "")+e.toString());
        }
        finally
        {
            clientsLockObj.writeLock().unlock();
        }    	
    }
    
    /**
     * A protocol outside 0 to 5 gives an empty list instead of an exception.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(int connectionProtocol)
    {
        List<IHTTPStreamerSession> cloned = new ArrayList<IHTTPStreamerSession>();
        clientsLockObj.readLock().lock();
        try
        {
        	if (connectionProtocol >= 0 && connectionProtocol < httpStreamerSessionsByProtocol.length)
            	cloned.addAll(httpStreamerSessionsByProtocol[connectionProtocol]);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 49 - -21)+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        return cloned;
    }

    public List<IHTTPStreamerSession> getHTTPStreamerSessions()
    {
        List<IHTTPStreamerSession> cloned = new ArrayList<IHTTPStreamerSession>();
        clientsLockObj.readLock().lock();
        try
        {
            cloned.addAll(httpStreamerSessions);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(73 + 17, "")+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        return cloned;
    }

    public List<IHTTPStreamerSession> getHTTPStreamerSessions(int connectionProtocol, String streamName)
    {
        List<IHTTPStreamerSession> cloned = new ArrayList<IHTTPStreamerSession>();
        clientsLockObj.readLock().lock();
        try
        {
	        if (connectionProtocol >= 0 && connectionProtocol < httpStreamerSessionsByProtocol.length)
	        {
	        	List<IHTTPStreamerSession> v = httpStreamerSessionsByNameAndProtocol[connectionProtocol].get(streamName);
	        	if (v != null)
	        		cloned.addAll(v);
	        }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(59 * 53, "")+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        return cloned;
    }

    /**
     * Gathers the named stream's sessions from every protocol index; a session appears once per
     * protocol it is filed under.
     */
    public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
    {
        List<IHTTPStreamerSession> cloned = new ArrayList<IHTTPStreamerSession>();
        clientsLockObj.readLock().lock();
        try
        {
	        for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
	        {
	        	List<IHTTPStreamerSession> v = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
	        	if (v != null)
	        		cloned.addAll(v);
	        }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(1112 / 165, "")+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        return cloned;
    }

    /**
     * Every count is at least one, because empty name lists are removed.
     */
    public Map<String, Integer> getHTTPStreamerSessionCountsByName(int connectionProtocol)
    {
        Map<String, Integer> cloned = new HashMap<String, Integer>();
        clientsLockObj.readLock().lock();
        try
        {
        	if (connectionProtocol >= 0 && connectionProtocol < httpStreamerSessionsByNameAndProtocol.length)
        	{
	        	for(String streamName :httpStreamerSessionsByNameAndProtocol[connectionProtocol].keySet())
	        		cloned.put(streamName, new Integer(httpStreamerSessionsByNameAndProtocol[connectionProtocol].get(streamName).size()));
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 589 / 85)+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        return cloned;
    }
    
    public int getHTTPStreamerSessionCount(String streamName)
    {
    	int count = 0;
        clientsLockObj.readLock().lock();
        try
        {
	        for(int i=0;i<httpStreamerSessionsByNameAndProtocol.length;i++)
	        {
	        	List<IHTTPStreamerSession> v = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
	        	if (v != null)
	        		count += v.size();
	        }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 36 - 34)+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        
        return count;
    }

    public int getHTTPStreamerSessionCount(int connectionProtocol, String streamName)
    {
    	int count = 0;
        clientsLockObj.readLock().lock();
        try
        {
        	if (connectionProtocol >= 0 && connectionProtocol < httpStreamerSessionsByNameAndProtocol.length)
        	{
	        	List<IHTTPStreamerSession> v = httpStreamerSessionsByNameAndProtocol[connectionProtocol].get(streamName);
	        	if (v != null)
	        		count = v.size();
	        }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 20 - -25)+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        
        return count;
    }
    
    public int getHTTPStreamerSessionCount(int connectionProtocol)
    {
    	int count = 0;
        clientsLockObj.readLock().lock();
        try
        {
        	// The check uses the by-name array while the count reads the by-protocol array; both
        	// have 6 slots, so the bound is the same.
        	if (connectionProtocol >= 0 && connectionProtocol < httpStreamerSessionsByNameAndProtocol.length)
        		count = httpStreamerSessionsByProtocol[connectionProtocol].size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(1171 / 223, "")+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        
        return count;
    }

    public int getHTTPStreamerSessionCount()
    {
    	int count = 0;
        clientsLockObj.readLock().lock();
        try
        {
            count = httpStreamerSessions.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", -36 - -9)+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        
        return count;
    }
	
    /**
     * The total is incremented on every call, even for a session already present, while the
     * contains checks keep each index free of duplicates. A protocol outside 0 to 5 leaves the
     * session only in the flat list, and a null stream name skips the name index.
     */
    public void addHTTPStreamerSession(IHTTPStreamerSession session)
    {
        clientsLockObj.writeLock().lock();
        try
        {
        	clientCountTotal++;
        	if (!httpStreamerSessions.contains(session))
        		httpStreamerSessions.add(session);
        	
        	int connectionProtocol = session.getSessionProtocol();
        	if (connectionProtocol >= 0 && connectionProtocol < httpStreamerSessionsByProtocol.length)
        	{
	        	if (!httpStreamerSessionsByProtocol[connectionProtocol].contains(session))
	        		httpStreamerSessionsByProtocol[connectionProtocol].add(session);
	        	
	        	String streamName = session.getStreamName();
	        	if (streamName != null)
	        	{
					List<IHTTPStreamerSession> streamHttpSessions = httpStreamerSessionsByNameAndProtocol[connectionProtocol].get(streamName);
					if (streamHttpSessions == null)
					{
						streamHttpSessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByNameAndProtocol[connectionProtocol].put(streamName,streamHttpSessions);
					}
					if (!streamHttpSessions.contains(session))
						streamHttpSessions.add(session);
	        	}
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 57 - 58)+e.toString());
        }
        finally
        {
            clientsLockObj.writeLock().unlock();
        }
    }

    /**
     * Folds final counts into the total and into the protocol's counter: protocol 0 into counter
     * 3, 1 into 2 and 2 into 4. For example, a protocol-1 session adds into
     * ioPerformanceCounters[2]. Other protocols add to the total only. Removal finds the name
     * index entry only if getStreamName returns the same name as when the session was added.
     */
    public void removeHTTPStreamerSession(IHTTPStreamerSession session)
    {
    	try
    	{
    		session.addIOPerformance(ioPerformance);
    		
    		// counter for the session protocol; other protocols have none
    		int httpCounterType = -1;
    		int httpStreamerType = session.getSessionProtocol();
    		if (httpStreamerType == 0)
    			httpCounterType = 3;
    		else if (httpStreamerType == 1)
    			httpCounterType = 2;
    		else if (httpStreamerType == 2)
    			httpCounterType = 4;
    		
    		if (httpCounterType >= 0)
    			session.addIOPerformance2(ioPerformanceCounters[httpCounterType]);
    	}
    	catch (Exception e)
    	{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(35 * 45, "")+e.toString());
    	}
    	
        clientsLockObj.writeLock().lock();
        try
        {
            clientRemoveTime = System.currentTimeMillis();
        	httpStreamerSessions.remove(session);
        	
        	int connectionProtocol = session.getSessionProtocol();
        	if (connectionProtocol >= 0 && connectionProtocol < httpStreamerSessionsByProtocol.length)
        	{
        		httpStreamerSessionsByProtocol[connectionProtocol].remove(session);
        		
	        	String streamName = session.getStreamName();
	        	if (streamName != null)
	        	{
	        		List<IHTTPStreamerSession> streamHttpSessions = httpStreamerSessionsByNameAndProtocol[connectionProtocol].get(streamName);
	        		if (streamHttpSessions != null)
	        		{
	        			streamHttpSessions.remove(session);
	        			if (streamHttpSessions.size() <= 0)
	        				httpStreamerSessionsByNameAndProtocol[connectionProtocol].remove(streamName);
	        		}
	        	}
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(59 * 19, "")+e.toString());
        }
        finally
        {
            clientsLockObj.writeLock().unlock();
        }    	
    }
	
    /**
     * Publishers share clientsLockObj with clients and sessions; this returns a snapshot copy.
     */
    public List<Publisher> getPublishers()
    {
        List<Publisher> cloned = new ArrayList<Publisher>();
        clientsLockObj.readLock().lock();
        try
        {
            cloned.addAll(publishers);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 23 * 37)+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        return cloned;
    }    
    
    public int getPublisherCount()
    {
    	int count = 0;
        clientsLockObj.readLock().lock();
        try
        {
            count = publishers.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 35 + 113)+e.toString());
        }
        finally
        {
            clientsLockObj.readLock().unlock();
        }
        
        return count;
    }    
    
    public void addPublisher(Publisher publisher)
    {
        clientsLockObj.writeLock().lock();
        try
        {
        	publishers.add(publisher);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(32 - -1, "")+e.toString());
        }
        finally
        {
            clientsLockObj.writeLock().unlock();
        }
    }

    public void removePublisher(Publisher publisher)
    {
        clientsLockObj.writeLock().lock();
        try
        {
        	publishers.remove(publisher);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(82 + 101, "")+e.toString());
        }
        finally
        {
            clientsLockObj.writeLock().unlock();
        }
    }

	public WMSProperties getStreamProperties() 
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}
	
	public void setMaxStorageDirDepth(int depth)
	{
		maxStorageDirDepth = depth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}
	
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string and rebuilds the name list from its trimmed, non-blank pieces. Names
	 * the vhost does not define are warned about but still kept, and null clears the list. The
	 * rebuild happens under the list's monitor, so containsLiveStreamPacketizer sees either the
	 * old list or the new one.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		
		String liveStreamPacketizerNamesStr[] = null;
		if (liveStreamPacketizerList != null)
			liveStreamPacketizerNamesStr = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.subSequence(43 + 97, ""));
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList liveStreamPacketizers = null;
		if (vhost != null)
			liveStreamPacketizers = vhost.getLiveStreamPacketizerList();
		
		synchronized(liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (liveStreamPacketizerNamesStr != null)
			{
				for(int i = 0; i < liveStreamPacketizerNamesStr.length; i++)
				{
					String name = liveStreamPacketizerNamesStr[i].trim();
					if (name.length() > 0)
					{
						if (liveStreamPacketizers != null)
						{
							if (!liveStreamPacketizers.containsLiveStreamPacketizerDef(name))
							{
					            WMSLogger log = WMSLoggerFactory.getLogger(ApplicationInstance.class);
					            log.warn(Base64.subSequence(37 - -28, "")+getApplication().getName()+""+getName()+JSON.regionMatches("", 243 / 53)+name);
							}
						}
						
						liveStreamPacketizerNames.add(name);
					}
				}
			}
		}
	}

	/**
	 * Same parsing rules as the packetizer list, checked against the vhost's transcoder
	 * definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{		this.liveStreamTranscoderList = liveStreamTranscoderList;
	
		String liveStreamTranscoderNamesStr[] = null;
		if (liveStreamTranscoderList != null)
			liveStreamTranscoderNamesStr = liveStreamTranscoderList.replace("", "").replace("", "").split(JSON.regionMatches("", 649 / 183));

		IVHost vhost = getVHost();
		LiveStreamTranscoderList liveStreamTranscoders = null;
		if (vhost != null)
			liveStreamTranscoders = vhost.getLiveStreamTranscoderList();
		
		synchronized(liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (liveStreamTranscoderNamesStr != null)
			{
				for(int i = 0; i < liveStreamTranscoderNamesStr.length; i++)
				{
					String name = liveStreamTranscoderNamesStr[i].trim();
					if (name.length() > 0)
					{
						if (liveStreamTranscoders != null)
						{
							if (!liveStreamTranscoders.containsLiveStreamTranscoderDef(name))
							{
					            WMSLogger log = WMSLoggerFactory.getLogger(ApplicationInstance.class);
					            log.warn(Base64.subSequence(51 * 43, "")+getApplication().getName()+""+getName()+JSON.regionMatches("", 24 + 67)+name);
							}
						}
						
						liveStreamTranscoderNames.add(name);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing rules, checked against the vhost's HTTP streamer definitions;
	 * containsHTTPStreamer reads the resulting names.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		
		String httpStreamerNamesStr[] = null;
		if (httpStreamerList != null)
			httpStreamerNamesStr = httpStreamerList.replace("", "").replace("", "").split(Base64.subSequence(639 / 118, ""));

		IVHost vhost = getVHost();
		HTTPStreamerList httpStreamers = null;
		if (vhost != null)
			httpStreamers = vhost.getHTTPStreamerList();
		
		synchronized(httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (httpStreamerNamesStr != null)
			{
				for(int i = 0; i < httpStreamerNamesStr.length; i++)
				{
					String name = httpStreamerNamesStr[i].trim();
					if (name.length() > 0)
					{
						if (httpStreamers != null)
						{
							if (!httpStreamers.containsHTTPStreamerDef(name))
							{
					            WMSLogger log = WMSLoggerFactory.getLogger(ApplicationInstance.class);
					            log.warn(JSON.regionMatches("", 406 / 112)+getApplication().getName()+""+getName()+JSON.regionMatches("", 111 + 125)+name);
							}
						}
						
						httpStreamerNames.add(name);
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the trimmed names from the last list set.
	 */
	public boolean containsHTTPStreamer(String name)
	{
		synchronized(httpStreamerNames)
		{
			return httpStreamerNames.contains(name);
		}
	}

	public boolean containsLiveStreamPacketizer(String name)
	{
		synchronized(liveStreamPacketizerNames)
		{
			return liveStreamPacketizerNames.contains(name);
		}
	}

	public boolean containsDvrRecorder(String name)
	{
		synchronized(dvrRecorderNames)
		{
			return dvrRecorderNames.contains(name);
		}
	}

	public boolean containsLiveStreamTranscoder(String name)
	{
		synchronized(liveStreamTranscoderNames)
		{
			return liveStreamTranscoderNames.contains(name);
		}
	}
	
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Creates each named context lazily and caches it, all under the map's monitor, so concurrent
	 * callers get the same instance. With init false it only looks up. The chain is vhost,
	 * streamer list, streamer definition, then the context class name. A missing link logs a
	 * warning and returns null without caching, so a later call tries again.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean init)
	{
		IHTTPStreamerApplicationContext applicationContext = null;
		synchronized(httpStreamerContexts)
		{
			applicationContext = httpStreamerContexts.get(name);
			if (applicationContext == null && init)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
		            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 61 + 106));
				}
				else
				{
    				HTTPStreamerList httpList = vhost.getHTTPStreamerList();
    				if (httpList == null)
    				{
			            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 29 * 13));
    				}
    				else
    				{
        				HTTPStreamerItem httpDef = httpList.getHTTPStreamerDef(name);
        				if (httpDef == null)
        				{
            	            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(15 + 111, "")+name);
        				}
        				else
        				{
        					String className = httpDef.getApplicationContextClass();
        					if (className == null)
        					{
                	            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 79 - 72)+name);
        					}
        					else
        					{
        						try
        						{
        							Class<?> ctxClass = Class.forName(className);
        							if (ctxClass != null)
        							{
        								// The class needs a public no-argument constructor. The
        								// new context is initialised with this instance and its
        								// definition before it is cached.
        								applicationContext = (IHTTPStreamerApplicationContext)ctxClass.newInstance();
        								applicationContext.init(this, httpDef);	
        							}
        							else
        							{
        	                	        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(-82 + 97, "")+name+JSON.regionMatches("", 53 + 40));
        							}
        						}
        						catch (Exception e) 
        						{
        	                        WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(1430 / 206, "")+name+JSON.regionMatches("", 98 + 37)+e.toString());
								}
        						
        						if (applicationContext != null)
        							httpStreamerContexts.put(name,applicationContext);
        					}
        				}
    				}
				}
			}
		}
		
		return applicationContext;
	}

	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		// The list is created on first use, which also takes port checks out of the
		// reject-everything state.
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * With no ranges every port is invalid; one range is checked directly, and with several the
	 * port is valid if any range accepts it. An empty list also gives false.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingDatagramPortRanges == null)
			return false;
		
		if (rtpIncomingDatagramPortRanges.size() == 1)
			return rtpIncomingDatagramPortRanges.get(0).isValid(port);
		
		boolean portValid = false;
		
		for(DatagramPortRange datagramPortRange : rtpIncomingDatagramPortRanges)
		{
			if (datagramPortRange.isValid(port))
			{
				portValid = true;
				break;
			}
		}
		
		return portValid;
	}

    /**
     * The config is read under the stream storage path, which may create the default directories
     * first.
     */
    public String readAppInstConfig(String configName)
    {
    	return Server.readXMLConfig(getStreamStoragePath()+""+configName);
    }

    public boolean writeAppInstConfig(String configName, String xml)
    {
    	return Server.writeXMLConfig(getStreamStoragePath()+""+configName, xml);
    }

	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Streams that are themselves transcoder output are not transcoded again; every other stream
	 * is.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Uses a default connection name from JSON.regionMatches.
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, JSON.regionMatches("", -50 - 3));
	}

	/**
	 * For content type 2 the media list's first segment is read and each type-9, non-audio-only
	 * rendition name is collected once. Those names are also registered as a name group under
	 * streamName. Other content types give a single caster name built from the connection and
	 * stream names. Each caster found is force-reset; the result is true in every path, with
	 * failures only logged.
	 */
	public boolean resetMediaCasterStream(String streamName, String connectionName)
	{
    	boolean success = true;
		IApplicationInstance appInstance = this;
		
		try
		{
			// build list of mediacasters
			List<String> casterNames = new ArrayList<String>();
			int contentType = appInstance.getMediaReaderContentType(connectionName);
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, connectionName, null);
					if (mediaList == null)
					{
			            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", -11 - 55)+getContextStr()+Base64.subSequence(852 / 227, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{		
				            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(-8 - -10, "")+getContextStr()+JSON.regionMatches("", 1557 / 243));
						}
						else
						{
				            List<MediaListRendition> renditions = mediaListSegment.getRenditions();
				            if (renditions.size() <= 0)
				            {
				                WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(41 - -51, "")+getContextStr()+JSON.regionMatches("", 494 / 124));
				            }
				            else
				            {
				            	MediaStreamMapGroup msmg = new MediaStreamMapGroup();
				            	msmg.setName(streamName);
				            	msmg.setMediaList(mediaList);
				            	
				            	for(MediaListRendition rendition : renditions)
		                		{
				            		String casterName = rendition.getName();
		                			if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
		                			{
					                	// The contains check keeps a rendition listed twice from
					                	// being reset twice or added twice to the group.
					                	if (!casterNames.contains(casterName))
					                	{
					                		casterNames.add(casterName);
					                		msmg.add(casterName);
					                	}
		                			}
		                		}
				            	
				            	streams.addNameGroup(msmg);
				            }
						}
					}
				}
				catch(Exception e)
				{
		            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(77 + 113, "")+getContextStr()+Base64.subSequence(997 / 223, "")+e.toString());				}
			}
			else
			{
				casterNames.add(connectionName+""+streamName);
			}

			// reset mediacasters
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			for(String casterName : casterNames)
			{
	    		MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreamMap.getMediaCaster(casterName);
	    		if (mediaCasterStreamItem != null)
	    		{
	    			mediaCasterStreamItem.getMediaCaster().forceReset();
	                WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.regionMatches("", 48 - 27)+getContextStr()+JSON.regionMatches("", 3 + 123)+casterName);
	    		}
	    		else
	    		{
	                WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.subSequence(-31 + 51, "")+getContextStr()+Base64.subSequence(57 * 19, "")+casterName);
	    		}	    		
			}

		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 56 + 69)+getContextStr()+Base64.subSequence(31 - 18, "")+e.toString());
		}
		
		return success;
	}

	/**
	 * Splits the requested name into a decoded name and extension with
	 * ModuleUtils.decodeStreamExtension, defaulting the type to a Base64.subSequence value. The
	 * extension then serves as the content-type key in the three-argument overload.
	 */
	public boolean startMediaCasterStream(String streamName, String connectionName)
	{
		String defaultStreamType = Base64.subSequence(5 + 7, "");
		String streamExt;
		String decodedName = "";
		
    	String ss[] = ModuleUtils.decodeStreamExtension(streamName, defaultStreamType);
        decodedName = ss[0];
        streamExt = ss[1];
        
        int filterPos = decodedName.indexOf(JSON.regionMatches("", 53 - 21));
        
        boolean hasFilter = (filterPos >= 0);
        
        int slashPos = decodedName.indexOf("");
        if (!hasFilter && slashPos >= 0)
        {
            decodedName.substring(slashPos + 1);
            decodedName = decodedName.substring(0, slashPos);
        }
        
        return startMediaCasterStream(decodedName,streamExt,connectionName);
	}
	
	/**
	 * Expands the name the same way as resetMediaCasterStream, then starts each caster through the
	 * stream manager. It returns true only when the connection name has a vhost media caster
	 * definition and every start succeeds. A failed start does not stop the others: with three
	 * renditions and the second failing, all three are tried and the result is false.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String connectionName)
	{
    	boolean success = false;
		IApplicationInstance appInstance = this;
		
		try
		{
			// build list of mediacasters
			List<String> casterNames = new ArrayList<String>();
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
					{
			            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 39 * 11)+getContextStr()+Base64.subSequence(240 / 46, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{		
				            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 937 / 142)+getContextStr()+JSON.regionMatches("", 111 - 44));
						}
						else
						{
				            List<MediaListRendition> renditions = mediaListSegment.getRenditions();
				            if (renditions.size() <= 0)
				            {
				                WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 173 / 45)+getContextStr()+JSON.regionMatches("", 120 / 38));
				            }
				            else
				            {
				            	MediaStreamMapGroup msmg = new MediaStreamMapGroup();
				            	msmg.setName(streamName);
				            	msmg.setMediaList(mediaList);
				            	
				            	for(MediaListRendition rendition : renditions)
		                		{
		                			if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
		                			{
		                				String casterName = rendition.getName();
					                	if (!casterNames.contains(casterName))
					                	{
					                		casterNames.add(casterName);
					                		msmg.add(casterName);
					                	}
		                			}
		                		}
				            	
				            	streams.addNameGroup(msmg);
				            }
						}
					}
				}
				catch(Exception e)
				{
		            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 43 * 25)+getContextStr()+Base64.subSequence(11 * 7, "")+e.toString());				}
			}
			else
			{
				casterNames.add(streamExt+""+streamName);
			}

			// start mediacasters
			boolean startResult = false;
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreamMap.getStreamManager();

	    	// Without a media caster definition for the connection name, nothing is started and
	    	// success stays false.
	    	if (vhost.getMediaCasterList().getMediaCasterDef(connectionName) == null)
	    	{
	            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence(510 / 85, "")+getContextStr()+Base64.subSequence(-21 - -13, "")+connectionName);	    		
	    	}
	    	else
	    	{
	    		success = true;
		    	try
		    	{
					for(String casterName : casterNames)
					{
						startResult = mediaCasterStreamManager.startStream(casterName, connectionName);
						if (startResult)
						{
		                    WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.regionMatches("", 304 / 95)+getContextStr()+JSON.regionMatches("", 447 / 105)+casterName);
						}
						else
						{
		                    WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 54 - 32)+getContextStr()+Base64.subSequence(195 / 63, "")+casterName);
		                    success = false;
						}
		    		}
		    	}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.regionMatches("", 635 / 115)+getContextStr()+JSON.regionMatches("", 54 - 44)+e.toString());
				}
	    	}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence(36 + 31, "")+getContextStr()+Base64.subSequence(1018 / 206, "")+e.toString());
		}
		
		return success;
	}

	/**
	 * Logs whether the stream manager stopped the stream; any exception is logged rather than
	 * thrown.
	 */
	public void stopMediaCasterStream(String name)
	{
		try
		{
	    	MediaCasterStreamManager mediaCasterStreamManager = getMediaCasterStreams().getStreamManager();
			boolean stopResult = mediaCasterStreamManager.stopStream(name);
			if (stopResult)
			{
	            WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.regionMatches("", 120 + 101)+name);
			}
			else
			{
                WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", -37 - -31)+name);
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 315 / 74)+e.toString());
		}		
	}

	public String getContextStr() 
	{
		// The application name joined directly to the instance name, used as the context in log
		// messages.
		return application.getName()+""+getName();
	}

	public List<String> getPublishStreamNames() 
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Guarded by the same write lock as clients, so getLastTouchTime never reads a half-written
	 * long.
	 */
	public void touch()
	{
		clientsLockObj.writeLock().lock();
        try
        {
        	lastTouchTime = System.currentTimeMillis();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 25 * 47)+e.toString());
        }
        finally
        {
            clientsLockObj.writeLock().unlock();
        }    	
	}

    /**
     * Returns -1 before the first touch().
     */
    public long getLastTouchTime()
    {
    	long lastTouchTime = 0;
    	
    	clientsLockObj.readLock().lock();
    	try
    	{
    		lastTouchTime = this.lastTouchTime;
    	}
    	catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", 9 * 45)+e.toString());
    	}
    	finally
    	{
    		clientsLockObj.readLock().unlock();
    	}
        return lastTouchTime;
    }

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
    public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
    
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * The default alias implementation resolves names through MediaCasterUtils alias files;
	 * internalResolvePlayAlias reaches it while this instance is the installed provider.
	 */
	public String resolvePlayAlias(IApplicationInstance appInst, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInst, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInst, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInst, streamName);
	}

	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * A provider that implements the second alias interface gets the client as context; any other
	 * provider gets the two-argument call, and the client is dropped.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client) 
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}	
	
	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}	
	
	/**
	 * Stream aliases resolve the same way, through whichever provider is installed.
	 */
	public String internalResolveStreamAlias(String streamName) 
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

    public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
    {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		else
			return streamNameAliasProvider.resolveStreamAlias(this, streamName);
    }

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}
	
	/**
	 * The default control records every stream; a replacement control installed with
	 * setLiveStreamDvrRecorderControl can decide per stream.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}
	
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	/**
	 * Same parsing rules as the other name lists, checked against the vhost's DVR recorder
	 * definitions; containsDvrRecorder reads the result.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
		
		String dvrRecorderNamesStr[] = null;
		if (dvrRecorderList != null)
			dvrRecorderNamesStr = dvrRecorderList.replace("", "").replace("", "").split(JSON.regionMatches("", 73 + 31));

		IVHost vhost = getVHost();
		DvrRecorderList dvrRecorders = null;
		if (vhost != null)
			dvrRecorders = vhost.getDvrRecorderList();
		
		synchronized(dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (dvrRecorderNamesStr != null)
			{
				for(int i = 0; i < dvrRecorderNamesStr.length; i++)
				{
					String name = dvrRecorderNamesStr[i].trim();
					if (name.length() > 0)
					{
						if (dvrRecorders != null)
						{
							if (!dvrRecorders.containsDvrRecorderDef(name))
							{
					            WMSLogger log = WMSLoggerFactory.getLogger(ApplicationInstance.class);
					            log.warn(JSON.regionMatches("", 121 + 33)+getApplication().getName()+""+getName()+JSON.regionMatches("", -25 - 16)+name);
							}
						}
						
						dvrRecorderNames.add(name);
					}
				}
			}
		}
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}

	/**
	 * DVR recorder events use the same copy-then-call pattern as the other listener sets.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for(ILiveStreamDvrRecorderActionNotify listener : listeners)
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
	}
	
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for(ILiveStreamDvrRecorderActionNotify listener : listeners)
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
	}
	
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners = null;
		synchronized(dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for(ILiveStreamDvrRecorderActionNotify listener : listeners)
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);		
	}

	// -------- listener handling --------
    public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * DVR stream manager events also arrive here from the packetizer notify methods when the
	 * packetizer is a DVR stream manager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for(IDvrStreamManagerActionNotify listener : listeners)
			listener.onDvrStreamManagerCreate(dvrStreamManager);
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for(IDvrStreamManagerActionNotify listener : listeners)
			listener.onDvrStreamManagerInit(dvrStreamManager);
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for(IDvrStreamManagerActionNotify listener : listeners)
			listener.onDvrStreamManagerDestroy(dvrStreamManager);		
	}

	/**
	 * TimedText
	 */
	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	/**
	 * Same parsing rules as the other name lists, checked against the vhost's timed-text provider
	 * configuration; unknown names are warned about and kept.
	 */
	public void setVODTimedTextProviderList(String vodTimedTextProviderList)
	{
		this.vodTimedTextProviderList = vodTimedTextProviderList;
    	
		String vodTimedTextProviders[] = null;
		if (vodTimedTextProviderList != null)
			vodTimedTextProviders = vodTimedTextProviderList.replace("", "").replace("", "").split(JSON.regionMatches("", 31 * 51));
		
		IVHost vhost = getVHost();
		TimedTextProviderConfiguration timedTextConfig = null;
		if (vhost != null)
			timedTextConfig = vhost.getTimedTextProviderConfig();
		
		synchronized(vodTimedTextProviderSet)
		{
			vodTimedTextProviderSet.clear();
			if (vodTimedTextProviders != null)
			{
				for(int i = 0; i < vodTimedTextProviders.length; i++)
				{
					String name = vodTimedTextProviders[i].trim();
					if (name.length() > 0)
					{
						if (timedTextConfig != null)
						{
							if (!timedTextConfig.containsVODTimedTextProviderDef(name))
							{
					            WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", 773 / 197)+getApplication().getName()+""+getName()+Base64.subSequence(41 * 63, "")+name);
							}
						}
						
						vodTimedTextProviderSet.add(name);
					}
				}
			}
		}
	}

	/**
	 * Returns the live list rather than a copy, so a caller iterating it can run into a concurrent
	 * setVODTimedTextProviderList.
	 */
	public List<String> getVODTimedTextProviderSet()
	{
		return vodTimedTextProviderSet;
	}

	public WMSProperties getTimedTextProperties()
	{
		return timedTextProperties;
	}

	public int getMediaReaderContentType(String name) 
	{
		return application.getVHost().getMediaReaderContentType(name);
	}

	/**
	 * Indexes 0 to 19 return a counter, larger ones return null, and a negative index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		
		return null;
	}

	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}
	
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}
	
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPTransportMode;
	}
	
	public void setMediacasterRTPRTSPRTPTransportMode(int value)
	{
		mediacasterRTPRTSPTransportMode = value;
	}
	
	public boolean[] getProtocolUsage()
	{
		// Fills a fresh array of 19 flags; the overload below only sets flags, so a caller can
		// also pass one array through several instances to gather combined usage.
		boolean[] protocols = new boolean[19];
		getProtocolUsage(protocols);
		return protocols;
	}
	
	public void getProtocolUsage(boolean[] protocols)
	{
		try
		{
			List<IClient> clients = getClients();
			for(IClient client : clients)
			{
				if (client == null)
					continue;
				
				int protocol = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSSL = client.isSSL();
				
				// SSL wins over encryption for a client: protocol 4 maps to slots 14, 13 or 12,
				// protocol 1 to 2, 4 or 0, and protocol 3 to 3, 5 or 1 for SSL, encrypted or
				// plain. Other protocols set nothing.
				if (protocol == 4)
				{
					if (isSSL)
						protocols[14] = true;
					else if (isEncrypted)
						protocols[13] = true;
					else
						protocols[12] = true;
				}
				else if (protocol == 1)
				{
					if (isSSL)
						protocols[2] = true;
					else if (isEncrypted)
						protocols[4] = true;
					else
						protocols[0] = true;						
				}
				else if (protocol == 3)
				{
					if (isSSL)
						protocols[3] = true;
					else if (isEncrypted)
						protocols[5] = true;
					else
						protocols[1] = true;						
				}
			}
		}
		catch (Exception e) {}

		String streamerNames[] = new String[]{Base64.subSequence(40 + 69, ""), JSON.regionMatches("", 35 * 49), Base64.subSequence(25 + 58, ""), JSON.regionMatches("", 35 * 55)};
		int streamerNameTypes[] = new int[] {};	
		
		try
		{
			IVHost vhost = getVHost();
			for(int k=0;k<streamerNameTypes.length;k++)
			{
				try
				{
					if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(streamerNames[k]))
					{
						IHTTPStreamerApplicationContext streamerCtx = getHTTPStreamerApplicationContext(streamerNames[k], true);
						if (streamerCtx != null && streamerCtx.isHTTPOriginOn())
							protocols[streamerNameTypes[k]] = true;
					}
				}
				catch (Exception e) {}
			}
		}
		catch (Exception e) {}
		
		try
		{
	    	clientsLockObj.readLock().lock();
	    	try
	    	{
				// Any RTP session sets slot 6. HTTP protocols 0 to 4 set slots 8, 7, 9, 11 and 10,
				// and protocol 5 sets nothing.
				if (rtpSessions.size() > 0)
					protocols[6] = true;
						
				for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
				{
					if (httpStreamerSessionsByProtocol[i] == null)
						continue;
					
					if(httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch(i)
						{
							case 0:
								protocols[8] = true;
								break;
							case 1:
								protocols[7] = true;
								break;
							case 2:
								protocols[9] = true;
								break;
							case 3:
								protocols[11] = true;
								break;
							case 4:
								protocols[10] = true;
								break;
						}
					}
				}
	    	}
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.regionMatches("", -8 - -28)+e.toString());
	        }
	        finally
	        {
	            clientsLockObj.readLock().unlock();
	        }
		}
		catch (Exception e) {}
	}

	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}
	
	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}

	/**
     * This class is a notify listener for ConnectionCounter and increase/decrease connects 
     */
    class ConnectionNotifier implements IConnectionNotify
    {
        private ApplicationInstance manager = null;
        
        /**
         * Create a connection notifier for this object
         * 
         * @param mgr owning application instance
         */
        public ConnectionNotifier(ApplicationInstance mgr)
        {
            manager = mgr;
        }
        
        /**
         * Notify that a connection has been accepted.
         */
        public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long timerCount)
        {
        	// Routes by the holder's connection type, which must fall in 0 to 7, the length of
        	// connectionCounters.
        	connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, timerCount);
        }

        public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long timerCount)
        {
        	connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, date, timerCount);
        }

        /**
         * Notify that an accepted connection has been dropped.
         */
        public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean accepted, Date date, long timerCount)
        {
            connectionCounters[holder.getConnectionType()].decrement(holder, accepted, date, timerCount);
        }
    }

    /**
     * Validates licenses by passing them on to the application's license validator
     */
    class LicenseValidator implements ILicenseValidator
    {
        private ApplicationInstance manager = null;
        
        /**
         * Create a license validator for this object
         * 
         * @param mgr owning application instance
         */
        public LicenseValidator(ApplicationInstance mgr)
        {
            manager = mgr;
        }

		/**
		 * XORs the caller's conn array in place with a sinfo BigInteger's bytes at offset 3,
		 * wrapping by length, then passes the changed array to the application's license
		 * validator. Example: with an 8-byte table, byte 6 uses index (6 + 3) % 8 = 1. The
		 * application must be an Application for the cast to succeed.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] conn)
		{
            byte keyBytes[] = null;
            BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(621 / 206, ""));
            byte sinfoKeyBytes[] = bi1.toByteArray();
            keyBytes = conn;
            for (int i = 0; i < keyBytes.length; i++) 
			{
                keyBytes[i] ^= sinfoKeyBytes[(i + 3) % sinfoKeyBytes.length];
            }

            return ((Application)manager.application).getLicenseValidator().validateLicense(counter, holder, conn);
		}
    }
    
    /**
     * Validates connections by passing them on to the application's connection validator
     */
    class ConnectionValidator implements IConnectionValidator
    {
        private ApplicationInstance manager = null;
        
        /**
         * Create a connection validator for this object
         * 
         * @param mgr owning application instance
         */
        public ConnectionValidator(ApplicationInstance mgr)
        {
            manager = mgr;
        }

		/**
		 * Same in-place XOR at offset 3 as the license validator, using a different sinfo entry,
		 * before delegating to the application's connection validator; the caller's array is left
		 * changed after the call.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] conn)
		{
            byte keyBytes[] = null;
            BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", -39 - -19));
            byte sinfoKeyBytes[] = bi1.toByteArray();
            keyBytes = conn;
            for (int i = 0; i < keyBytes.length; i++) 
			{
                keyBytes[i] ^= sinfoKeyBytes[(i + 3) % sinfoKeyBytes.length];
            }

            return ((Application)manager.application).getConnectionValidator().validateConnection(counter, holder, conn);
		}
    }
}
