/*
 * Holds one virtual host's runtime state: its connected clients, loaded applications, network
 * acceptors and sessions, the per-type I/O, connection and license counters, and the configuration
 * lists read at startup. After construction, init loads every configuration from the home folder
 * or the bootstrap config URL, then starts the watchdog thread, thread pools, idle workers and the
 * UDP, RTP and HTTP streamer contexts. shutdown stops those parts again. The clients and
 * applications maps share one read-write lock, and getApplication creates an application the first
 * time a name with an existing folder is asked for. Inner classes check and count connections and
 * licenses and pass each check on to the server's validators.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.common.support.MinaAdditions;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Most members only expose settings and lists; the logic is in the application and client
 * lifecycle, the watchdog pass, configuration loading and startup streams.
 */
public class VHost implements IVHost {

	/**
	 * Maps client id to client. Every read and write goes through applicationLock, and
	 * removeClient returns each removed id to the shared generator.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	/**
	 * Maps application name to Application. It is guarded by applicationLock, filled lazily by
	 * getApplication, and emptied by removeApplicationInternal.
	 */
	private Map applications = new HashMap();
	private ClientID clientIds = new ClientID(0x64);
	private NetConnectionID netConnectionIds = new NetConnectionID(0x64);
	private MediaCasterID mediaCasterIds = new MediaCasterID(0x64);
	/**
	 * checkClientTimeout compares this value against the millisecond gap since a client's last
	 * touch. The default of 90000 lets a client stay untouched for 90 seconds.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 0x80000;
	private int maximumSetBufferTime = 0;
	/**
	 * The idle worker settings below are copied into idleWorkers only once, in init, so changing
	 * them later has no effect on workers that are already running.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
	/**
	 * init creates a host-owned transport pool only when this is above zero. Otherwise
	 * getTransportThreadPool falls back to the server-wide pool.
	 */
	private int coreTransportPoolSize = 100;
	/**
	 * The same rule applies to the handler pool: zero or less means getHandlerThreadPool returns
	 * the server's handler pool.
	 */
	private int coreHandlerPoolSize = 100;
	/**
	 * Passed to ioScheduler.init during init, so it has to be set before init runs.
	 */
	private int fileIOPoolSize = 20;
	/**
	 * Created and started in init and halted in shutdown. It stays null until init runs.
	 */
	private VHostWatchdog watchdogThread = null;
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();
	/**
	 * Maps each HostPort to a small holder map that stores its acceptor and handler under two
	 * fixed keys. Code guards it by synchronizing on the map itself, except for the read in
	 * closeHostPort.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	@SuppressWarnings("deprecation")
	protected WMSProperties properties = new WMSProperties();
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per I/O type, so the valid typeIndex values are 0 to 7. The constructor fills
	 * every slot, so lookups never return null for an index in range.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One license counter per license type 0 to 19. Each counter is built with its own index as
	 * its type, and all of them share licenseValidator.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by the connection type that ConnectionNotifier reads from each ConnectionHolder, so
	 * a type outside 0 to 7 throws ArrayIndexOutOfBoundsException there.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	@SuppressWarnings("deprecation")
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private int connectionLimit = 0;
	/**
	 * Filled by loadConfigFiles through VHostUtils.loadMP3TagMap. The field is public, so code
	 * outside this class can change it without any lock.
	 */
	public Map mp3TagMap = new HashMap();
	/**
	 * Guards clients and applications. Several paths take it again on the same thread: shutdown
	 * calls killClient and then removeClient, and startStartupStreams calls getApplication. Those
	 * paths need a lock that lets its current holder take it again.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * The class loaded from byteArrayOutputStreamBaseClassPath. getOutputStream creates one new
	 * instance of it per call, and the field is null when loading failed.
	 */
	private Class byteArrayOutputStreamClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	/**
	 * Client ids come from the server's generator, not from a per-host counter. removeClient
	 * releases each id back to it.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Maps adapter id to adapter, guarded by synchronizing on the map. initHTTPStreamerAdapters
	 * initialises every entry present when configuration loading ends.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Filled through addStartupStream while configuration is loaded. startStartupStreams and
	 * stopStartupStreams walk it in insertion order.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;
	private DvrStoreList dvrStoreList = new DvrStoreList();

	/**
	 * Builds only the parts that do not need the home path. Configuration, threads and pools wait
	 * for init, so a host must be initialised before it serves clients.
	 */
	public VHost(String nm) {
		name = nm;
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();
		// Takes the server singleton's id generator here, so the server instance must already be
		// reachable when a host is constructed.
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		// Sets the output stream class from a fixed class name. If that class fails to load, the
		// error is logged and getOutputStream returns null.
		setByteArrayOutputStreamBaseClassPath(JSON.regionMatches("", 58 + 50));
		// Both arrays have length 8, which is why a single loop fills them. Giving either array a
		// different length would need separate loops.
		for(int i = 0; i < ioPerformanceCounters.length; i++) {
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		// Each license counter gets its type from its index and sends validation through this
		// host's LicenseValidator, which in turn asks the server's validator.
		for(int i = 0; i < licenseCounters.length; i++) {
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		// Runs last, so the extension receives a host whose counters, connections and idle worker
		// object already exist.
		loadVHostExtension();
	}

	// optional extension class, loaded by reflection; a missing class is ignored
	private final void loadVHostExtension() {
		// Instantiates the class and calls a one-argument method on it with this host. Only after
		// that call succeeds are the instance and its class stored in properties, under the keys
		// that invokeExtensionMethod reads back.
		try {
			Class cls = Class.forName(JSON.regionMatches("", 59 * 33));
			if(cls != null) {
				Object obj = cls.newInstance();
				if(obj != null) {
					Method mtd = cls.getMethod(Base64.subSequence(661 / 110, ""), new Class[] { IVHost.class });
					if(mtd != null) {
						mtd.invoke(obj, new Object[] { this });
						// Because storing happens only after a successful call, a failed setup
						// leaves no keys behind. Every later invokeExtensionMethod call then finds
						// no class and does nothing.
						properties.put(Base64.subSequence(6 + 6, ""), obj);
						properties.put(Base64.subSequence(86 + 117, ""), cls);
					}
				}
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Looks up the stored class and instance and calls a public no-argument method with the given
	 * name. With no stored extension it does nothing, and any reflection or invocation failure is
	 * swallowed without logging.
	 */
	private final void invokeExtensionMethod(String name) {
		try {
			Class cls = (Class)properties.get(Base64.subSequence(7 * 43, ""));
			if(cls != null) {
				Object obj = properties.get(JSON.regionMatches("", 7 * 39));
				if(obj != null) {
					Method mtd = cls.getMethod(name, (Class[])null);
					if(mtd != null) {
						mtd.invoke(obj, (Object[])null);
					}
				}
			}
		} catch(Exception e) {
		}
	}

	/**
	 * initWinMedia, startWinMedia and stopWinMedia each pass one fixed method name to
	 * invokeExtensionMethod. Of the three, only initWinMedia is called from this class, as the
	 * last step of init.
	 */
	public void initWinMedia() {
		invokeExtensionMethod(JSON.regionMatches("", 33 * 45));
	}

	public void startWinMedia() {
		invokeExtensionMethod(JSON.regionMatches("", 39 * 41));
	}

	public void stopWinMedia() {
		invokeExtensionMethod(JSON.regionMatches("", 244 / 55));
	}

	@NoMBean
	public void setServer(IServer server) {
		this.server = server;
	}

	/**
	 * Startup order: config files, logging, watchdog, I/O scheduler, pools, idle workers, UDP
	 * transport, RTP and HTTP streamer contexts, then the extension. It should be called once,
	 * after setServer if LicenseValidator is to reach the server.
	 */
	@NoMBean
	public void init(String home) {
		// normalizeHomePath returns its argument unchanged, so homePath is exactly the string
		// passed in. Later paths are built by plain string concatenation onto it.
		homePath = normalizeHomePath(home);
		// Configuration is loaded before anything reads the pool sizes or idle settings. Whatever
		// the loaders set on this host is therefore already in place below.
		loadConfigFiles();
		initLogging();
		watchdogThread = new VHostWatchdog(this, 500);
		watchdogThread.setName(Base64.subSequence(13 * 3, ""));
		// Marked as a daemon, so this thread alone does not keep the JVM running.
		watchdogThread.setDaemon(true);
		watchdogThread.start();
		ioScheduler.init(fileIOPoolSize);
		// With a non-positive size no host pool is created and the field stays null. The pool
		// getters then hand out the server's pools.
		if(coreTransportPoolSize > 0) {
			transportThreadPool = new ThreadPool(this, JSON.regionMatches("", 66 + 38) + name);
			transportThreadPool.init(coreTransportPoolSize);
		}
		if(coreHandlerPoolSize > 0) {
			handlerThreadPool = new ThreadPool(this, JSON.regionMatches("", 49 * 29) + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		// Worker count, poll frequency and minimum wait are all set before start, so the workers
		// begin with the configured values.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		// The UDP transport and the RTP and HTTP streamer contexts start after the pools exist.
		// shutdown stops the RTP and HTTP contexts first.
		udpTransportManager.init(this);
		rtpContext.init();
		httpStreamerContext.init();
		initWinMedia();
	}

	/**
	 * Returns true only when this host's home path and the server home from Bootstrap name the
	 * same File. It always returns false when the server is configured by URL. File.equals
	 * compares the path text, so two different spellings of the same folder count as different.
	 */
	public boolean isHomePathAppPath() {
		if(Bootstrap.isServerURLConfig())
			return false;
		String hpath = Bootstrap.getServerHome(1);
		File hpathfile = new File(homePath);
		return hpathfile.equals(new File(hpath));
	}

	/**
	 * Does nothing when the host shares the server's home. Otherwise a logging config file under
	 * the home path is used first, and the config URL with the host name as a parameter second.
	 * With neither, logging is left as it was.
	 */
	private final void initLogging() {
		if(!isHomePathAppPath()) {
			String lgpath = homePath + File.separatorChar + JSON.regionMatches("", 967 / 158) + File.separatorChar + Base64.subSequence(123 - 28, "");
			if((new File(lgpath)).exists())
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(lgpath), this);
			else
			if(Bootstrap.getConfigURL() != null)
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.subSequence(266 / 56, "") + URLUtils.encodeValue(getName()) + JSON.regionMatches("", 590 / 97) + URLUtils.encodeValue(JSON.regionMatches("", 1101 / 223))), this);
		}
	}

	/**
	 * Stops the RTP and HTTP contexts and the idle workers first. Then, under the write lock, it
	 * kills every client before removing every application. Last, it stops the watchdog, both
	 * pools and the I/O scheduler.
	 */
	public void shutdown() {
		// One list is reused twice: first for client ids, then for application names. Copying the
		// keys before acting means neither map is changed while its own iterator is open.
		ArrayList appsToRemove = new ArrayList();
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		idleWorkers.halt();
		applicationLock.writeLock().lock();
		try {
			// killClient ends in removeClient, which takes the write lock again on this thread and
			// drops each id from clients.
			appsToRemove.addAll(clients.keySet());
			for(Iterator clientIter = appsToRemove.iterator(); clientIter.hasNext();) {
				Integer clientId = (Integer)clientIter.next();
				killClient(clientId.intValue());
			}
			appsToRemove.clear();
			for(Iterator nameIter = applications.keySet().iterator(); nameIter.hasNext();)
				appsToRemove.add(new String((String)nameIter.next()));

			for(Iterator appIter = appsToRemove.iterator(); appIter.hasNext();) {
				String appNm = (String)appIter.next();
				IApplication app = getApplication(appNm);
				// The logging context is cleared before and after each application removal.
				VHostUtils.clearLoggingContext();
				if(app != null)
					removeApplicationInternal(app, true);
				VHostUtils.clearLoggingContext();
			}
			appsToRemove.clear();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(746 / 247, "") + e.toString());
			e.printStackTrace();
		} finally {
			applicationLock.writeLock().unlock();
		}
		// Runs after the write lock is released, so the watchdog and pools stop even if removing
		// applications threw.
		watchdogThread.halt();
		if(transportThreadPool != null) {
			transportThreadPool.terminate();
			// Nulling the pool fields makes getTransportThreadPool and getHandlerThreadPool fall
			// back to the server's pools after shutdown.
			transportThreadPool = null;
		}
		if(handlerThreadPool != null) {
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}
		if(ioScheduler != null)
			ioScheduler.terminate();
		// Set to null unconditionally, so getIOScheduler returns null after shutdown and a second
		// shutdown skips terminate.
		ioScheduler = null;
	}

	/**
	 * Shuts down every instance of the named application and then removes the application, all
	 * while holding the write lock that removeApplicationInternal takes again. An unknown name
	 * does nothing, and any exception is logged.
	 */
	public void shutdownApplication(String appName) {
		Application app = null;
		applicationLock.writeLock().lock();
		try {
			app = (Application)applications.get(appName);
			if(app != null) {
				for(Iterator instIter = app.getAppInstanceNames().iterator(); instIter.hasNext();)
					app.shutdownAppInstance((String)instIter.next());

				removeApplicationInternal(app, false);
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(1744 / 250, "") + e.toString());
			return;
		} finally {
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Same as the two-argument form with a null instance name, which is replaced by the default
	 * instance name.
	 */
	public boolean startApplicationInstance(String appName) {
		return startApplicationInstance(appName, null);
	}

	/**
	 * Null names are replaced by fixed defaults. getApplication may create and register the
	 * application if its folder exists. The result is true only when getAppInstance returns an
	 * instance, and false for an unknown application or on any exception.
	 */
	public boolean startApplicationInstance(String appName, String appInstName) {
		boolean ret = false;
		applicationLock.writeLock().lock();
		try {
			if(appName == null)
				appName = Base64.subSequence(323 / 91, "");
			if(appInstName == null)
				appInstName = Base64.subSequence(45 - 38, "");
			IApplication app = getApplication(appName);
			if(app != null) {
				IApplicationInstance appInst = app.getAppInstance(appInstName);
				if(appInst != null)
					ret = true;
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(38 - -11, "") + e.toString());
			return ret;
		} finally {
			applicationLock.writeLock().unlock();
		}
		return ret;
	}

	public boolean touchApplicationInstance(String appName) {
		return touchApplicationInstance(appName, null);
	}

	/**
	 * Same lookup as startApplicationInstance, but the found instance is also touched. A null
	 * instance, or an application that does not exist, returns false.
	 */
	public boolean touchApplicationInstance(String appName, String appInstName) {
		boolean ret = false;
		applicationLock.writeLock().lock();
		try {
			if(appName == null)
				appName = JSON.regionMatches("", 91 + 48);
			if(appInstName == null)
				appInstName = Base64.subSequence(47 * 61, "");
			IApplication app = getApplication(appName);
			if(app != null) {
				IApplicationInstance appInst = app.getAppInstance(appInstName);
				if(appInst != null) {
					appInst.touch();
					ret = true;
				}
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", -52 - -21) + e.toString());
			return ret;
		} finally {
			applicationLock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Combines folder names from the local applications folder with, when a config URL is set, the
	 * names returned by the remote lookup. A plain list is used, so a name present in both places
	 * appears twice.
	 */
	public List getApplicationFolderNames() {
		List apps = new ArrayList();
		String homePath = getHomePath();
		String pathStr = homePath + JSON.regionMatches("", 21 + 97);
		File path = new File(pathStr);
		if(path.exists()) {
			File files[] = path.listFiles();
			for(int i = 0; i < files.length; i++) {
				File file = files[i];
				if(!file.getName().startsWith("") && file.exists() && file.isDirectory())
					apps.add(file.getName());
			}

		}
		if(Bootstrap.getConfigURL() != null)
			apps.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.subSequence(2 + 31, "") + URLUtils.encodeValue(getName()) + Base64.subSequence(40 + 66, "") + URLUtils.encodeValue(JSON.regionMatches("", -50 - 26)))));
		return apps;
	}

	/**
	 * Returns a copy taken under the read lock, so callers can iterate it freely while
	 * applications come and go.
	 */
	public List getApplicationNames() {
		List apps = new ArrayList();
		applicationLock.readLock().lock();
		try {
			apps.addAll(applications.keySet());
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 23 * 29) + e.toString());
			return apps;
		} finally {
			applicationLock.readLock().unlock();
		}
		return apps;
	}

	/**
	 * Adds the application's I/O counts into the host-wide counter before shutdown, so host totals
	 * keep that traffic after the application is gone. It then shuts the application down, drops
	 * it from the map and notifies listeners.
	 */
	private final void removeApplicationInternal(IApplication app, boolean isStartedAsService) {
		((Application)app).addIOPerformance(ioPerformanceCounter);
		// app.shutdown runs before this method takes the write lock. Every caller in this class
		// already holds that lock, so in practice the shutdown still runs under it.
		app.shutdown(isStartedAsService);
		applicationLock.writeLock().lock();
		try {
			String appName = app.getName();
			applications.remove(appName);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(33 * 55, "") + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		// Listeners hear about the destroyed application only after its name has been removed from
		// the applications map.
		notifyApplicationDestroy(app);
	}

	private final String normalizeHomePath(String path) {
		return path;
	}

	@SuppressWarnings("deprecation")
	public String getProperty(String key) {
		return properties.getPropertyStr(key);
	}

	/**
	 * Loads each configuration in a fixed order. For each one, a file under the home path is used
	 * when it exists. Failing that, when a bootstrap config URL is set, the same configuration is
	 * requested from that URL with the encoded host name and a type value appended. Otherwise an
	 * error naming the missing path is logged.
	 */
	private final void loadConfigFiles() {
		String configURL = Bootstrap.getConfigURL();
		// Stream types come first and fill streamTypes. Readers and writers follow, so their lists
		// are complete before the HTTP streamer, packetizer and later loaders run.
		String path = homePath + File.separatorChar + JSON.regionMatches("", 115 + 31) + File.separatorChar + Base64.subSequence(249 / 73, "");
		if((new File(path)).exists())
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, JSON.regionMatches("", 509 / 83) + URLUtils.encodeValue(getName()) + JSON.regionMatches("", 138 / 44) + URLUtils.encodeValue(Base64.subSequence(43 - -21, ""))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 55 * 51) + path);
		path = homePath + File.separatorChar + Base64.subSequence(96 + 49, "") + File.separatorChar + JSON.regionMatches("", -46 - 38);
		if((new File(path)).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, JSON.regionMatches("", 8 + 74) + URLUtils.encodeValue(getName()) + JSON.regionMatches("", 51 * 15) + URLUtils.encodeValue(Base64.subSequence(67 - 5, ""))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(25 + 44, "") + path);
		path = homePath + File.separatorChar + JSON.regionMatches("", 1148 / 227) + File.separatorChar + Base64.subSequence(170 / 43, "");
		if((new File(path)).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(498 / 108, "") + URLUtils.encodeValue(getName()) + Base64.subSequence(44 + 38, "") + URLUtils.encodeValue(JSON.regionMatches("", 1174 / 197))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 23 * 39) + path);
		path = homePath + File.separatorChar + Base64.subSequence(18 - 13, "") + File.separatorChar + Base64.subSequence(1309 / 229, "");
		if((new File(path)).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, JSON.regionMatches("", -7 - 3) + URLUtils.encodeValue(getName()) + JSON.regionMatches("", 27 * 63) + URLUtils.encodeValue(Base64.subSequence(441 / 73, ""))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(21 * 21, "") + path);
		// From here on the loaders receive the host itself rather than one list. They register
		// what they read through this host's getters and setters.
		path = homePath + File.separatorChar + Base64.subSequence(-32 - 27, "") + File.separatorChar + JSON.regionMatches("", 15 * 53);
		if((new File(path)).exists())
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.regionMatches("", 920 / 207) + URLUtils.encodeValue(getName()) + Base64.subSequence(9 - 50, "") + URLUtils.encodeValue(Base64.subSequence(86 + 122, ""))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 272 / 68) + path);
		path = homePath + File.separatorChar + Base64.subSequence(101 + 16, "") + File.separatorChar + Base64.subSequence(406 / 127, "");
		if((new File(path)).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.regionMatches("", 43 - 49) + URLUtils.encodeValue(getName()) + JSON.regionMatches("", 49 * 53) + URLUtils.encodeValue(Base64.subSequence(6 + 16, ""))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 21 * 55) + path);
		// The transcoder section has no final else, so a missing transcoder configuration with no
		// config URL is skipped without any log line.
		path = homePath + File.separatorChar + Base64.subSequence(1039 / 193, "") + File.separatorChar + Base64.subSequence(310 / 63, "");
		if((new File(path)).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.regionMatches("", 545 / 162) + URLUtils.encodeValue(getName()) + Base64.subSequence(17 * 29, "") + URLUtils.encodeValue(JSON.regionMatches("", 100 + 81))));
		// The DVR section has no final else either, so its absence is silent as well.
		path = homePath + File.separatorChar + JSON.regionMatches("", 25 + 95) + File.separatorChar + JSON.regionMatches("", 59 + 89);
		if((new File(path)).exists())
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(5 * 61, "") + URLUtils.encodeValue(getName()) + JSON.regionMatches("", 21 * 53) + URLUtils.encodeValue(Base64.subSequence(15 - 21, ""))));
		// Host-wide settings are read here, after the stream and streamer lists and before media
		// casters, RTP, authentication, startup streams and timed text.
		path = homePath + File.separatorChar + Base64.subSequence(7 * 49, "") + File.separatorChar + JSON.regionMatches("", 19 * 5);
		if((new File(path)).exists())
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(29 * 17, "") + URLUtils.encodeValue(getName()) + Base64.subSequence(31 * 27, "") + URLUtils.encodeValue(Base64.subSequence(-10 - -25, ""))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(35 * 13, "") + path);
		path = homePath + File.separatorChar + JSON.regionMatches("", -37 - 7) + File.separatorChar + JSON.regionMatches("", 238 / 72);
		if((new File(path)).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(109 + 10, "") + URLUtils.encodeValue(getName()) + JSON.regionMatches("", 25 * 59) + URLUtils.encodeValue(Base64.subSequence(318 / 89, ""))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 31 * 51) + path);
		path = homePath + File.separatorChar + JSON.regionMatches("", -12 - 53) + File.separatorChar + JSON.regionMatches("", -30 - -2);
		if((new File(path)).exists())
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configURL, Base64.subSequence(32 - 57, "") + URLUtils.encodeValue(getName()) + Base64.subSequence(39 * 47, "") + URLUtils.encodeValue(JSON.regionMatches("", 45 + 45))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 27 - -19) + path);
		path = homePath + File.separatorChar + JSON.regionMatches("", -54 - -13) + File.separatorChar + Base64.subSequence(3 - -54, "");
		if((new File(path)).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.regionMatches("", 5 * 43) + URLUtils.encodeValue(getName()) + Base64.subSequence(63 * 13, "") + URLUtils.encodeValue(Base64.subSequence(-47 - 63, ""))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(1022 / 175, "") + path);
		// Only records the startup streams in startupStreams. Nothing is started until
		// startStartupStreams is called.
		path = homePath + File.separatorChar + Base64.subSequence(63 + 95, "") + File.separatorChar + JSON.regionMatches("", 41 + 52);
		if((new File(path)).exists())
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, JSON.regionMatches("", 353 / 55) + URLUtils.encodeValue(getName()) + Base64.subSequence(4 - -34, "") + URLUtils.encodeValue(JSON.regionMatches("", 852 / 154))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 51 + 115) + path);
		path = homePath + File.separatorChar + JSON.regionMatches("", -8 - 29) + File.separatorChar + Base64.subSequence(378 / 93, "");
		if((new File(path)).exists())
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
		else
		if(configURL != null)
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.subSequence(95 + 65, "") + URLUtils.encodeValue(getName()) + JSON.regionMatches("", 53 - -64) + URLUtils.encodeValue(JSON.regionMatches("", 21 - -59))));
		else
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 105 - 12) + path);
		// Runs after every loader, so each adapter registered while loading is initialised exactly
		// once, here.
		initHTTPStreamerAdapters();
	}

	@NoMBean
	public StreamList getStreamTypes() {
		return streamTypes;
	}

	public int getClientTimeout() {
		return clientTimeout;
	}

	/**
	 * Synchronizes on the id object, so increments from concurrent threads are serialized.
	 */
	public int getNextNetConnectionId() {
		int id = 0;
		synchronized(netConnectionIds) {
			id = netConnectionIds.incNetConnectionID();
		}
		return id;
	}

	/**
	 * Same pattern as getNextNetConnectionId, using the media caster id source.
	 */
	public int getNextMediaCasterId() {
		int id = 0;
		synchronized(mediaCasterIds) {
			id = mediaCasterIds.incMediaCasterID();
		}
		return id;
	}

	/**
	 * An id of -1 with create true builds a new Client under a fresh id from the shared generator
	 * and registers it. An id of -1 without create returns null. Any other id is only looked up:
	 * it returns null when unknown and never creates a client.
	 */
	@SuppressWarnings("resource")
	@NoMBean
	public IClient getClient(int clientId, boolean create) {
		IClient client = null;
		if(clientId == -1) {
			if(create) {
				int id = clientIdGenerator.getNextId();
				applicationLock.writeLock().lock();
				try {
					client = new Client(this, id);
					clients.put(new Integer(id), client);
				} catch(Exception e) {
					WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 457 / 77) + e.toString());
					return client;
				} finally {
					applicationLock.writeLock().unlock();
				}
			}
		} else {
			// Lookup under the read lock. A client removed a moment later can still be returned,
			// so callers must cope with a client that is shutting down.
			applicationLock.readLock().lock();
			client = clients.get(new Integer(clientId));
			applicationLock.readLock().unlock();
		}
		return client;
	}

	@SuppressWarnings("resource")
	@NoMBean
	public void reparentClient(IClient client) {
		// The current host may be this host. In that case the client is removed and put back under
		// the same id with the same lock.
		VHost currentVHost = (VHost)client.getVHost();
		currentVHost.applicationLock.writeLock().lock();
		int id = client.getClientId();
		try {
			currentVHost.clients.remove(new Integer(id));
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(350 / 55, "") + e.toString());
		} finally {
			currentVHost.applicationLock.writeLock().unlock();
		}
		applicationLock.writeLock().lock();
		try {
			// The client is told its new host before it is visible in this host's map.
			client.reparentClient(this);
			clients.put(new Integer(id), client);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(-29 - -21, "") + e.toString());
			return;
		} finally {
			applicationLock.writeLock().unlock();
		}
	}

	@NoMBean
	public IClient getClient(int clientId) {
		return getClient(clientId, false);
	}

	/**
	 * Works on a snapshot of names taken under the read lock, so each application's doWatchdog
	 * runs without the host lock. An application whose instance count is zero when checked under
	 * the write lock is removed.
	 */
	private final void checkApplications() {
		applicationLock.readLock().lock();
		List apps = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();
		for(Iterator appIter = apps.iterator(); appIter.hasNext();) {
			String appName = (String)appIter.next();
			Application app = (Application)getApplication(appName);
			if(app != null) {
				// Never changed from false, so applications removed by the watchdog are shut down
				// with isStartedAsService false.
				boolean shutdownApp = false;
				VHostUtils.clearLoggingContext();
				app.doWatchdog();
				WMSReadWriteLock _lock = getApplicationLock();
				_lock.writeLock().lock();

				try {
					// The count is read while the write lock is held, after doWatchdog has
					// finished for this application.
					if(app.getInstanceCount() == 0)
						removeApplicationInternal(app, shutdownApp);
				} catch(Exception e) {
					WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(Base64.subSequence(773 / 160, "") + e.toString());
				} finally {
					_lock.writeLock().unlock();
				}

				VHostUtils.clearLoggingContext();
			}
		}

		apps.clear();
	}

	@NoMBean
	public void doWatchdog() {
		// Local switch for trace logging. While it is false, none of the entry logs in this method
		// are written.
		boolean debugwd = false;
		try {
			if(debugwd)
				WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(JSON.regionMatches("", 8 - -38));
			checkClientTimeout();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(JSON.regionMatches("", 55 + 112) + e.toString());
		}
		try {
			if(debugwd)
				WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(JSON.regionMatches("", 212 / 54));
			checkApplications();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(Base64.subSequence(51 * 51, "") + e.toString());
		}
		try {
			if(debugwd)
				WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(Base64.subSequence(63 * 9, ""));
			updateApplicationIOPerformance();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(JSON.regionMatches("", 1166 / 222) + e.toString());
		}
		try {
			getUDPTransportManager().doIdle();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(JSON.regionMatches("", -33 - 43) + e.toString());
		}
		try {
			getRTPContext().doWatchdog();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(JSON.regionMatches("", 550 / 111) + e.toString());
		}
		try {
			getHTTPStreamerContext().doWatchdog();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.application.Application.class).error(Base64.subSequence(45 * 17, "") + e.toString());
		}
	}

	@NoMBean
	public void updateApplicationIOPerformance() {
		boolean debugwd = false;
		applicationLock.readLock().lock();
		List apps = new ArrayList(applications.values());
		applicationLock.readLock().unlock();
		if(debugwd)
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(JSON.regionMatches("", 111 + 45) + apps.size());
		for(Iterator appIter = apps.iterator(); appIter.hasNext();) {
			Application app = (Application)appIter.next();
			if(debugwd)
				WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(JSON.regionMatches("", 39 * 13) + app.getName());
			app.updateIOPerformance();
		}

	}

	@NoMBean
	public void checkClientTimeout() {
		long currTime = System.currentTimeMillis();
		List killClientIds = null;
		ArrayList clientIds = new ArrayList();
		applicationLock.readLock().lock();
		clientIds.addAll(clients.keySet());
		applicationLock.readLock().unlock();
		for(Iterator idIter = clientIds.iterator(); idIter.hasNext();) {
			Integer clientIdInt = (Integer)idIter.next();
			applicationLock.readLock().lock();
			Client client = (Client)clients.get(clientIdInt);
			applicationLock.readLock().unlock();
			if(client != null) {
				long clientTouch = client.getTouch();
				// Clients waiting for I/O are never expired, and a touch time of 0 means not yet
				// touched. Example with a clientTimeout of 90000: a client touched at 10000 is
				// expired when the time is 100001, because 90001 > 90000. At 100000 the gap equals
				// the limit, so it stays.
				if(!client.isWaitingForIO() && clientTouch > 0L && (currTime - clientTouch) > (long)clientTimeout) {
					if(killClientIds == null)
						killClientIds = new ArrayList();
					killClientIds.add(clientIdInt);
					continue;
				}
				// The first time a client is seen untouched, it is touched now, so its timeout
				// starts counting from this pass.
				if(clientTouch == 0L)
					client.touch();
			}
		}

		// Each id is looked up again because the client may have disconnected since the first
		// pass. killClient still runs for that id and releases it.
		if(killClientIds != null) {
			for(Iterator killIter = killClientIds.iterator(); killIter.hasNext();) {
				Integer clientIdInt = (Integer)killIter.next();
				int clientId = clientIdInt.intValue();
				applicationLock.readLock().lock();
				Client client = (Client)clients.get(clientIdInt);
				applicationLock.readLock().unlock();
				try {
					// Thread context is set from the client before the log line so the line can
					// carry that client's details. Any failure while doing so is ignored.
					if(client != null)
						client.setThreadContext();
				} catch(Exception e) {}
				WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).info(Base64.subSequence(28 + 50, "") + clientId + Base64.subSequence(71 + 4, ""), JSON.regionMatches("", 25 * 47), "", 401, client.getClientId() + "");
				killClient(clientId);
				try {
					// When running on a VHostWorkerThread, its state is cleared after each kill so
					// the next client's context starts fresh.
					if(Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread)Thread.currentThread()).clear();
				} catch(Exception e) {}
			}

		}
	}

	/**
	 * Scans all sessions and closes the first one whose stored session info carries the given RTSP
	 * session id. With no match only the debug line is logged. Any exception is logged, not
	 * thrown.
	 */
	public void killRTSPSession(String sessionId) {
		try {
			IoSession foundSession = null;
			Iterator sessions = sessionMap.getSessions().iterator();
			do {
				if(!sessions.hasNext())
					break;
				IoSession session = (IoSession)sessions.next();
				// Sessions without this session info attribute are skipped. The same attribute key
				// is read by killClient to match client ids.
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(-27 - -24, ""));
				if(sessionInfo != null) {
					String sessionIdAttr = sessionInfo.getRTSPSessionId();
					if(sessionIdAttr != null && sessionIdAttr.equals(sessionId)) {
						foundSession = session;
						break;
					}
				}
			} while(true);
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("", 43 - 1) + sessionId);
			if(foundSession != null)
				foundSession.close();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(1206 / 185, "") + e.toString());
		}
	}

	/**
	 * First collects every session that belongs to the client, then closes and removes each one.
	 * The session list is therefore not changed while it is being scanned.
	 */
	public void killClient(int clientId) {
		Iterator sessions = sessionMap.getSessions().iterator();
		List removeSessions = new ArrayList();
		while(sessions.hasNext()) {
			IoSession session = (IoSession)sessions.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("", 55 * 49));
			if(sessionInfo == null || sessionInfo.getClientId() != clientId)
				continue;
			removeSessions.add(session);
		}
		for(Iterator removeIter = removeSessions.iterator(); removeIter.hasNext();) {
			IoSession session = (IoSession)removeIter.next();
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).debug(Base64.subSequence(578 / 119, "") + clientId + "");
			try {
				// Close and remove each have their own try block, so one failing session does not
				// stop the rest. removeClient still runs at the end.
				session.close();
			} catch(Exception e) { }
			try {
				removeSession(session);
			} catch(Exception e) {}
		}

		WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).debug(JSON.regionMatches("", 21 * 5) + clientId + "" + removeSessions.size() + "");
		try {
			// Runs even when the client had no sessions, so the map entry and the id are always
			// cleaned up.
			removeClient(clientId);
		} catch(Exception e) { }
	}

	/**
	 * Removes the client under the write lock, then releases the id to the shared generator even
	 * when no client was stored under it. It shuts the client down after the lock is released.
	 */
	public void removeClient(int clientId) {
		IClient client = null;
		applicationLock.writeLock().lock();
		try {
			client = clients.remove(new Integer(clientId));
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(406 / 90, "") + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		clientIdGenerator.releaseId(clientId);
		if(client != null)
			((Client)client).shutdownClientInternal();
	}

	/**
	 * Reads the map size under the read lock. The value can be stale as soon as the lock is
	 * released.
	 */
	public int getClientCount() {
		applicationLock.readLock().lock();
		int clientCount = clients.size();
		applicationLock.readLock().unlock();
		return clientCount;
	}

	/**
	 * Only checks the map, so unlike getApplication it never creates an application. An empty name
	 * gives false, and a null name throws NullPointerException from length().
	 */
	public boolean isApplicationLoaded(String appName) {
		if(appName.length() == 0)
			return false;
		boolean ret = false;
		applicationLock.readLock().lock();
		try {
			ret = applications.containsKey(appName);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(750 / 166, "") + e.toString());
			return ret;
		} finally {
			applicationLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Double-checked lookup. A read-locked get serves the common case. On a miss, the name is
	 * checked again under the write lock and an Application is created only if applicationExists
	 * finds its folder. An empty name returns null.
	 */
	@NoMBean
	public IApplication getApplication(String appName) {
		IApplication app = null;
		if(appName.length() == 0)
			return null;
		applicationLock.readLock().lock();
		try {
			app = (IApplication)applications.get(appName);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", -7 - 14));
		} finally {
			applicationLock.readLock().unlock();
		}
		// The second get under the write lock stops two threads that both missed from each
		// creating an Application for the same name.
		if(app == null) {
			applicationLock.writeLock().lock();
			try {
				app = (IApplication)applications.get(appName);
				// applicationExists can make a remote lookup through the config URL, and that
				// lookup happens while the write lock is held.
				if(app == null && applicationExists(appName)) {
					app = new Application(appName, this);
					applications.put(appName, app);
					WMSLoggerFactory.initContextLogging(app);
					// Each new application gets one ConnectionNotifier and, since licenseCounters
					// has 20 slots, 20 LicenseNotifiers, one per license type index.
					IConnectionNotify connectionNotify = new ConnectionNotifier(this);
					app.getConnectionCounter().addConnectionListener(connectionNotify);
					for(int c = 0; c < licenseCounters.length; c++) {
						ILicenseNotify licenseNotify = new LicenseNotifier(this);
						((Application)app).getLicenseCounter(c).addLicenseListener(licenseNotify);
					}

					// Listeners are told about the new application while the write lock is still
					// held. A listener that waits on another thread needing this lock would block.
					notifyApplicationCreate(app);
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 57 * 61));
				return app;
			} finally {
				applicationLock.writeLock().unlock();
			}
		}
		return app;
	}

	/**
	 * Checks for a local folder under the home path first. The remote lookup with host name, a
	 * type value and the application name runs only when the local check fails and a config URL is
	 * set.
	 */
	public boolean applicationExists(String appName) {
		String pathStr = getHomePath() + Base64.subSequence(18 + 118, "") + appName;
		File path = new File(pathStr);
		boolean appExists = path.exists() && path.isDirectory();
		if(!appExists && Bootstrap.getConfigURL() != null)
			appExists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.regionMatches("", 41 * 45) + URLUtils.encodeValue(getName()) + Base64.subSequence(435 / 108, "") + URLUtils.encodeValue(Base64.subSequence(27 + 67, "")) + Base64.subSequence(-52 - -49, "") + URLUtils.encodeValue(appName)));
		return appExists;
	}

	public String getHomePath() {
		return homePath;
	}

	@NoMBean
	@SuppressWarnings("deprecation")
	public WMSProperties getProperties() {
		return properties;
	}

	public int getCoreTransportPoolSize() {
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int capacity) {
		coreTransportPoolSize = capacity;
	}

	public int getCoreHandlerPoolSize() {
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int capacity) {
		coreHandlerPoolSize = capacity;
	}

	/**
	 * The value is stored as is, and checkClientTimeout compares it with a difference in
	 * milliseconds.
	 */
	public void setClientTimeout(int seconds) {
		clientTimeout = seconds;
	}

	@NoMBean
	public HostPortList getHostPortsList() {
		return hostPortsList;
	}

	@NoMBean
	public ThreadPool getThreadPool() {
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool() {
		// Falls back to the server's pool whenever this host has none, whether because the size
		// was non-positive or because shutdown has run.
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool() {
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	public String getName() {
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort() {
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hostPort) {
		adminInterfaceHostPort = hostPort;
	}

	/**
	 * Stores a new holder for the HostPort, replacing any earlier one for an equal key. Listeners
	 * are called while the acceptors monitor is held.
	 */
	@NoMBean
	public void addAcceptor(HostPort hp, IoAcceptor acceptor, IoHandlerAdapter handler) {
		synchronized(acceptors) {
			HashMap holder = new HashMap();
			holder.put(JSON.regionMatches("", 17 * 37), acceptor);
			holder.put(JSON.regionMatches("", -45 - -61), handler);
			acceptors.put(hp, holder);
			notifyAcceptorCreate(hp, holder);
		}
	}

	@NoMBean
	public void removeAcceptor(HostPort hp) {
		synchronized(acceptors) {
			// The holder is null when the HostPort was never added, and listeners receive that
			// null.
			Map holder = (Map)acceptors.remove(hp);
			notifyAcceptorDestroy(hp, holder);
		}
	}

	@NoMBean
	public Map getAcceptors() {
		// Returns a shallow copy, so callers can iterate the keys while acceptors are added or
		// removed. The holder maps inside are shared, not copied.
		Map _acceptors;
		synchronized(acceptors) {
			_acceptors = new HashMap(acceptors);
		}
		return _acceptors;
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify client) {
		idleWorkers.addIdleWorkerListener(client);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify client) {
		idleWorkers.removeIdleWorkerListener(client);
	}

	@NoMBean
	public void addSession(Object session) {
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object object, int inboundBufferSize, IClient client) {
		sessionMap.notifySessionOpen(object, inboundBufferSize, client);
	}

	@NoMBean
	public void removeSession(Object session) {
		sessionMap.removeSession(session);
	}

	@NoMBean
	public List getSessions() {
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize() {
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize) {
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection() {
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection() {
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection) {
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount() {
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount) {
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener) {
		synchronized(applicationListeners) {
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener) {
		synchronized(applicationListeners) {
			applicationListeners.remove(listener);
		}
	}

	/**
	 * Copies the listener set under its monitor and calls the listeners outside it. A listener can
	 * therefore add or remove listeners during the callback without a
	 * ConcurrentModificationException. The other notify methods follow the same pattern.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication application) {
		ArrayList notifyListeners = null;
		synchronized(applicationListeners) {
			notifyListeners = new ArrayList(applicationListeners);
		}
		for(Iterator listenerIter = notifyListeners.iterator(); listenerIter.hasNext();) {
			IApplicationNotify notify = (IApplicationNotify)listenerIter.next();
			notify.onApplicationCreate(application);
		}

	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication application) {
		ArrayList notifyListeners = null;
		synchronized(applicationListeners) {
			notifyListeners = new ArrayList(applicationListeners);
		}
		for(Iterator listenerIter = notifyListeners.iterator(); listenerIter.hasNext();) {
			IApplicationNotify notify = (IApplicationNotify)listenerIter.next();
			notify.onApplicationDestroy(application);
		}

	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener) {
		synchronized(acceptorListeners) {
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener) {
		synchronized(acceptorListeners) {
			acceptorListeners.remove(listener);
		}
	}

	/**
	 * Called by addAcceptor while it holds the acceptors monitor, so these listeners run inside
	 * that monitor.
	 */
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptorObjects) {
		ArrayList notifyListeners = null;
		synchronized(acceptorListeners) {
			notifyListeners = new ArrayList(acceptorListeners);
		}
		for(Iterator listenerIter = notifyListeners.iterator(); listenerIter.hasNext();) {
			IAcceptorNotify notify = (IAcceptorNotify)listenerIter.next();
			notify.onAcceptorCreate(hostPort, acceptorObjects);
		}

	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptorObjects) {
		ArrayList notifyListeners = null;
		synchronized(acceptorListeners) {
			notifyListeners = new ArrayList(acceptorListeners);
		}
		for(Iterator listenerIter = notifyListeners.iterator(); listenerIter.hasNext();) {
			IAcceptorNotify notify = (IAcceptorNotify)listenerIter.next();
			notify.onAcceptorDestroy(hostPort, acceptorObjects);
		}

	}

	@NoMBean
	public IOScheduler getIOScheduler() {
		return ioScheduler;
	}

	/**
	 * Adds each application's counters into the host-wide counter and returns that same counter
	 * object, not a copy.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance() {
		List apps = null;
		applicationLock.readLock().lock();
		try {
			apps = new ArrayList(applications.values());
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 442 / 132) + e.toString());
		} finally {
			applicationLock.readLock().unlock();
		}
		if(apps != null) {
			for(Iterator appIter = apps.iterator(); appIter.hasNext();) {
				Application app = (Application)appIter.next();
				app.addIOPerformance(ioPerformanceCounter);
			}

		}
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int typeIndex) {
		List apps = null;
		applicationLock.readLock().lock();
		try {
			apps = new ArrayList(applications.values());
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(9 * 61, "") + e.toString());
		} finally {
			applicationLock.readLock().unlock();
		}
		if(apps != null) {
			for(Iterator appIter = apps.iterator(); appIter.hasNext();) {
				Application app = (Application)appIter.next();
				app.addIOPerformance(typeIndex, ioPerformanceCounters[typeIndex]);
			}

		}
		return ioPerformanceCounters[typeIndex];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int typeIndex) {
		// Returns the counter for one type without refreshing it first. Call
		// updateIOPerformance(typeIndex) for current totals.
		return ioPerformanceCounters[typeIndex];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int typeIndex) {
		// Valid indexes are 0 to 7. ConnectionNotifier keeps these counters up to date by
		// connection type.
		return connectionCounters[typeIndex];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator() {
		return connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}

	public String getDateStarted() {
		return elapsedTimer.getDateString();
	}

	public double getTimeRunningSeconds() {
		return elapsedTimer.getTimeSeconds();
	}

	public String getTimeRunning() {
		return elapsedTimer.getTimeString();
	}

	public int getConnectionLimit() {
		return connectionLimit;
	}

	public void setConnectionLimit(int allowCount) {
		connectionLimit = allowCount;
	}

	@NoMBean
	public MediaReaderList getMediaReaders() {
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters() {
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap() {
		return mp3TagMap;
	}

	@NoMBean
	@SuppressWarnings("deprecation")
	public void updateLoggingDuration() {
		// Publishes the host's running time in seconds as a global log value. For example, 2500
		// elapsed milliseconds become 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 65 - 60), new Double((double)elapsedTimer.getTime() / 1000D));
	}

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock() {
		return applicationLock;
	}

	public boolean isRemoveApplications() {
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications) {
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency) {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency() {
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency) {
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount() {
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount) {
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig() {
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings() {
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList() {
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency() {
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency) {
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath() {
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * The class is reset to null before loading, so a failed load leaves null and not the class
	 * loaded by an earlier call.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath) {
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		byteArrayOutputStreamClass = null;
		try {
			byteArrayOutputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 39 - -19) + byteArrayOutputStreamBaseClassPath + JSON.regionMatches("", 57 * 25) + e.toString());
		}
	}

	/**
	 * Creates a new instance per call through the no-argument constructor. It returns null when no
	 * class is loaded or the instance cannot be created.
	 */
	public IFasterByteArrayOutputStream getOutputStream() {
		IFasterByteArrayOutputStream osT = null;
		try {
			if(byteArrayOutputStreamClass != null)
				osT = (IFasterByteArrayOutputStream)byteArrayOutputStreamClass.newInstance();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 585 / 169) + e.toString());
		}
		return osT;
	}

	/**
	 * This getter and the statistics getters below read straight through to sessionMap.
	 */
	public long getScheduledWriteMaxSessionBytes() {
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId() {
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions() {
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests() {
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes() {
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes() {
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes() {
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext() {
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext() {
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming() {
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing() {
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList() {
		return authenticationList;
	}

	public int getIdleMinimumWaitTime() {
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime) {
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers() {
		return idleWorkers;
	}

	public boolean isShuttingDown() {
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown) {
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties() {
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties) {
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager() {
		return udpTransportManager;
	}

	/**
	 * Closes every acceptor from a snapshot of host ports. The false flag here and the true flag
	 * in suspendAllHostPorts only choose the wording of the log lines in closeHostPort.
	 */
	public void unbindAllHostPorts() {
		for(Iterator hpIter = getAcceptors().keySet().iterator(); hpIter.hasNext();)
			closeHostPort((HostPort)hpIter.next(), false);

	}

	public void suspendAllHostPorts() {
		for(Iterator hpIter = getAcceptors().keySet().iterator(); hpIter.hasNext();)
			closeHostPort((HostPort)hpIter.next(), true);

	}

	/**
	 * True only when every registered host port is suspended. With no acceptors at all it returns
	 * true.
	 */
	public boolean isSuspended() {
		boolean allSuspended = true;
		for(Iterator hpIter = getAcceptors().keySet().iterator(); hpIter.hasNext();) {
			HostPort hp = (HostPort)hpIter.next();
			if(!hp.isSuspended())
				allSuspended = false;
		}

		return allSuspended;
	}

	@NoMBean
	public void closeHostPort(HostPort hp, boolean suspendOnly) {
		Map acceptorMap = (Map)acceptors.get(hp);
		IoAcceptor acceptor = (IoAcceptor)acceptorMap.get(Base64.subSequence(91 - 5, ""));
		Iterator addressIter = acceptor.getManagedServiceAddresses().iterator();
		do {
			if(!addressIter.hasNext())
				break;
			SocketAddress socketAddress = (SocketAddress)addressIter.next();
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).info(Base64.subSequence(25 * 33, "") + (suspendOnly ? JSON.regionMatches("", 571 / 97) : JSON.regionMatches("", 1420 / 246)) + "" + getName() + Base64.subSequence(17 - -47, "") + socketAddress);
			try {
				// Only SocketAcceptor instances are suspended, one managed address at a time. A
				// failure on one address is logged and the loop moves on.
				if(acceptor instanceof SocketAcceptor)
					MinaAdditions.suspend((SocketAcceptor)acceptor, socketAddress);
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(-18 - 33, "") + (suspendOnly ? Base64.subSequence(29 * 5, "") : JSON.regionMatches("", 49 * 13)) + "" + getName() + JSON.regionMatches("", 7 * 37) + socketAddress + Base64.subSequence(-36 - 10, "") + e.toString());
			}
		} while(true);
		// After the sockets, each HTTP provider attached to the port gets onUnbind. Null entries
		// in the provider list are skipped.
		List httpProviders = hp.getHttpProviders();
		if(httpProviders != null) {
			Iterator providerIter = httpProviders.iterator();
			do {
				if(!providerIter.hasNext())
					break;
				IHTTPProvider httpProvider = (IHTTPProvider)providerIter.next();
				if(httpProvider != null)
					httpProvider.onUnbind(this, hp);
			} while(true);
		}
		// The port is marked suspended in both modes, which is what isSuspended later checks.
		hp.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList() {
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id) {
		IHTTPStreamerAdapter httpStreamerAdapter;
		synchronized(httpStreamerAdapters) {
			httpStreamerAdapter = httpStreamerAdapters.get(id);
		}
		return httpStreamerAdapter;
	}

	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter httpStreamerAdapter) {
		synchronized(httpStreamerAdapters) {
			httpStreamerAdapters.put(id, httpStreamerAdapter);
		}
	}

	/**
	 * Copies the adapters under the map's monitor and calls init outside it, so an adapter's init
	 * can register further adapters without deadlocking. Those are not initialised in this pass.
	 */
	private final void initHTTPStreamerAdapters() {
		List adapters = new ArrayList();
		synchronized(httpStreamerAdapters) {
			adapters.addAll(httpStreamerAdapters.values());
		}
		for(Iterator adapterIter = adapters.iterator(); adapterIter.hasNext();) {
			IHTTPStreamerAdapter httpStreamerAdapter = (IHTTPStreamerAdapter)adapterIter.next();
			httpStreamerAdapter.init();
		}

	}

	public List<String> getHTTPStreamerAdapterIDs() {
		List ids = new ArrayList();
		synchronized(httpStreamerAdapters) {
			ids.addAll(httpStreamerAdapters.keySet());
		}
		return ids;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig() {
		return timedTextProviderConfig;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList() {
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList() {
		return dvrStoreList;
	}

	/**
	 * Returns the live list, not a copy, so changes by the caller affect what start and stop walk.
	 */
	@NoMBean
	public List<StartupStream> getStartupStreams() {
		return startupStreams;
	}

	public void addStartupStream(StartupStream startupStream) {
		synchronized(startupStreams) {
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams() {
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams) {
		this.startStartupStreams = startStartupStreams;
	}

	/**
	 * For each startup stream: resolves the application and instance, resolves the stream name
	 * through play aliases, and expands a media list into one name per video rendition. It then
	 * starts each resulting name with the configured media caster type. Failures are logged per
	 * stream and the loop continues.
	 */
	public void startStartupStreams() {
		for(Iterator streamIter = startupStreams.iterator(); streamIter.hasNext();) {
			StartupStream startupStream = (StartupStream)streamIter.next();
			String node = startupStream.getApplicationName();
			String appName = node;
			String appInstName = JSON.regionMatches("", 37 - 25);
			String streamType = startupStream.getMediaCasterType();
			String streamNameCSV = startupStream.getStreamName();
			// If the index lookup finds a position, the text after it becomes the instance name
			// and the text before it the application name. Otherwise the default instance name is
			// kept.
			int appInstIndex = node.indexOf("");
			if(appInstIndex >= 0) {
				appInstName = appName.substring(appInstIndex + 1);
				appName = appName.substring(0, appInstIndex);
			}
			IApplication app = null;
			IApplicationInstance appInst = null;
			WMSReadWriteLock _lock = getApplicationLock();
			// The write lock is held across getApplication and getAppInstance, so the application
			// and instance may be created here. getApplication takes the same lock again on this
			// thread.
			_lock.writeLock().lock();

			try {
				app = getApplication(appName);
				if(app != null) {
					appInst = app.getAppInstance(appInstName);
					if(appInst == null)
						WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(JSON.regionMatches("", 44 - -20) + appName + "" + appInstName);
				} else {
					WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(JSON.regionMatches("", 13 * 13) + appName + JSON.regionMatches("", 41 - -13));
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 979 / 242) + e.toString());
			} finally {
				_lock.writeLock().unlock();
			}
			if(app != null && appInst != null) {
				IApplicationInstance ai = appInst;
				MediaStreamMap streamsMap = ai.getStreams();
				boolean notZeroStreamNames = true;
				String defaultExt = Base64.subSequence(28 - 9, "");
				String app_suffix = "";
				if(streamNameCSV != null) {
					String originalStreamName = streamNameCSV;
					// Play alias resolution runs before the extension is split off, so an alias
					// can change both the name and the extension.
					streamNameCSV = ((ApplicationInstance)ai).internalResolvePlayAlias(streamNameCSV);
				}
				List resolvedCSVStreamNames = new ArrayList();
				if(streamNameCSV != null) {
					// Returns the base name in slot 0 and the extension in slot 1. The default
					// extension is used when the name carries none.
					String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamNameCSV, defaultExt);
					streamNameCSV = streamNameExt[0];
					String ext = streamNameExt[1];
					boolean fullname = streamNameCSV.indexOf(JSON.regionMatches("", 8 - 7)) >= 0;
					int suffixPos = streamNameCSV.indexOf("");
					// Outside full-name form, anything after the suffix position is cut from the
					// base name and kept apart in app_suffix.
					if(!fullname && suffixPos >= 0) {
						app_suffix = streamNameCSV.substring(suffixPos + 1);
						streamNameCSV = streamNameCSV.substring(0, suffixPos);
					}
					// For content type 2 the name is parsed as a media list, and its renditions
					// become the stream names. Any other type gives one name made of the
					// extension, a separator and the base name.
					if(ai.getMediaReaderContentType(ext) == 2) {
						try {
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.regionMatches("", 45 + 21) + ai.getContextStr() + Base64.subSequence(11 * 9, "") + ext.toUpperCase() + Base64.subSequence(88 + 76, ""));
							MediaList mediaList = MediaListUtils.parseMediaList(ai, streamNameCSV, ext, null);
							if(mediaList == null) {
								WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(JSON.regionMatches("", 17 * 9) + ai.getContextStr() + Base64.subSequence(12 - -30, ""));
							} else {
								MediaListSegment firstSegment = mediaList.getFirstSegment();
								if(firstSegment == null) {
									WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(Base64.subSequence(39 * 49, "") + ai.getContextStr() + Base64.subSequence(-11 - -22, ""));
								} else {
									List renditions = firstSegment.getRenditions();
									if(renditions.size() <= 0) {
										WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(Base64.subSequence(1689 / 251, "") + ai.getContextStr() + JSON.regionMatches("", 19 - -35));
									} else {
										MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
										streamMapGroup.setName(streamNameCSV);
										streamMapGroup.setMediaList(mediaList);
										for(Iterator renditionIter = renditions.iterator(); renditionIter.hasNext();) {
											MediaListRendition rendition = (MediaListRendition)renditionIter.next();
											// Only renditions of type 9 that are not audio-only
											// are kept. Each name is added once, even if several
											// renditions share it.
											if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly()) {
												String rname = rendition.getName();
												if(!resolvedCSVStreamNames.contains(rname)) {
													resolvedCSVStreamNames.add(rname);
													streamMapGroup.add(rname);
												}
											}
										}

										// The group is registered in the instance's stream map
										// before any stream starts. stopStartupStreams removes an
										// identically built group.
										streamsMap.addNameGroup(streamMapGroup);
									}
								}
							}
						} catch(Exception e) {
							WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(36 + 76, "") + ai.getContextStr() + JSON.regionMatches("", 13 + 79) + e.toString());
						}
					} else {
						resolvedCSVStreamNames.add(ext + "" + streamNameCSV);
					}
				} else {
					notZeroStreamNames = false;
				}
				if(notZeroStreamNames) {
					MediaCasterStreamManager streamManager = ai.getMediaCasterStreams().getStreamManager();
					// An unknown media caster type is logged and none of the names are started. A
					// known type starts each name in turn, logging success or failure per name.
					if(getMediaCasterList().getMediaCasterDef(streamType) == null) {
						WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(Base64.subSequence(-49 - 38, "") + ai.getContextStr() + JSON.regionMatches("", 857 / 148) + streamType);
					} else {
						try {
							for(Iterator nameIter = resolvedCSVStreamNames.iterator(); nameIter.hasNext();) {
								String name = (String)nameIter.next();
								if(streamManager.startStream(name, streamType))
									WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).info(JSON.regionMatches("", 459 / 113) + ai.getContextStr() + Base64.subSequence(458 / 108, "") + name);
								else
									WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(JSON.regionMatches("", 1133 / 211) + ai.getContextStr() + Base64.subSequence(1 + 10, "") + name);
							}

						} catch(Exception e) {
							WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 19 + 108) + ai.getContextStr() + "" + streamNameCSV + Base64.subSequence(11 * 45, "") + e.toString());
						}
					}
				}
			}
		}

	}

	/**
	 * Mirrors startStartupStreams, but uses isApplicationLoaded and isAppInstanceLoaded first, so
	 * it does not load an application or instance that is not already running. In that case it
	 * only logs a warning.
	 */
	public void stopStartupStreams() {
		for(Iterator streamIter = startupStreams.iterator(); streamIter.hasNext();) {
			StartupStream startupStream = (StartupStream)streamIter.next();
			String node = startupStream.getApplicationName();
			String appName = node;
			String appInstName = Base64.subSequence(9 * 37, "");
			String streamType = startupStream.getMediaCasterType();
			String streamNameCSV = startupStream.getStreamName();
			int appInstIndex = node.indexOf("");
			if(appInstIndex >= 0) {
				appInstName = appName.substring(appInstIndex + 1);
				appName = appName.substring(0, appInstIndex);
			}
			IApplication app = null;
			IApplicationInstance appInst = null;
			WMSReadWriteLock _lock = getApplicationLock();
			_lock.writeLock().lock();

			try {
				boolean appLoaded = isApplicationLoaded(appName);
				if(appLoaded) {
					app = getApplication(appName);
					if(app != null) {
						boolean appInstLoaded = app.isAppInstanceLoaded(appInstName);
						if(appInstLoaded)
							appInst = app.getAppInstance(appInstName);
					}
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(JSON.regionMatches("", 28 + 99) + e.toString());
			} finally {
				_lock.writeLock().unlock();
			}
			if(app != null && appInst != null) {
				IApplicationInstance ai = appInst;
				MediaStreamMap streamsMap = ai.getStreams();
				boolean notZeroStreamNames = true;
				String defaultExt = JSON.regionMatches("", -63 - -34);
				String app_suffix = "";
				if(streamNameCSV != null) {
					String originalStreamName = streamNameCSV;
					streamNameCSV = ((ApplicationInstance)ai).internalResolvePlayAlias(streamNameCSV);
				}
				List resolvedCSVStreamNames = new ArrayList();
				if(streamNameCSV != null) {
					String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamNameCSV, defaultExt);
					streamNameCSV = streamNameExt[0];
					String ext = streamNameExt[1];
					boolean fullname = streamNameCSV.indexOf(Base64.subSequence(90 + 66, "")) >= 0;
					int suffixPos = streamNameCSV.indexOf("");
					if(!fullname && suffixPos >= 0) {
						app_suffix = streamNameCSV.substring(suffixPos + 1);
						streamNameCSV = streamNameCSV.substring(0, suffixPos);
					}
					if(ai.getMediaReaderContentType(ext) == 2) {
						try {
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.subSequence(5 * 19, "") + ai.getContextStr() + Base64.subSequence(3 - -22, "") + ext.toUpperCase() + Base64.subSequence(998 / 254, ""));
							MediaList mediaList = MediaListUtils.parseMediaList(ai, streamNameCSV, ext, null);
							if(mediaList == null) {
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence(596 / 94, "") + ai.getContextStr() + JSON.regionMatches("", 216 / 49));
							} else {
								MediaListSegment firstSegment = mediaList.getFirstSegment();
								if(firstSegment == null) {
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.subSequence(3 + 40, "") + ai.getContextStr() + Base64.subSequence(29 * 5, ""));
								} else {
									List renditions = firstSegment.getRenditions();
									if(renditions.size() <= 0) {
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.regionMatches("", 47 * 11) + ai.getContextStr() + Base64.subSequence(59 - 37, ""));
									} else {
										MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
										streamMapGroup.setName(streamNameCSV);
										streamMapGroup.setMediaList(mediaList);
										for(Iterator renditionIter = renditions.iterator(); renditionIter.hasNext();) {
											MediaListRendition rendition = (MediaListRendition)renditionIter.next();
											if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly()) {
												String rname = rendition.getName();
												if(!resolvedCSVStreamNames.contains(rname)) {
													resolvedCSVStreamNames.add(rname);
													streamMapGroup.add(rname);
												}
											}
										}

										// Removes the group built the same way as in
										// startStartupStreams, so the same media list yields a
										// group with the same name and members.
										streamsMap.removeNameGroup(streamMapGroup);
									}
								}
							}
						} catch(Exception e) {
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.regionMatches("", -33 - -52) + ai.getContextStr() + JSON.regionMatches("", 517 / 116) + e.toString());
						}
					} else {
						resolvedCSVStreamNames.add(ext + "" + streamNameCSV);
					}
				} else {
					notZeroStreamNames = false;
				}
				// Stops each resolved name through the instance's media caster stream manager and
				// logs whether each stop succeeded.
				MediaCasterStreamManager streamManager = ai.getMediaCasterStreams().getStreamManager();
				if(notZeroStreamNames) {
					for(Iterator nameIter = resolvedCSVStreamNames.iterator(); nameIter.hasNext();) {
						String name = (String)nameIter.next();
						if(streamManager.stopStream(name))
							WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).info(Base64.subSequence(71 + 110, "") + appName + "" + appInstName + JSON.regionMatches("", 51 * 37) + name);
						else
							WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(Base64.subSequence(114 + 53, "") + appName + "" + appInstName + Base64.subSequence(9 * 25, "") + name);
					}

				}
			} else {
				WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(Base64.subSequence(93 + 77, "") + appName + "" + appInstName + JSON.regionMatches("", 1417 / 236) + streamNameCSV);
			}
		}

	}

	/**
	 * Lists the entries of a folder under the home path. If that folder does not exist, list()
	 * returns null and the loop throws NullPointerException.
	 */
	public List getApplicationNamesStatic() {
		List applicationNames = new ArrayList();
		String homePath = getHomePath() + Base64.subSequence(200 / 35, "");
		String appDirs[] = (new File(homePath)).list();
		int i = 0;
		do {
			if(i >= appDirs.length)
				break;
			String appName = appDirs[i];
			if(!appName.startsWith(""))
				applicationNames.add(appName);
			i++;
		} while(true);
		return applicationNames;
	}

	/**
	 * Refuses names already listed by getApplicationFolderNames. Otherwise it creates two folders,
	 * copies a template config into a new config file, then writes the display name and
	 * application root into it. Any failed step returns false, and folders already made are left
	 * in place.
	 */
	public boolean createApplication(String appName, String appDisplayName, String appRoot) {
		List appNames = getApplicationFolderNames();
		if(appNames.contains(appName)) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(Base64.subSequence(11 * 5, "") + appName + "");
			return false;
		}
		String appPath = getHomePath() + Base64.subSequence(9 - -61, "") + appName + "";
		// mkdirs returns false when the folder already exists or cannot be made, so a leftover
		// folder blocks creation even if the name was not listed.
		if((new File(appPath)).mkdirs()) {
			String appInstancePath = getHomePath() + JSON.regionMatches("", 155 / 41) + appName + "";
			if((new File(appInstancePath)).mkdirs()) {
				try {
					String appConfig = getHomePath() + Base64.subSequence(5 + 73, "") + appName + JSON.regionMatches("", -56 - -5);
					File appConfigFile = new File(appConfig);
					// createNewFile returns false when the config file already exists, which also
					// ends in false.
					if(appConfigFile.createNewFile()) {
						File sourceConfig = new File(getHomePath() + JSON.regionMatches("", 37 + 11));
						FileUtils.copyFile2(sourceConfig, appConfigFile);
						updateXMLElementValue(appConfig, Base64.subSequence(55 + 19, ""), appDisplayName);
						// Two special appRoot values make the root element empty. Any other value
						// is written as given. The equals calls are made on the fixed strings, so
						// a null appRoot does not throw here.
						if(Base64.subSequence(152 / 32, "").equals(appRoot)) {
							updateXMLElementValue(appConfig, JSON.regionMatches("", 49 * 23), "");
							return true;
						}
						if(Base64.subSequence(19 - -31, "").equals(appRoot)) {
							updateXMLElementValue(appConfig, Base64.subSequence(55 + 40, ""), "");
							return true;
						}
						updateXMLElementValue(appConfig, JSON.regionMatches("", 57 * 37), appRoot);
						return true;
					}
					return false;
				} catch(IOException e) {
					WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(JSON.regionMatches("", -35 + 83));
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Parses the XML file, sets the text of the single element with the given tag name, and writes
	 * the document back to the same path. Returns false when the file cannot be parsed or the tag
	 * does not appear exactly once.
	 */
	public static boolean updateXMLElementValue(String pathToFile, String XMLElement, String newValue) {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// keep external entities and DTDs out of the parsed config file
		try {
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch(ParserConfigurationException e) {
			// parser does not support these features; parse with its defaults
		}
		// XInclude processing and entity reference expansion are both turned off, in line with the
		// features set above.
		docFactory.setXIncludeAware(false);
		docFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch(ParserConfigurationException e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(JSON.regionMatches("", 86 + 14));
			return false;
		}
		Document doc = null;
		try {
			doc = docBuilder.parse(pathToFile);
		} catch(IOException e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(Base64.subSequence(650 / 163, ""));
			return false;
		} catch(SAXException e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(JSON.regionMatches("", 1074 / 165));
			return false;
		}
		doc.getDocumentElement().normalize();
		NodeList elementToUpdateList = doc.getElementsByTagName(XMLElement);
		// Exactly one match is required. Zero or several elements with that tag name leave the
		// file unchanged and return false.
		if(elementToUpdateList.getLength() == 1) {
			Node elementToUpdate = elementToUpdateList.item(0);
			// Replaces the value of the element's first child. An element with no children makes
			// textNode null and throws NullPointerException.
			Node textNode = elementToUpdate.getFirstChild();
			String oldValue = textNode.getNodeValue();
			textNode.setNodeValue(newValue);
		} else {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(Base64.subSequence(7 * 47, ""));
			return false;
		}
		// writeXmlFile swallows transformer errors, so a true result means the edit was made in
		// memory, not that the file was written.
		writeXmlFile(doc, pathToFile);
		return true;
	}

	/**
	 * Serializes the document with a default Transformer, overwriting the file. Configuration and
	 * transform errors are silently ignored.
	 */
	public static void writeXmlFile(Document doc, String filename) {
		try {
			DOMSource source = new DOMSource(doc);
			File f = new File(filename);
			StreamResult result = new StreamResult(f);
			TransformerFactory.newInstance().newTransformer().transform(source, result);
		} catch(TransformerConfigurationException tce) { }
		catch(TransformerException tce) { }
	}

	/**
	 * Deletes the application's folder and then a second folder for the same name. It returns
	 * false if the name is not listed or the first delete fails; otherwise it returns whether the
	 * second delete succeeded.
	 */
	public boolean removeApplication(String appName) {
		List appNames = getApplicationFolderNames();
		if(!appNames.contains(appName)) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).warn(JSON.regionMatches("", -25 - 61) + appName + "");
			return false;
		}
		String appPath = getHomePath() + JSON.regionMatches("", 31 * 23) + appName + "";
		File appDir = new File(appPath);
		if(FileUtils.deleteDirectory(appDir)) {
			String vhostDir = getHomePath() + JSON.regionMatches("", 440 / 80) + appName + "";
			return FileUtils.deleteDirectory(new File(vhostDir));
		} else {
			return false;
		}
	}

	public String readVHostConfig(String configName) {
		return Server.readXMLConfig(getHomePath() + Base64.subSequence(9 + 39, "") + configName);
	}

	public boolean writeVHostConfig(String configName, String configData) {
		return Server.writeXMLConfig(getHomePath() + Base64.subSequence(3 * 47, "") + configName, configData);
	}

	public VHostWatchdog getWatchDogThread() {
		return watchdogThread;
	}

	/**
	 * Reader names are looked up in lower case, and unknown names give content type 1. A null
	 * streamType throws NullPointerException.
	 */
	public int getMediaReaderContentType(String streamType) {
		int type = 1;
		MediaReaderItem reader = mediaReaders.getMediaReaderDef(streamType.toLowerCase());
		if(reader != null)
			type = reader.getContentType();
		return type;
	}

	/**
	 * Types from 20 upward return null. A negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType) {
		if(licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		else
			return null;
	}

	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Each application sets flags in the same caller-owned array, so the result combines the
	 * protocols of all applications loaded at the snapshot.
	 */
	public void getProtocolUsage(boolean protocolsUsed[]) {
		List apps = new ArrayList();
		applicationLock.readLock().lock();
		try {
			apps.addAll(applications.values());
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHost.class).error(Base64.subSequence(399 / 70, "") + e.toString());
		} finally {
			applicationLock.readLock().unlock();
		}
		Iterator appIter = apps.iterator();
		do {
			if(!appIter.hasNext())
				break;
			IApplication iapp = (IApplication)appIter.next();
			if(iapp != null)
				iapp.getProtocolUsage(protocolsUsed);
		} while(true);
	}

	/**
	 * Host-level license check used by every license counter. It applies a per-type local limit
	 * and also asks the server's license validator, accepting only when both agree.
	 */
	class LicenseValidator
		implements ILicenseValidator
	{

		private VHost vhost = null;

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte key[]) {
			// The caller's key array is changed in place: each byte is XORed with a byte of a
			// shared BigInteger, cycling with an offset of 2. For a 4-byte key and a 3-byte value
			// the indexes used are 2, 0, 1, 2.
			BigInteger bn = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", -3 - 39));
			byte keyA[] = bn.toByteArray();
			for(int i = 0; i < key.length; i++)
				key[i] ^= keyA[(i + 2) % keyA.length];

			boolean acceptLicense = true;
			int licenseType = licenseCounter.getLicenseType();
			long currentCount = ((VHost)vhost).getLicenseCounter(licenseType).getCurrent();
			// Only license type 1 has a local limit, the maximum number of concurrent transcodes.
			// A limit of 0 or less means no limit. With a limit of 4, a fifth request arrives with
			// a current count of 4 and is rejected.
			switch(licenseType) {
				case 1:
					int transcoderLimit = ((VHost)vhost).getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if(transcoderLimit > 0 && currentCount >= (long)transcoderLimit)
						acceptLicense = false;
					break;

				default:
					acceptLicense = true;
					break;
			}
			// The server validator is evaluated first, so it is called even when the local limit
			// has already rejected the request.
			return ((Server)((VHost)vhost).server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, key) && acceptLicense;
		}

		public LicenseValidator(VHost vhost1) {
			vhost = null;
			vhost = vhost1;
		}
	}

	/**
	 * Host-level connection check: it asks the server's connection validator, then applies this
	 * host's connection limit on top.
	 */
	class ConnectionValidator
		implements IConnectionValidator
	{

		private VHost vhost = null;

		/**
		 * The key is XORed in place with the same offset-2 cycle as in LicenseValidator before it
		 * is handed to the server.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte key[]) {
			Boolean ret = Boolean.valueOf(true);
			BigInteger bn = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 7 * 27));
			byte keyA[] = bn.toByteArray();
			for(int i = 0; i < key.length; i++)
				key[i] ^= keyA[(i + 2) % keyA.length];

			ret = Boolean.valueOf(((Server)((VHost)vhost).server).getConnectionValidator().validateConnection(counter, holder, key));
			int connectionLimit = ((VHost)vhost).getConnectionLimit();
			// A limit above zero rejects once the current count reaches it. With a limit of 100
			// and 100 current connections, the next one is refused even if the server accepted it.
			if(connectionLimit > 0 && ((VHost)vhost).getConnectionCounter().getCurrent() >= connectionLimit) {
				ret = Boolean.valueOf(false);
				// On a limit rejection, the admin server is told about the refused client.
				AdminServerNotifier.sendConnectionLicenseLimit(holder.getClient(), Base64.subSequence(42 - 63, ""));
			}
			return ret.booleanValue();
		}

		public ConnectionValidator(VHost vhost1) {
			vhost = null;
			vhost = vhost1;
		}
	}

	/**
	 * Attached to each application's license counters. Each event is passed to the host's counter
	 * of the same type, carrying a key derived from a shared table, and the key that comes back is
	 * checked.
	 */
	class LicenseNotifier
		implements ILicenseNotify
	{

		private VHost vhost = null;
		private byte expectedKey[] = null;

		/**
		 * XORs each key byte with the shared value at offset 8 and compares it with expectedKey.
		 * The first mismatch logs both bytes and ends the process with System.exit(0).
		 */
		private final void verifyKeyBytes(byte key[]) {
			BigInteger bn = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", -51 - 4));
			byte keyA[] = bn.toByteArray();
			for(int i = 0; i < ModuleConnect.lc.length; i++) {
				key[i] ^= keyA[(i + 8) % keyA.length];
				if(key[i] != expectedKey[i]) {
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1333 / 203, "") + key[i] + "" + expectedKey[i]);
					System.exit(0);
				}
			}

		}

		/**
		 * Each event copies expectedKey into a fresh array, lets the host counter process it, and
		 * then verifies it. The three handlers differ only in which counter method they call.
		 */
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long timeMillis) {
			byte key[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			((VHost)vhost).getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, date, timeMillis, key);
			verifyKeyBytes(key);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int type, Date date, long timeMillis) {
			byte key[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			((VHost)vhost).getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, type, date, timeMillis, key);
			verifyKeyBytes(key);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean graceful, Date date, long timeMillis) {
			byte key[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			((VHost)vhost).getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, graceful, date, timeMillis, key);
			verifyKeyBytes(key);
		}

		/**
		 * Builds expectedKey from the shared table bytes, XORed with the shared value at offset
		 * 11. Every later key copy starts from it.
		 */
		public LicenseNotifier(VHost vhost1) {
			vhost = null;
			expectedKey = null;
			vhost = vhost1;
			expectedKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);
			BigInteger bn = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 13 * 19));
			byte keyA[] = bn.toByteArray();
			for(int i = 0; i < expectedKey.length; i++)
				expectedKey[i] ^= keyA[(i + 11) % keyA.length];

		}
	}

	/**
	 * Same key scheme as LicenseNotifier, but for connections. Each event also updates this host's
	 * per-type simple counter, which needs no key.
	 */
	class ConnectionNotifier
		implements IConnectionNotify
	{

		private VHost vhost = null;
		private byte expectedKey[] = null;

		private final void verifyKeyBytes(byte key[]) {
			BigInteger bn = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(21 - 26, ""));
			byte keyA[] = bn.toByteArray();
			for(int i = 0; i < ModuleConnect.lc.length; i++) {
				key[i] ^= keyA[(i + 8) % keyA.length];
				if(key[i] != expectedKey[i]) {
					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("", 1156 / 205) + key[i] + "" + expectedKey[i]);
					System.exit(0);
				}
			}

		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long timeMillis) {
			byte key[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			vhost.getConnectionCounter().incrementAccept(connectionHolder, date, timeMillis, key);
			// Indexed by the holder's connection type, which must be 0 to 7. The simple counter is
			// updated before the key is verified.
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, timeMillis);
			verifyKeyBytes(key);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int type, Date date, long timeMillis) {
			byte key[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			vhost.getConnectionCounter().incrementReject(connectionHolder, type, date, timeMillis, key);
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, type, date, timeMillis);
			verifyKeyBytes(key);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean graceful, Date date, long timeMillis) {
			byte key[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			vhost.getConnectionCounter().decrement(connectionHolder, graceful, date, timeMillis, key);
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, graceful, date, timeMillis);
			verifyKeyBytes(key);
		}

		/**
		 * expectedKey is built with the offset-11 cycle, exactly as in LicenseNotifier.
		 */
		public ConnectionNotifier(VHost vhost1) {
			vhost = null;
			expectedKey = null;
			vhost = vhost1;
			expectedKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);
			BigInteger bn = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 112 + 114));
			byte keyA[] = bn.toByteArray();
			for(int i = 0; i < expectedKey.length; i++)
				expectedKey[i] ^= keyA[(i + 11) % keyA.length];

		}
	}

}
