/*
 * A process-wide singleton that runs the server life cycle. start and stopServer set a flag under
 * a lock, so each does its work once per run, and listeners are told of each stage in a fixed
 * order. start reads the configuration files, builds the thread pools and the admin agent, then
 * starts every listed vhost, binding each of its host ports to a MINA acceptor. stopServer undoes
 * this in reverse and then wakes waitForStop. doWatchdog adds each running vhost's IO counter
 * changes to the server totals, using per-vhost baselines.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: one instance (getInstance) that holds the vhost list and starts and stops the vhosts,
 * their ports, the command interface, the admin agent and the watchdog; it holds the server wide
 * counters, thread pools, UDP port managers and settings.
 * No licence is loaded: the licence validators refuse and the licence trackers count nothing.
 */
public class Server implements IServer
{
	/** Told of each log event, when set. */
	public static ILogNotify logNotifier = null;

	/**
	 * Built when the class loads, so the constructor runs once before any caller and getInstance
	 * never returns null.
	 */
	private static final Server instance = new Server();

	/** Logs the WOWZ protocol choice of each handshake (server property debugWOWZProtocol). */
	public boolean debugWOWZProtocol = false;

	/**
	 * Guards running and stopped, and is the monitor that waitForStop waits on.
	 */
	private Object lock = new Object();
	private boolean running = false;
	private boolean stopped = false;
	/**
	 * start sets it again, so until then uptime counts from class load.
	 */
	private long startTime = System.currentTimeMillis();

	private WMSProperties properties = new WMSProperties();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private VHostList vhostList = new VHostList();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private ServerWatchdog watchdog = null;

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Eight slots, filled in the constructor; getConnectionCounter(int) and
	 * getIoPerformanceCounter(int) throw for an index outside 0..7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Twenty slots, one per licence type, each made with its index; getLicenseCounter and
	 * getLicenseTracker accept 0..19.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	/**
	 * Per vhost name, the counters seen at the last doWatchdog: slot 0 for the vhost total and
	 * slot i + 1 for type i.
	 */
	private Map<String, IOPerformanceCounter[]> lastVHostIOPerformance = new HashMap<String, IOPerformanceCounter[]>();
	/**
	 * bindHostPort fills this map and stopVHost empties it, both under the map's lock.
	 */
	private Map<HostPort, SocketAcceptor> hostPortAcceptors = new HashMap<HostPort, SocketAcceptor>();

	/**
	 * Both sizes default to 10, and start uses at least 1, so 0 gives a pool of one thread. A
	 * setter called after start does not affect pools already built.
	 */
	private int coreHandlerPoolSize = 10;
	private int coreTransportPoolSize = 10;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	/**
	 * Made on first use from the server properties at that moment.
	 */
	private RandomIdGenerator clientIdGenerator = null;

	private String[] userAgents = null;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	/**
	 * These defaults are replaced in start by the server properties of the same names.
	 */
	private boolean acceptWOWZConnections = true;
	private boolean initiateWOWZConnections = false;

	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();

	private String serverGUID = null;
	/**
	 * New on every class load, unlike serverGUID, which start reads from conf/Server.guid when
	 * that file exists.
	 */
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = null;

	/** Per licence type: session counts (current, peak, total) since the last read. */
	public static class LicenseSessionTracker
	{
		/**
		 * counts is private and only getAndClear writes it, so every read returns zeros.
		 */
		private long[] counts = new long[3];

		/** The counts since the last read; the peak starts again at the current count, the total at 0. */
		public synchronized long[] getAndClear(byte[] key)
		{
			// The clone is taken before the reset, so the caller gets the period just ended; the
			// key argument is not read.
			long[] ret = counts.clone();
			counts[1] = counts[0];
			counts[2] = 0;
			return ret;
		}
	}

	/** Which protocols were used since the last read, per direction (0 in, 1 out). */
	public static class ProtocolUsageSessionTracker
	{
		public static final int PROTOCOLCOUNT = 20;

		private boolean[][] used = new boolean[2][PROTOCOLCOUNT];

		public synchronized boolean[][] getAndClear(byte[] key)
		{
			// Each row is cloned before the array is replaced, so later use cannot change a result
			// already returned.
			boolean[][] ret = new boolean[2][];
			ret[0] = used[0].clone();
			ret[1] = used[1].clone();
			// A new array starts every flag false for the next period.
			used = new boolean[2][PROTOCOLCOUNT];
			return ret;
		}
	}

