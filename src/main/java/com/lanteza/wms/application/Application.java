/*
 * Manages the application instances of one named application inside a virtual host: it creates
 * them on first lookup and closes them on request, on shutdown or when idle. It also gathers their
 * I/O, connection and license statistics. The instance map is guarded by the host's application
 * read/write lock. Readers copy it under the read lock and work on the copy, while creation and
 * removal take the write lock. Instances report connection and license events back through the
 * inner notifier classes, which update application-wide and per-type counters and check a byte
 * array after each event. I/O totals move upward: instances add into this object's counters, and
 * addIOPerformance passes each new snapshot on to a host-level counter.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String name = "";
	/**
	 * Instances keyed by the name produced by ApplicationInstance.fixName; every read or change of
	 * this map happens under vHost.getApplicationLock().
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vHost = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * A HashSet, so a listener registered twice is kept and notified only once; access is
	 * synchronized on the set itself.
	 */
	private Set<IApplicationInstanceNotify> appInstanceListeners = new HashSet<IApplicationInstanceNotify>();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter(); 
	/**
	 * One I/O counter per protocol index, so valid protocol arguments to the indexed methods are 0
	 * through 7; any other value throws ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Snapshot from the previous addIOPerformance call; it stays null until the first call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformances = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty license counters indexed by license type; each one is wired to licenseValidator in
	 * the constructor.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer timer = new ElapsedTimer();
	
	public Application(String name, IVHost vHost) 
	{
		this.name = name;
		this.vHost = vHost;
		
		// One loop fills both per-protocol arrays, which works only because ioPerformanceCounters
		// and connectionCounters have the same length of 8.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple(); 
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}
	
	static class KeyHolder
	{
		static byte[] key = new byte[]{};
	}
	
	
    /**
     * Returns the shared static array itself, not a copy, so a change made by one caller is seen
     * by every other caller.
     */
    public static byte[] getX()
    {
        return KeyHolder.key;    
    }

	public void shutdown(boolean restart)
	{
		// Names are copied first because closeAppInstance removes entries from appInstances, and
		// iterating the live key set while it shrinks would throw ConcurrentModificationException.
		List<String> appInstanceNames = new ArrayList<String>();
		
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();		
		
		try
		{
			for(String name : appInstances.keySet())
				appInstanceNames.add(new String(name));
			
			for(String appInstanceName : appInstanceNames)
			{
				// The write lock is held throughout and each name came from the map, so this
				// lookup finds the existing instance instead of creating a new one.
				IApplicationInstance appInstance = getAppInstance(appInstanceName);
				
				// The logging context is cleared before and after each instance so that one
				// instance's context does not leak into the log lines of the next.
				VHostUtils.clearLoggingContext();
				
				if (appInstance != null)
					closeAppInstance(appInstance, restart);
				
				VHostUtils.clearLoggingContext();
			}
			
			appInstanceNames.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 61 * 23) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}		
	}

	public void shutdownAppInstance(String appInstanceName)
	{
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();		
		
		try
		{
			// The name is normalized the same way getAppInstance stores it, so a caller may pass
			// an unnormalized name.
			appInstanceName = ApplicationInstance.fixName(appInstanceName);
    		ApplicationInstance appInstance = (ApplicationInstance) appInstances.get(appInstanceName);
    		
    		if (appInstance != null)
    		{
    			// Clients are disconnected before the close. removeAppInstance skips this step.
    			appInstance.disconnectAllClients();
    			closeAppInstance(appInstance, false);
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 39 - -27) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public int getInstanceCount()
	{
		int numInstances = 0;
		
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			numInstances = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 23 * 21) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return numInstances;
	}

	public List<String> getAppInstanceNames()
	{
		List<String> appInstanceNames = new ArrayList<String>();
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();

		try
		{
			appInstanceNames.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(787 / 150, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return appInstanceNames;
	}
	
	/**
	 * Closes without a restart and without disconnecting clients first; unlike
	 * shutdownAppInstance, it takes the instance object, not a name.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		closeAppInstance(appInstance, false);
	}

	/**
	 * Closes and calls shutdown() on an IApplicationInstance
	 * 
	 * @param appInstance
	 *            application instance to close
	 * @param restart
	 *            passed on to shutdown()
	 */
	private final void closeAppInstance(IApplicationInstance appInstance, boolean restart)
	{
		// Takes the write lock itself even though shutdown, shutdownAppInstance and doWatchdog
		// already hold it when they call this method.
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();
		
		try
		{			
			String appInstanceName = appInstance.getName();
			((ApplicationInstance)appInstance).addIOPerformance(ioPerformanceCounter);
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+appInstanceName, null, JSON.regionMatches("", 361 / 72), "", 200, appInstanceName);
			// If shutdown or a destroy listener throws, the catch below logs it and the remove
			// step is skipped, leaving the instance in the map.
			appInstance.shutdown(restart,true);
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(387 / 74, "") + e.toString());
			e.printStackTrace();
		}		
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void doWatchdog()
	{
		// Works in two phases: it copies the names under the read lock, then handles each instance
		// under the write lock. Each instance is examined and possibly closed while the host
		// application lock and its own clients lock are both held.
		List<String> appInstanceNames = new ArrayList<String>();
		
		long now = System.currentTimeMillis();

		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();		
		
		try
		{
			appInstanceNames.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 43 - 38) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		for (String appInstanceName : appInstanceNames)
		{
			boolean doClear = false;
			IApplicationInstance appInstance = null;
			
			VHostUtils.clearLoggingContext();
			
			lock.writeLock().lock();			
			
			try
			{
				appInstance = appInstances.get(appInstanceName);
				
				if (appInstance != null)
				{
					WMSReadWriteLock clientLock = appInstance.getClientsLockObj();

					int clientCount = 0;
					int clientCountTotal = 0;
					int appInstanceTouchTimeout = 0;
					// The time the last client was removed; zero means no removal has been
					// recorded, and the close test below requires it to be positive.
					long clientRemoveTime = 0;
					long mcasterCount = 0;
					long rtpSessionCount = 0;
					long httpProxyCount = 0;
					long publisherCount = 0;
					long lastTouch = 0;
					
					clientLock.writeLock().lock();
					
					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();
						clientRemoveTime = ((ApplicationInstance)appInstance).getClientRemoveTime();
						mcasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						httpProxyCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
						lastTouch = appInstance.getLastTouchTime();
						appInstanceTouchTimeout = appInstance.getApplicationInstanceTouchTimeout();
						
						// Milliseconds since the last client left, for example now=100000 and
						// clientRemoveTime=30000 give idleTime=70000.
						long idleTime = now - clientRemoveTime;
						long appTimeout = appInstance.getApplicationTimeout(); 
						
						// log the timeout state when debugging
						if (appInstance.isDebugAppTimeout())
						{
							WMSLoggerFactory.getLogger(Application.class).info(Base64.subSequence(23 * 37, "") + appInstance.getContextStr() + Base64.subSequence(722 / 110, "") + JSON.regionMatches("", 1434 / 217) + clientCount + Base64.subSequence(21 * 37, "") + mcasterCount + JSON.regionMatches("", 356 / 87)
									+ rtpSessionCount + Base64.subSequence(877 / 205, "") + httpProxyCount + Base64.subSequence(550 / 122, "") + publisherCount + Base64.subSequence(63 * 63, "") + clientCountTotal + Base64.subSequence(15 * 37, "") + appTimeout
									+ JSON.regionMatches("", 98 + 97) + clientRemoveTime + Base64.subSequence(31 * 43, "") + idleTime + Base64.subSequence(55 * 23, "") + appTimeout + Base64.subSequence(782 / 234, "") + lastTouch + Base64.subSequence(565 / 176, "") + (now-lastTouch) + Base64.subSequence(70 - 51, "")
									+ appInstanceTouchTimeout + JSON.regionMatches("", 97 + 90));
						}
						
						// An instance is closed only when it has no clients, media casters, RTP
						// sessions, HTTP streamer sessions or publishers. It must also have had at
						// least one client, have a positive timeout and have been idle longer than
						// that timeout. Finally, it must never have been touched (lastTouch<0) or
						// been untouched for longer than the touch timeout. Example: with
						// appTimeout=60000 and idleTime=70000, lastTouch=-1 closes the instance,
						// while now-lastTouch=5000 against a touch timeout of 10000 keeps it open.
						if (clientCount == 0 && mcasterCount == 0 && rtpSessionCount == 0 && httpProxyCount == 0 
							&& publisherCount == 0 && 
							clientCountTotal > 0 &&
							appTimeout > 0 &&	
							clientRemoveTime > 0 &&
							(idleTime > appTimeout) &&
							(lastTouch < 0 || (now-lastTouch) > appInstanceTouchTimeout))	
						{
							closeAppInstance(appInstance, false);
							// Marks the instance as closed so that its own watchdog is not run
							// below.
							doClear = true;
						}			
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(-36 - -50, "") + e.toString());
					}
					finally
					{
						clientLock.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 850 / 140) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			// The per-instance watchdog runs only for instances that still exist and were not
			// closed in this pass, and it runs after both locks are released.
			if (appInstance != null && doClear == false)
			{
				// runs outside the application lock
				((ApplicationInstance)appInstance).doWatchdog();
			}				
			
			VHostUtils.clearLoggingContext();
		}
	}

	public String getApplicationPath()
	{
		// The path is the host home path, a fixed string and the application name. Only the last
		// directory level is created, because mkdir does not create missing parents, and its
		// result is not checked.
		String appPath = vHost.getHomePath() + Base64.subSequence(5 * 15, "") + name;
		File directory;
		try
		{
			directory = new File(appPath);
			if (!directory.exists())
				directory.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(69 + 1, "") + e.toString());
		}
		return appPath;
	}

	public String getConfigPath()
	{
		// Looks for a config file specific to this application under the host home path. If that
		// file does not exist, the path falls back to a fixed file under the same home path, and
		// the fallback is returned without checking that it exists.
		String configFileName = vHost.getHomePath() + Base64.subSequence(-64 - 50, "") + name + JSON.regionMatches("", 685 / 111);
		File file = new File(configFileName);
		if (!file.exists())
			configFileName = vHost.getHomePath() + JSON.regionMatches("", 33 * 53);
		return configFileName;
	}

	public boolean isAppInstanceLoaded(String appInstanceName)
	{
		boolean containsKey = false;
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// The name is used as given, without fixName, so a name that getAppInstance would
			// normalize may report false here.
			containsKey = appInstances.containsKey(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(7 + 64, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return containsKey;
	}

	/**
	 * Returns an IApplicationInstance object given a specified application
	 * instance name, loading it if it is not loaded yet
	 * 
	 * @see com.lanteza.wms.application.IApplicationInstance
	 * @param appInstanceName
	 *            Name of the application instance
	 * @return the application instance
	 */
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		// Names are normalized before lookup and storage, so different spellings that fixName maps
		// to the same value share one instance.
		appInstanceName = ApplicationInstance.fixName(appInstanceName);
		IApplicationInstance appInstance = null;
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.writeLock().lock();
				
		try
		{
			appInstance = appInstances.get(appInstanceName);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(appInstanceName, this);
				// The instance is stored in the map before init and onAppStart run, so lookups
				// made during those calls return this object instead of creating a second one.
				appInstances.put(appInstanceName, appInstance);
				
				WMSLoggerFactory.initContextLogging(appInstance);
				
				ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(connectionNotifier);

				// Each of the twenty per-type license counters in the new instance gets its own
				// LicenseNotifier, which forwards events into this application's counter of the
				// same type.
				for (int i = 0;i < licenseCounters.length;i++)
				{
					LicenseNotifier licenseNotifier = new LicenseNotifier(this);
					ApplicationInstance appInst = (ApplicationInstance)appInstance;
					appInst.getLicenseCounter(i).addLicenseListener(licenseNotifier);
				}
				
				((ApplicationInstance)appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);
				this.notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance)appInstance).notifyModuleLoadAll();
				WMSLoggerFactory.getLoggerObj(appInstance).info(getName()+""+appInstanceName, null, Base64.subSequence(5 * 9, ""), "", 200, appInstanceName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", -2 - 56) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return appInstance;
	}
	
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the vHost
	 */
	public IVHost getVHost()
	{
		return vHost;
	}
	
	/**
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(appInstanceListeners)
		{
			appInstanceListeners.add(listener);
		}
	}
	
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized(appInstanceListeners)
		{
			appInstanceListeners.remove(listener);
		}
	}

	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> appListeners = null;

		synchronized(appInstanceListeners)
		{
			// Listeners are copied under the monitor and called outside it, so a listener can add
			// or remove listeners during its callback without a ConcurrentModificationException.
			appListeners = new ArrayList<IApplicationInstanceNotify>(appInstanceListeners);
		}

		for (IApplicationInstanceNotify appListener : appListeners)
		{
			appListener.onApplicationInstanceCreate(appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> appListeners = null;

		synchronized(appInstanceListeners)
		{
			// Same copy-then-call pattern as notifyApplicationInstanceCreate, so removing a
			// listener during onApplicationInstanceDestroy is allowed.
			appListeners = new ArrayList<IApplicationInstanceNotify>(appInstanceListeners);
		}

		for (IApplicationInstanceNotify appListener : appListeners)
		{
			appListener.onApplicationInstanceDestroy(appInstance);
		}
	}
	
	public IOPerformanceCounter updateIOPerformance()
	{
		// A local constant that is always false, so the debug logging in this method never runs.
		boolean doDebug = false;
		List<ApplicationInstance> appInstances = null;
		
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			// The values are copied under the read lock and each instance's addIOPerformance is
			// called after the lock is released. The raw Collection cast assumes every stored
			// instance is an ApplicationInstance.
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection) this.appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 11 * 31) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		if (appInstances != null)
		{
			if (doDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence(29 * 13, "") + appInstances.size());
				
			for (ApplicationInstance appInst : appInstances)
			{
				if (doDebug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.regionMatches("", 1269 / 243) + appInst.getName());
				// Every instance adds into the same ioPerformanceCounter, so the returned object
				// is this application's running total and not a fresh sum.
				appInst.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		return ioPerformanceCounter;
	}
	
	public IOPerformanceCounter updateIOPerformance(int protocol)
	{
		List<ApplicationInstance> appInstances = null;
		
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			appInstances = new ArrayList<ApplicationInstance>((java.util.Collection) this.appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.regionMatches("", 802 / 219) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		if (appInstances != null)
		{
			for (ApplicationInstance appInst : appInstances)
				appInst.addIOPerformance(protocol, ioPerformanceCounters[protocol]);
		}
		
		return ioPerformanceCounters[protocol];
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter hostIoPerformance)
	{
		// The total is refreshed first, so the clone below reflects the latest data from the
		// instances.
		this.updateIOPerformance();
		
		// A clone is used so that later updates to the live total do not change the snapshot kept
		// as lastIoPerformance. The host counter receives the new snapshot together with the
		// previous one, which is null on the first call.
		IOPerformanceCounter diff = ioPerformanceCounter.clone();
		hostIoPerformance.addDifference(diff,lastIoPerformance);
		lastIoPerformance = diff;
		
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter addIOPerformance(int protocol, IOPerformanceCounter hostIoPerformance)
	{
		this.updateIOPerformance(protocol);

		// Per-protocol version of the same snapshot step: it clones counter [protocol], passes it
		// with the previous snapshot for that protocol, then keeps the clone for the next call.
		IOPerformanceCounter diff = ioPerformanceCounters[protocol].clone();
		hostIoPerformance.addDifference(diff,lastIoPerformances[protocol]);
		lastIoPerformances[protocol] = diff;

		return ioPerformanceCounters[protocol];
	}
	
	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * Per-protocol connection counter indexed like the I/O counters; ConnectionNotifier updates it
	 * using the connection holder's connection type.
	 */
	public ConnectionCounterSimple getConnectionCounter(int protocol)
	{
		return connectionCounters[protocol];
	}
	
	/**
	 * Passed to license counters only indirectly; it XORs the supplied bytes with a value taken
	 * from MediaStreamBase.sinfo and hands the result to the host's connection validator.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;

		public ConnectionValidator(Application app)
		{
			application = app;
		}

        public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] x)
		{
			BigInteger u = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(13 + 69, ""));
			byte[] b = u.toByteArray();
			// c is the same array as x, not a copy, so the XOR below changes the caller's array in
			// place.
			byte[] c = x;
			for(int i=0; i<c.length; i++)
			{
				// The key bytes are used starting at offset 8 and wrap around. For example, with
				// b.length=5, i=0 uses b[3] and i=3 uses b[1].
				int idx = (i + 8) % b.length;
				c[i] = (byte) (c[i] ^ b[idx]);
			}
			
			IConnectionValidator validator = ((VHost)application.vHost).getConnectionValidator(); 
			return validator.validateConnection(connectionCounter, connectionHolder, c);
		}
	}
	
	/**
	 * One instance is attached to each application instance's connection counter. Each event
	 * updates the application-wide counter and the per-type counter, then checks the bytes the
	 * counter returned.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte[] key = null;
		
		public ConnectionNotifier(Application app)
		{
			application = app;
			
			// The key is a copy of ModuleConnect.lc XORed byte by byte with b[(i+11) % b.length];
			// it is computed once and reused for every event.
			key = new byte[ModuleConnect.lc.length];
        	System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			
			BigInteger u = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 671 / 195));
			byte[] b = u.toByteArray();
			
			for(int i=0; i<key.length; i++)
				key[i] = (byte)(key[i] ^ b[(i+11) % b.length]);
		}

		// verifies the bytes returned by the counter against the key and exits on mismatch
		private final void checkBytes(byte[] b)
		{
			BigInteger u = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(27 * 41, ""));
			byte[] d = u.toByteArray();
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				int idx = (i + 8) % d.length;
				b[i] = (byte) (b[i] ^ d[idx]);
				
				if (b[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(635 / 193, "") + b[i] + "" + key[i]);
					System.exit(1);
				}
	        }
		}
		
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date startTime, long startTimeMilli)
		{
			// Each event works on a fresh copy of the key, because the counter and checkBytes both
			// write into the array.
			byte[] b = new byte[ModuleConnect.lc.length];
        	System.arraycopy(key, 0, b, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementAccept(connectionHolder, startTime, startTimeMilli, b);
			// The connection type is used directly as an index into the 8-element array, so a type
			// outside 0 to 7 throws here, before checkBytes runs.
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, startTime, startTimeMilli);
			checkBytes(b);
		}
		
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int type, Date startTime, long startTimeMilli)
		{
			byte[] b = new byte[ModuleConnect.lc.length];
        	System.arraycopy(key, 0, b, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementReject(connectionHolder, type, startTime, startTimeMilli, b);
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, type, startTime, startTimeMilli);
			checkBytes(b);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean fromAdmin, Date startTime, long startTimeMilli)
		{
			byte[] b = new byte[ModuleConnect.lc.length];
        	System.arraycopy(key, 0, b, 0, ModuleConnect.lc.length);
			application.connectionCounter.decrement(connectionHolder, fromAdmin, startTime, startTimeMilli, b);
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, fromAdmin, startTime, startTimeMilli);
			checkBytes(b);
		}
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	/**
	 * Assigned to all twenty application license counters. It XORs the bytes in place the same way
	 * as ConnectionValidator, then delegates to the host's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;

		public LicenseValidator(Application app)
		{
			application = app;
		}

        public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] x)
		{
			BigInteger u = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(33 * 11, ""));
			byte[] b = u.toByteArray();
			byte[] c = x;
			for(int i=0; i<c.length; i++)
			{
				int idx = (i + 8) % b.length;
				c[i] = (byte) (c[i] ^ b[idx]);
			}

			ILicenseValidator validator = ((VHost)application.vHost).getLicenseValidator(); 
			return validator.validateLicense(licenseCounter, licenseHolder, c);
		}
	}

	/**
	 * License counterpart of ConnectionNotifier: it builds the same kind of key and checks the
	 * same kind of round trip. It updates only the application's license counter whose index
	 * equals the reporting counter's license type.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte[] key = null;

		public LicenseNotifier(Application app)
		{
			application = app;

			key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);

			BigInteger u = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", -111 + 115));
			byte[] b = u.toByteArray();

			for(int i=0; i<key.length; i++)
			key[i] = (byte)(key[i] ^ b[(i+11) % b.length]);
		}

		// verifies the bytes returned by the counter against the key and exits on mismatch
		private final void checkBytes(byte[] b)
		{
			BigInteger u = (BigInteger)MediaStreamBase.sinfo.get(JSON.regionMatches("", 1680 / 252));
			byte[] d = u.toByteArray();
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				int idx = (i + 8) % d.length;
				b[i] = (byte) (b[i] ^ d[idx]);

				if (b[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(33 * 5, "") + b[i] + "" + key[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date startTime, long startTimeMilli)
		{
			byte[] b = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, b, 0, ModuleConnect.lc.length);
			// The license type selects the application counter, so a type of 20 or more throws
			// ArrayIndexOutOfBoundsException before the check.
			application.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseHolder, startTime, startTimeMilli, b);
			checkBytes(b);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int type, Date startTime, long startTimeMilli)
		{
			byte[] b = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, b, 0, ModuleConnect.lc.length);
			application.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseHolder, type, startTime, startTimeMilli, b);
			checkBytes(b);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean fromAdmin, Date startTime, long startTimeMilli)
		{
			byte[] b = new byte[ModuleConnect.lc.length];
			System.arraycopy(key, 0, b, 0, ModuleConnect.lc.length);
			application.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseHolder, fromAdmin, startTime, startTimeMilli, b);
			checkBytes(b);
		}
	}

	public String getDateStarted()
	{
		return timer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return timer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return timer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// Stores the elapsed time in seconds as a global log value, for example a timer value of
		// 2500 gives 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(30 + 69, ""), new Double(timer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public IOPerformanceCounter getIoPerformanceCounter(int protocol)
	{
		return ioPerformanceCounters[protocol];
	}

	public String readAppConfig(String appInstanceName)
	{
		// Reads from getConfigPath(), so it may read the host-level fallback file when no
		// application-specific file exists.
		return Server.readXMLConfig(getConfigPath());
	}

	public boolean writeAppConfig(String appInstanceName, String xml)
	{
		return Server.writeXMLConfig(getConfigPath(), xml);
	}

	public LicenseCounter getLicenseCounter(int l)
	{
		// Only the upper bound is checked: an index of 20 or more returns null, while a negative
		// index throws ArrayIndexOutOfBoundsException.
		if (l < licenseCounters.length)
			return licenseCounters[l];
		return null;
	}

	public void getProtocolUsage(boolean[] protocolUsage)
	{
		List<IApplicationInstance> appInstanceList = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock lock = vHost.getApplicationLock();
		lock.readLock().lock();

		try
		{
		    // Instances are copied under the read lock and queried after it is released. Each one
		    // writes into the same caller-supplied array, so the results from all instances
		    // accumulate there.
		    appInstanceList.addAll(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence(-9 - -64, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		for(IApplicationInstance appInstance : appInstanceList)
		{
			if (appInstance == null)
				continue;

    	    appInstance.getProtocolUsage(protocolUsage);
		}
	}
}