	/** The server's part of the connection check: the licensed connection count, which no licence grants. */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key)
		{
			return false;
		}
	}

	/** The server's part of the licence check, which no licence grants. */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key)
		{
			return false;
		}
	}

	private Server()
	{
		// Both arrays have eight slots, so one loop fills them.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			// licenseValidator was already set by its field initializer before this constructor
			// body runs, so it is not null here; all twenty counters share it.
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		connectionCounter.setConnectionValidator(connectionValidator);
		// Commands are loaded once per process here, not in start, so a restart keeps the same
		// handler and commands.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
	}

	public static Server getInstance()
	{
		return instance;
	}

	/** Hidden text decodes to itself: returns str unchanged. */
	public static String fS(byte[] suffix0, String str)
	{
		return str;
	}

	/** No licence key is accepted. */
	public static boolean decodeSS(String licenseKey)
	{
		return false;
	}

	/** The content of an XML configuration file, or null when it cannot be read. */
	public static String readXMLConfig(String path)
	{
		File file = new File(path);
		// A missing path or a directory returns null without logging; a read error is logged and
		// also returns null.
		if (!file.isFile())
			return null;
		StringBuffer sb = new StringBuffer();
		Reader reader = null;
		try
		{
			reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
			char[] buffer = new char[4096];
			int len;
			// Reads 4096 chars at a time until read returns -1, always decoding as UTF-8 whatever
			// the platform default.
			while ((len = reader.read(buffer)) > 0)
				sb.append(buffer, 0, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + path + "]: " + e.toString());
			return null;
		}
		finally
		{
			try
			{
				// A close error is ignored, so the content already read is still returned.
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		return sb.toString();
	}

	/** Writes an XML configuration file (and its folder); false when it cannot be written. */
	public static boolean writeXMLConfig(String path, String data)
	{
		File file = new File(path);
		Writer writer = null;
		try
		{
			File dir = file.getParentFile();
			// The mkdirs result is not checked; if the folder is still missing, opening the stream
			// throws and false is returned.
			if (dir != null && !dir.exists())
				dir.mkdirs();
			writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			writer.write(data);
			// This return value is fixed before the finally block closes the writer, and close
			// errors are ignored, so true reflects only the write call.
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + path + "]: " + e.toString());
			return false;
		}
		finally
		{
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private static String readFirstLine(File file)
	{
		if (!file.isFile())
			return null;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			String line = reader.readLine();
			if (line == null)
				return null;
			line = line.trim();
			// Only the first line counts, trimmed, and a blank first line counts the same as a
			// missing file.
			return line.length() == 0 ? null : line;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Starts the server: loads its configuration (conf/Server.xml of the configuration home), the
	 * vhost list (VHosts.xml) and starts each vhost, then the admin agent, the command interface where
	 * a host port is configured for it, and the watchdog.
	 */
	public void start()
	{
		synchronized (lock)
		{
			// The flag is set under the lock before any work, so of two concurrent starts only one
			// goes on.
			if (running)
				return;
			running = true;
			// Clearing stopped makes waitForStop block for this run.
			stopped = false;
		}

		startTime = System.currentTimeMillis();
		// the code reads MINA's buffers with array() and keeps slices of them: heap buffers, not pooled
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());

		// A missing Server.xml only logs a warning; the field defaults stay in force.
		String confDir = Bootstrap.getServerHome(2) + File.separator + "conf";
		File serverConfig = new File(confDir, "Server.xml");
		if (serverConfig.isFile())
			ServerUtils.loadConfigFile(this, serverConfig.getPath());
		else
			WMSLoggerFactory.getLogger(Server.class).warn("Server.start: no server configuration: " + serverConfig.getPath());

		// A missing or blank Server.guid gives a random id that lasts for this run only; it is not
		// written back.
		serverGUID = readFirstLine(new File(confDir, "Server.guid"));
		if (serverGUID == null)
			serverGUID = UUID.randomUUID().toString();
		// adminGUID stays null when admin.guid is missing or blank.
		adminGUID = readFirstLine(new File(confDir, "admin.guid"));

		// Read after loadConfigFile so configured values are in place, with the current field
		// values as defaults.
		acceptWOWZConnections = properties.getPropertyBoolean("acceptWOWZConnections", acceptWOWZConnections);
		initiateWOWZConnections = properties.getPropertyBoolean("initiateWOWZConnections", initiateWOWZConnections);
		debugWOWZProtocol = properties.getPropertyBoolean("debugWOWZProtocol", debugWOWZProtocol);
		// the server listeners come from the configuration: they learn of the server once it is read
		notifyServerCreate();
		// Both events go out before any pool, vhost or port exists.
		notifyServerConfigLoaded();

		// Pools are built after the listeners have run, so sizes set by configuration take effect.
		handlerThreadPool = new ThreadPool(null, "ServerHandler.");
		handlerThreadPool.init(Math.max(1, coreHandlerPoolSize));
		transportThreadPool = new ThreadPool(null, "ServerTransport.");
		transportThreadPool.init(Math.max(1, coreTransportPoolSize));
		udpPortSharingManager.init(this);

		// Registered before startVHost below creates any vhost.
		VHostSingleton.setServer(this);
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// Every name in the loaded list goes through startVHost; a false result is ignored and the
		// next vhost still starts.
		vhostList.loadConfig();
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		if (commandInterfaceHostPort != null)
			startCommandInterface(commandInterfaceHostPort);

		// A daemon thread, so it alone does not keep the JVM running.
		watchdog = new ServerWatchdog(this, 1000);
		watchdog.setDaemon(true);
		watchdog.start();

		WMSLoggerFactory.getLogger(Server.class).info("Server started: " + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + " build" + ReleaseInfo.getBuildNumber());
		// Init goes out last, after ports are bound and the watchdog has started.
		notifyServerInit();
	}

	/** Stops the vhosts, the command interface, the admin agent and the thread pools; runs once. */
	public void stopServer()
	{
		synchronized (lock)
		{
			// Only the first stop after a start goes on, and waitForStop returns only after such a
			// stop has finished.
			if (!running)
				return;
			running = false;
		}

		WMSLoggerFactory.getLogger(Server.class).info("Server stopping");
		notifyServerShutdownStart();

		// Teardown order: command interface, then the vhosts and their ports, then the agent, the
		// watchdog, UDP sharing and the pools.
		stopCommandInterface();
		// Names come from VHostSingleton, so only running vhosts are stopped; the list is a copy,
		// so stopVHost can shut vhosts down during the loop.
		for (String vhostName : getRunningVHostNames())
			stopVHost(vhostName);

		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;
		if (watchdog != null)
			watchdog.halt();
		watchdog = null;
		udpPortSharingManager.shutdown();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		notifyServerShutdownComplete();
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");

		synchronized (lock)
		{
			stopped = true;
			lock.notifyAll();
		}
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return running;
		}
	}

	/** Waits until stopServer has finished. */
	public void waitForStop() throws InterruptedException
	{
		synchronized (lock)
		{
			// The loop rechecks the flag after every wakeup, including spurious ones.
			while (!stopped)
				lock.wait();
		}
	}

	private List<String> getRunningVHostNames()
	{
		List<String> names = new ArrayList<String>();
		for (Object name : VHostSingleton.getVHostNames())
			names.add((String)name);
		return names;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A vhost counts as running when VHostSingleton returns an instance for its name.
		return VHostSingleton.getInstance(vhostName) != null;
	}

	/** Called by VHostSingleton for each vhost it creates. */
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	/** Starts a vhost of the vhost list: creates and initialises it, binds its host ports and starts its startup streams. */
	public boolean startVHost(String vhostName)
	{
		// Only vhosts in the loaded list can start; one already running returns true without
		// binding again.
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost: vhost not in the vhost list: " + vhostName);
			return false;
		}
		if (isVHostRunning(vhostName))
			return true;

		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		// The list's properties and connection limit are copied onto the vhost before init runs
		// with its config folder.
		vhost.getProperties().putAll(vhostItem.getProperties());
		((VHost)vhost).setConnectionLimit(vhostItem.getConnectionLimit());
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());

		// A port that fails to bind is logged and skipped, and the vhost still reports started.
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
			bindHostPort((VHost)vhost, hostPort);
		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();

		WMSLoggerFactory.getLogger(Server.class).info("VHost started: " + vhostName + " home: " + vhost.getHomePath() + " ports: " + vhost.getHostPortsList().size());
		return true;
	}

	/** Unbinds the ports of a vhost, stops its startup streams and shuts it down. */
	public boolean stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return false;

		// Raw types: the keys are the HostPort objects that bindHostPort added with addAcceptor.
		Map acceptors = ((VHost)vhost).getAcceptors();
		Iterator iter = acceptors.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			HostPort hostPort = (HostPort)entry.getKey();
			SocketAcceptor acceptor;
			synchronized (hostPortAcceptors)
			{
				// The entry is removed under the lock and unbound outside it, so an unbind does
				// not hold up binds elsewhere.
				acceptor = hostPortAcceptors.remove(hostPort);
			}
			if (acceptor != null)
				acceptor.unbindAll();
			// Providers hear onUnbind after the socket is closed, the reverse of bindHostPort,
			// where onBind follows the bind.
			List httpProviders = hostPort.getHttpProviders();
			for (int i = 0; httpProviders != null && i < httpProviders.size(); i++)
				((IHTTPProvider)httpProviders.get(i)).onUnbind(vhost, hostPort);
			((VHost)vhost).removeAcceptor(hostPort);
			WMSLoggerFactory.getLogger(Server.class).info("Unbind: " + vhostName + " " + hostPort.toString(true));
		}

		vhost.stopStartupStreams();
		VHostSingleton.shutdown(vhostName);
		// Dropping the saved counters gives a restarted vhost a fresh baseline in doWatchdog.
		synchronized (lastVHostIOPerformance)
		{
			lastVHostIOPerformance.remove(vhostName);
		}
		WMSLoggerFactory.getLogger(Server.class).info("VHost stopped: " + vhostName);
		return true;
	}

	/**
	 * Binds a host port of a vhost: a MINA socket acceptor with the server codec and a ServerHandler,
	 * run on the vhost's handler threads. Ports with SSL are not bound: no SSL filter is available.
	 */
	private boolean bindHostPort(VHost vhost, HostPort hostPort)
	{
		if (hostPort.getSSLConfig() != null)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort: SSL is not available, port not bound: " + vhost.getName() + " " + hostPort.toString(true));
			return false;
		}

		try
		{
			// A vhost's own transport pool wins; otherwise the server pool that start built is
			// used.
			ThreadPool transportPool = vhost.getTransportThreadPool() != null ? vhost.getTransportThreadPool() : transportThreadPool;
			// At least one I/O processor, even when the port asks for 0.
			SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), new ExecutorExecutor(transportPool.getExecutor()));
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			hostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			ServerHandler serverHandler = new ServerHandler(vhost.getName(), false, hostPort, this);
			IoHandlerAdapter handler = serverHandler;
			ThreadPool handlerPool = vhost.getHandlerThreadPool();
			// With a vhost handler pool, events pass through ServerHandlerThreaded on that pool;
			// without one, the ServerHandler goes to the acceptor as is.
			if (handlerPool != null)
				handler = new ServerHandlerThreaded(serverHandler, handlerPool.getExecutor());

			// With no address, the port is bound on all interfaces.
			InetSocketAddress address = hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
			acceptor.bind(address, handler, config);
			vhost.addAcceptor(hostPort, acceptor, handler);
			// the vhost's acceptor holder keeps the acceptor and the handler under one hidden key: stopVHost unbinds it from here
			synchronized (hostPortAcceptors)
			{
				hostPortAcceptors.put(hostPort, acceptor);
			}
			// A port is marked not suspended only after its bind has succeeded.
			hostPort.setSuspended(false);
			List httpProviders = hostPort.getHttpProviders();
			for (int i = 0; httpProviders != null && i < httpProviders.size(); i++)
				((IHTTPProvider)httpProviders.get(i)).onBind(vhost, hostPort);
			WMSLoggerFactory.getLogger(Server.class).info("Bind: " + vhost.getName() + " " + address);
			return true;
		}
		catch (Exception e)
		{
			// Any failure, for example a port already in use, is logged and gives false, and
			// nothing is recorded for the port.
			WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort[" + vhost.getName() + " " + hostPort.toString(true) + "]: " + e.toString());
		}
		return false;
	}

	/** Binds the command interface on its host port. */
	private boolean startCommandInterface(HostPort hostPort)
	{
		try
		{
			// One I/O processor on the server transport pool, which start builds before this is
			// called.
			SocketAcceptor acceptor = new SocketAcceptor(1, new ExecutorExecutor(transportThreadPool.getExecutor()));
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			hostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new CommandInterfaceCodecFactory()));
			InetSocketAddress address = hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
			// Each bind gets a new CommandInterface handler and its own codec, not the server
			// codec.
			acceptor.bind(address, new CommandInterface(this), config);
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Command interface: " + address);
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface[" + hostPort.toString(true) + "]: " + e.toString());
		}
		return false;
	}

	private void stopCommandInterface()
	{
		// Does nothing when no acceptor was bound.
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		commandInterfaceAcceptor = null;
	}

	/** Adds up the vhosts' input and output since the last round into the server counters. */
	public void doWatchdog()
	{
		for (String vhostName : getRunningVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				continue;
			synchronized (lastVHostIOPerformance)
			{
				IOPerformanceCounter[] last = lastVHostIOPerformance.get(vhostName);
				// On a vhost's first round the nine baseline slots are null, and addDifference
				// receives null as the earlier value.
				if (last == null)
				{
					last = new IOPerformanceCounter[ioPerformanceCounters.length + 1];
					lastVHostIOPerformance.put(vhostName, last);
				}
				IOPerformanceCounter current = vhost.getIoPerformanceCounter();
				ioPerformanceCounter.addDifference(current, last[0]);
				// A clone is kept because current is the vhost's live counter and keeps changing;
				// the next round measures from this copy.
				last[0] = current.clone();
				for (int i = 0; i < ioPerformanceCounters.length; i++)
				{
					current = ((VHost)vhost).getIoPerformanceCounter(i);
					// Types the vhost does not count are skipped and keep no baseline.
					if (current == null)
						continue;
					ioPerformanceCounters[i].addDifference(current, last[i + 1]);
					last[i + 1] = current.clone();
				}
			}
		}
	}

	/** Puts the server's running time (seconds) in the log values. */
	public void updateLoggingDuration()
	{
		// Elapsed milliseconds divided by 1000.0; for example, 90500 gives 90.5.
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double((System.currentTimeMillis() - startTime) / 1000.0));
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	private List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			// Notifiers loop over this copy, so a listener added during a callback does not
			// disturb the loop.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private void notifyServerCreate()
	{
		for (IServerNotify listener : getServerListeners())
		{
			// Each listener's exception is logged, and the remaining listeners are still told.
			try
			{
				listener.onServerCreate(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerCreate: " + e.toString());
			}
		}
	}

	private void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getServerListeners())
		{
			try
			{
				// Plain IServerNotify listeners are skipped for this event.
				if (listener instanceof IServerNotify2)
					((IServerNotify2)listener).onServerConfigLoaded(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerConfigLoaded: " + e.toString());
			}
		}
	}

	private void notifyServerInit()
	{
		for (IServerNotify listener : getServerListeners())
		{
			try
			{
				listener.onServerInit(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerInit: " + e.toString());
			}
		}
	}

	private void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getServerListeners())
		{
			try
			{
				listener.onServerShutdownStart(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerShutdownStart: " + e.toString());
			}
		}
	}

	private void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getServerListeners())
		{
			try
			{
				listener.onServerShutdownComplete(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServerShutdownComplete: " + e.toString());
			}
		}
	}

	public List getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int typeIndex)
	{
		return connectionCounters[typeIndex];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int typeIndex)
	{
		return ioPerformanceCounters[typeIndex];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	/**
	 * Synchronized on the server, so two first callers get the same generator; later property
	 * changes do not reach it.
	 */
	public synchronized RandomIdGenerator getClientIdGenerator()
	{
		if (clientIdGenerator == null)
		{
			clientIdGenerator = new RandomIdGenerator();
			clientIdGenerator.init(properties);
		}
		return clientIdGenerator;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/** True when the log context was loaded before; the first call for a context marks it loaded. */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			// Set.add returns false for a name already present, so a first call returns false and
			// every later call for that name returns true.
			return !dynamicLogContexts.add(contextName);
		}
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	/** Keeps a running live stream transcoder; the key is the caller's licence check and is not changed here. */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			// Duplicates are refused, so the single remove in unregisterLiveStreamTranscoder takes
			// a transcoder out completely.
			if (!liveStreamTranscoders.contains(transcoder))
				liveStreamTranscoders.add(transcoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(transcoder);
		}
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	/** The shared secret of the command interface (conf/admin.guid), null when none is set. */
	public String getAdminGUID()
	{
		return adminGUID;
	}
}
