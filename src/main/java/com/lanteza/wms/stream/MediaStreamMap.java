/*
 * Keeps the registry of media streams for one application instance, along with the
 * name-to-publisher table, stream-name groups, per-stream live packetizers and DVR recorders, and
 * the license holders tied to streams and packetizers. Streams are stored under a long index: the
 * owning client or connection id multiplied by 2^32, plus the stream's src number. Two read/write
 * locks split the state: streamLock covers the stream map and both license maps, and
 * streamNamesLock covers name mappings and groups. Packetizers, recorders and listeners each use
 * their own map or list as a monitor. Lookups take a snapshot under a lock, then call out to
 * streams, clients, modules or listeners only after the lock is released.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
    private static final Class<MediaStreamMap> logClass = MediaStreamMap.class;
    public static final int MAXSTREAMINDEX = 65536;

    /**
     * Stream index to stream. A value may be null while an index is reserved by getNextStreamIndex
     * and not yet filled; getStreams and getPlayStreamsByName skip such entries, and getCount
     * includes them.
     */
    protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
    /**
     * Stream name to the stream currently mapped to it, as set by setStreamName; a later call for
     * the same name replaces the earlier mapping.
     */
    protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
    /**
     * License holders per stream index, then per license type. destroyStream removes the entry
     * under streamLock and releases its holders.
     */
    protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
    /**
     * License holders per packetizer object, then per license type. removeLiveStreamPacketizer
     * removes the entry and releases the holders.
     */
    protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

    /**
     * Created on first use by initNameGroups and guarded by streamNamesLock. Maps each member name
     * to every group that lists it, and is kept in step with nameGroups by addNameGroup and
     * removeGroupFromIndexes.
     */
    protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    protected List<MediaStreamMapGroup> nameGroups = null;
    /**
     * Next group id to hand out. It starts at 1 and is shared by getNextNameGroupId and
     * addNameGroup, both under the streamNamesLock write lock.
     */
    protected long nameGroupId = 1;

    /**
     * Guards streams, streamLicenses and packetizerLicenses.
     */
    protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
    /**
     * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
     */
    protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

    protected IApplicationInstance appInstance = null;
    /**
     * Guarded by synchronizing on the list itself. Notifications iterate over a copy, so a
     * listener can add or remove listeners while it is being called.
     */
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

    /**
     * Counter behind the clientless getNextStreamIndex(); only its low 16 bits are used.
     */
    protected AtomicLong nextStreamId = new AtomicLong();

    /**
     * Key is the packetizer id followed directly by the stream name (see buildPacketizerKey). The
     * map itself is the monitor and is exposed through getLiveStreamPacketizerLock.
     */
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

    /**
     * Key is the recorder id followed directly by the stream name (see buildDvrRecorderKey). The
     * map itself is the monitor.
     */
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Exposes the lock for streams and license maps to callers that must hold it around their own
	 * work on this map.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}
	
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

    /**
     * Returns a snapshot of the names currently mapped to streams. Later changes to the mapping do
     * not affect the returned list.
     */
    public List<String> getPublishStreamNames() 
	{
        List<String> phaseList = null;
		streamNamesLock.readLock().lock();
		try
		{
			phaseList = new ArrayList<String>(streamNames.keySet());
			return phaseList;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(623/163,"")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return phaseList;
	}

	public List<IMediaStream> getStreams()
	{
		// Values are copied under the read lock, then null placeholders left by index reservation
		// are removed outside it.
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			streamList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",-52-(-23))+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		//Do not return any null streams
		for (int i = streamList.size() - 1; i >= 0; i--)
		{
			if (streamList.get(i) == null)
				streamList.remove(i);
		}

		return streamList;
	}
	
	public IMediaStream getStream(IClient client, int src)
	{
		return getStream(client, src, false);
	}

	/**
	 * Gets or creates a stream that is not bound to a client.
	 * No stream name mapping is created for it.
	 */
	public IMediaStream getStreamClientless(int src, String streamclass)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			// Clientless streams are keyed by src alone, so they share a key space with streams
			// whose client id is 0.
			stream =  streams.get(new Long(src));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(668/209,"")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// A found entry is reused without reconfiguration. Only a newly created stream gets the
		// application's packetizer, transcoder and DVR lists before it is stored.
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamclass, this, src);
			if (appInstance != null)
			{
				stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
				((MediaStream)stream).setDvrRecorderList(appInstance.getDvrRecorderList());
			}
			streamLock.writeLock().lock();
			try
			{
				// Another thread may have stored a stream under the same key between the read and
				// the write lock. This put replaces it.
				streams.put(new Long(src), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",418/63)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}
		
		// The module onStreamCreate hook and the listeners run on every call that reaches this
		// point, including calls that found an existing stream.
		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		}

		return stream;
	}
	
	public IMediaStream getStream(IClient client, int src, boolean create)
	{
		IMediaStream stream = null;
		long index = src;
		// Example: client id 3 and src 1 give 3 * 4294967296 + 1 = 12884901889. This matches
		// streamToIndex and the removeStream(IClient, int) key.
		if (client != null)
			index = client.getClientId() * 0x100000000L + src;

		streamLock.readLock().lock();
		try
		{
			stream =  streams.get(new Long(index));
			// With create false, the value from the shared map is replaced by the client's own
			// stream cache, read while synchronized on that cache. The cast to Client requires a
			// non-null Client instance; otherwise the exception is caught and logged.
			if(!create)
			{
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache( );
				synchronized (streamCache)
				{
					stream =  streamCache.get(new Long(index)) ;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(-21-(-15),"")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		if (stream == null && create)
		{
			// The type name passed to MediaStreamFactory defaults to this constant and is replaced
			// by the client's stream type when one is set.
			String streamType = Base64.subSequence(991/239,"");

			String clientStreamType = (client != null) ? client.getStreamType() : null;
			if (clientStreamType != null)
				streamType = clientStreamType;

			stream = MediaStreamFactory.createStream(streamType, this, src);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(index), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",49-15)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// A new client stream takes the client's buffer time and packetizer and transcoder
			// lists, is registered with and bound to the client, and is added to the client's
			// cache. The cache entry is what later create-false lookups return.
			if (client != null)
			{
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client)client).registerStream(stream);
				stream.setClient(client);

				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache( );
				synchronized (streamCache)
				{
					streamCache.put(new Long(index), stream);
				}
			}

			// The application's DVR list and the module and listener callbacks are applied only to
			// newly created client streams here.
			if (appInstance != null)
			{
				((MediaStream)stream).setDvrRecorderList(appInstance.getDvrRecorderList());
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}

	public IMediaStream getStream(INetConnection connection, int src)
	{
		return getStream(connection, src, false);
	}

	/**
	 * Keys by the connection id rather than a client id. A create-false lookup reads only the
	 * shared map.
	 */
	public IMediaStream getStream(INetConnection connection, int src, boolean create)
	{
		IMediaStream stream = null;
		long index = src;
		if (connection != null)
			index = connection.getNetConnectionId() * 0x100000000L + src;

		streamLock.readLock().lock();
		try
		{
			stream =  streams.get(new Long(index));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(17-61,"")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && create)
		{
			// With a connection, the stream type defaults to a constant unless the connection
			// reports its own. Without one, the stream is built by reflection from a fixed class
			// name.
			if (connection != null)
			{
				String streamType = JSON.regionMatches("",-28-(-63));
				String connectionStreamType = connection.getStreamType();
				if (connectionStreamType != null)
					streamType = connectionStreamType;
	
				stream = MediaStreamFactory.createStream(streamType, this, src);
			}
			else
			{
				try
				{
					Class<?> c = Class.forName(JSON.regionMatches("",706/110));
					if (c != null)
						stream = (IMediaStream) c.newInstance();
				}
				catch (Exception e){}
				stream.setSrc(src);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(index), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(41*31,"")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// The new stream is registered with its connection. This path calls the module
			// onStreamCreate hook but does not notify the media stream listeners.
			if (connection != null)
				connection.registerStream(stream);

			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}

		return stream;
	}

	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			// Returns the stream mapped to the name, or null when none is mapped.
			return  streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(105+8,"")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return stream;
	}

	/**
	 * Overwrites any stream already mapped to the name.
	 */
	public void setStreamName(IMediaStream stream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",37*55)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Removes the name regardless of which stream it maps to. The two-argument overload removes it
	 * only when it matches a given stream.
	 */
	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",108-41)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Only the client id is folded in. A stream stored under a connection-based key therefore maps
	 * back to its bare src unless it also has a client set.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long index = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			index = client.getClientId() * 0x100000000L + index;

		return index;
	}
	

	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream mappedStream = streamNames.get(streamName);
			// Streams are compared by index rather than by reference, so a stream that took over
			// the name since this one published keeps its mapping.
			if(mappedStream != null && streamToIndex(stream) == streamToIndex(mappedStream))
			{
				// make sure the streamName is mapped to the stream 
				// before clearing the streamName
				streamNames.remove(streamName);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",33*17)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Probes src = 1, 2, 3, … under the connection's key prefix and returns the first src whose
	 * index is free. A null placeholder reserves the index, so concurrent callers cannot receive
	 * the same src.
	 */
	public int getNextStreamIndex(INetConnection connection)
	{
		Long index = null;
		int src = 0;
		while (true)
		{
			index = new Long((connection.getNetConnectionId() * 0x100000000L) + ++src);

			streamLock.readLock().lock();
			try
			{
				// A cheap check under the read lock skips indexes that are obviously taken before
				// the write lock is requested.
				if (streams.containsKey(index))
					index = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(45*11,"")+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (index != null)
			{
				streamLock.writeLock().lock();
				try
				{
					// The check is repeated under the write lock because another thread may have
					// reserved the index after the read lock was released.
					if (streams .containsKey(index))
						index = null;
					else
						streams.put(index, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",35*43)+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				if (index != null)
					break;
			}
		}

		return src;
	}

	/**
	 * Same probing and reservation as the connection overload, but under the client id prefix,
	 * matching the key used by getStream(IClient, int, boolean).
	 */
	public int getNextStreamIndex(IClient client)
	{
		Long index = null;
		int src = 0;
		while (true)
		{
			index = new Long((client.getClientId() * 0x100000000L) + ++src);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(index))
					index = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(49*15,"")+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (index != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(index))
						index = null;
					else
						streams.put(index, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(60+8,"")+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				if (index != null)
					break;
			}
		}

		return src;
	}
	
	/**
	 * Reserves a clientless src from the shared counter rather than probing from 1. The loop
	 * continues until it finds a free index, using the same read-then-write check as the other
	 * overloads.
	 */
	public int getNextStreamIndex()
	{
		Long index = null;
		int src = 0;
		while (true)
		{
			// The counter is masked to 16 bits and zero is skipped. For example, a counter value
			// of 65536 masks to 0 and is skipped, and 65537 then gives src 1.
			src = (int) (nextStreamId.incrementAndGet() & 0xFFFF);
			if (src == 0) // skip zero
				continue;
			
			index = new Long(src);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(index))
					index = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",34-(-51))+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (index != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams .containsKey(index))
						index = null;
					else
						streams.put(index, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(-28-45,"")+e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				if (index != null)
					break;
			}
		}

		return src;
	}

	public int getCount()
	{
		int size = 0;
		streamLock.readLock().lock();
		try
		{
			// Reserved null placeholders are included in this count.
			size = streams.size();
			return size;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",63+101)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return size;
	}
	
	public void removeStream(INetConnection connection, int src)
	{
		// Connection-keyed removal does not touch any client stream cache.
		destroyStream((connection.getNetConnectionId() * 0x100000000L) + src, Base64.subSequence(25-48,""));
	}

	public void removeStream(IClient client, int src)
	{
		// The stream is dropped from the client's cache first, so create-false lookups stop
		// returning it even if the shared map entry is missing.
		long id = (client.getClientId() * 0x100000000L) + src;
		Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache( );
		synchronized (streamCache)
		{
			streamCache.remove(new Long(id)) ;
		}
		destroyStream(id,Base64.subSequence(969/230,""));
	}

	public void removeStream(int src)
	{
		destroyStream(src,Base64.subSequence(907/215,""));
	}
	
	/**
	 * Runs the destroy callbacks, shuts the stream down, removes it and its licenses, then
	 * detaches it from its client and connection. The map entry is removed even when no stream was
	 * found, which also clears a reserved null placeholder.
	 */
	private final void destroyStream(long index, String type)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream =  streams.get(new Long(index));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(48+105,"")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream != null)
		{
			// Module and listener destroy callbacks run before shutdown, while the stream is still
			// intact and still in the map.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.subSequence(56+111,"")+type+JSON.regionMatches("",659/116)+index);

		Map<Integer, LicenseHolder> lhMap = null;
		Long key = new Long(index);
		streamLock.writeLock().lock();
		try
		{
			// The stream entry and its license map are removed in one write-locked step, so
			// addLicense cannot attach a new holder to an index that is being removed.
			streams.remove(key);
			lhMap = streamLicenses.remove(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(11+100,"")+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Licenses are released outside streamLock, because releaseLicenses takes license counter
		// monitors.
		if (lhMap != null)
			releaseLicenses(lhMap);

		if (stream != null)
		{
			// The stream is removed from the client's registered, play and publish collections.
			// The cast assumes the client is a Client instance.
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection netConnection = stream.getNetConnection();
			if (netConnection != null)
				netConnection.unregisterStream(stream);

			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null,stream,Base64.subSequence(33*55,""),"",200, stream.getSrc()+"");
		}
	}
	
	public String getAppName()
	{
		// The name returned when no application instance is attached.
		String appName =  JSON.regionMatches("",117+32);
		if (appInstance != null)
			appName = appInstance.getApplication().getName();

		return appName;
	}

	public String getAppInstanceName()
	{
		String appName =  JSON.regionMatches("",19*21);
		if (appInstance != null)
			appName = appInstance.getName();

		return appName;
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Notifies players of the name only when the name is still mapped to this stream, compared by
	 * index. A stream that is no longer the mapped publisher does not reset players that now
	 * follow a newer one.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		boolean matchesPlayer = false;
		String streamName = stream.getName();
		
		IMediaStream mappedStream = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			mappedStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",36-(-9))+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		if(mappedStream != null)
			matchesPlayer = streamToIndex(mappedStream) == streamToIndex(stream);
		
		if(matchesPlayer)
			notifyPlayUnpublish(streamName);
 	}

	private final List<IMediaStream> getPlayStreamsByName(String name)
	{
		// Takes a snapshot of all streams under the read lock, then filters for play streams with
		// the name outside the lock, so callers can call into clients without holding streamLock.
		List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
	
		streamLock.readLock().lock();
		try
		{
			streamList.addAll(streams.values()) ;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",47-40)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for (IMediaStream otherStream : streamList)
		{
			if (otherStream != null)
			{
				if (otherStream.isPlay() && otherStream.getName().equals(name))
				{
					playStreams.add(otherStream);
				}
			}
		}

		streamList.clear();
		streamList = null;

		return playStreams;
	}
	
	/**
	 * For each player of the name, resets its player without a lookup and, if its client is
	 * connected, queues a status message for that client. The message body has four fields, one of
	 * which is the client id stored as a double. Players without a client are reset but sent
	 * nothing.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		for (IMediaStream otherStream : getPlayStreamsByName(streamName))
		{
			IMediaStreamPlay otherStreamWriter = otherStream.getPlayer();
			if (otherStreamWriter != null)
				otherStreamWriter.resetNoLookup();

			IClient  otherClient= otherStream.getClient();
			if (otherClient == null)
				continue;

			double otherStreamId = otherClient.getClientId();

			if (otherClient.isConnected())
			{
				// The message is queued on the client's response function list and sent later.
				// Nothing is written to the network here.
				ResponseFunction responseFunction = new ResponseFunction(otherClient, otherStream.getRespAMFDataObj());
				responseFunction.createDefaultMessage(Base64.subSequence(123-82,""), 0);
				responseFunction.setSrc(otherStream.getSrc());
				AMFDataObj amfData = new AMFDataObj();
				amfData.put(Base64.subSequence(-65-(-24),""), new AMFDataItem(JSON.regionMatches("",37-(-48))));
				amfData.put(JSON.regionMatches("",68-39), new AMFDataItem(JSON.regionMatches("",1322/212)));
				amfData.put(JSON.regionMatches("",22+98), new AMFDataItem(streamName + Base64.subSequence(25*57,"")));
				amfData.put(JSON.regionMatches("",696/227), new AMFDataItem(otherStreamId));
				responseFunction.addBody(amfData);

				((Client)otherClient).getRespFunctions().add(responseFunction);
			}
		}
	}
	
	/**
	 * Returns the lowest object encoding among clients playing the stream's name. For example,
	 * players with encodings 3 and 0 give 0. When there are no players with clients, -1 stays and
	 * becomes 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		String streamName = stream.getName();
		int enc = -1;
		for (IMediaStream otherStream : getPlayStreamsByName(streamName))
		{
			IClient otherClient = otherStream.getClient();
			if (otherClient == null)
				continue;
			int rtnenc = otherClient.getObjectEncoding();
			if (enc == -1)
				enc = rtnenc;
			else if (rtnenc < enc)
				enc = rtnenc;
		}
		if (enc == -1)
		{
			enc = 0;
		}
		
		return enc;
	}

	/**
	 * Queues the raw message buffer to every connected client playing the stream's name. Each copy
	 * carries that player's own src and the given timecode.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer message, int reliable)
	{
		String streamName = stream.getName();
	
		for (IMediaStream otherStream : getPlayStreamsByName(streamName))
		{
			IClient otherClient = otherStream.getClient();
			if (otherClient == null)
				continue;
			
			if (otherClient.isConnected())
			{
				ResponseFunction responseFunction = new ResponseFunction(otherClient, otherStream.getRespAMFDataObj());
				responseFunction.createBroadcastMessage(message);
				responseFunction.setSrc(otherStream.getSrc());
				responseFunction.setTimecode(timecode);
				// The message type is 18 when reliable is 0, and 15 for any other value.
				responseFunction.setType(reliable == 0 ? 18 : 15);
				((Client)otherClient).getRespFunctions().add(responseFunction);
			}
		}
	}
	
	/**
	 * Like notifyPlayUnpublish(String), but each player is reset with reset(true) and the queued
	 * status message uses a different set of field values.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		String streamName = stream.getName();
		for (IMediaStream otherStream : getPlayStreamsByName(streamName))
		{
			IMediaStreamPlay otherStreamWriter = otherStream.getPlayer();
			if (otherStreamWriter != null)
				otherStreamWriter.reset(true);

			IClient otherClient = otherStream.getClient();

			if (otherClient == null)
				continue;

			double otherStreamId = otherClient.getClientId();

			if (otherClient.isConnected())
			{
				ResponseFunction responseFunction = new ResponseFunction(otherClient, otherStream.getRespAMFDataObj());
				responseFunction.createDefaultMessage(JSON.regionMatches("",45+12), 0);
				responseFunction.setSrc(otherStream.getSrc());
				AMFDataObj amfData = new AMFDataObj();
				amfData.put(JSON.regionMatches("",9*41), new AMFDataItem(JSON.regionMatches("",33-(-29))));
				amfData.put(Base64.subSequence(-26-39,""), new AMFDataItem(Base64.subSequence(84+22,"")));
				amfData.put(Base64.subSequence(86+59,""), new AMFDataItem(stream.getName() + Base64.subSequence(702/183,"")));
				amfData.put(Base64.subSequence(20-(-19),""), new AMFDataItem(otherStreamId));
				responseFunction.addBody(amfData);

				((Client)otherClient).getRespFunctions().add(responseFunction);
			}
		}
	}
	
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);
		}
	}

	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		// The listener list is copied under its monitor and called outside it. A listener added
		// during a notification is not called for that event.
		List<IMediaStreamNotify> copy = null;
		synchronized(mediaStreamListeners)
		{
			copy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for(IMediaStreamNotify listener:copy)
		{
			listener.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		List<IMediaStreamNotify> copy = null;
		synchronized(mediaStreamListeners)
		{
			copy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for(IMediaStreamNotify listener:copy)
		{
			listener.onMediaStreamDestroy(stream);
		}
	}

	/**
	 * The id and name are joined with nothing between them. For example, id "p" and name "s1" give
	 * "ps1", the same key as id "ps" and name "1".
	 */
	private final String buildPacketizerKey(String name,String packetizerId)
	{
		String key = packetizerId+""+name;
		return key;
	}

	/**
	 * Returns every packetizer key that ends with the name, from a snapshot taken under the map's
	 * monitor. Keys for other names that end with the same text also match.
	 */
	private final List<String> findPacketizerKeys(String name)
	{
		List<String> keys = new ArrayList<String>();
		
		List<String> packetizerKeys = new ArrayList<String>();
		synchronized(liveStreamPacketizers)
		{
			packetizerKeys.addAll(liveStreamPacketizers.keySet());
		}
	
		String nameMatch = ""+name;
		for(String packetizerKey:packetizerKeys)
		{
			if(packetizerKey.endsWith(nameMatch))
			{
				keys.add(packetizerKey);
			}
		}
		return keys;
	}
	
	/**
	 * Removes every packetizer whose key ends with the stream name by passing the key prefix to
	 * the two-argument overload as the packetizer id.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = findPacketizerKeys(streamName);
		for(String packetizerKey:keys)
		{
			int index = packetizerKey.indexOf("");
			if(index < 0)
			{
				continue;
			}
			
			String packetizerId = packetizerKey.substring(0,index);
			removeLiveStreamPacketizer(streamName, packetizerId);
		}
	}
	
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerId)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		
		String key = buildPacketizerKey(streamName,packetizerId);
		
		synchronized(liveStreamPacketizers)
		{
			// Only the thread that removes the entry goes on to notify, shut down and release. A
			// second call for the same key returns null and does nothing.
			liveStreamPacketizer = liveStreamPacketizers.remove(key);
		}
		
		if(liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			
			liveStreamPacketizer.shutdown();

			// release the liveStreamPacketizerId
			int liveStreamPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			// Ids at or below zero were never taken from the server's id generator, so they are
			// not returned to it.
			if(liveStreamPacketizerId > 0)
			{
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
			}
			
	        // release the licenses allocated to this packetizer
			Map<Integer, LicenseHolder> lhMap = null;
			// Packetizer licenses live under streamLock, like stream licenses. They are released
			// after the lock is dropped.
			streamLock.writeLock().lock();
			try
			{
				lhMap = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",-56-(-30))+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (lhMap != null)
				releaseLicenses(lhMap);
			
		    WMSLoggerFactory.getLogger(null).info(
		    		Base64.subSequence(-10-54,"")+appInstance.getApplication().getName()
			    		+""+appInstance.getName()+""+streamName+JSON.regionMatches("",26+25)+packetizerId);
		}
		
		return liveStreamPacketizer;
	}
	
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}
	
	/**
	 * Returns the packetizer for the stream and packetizer name, creating it when create is true
	 * and none exists. Definition lookup, class loading and instantiation happen outside the
	 * monitor. The monitor is taken again to publish the new packetizer. A missing definition or
	 * any exception is logged, and the method then returns null.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		ILiveStreamPacketizer packetizer = null;
		LiveStreamPacketizerItem packetizerItem = null;
		boolean isNew = false;
		
		IApplicationInstance appInstance = getAppInstance();
		String key = buildPacketizerKey(streamName, packetizerName);
		// Uses the local appInstance from getAppInstance(), which shadows the field. Creation
		// requires it to be non-null.
		synchronized(liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.get(key);
		}
	
		if(packetizer == null && create)
		{
		    try
		    {
		      packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		      if (packetizerItem == null)
		      {
		        WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",115+89) + packetizerName+""+streamName);
		      }
		      else
		      {
		        String packetizerClass = packetizerItem.getBaseClass();
		
		        Class<?> c = Class.forName(packetizerClass);
		        if (c == null)
		        {
		          WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(52-(-27),"") + packetizerName+""+streamName+Base64.subSequence(712/174,"")+packetizerClass);
		        }
		        else
		        {
		          packetizer = (ILiveStreamPacketizer) c.newInstance();  
		          // The id is taken before the monitor is entered. If another thread won the race,
		          // the id is released again.
		          int uid = Server.getInstance().getClientIdGenerator().getNextId();
		          synchronized(liveStreamPacketizers)
		          {
		        	  ILiveStreamPacketizer existingPacketizer = liveStreamPacketizers.get(key);
		        	  if(existingPacketizer == null)
		        	  {
		        	      liveStreamPacketizers.put(key,packetizer);
		        	      packetizer.setLiveStreamPacketizerId(uid);
		        	      isNew = true;
		        	  }
		        	  else
		        	  {
		        		  // When another thread already published a packetizer for this key, that
		        		  // instance is returned and the new one is discarded without init.
		        		  packetizer = existingPacketizer;
		        		  Server.getInstance().getClientIdGenerator().releaseId(uid);
		        	  }
		          }
		        }
		      }
		    }
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",15*31) + packetizerName+""+streamName+Base64.subSequence(-25-27,"")+e.toString());
		    }
		}
		
		// Only the thread whose packetizer was stored runs the create notification, init and init
		// notification, in that order, after the monitor is released.
		if(isNew && packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(packetizer,streamName);
			
		    packetizer.init(streamName, packetizerName, appInstance, packetizerItem);
		    
			appInstance.notifyLiveStreamPacketizerInit(packetizer,streamName);

			WMSLoggerFactory.getLogger(null).info(
					JSON.regionMatches("",738/118) + packetizerName+""+streamName);
		}
		
		return packetizer;
	}
	
	/**
	 * Creates the group list and name index on first use. Every caller holds the streamNamesLock
	 * write lock.
	 */
	private final void initNameGroups()
	{
		if(nameGroups == null)
		{
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		}
		if(streamNameToGroup == null)
		{
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
		}
	}

	/**
	 * Matches groups by their hash string rather than by equals, so a new group object with the
	 * same content is found. This is a linear scan; callers hold streamNamesLock.
	 */
	private final MediaStreamMapGroup findGroupByHash(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup sameGroup = null;
		if(nameGroups != null)
		{
			String hashString = group.toHashString();
			
			for(MediaStreamMapGroup grp:nameGroups)
			{
				if(hashString.equals(grp.toHashString()))
				{
					sameGroup = grp;
					break;
				}
			}
		}
		return sameGroup;
	}

	/**
	 * Linear scan by id. It returns null before any group exists, or when no group has the id.
	 */
	private final MediaStreamMapGroup findGroupById(int groupId)
	{
		MediaStreamMapGroup group = null;
		if(nameGroups != null)
		{ 
			for(MediaStreamMapGroup grp:nameGroups)
			{
				if(groupId == grp.getId())
				{
					group = grp;
					break;
				}
			}
		}
		
		return group;
	}
	
	/**
	 * Reserves an id from the same counter that addNameGroup uses for groups without an id, so ids
	 * from both paths never collide.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup group)
	{
		long next = -1;
		streamNamesLock.writeLock().lock();
		try
		{
			next = nameGroupId;
			nameGroupId++;
			return next;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(7*47,"")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return next;
	}
	
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup replacedGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			// Any existing group with the same hash string is dropped from both the list and the
			// name index before the new one is added.
			replacedGroup = findGroupByHash(group);
			if(replacedGroup != null)
			{
				// remove existing group
				removeGroupFromIndexes(replacedGroup);
			}
			
			// From here the method returns the group passed in, not the one it replaced. It
			// returns null only if an exception occurs before this assignment.
			replacedGroup = group;
			
			// A negative id means no id has been assigned, so the next counter value is used. An
			// id that is already set is kept as it is.
			if(group.getId() < 0)
			{
				group.setId(nameGroupId);
				nameGroupId++;
			}
			
			// add new group
			nameGroups.add(group);
			
			// Indexes the group under each of its names, creating a set for a name the first time
			// it appears.
			for(String groupName:group.getNames())
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(groupName);
				if(groups == null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(groupName, groups);
				}
				groups.add(group);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(49*17,"")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return replacedGroup;
	}
	
	private final void removeGroupFromIndexes(MediaStreamMapGroup removeGroup)
	{
		nameGroups.remove(removeGroup);
		
		for(String groupName:removeGroup.getNames())
		{
			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(groupName);
			if(groups == null)
			{
				continue;
			}
			
			groups.remove(removeGroup);
			// Empty sets are removed, so a name with no groups has no index entry and lookups
			// return null for it.
			if(groups.size() <= 0)
			{
				streamNameToGroup.remove(groupName);
			}
		}
	}
	
	/**
	 * Removes the group with the given id from the list and the index. Returns null when no group
	 * has that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup removedGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			removedGroup = findGroupById(groupId);
			if(removedGroup != null)
			{
				removeGroupFromIndexes(removedGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(-4-(-49),"")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return removedGroup;
	}

	/**
	 * Removes the stored group whose hash string matches the given group, which may be a different
	 * object with the same content.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup removedGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			removedGroup = findGroupByHash(group);
			if(removedGroup != null)
			{
				removeGroupFromIndexes(removedGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",5*19)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return removedGroup;
	}
	
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		// Returns null until the first group operation has created the list. After that it returns
		// a copy, which may be empty.
		Set<MediaStreamMapGroup> groups = null;
		streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups != null)
			{
				groups = new HashSet<MediaStreamMapGroup>();
				groups.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(16+75,"")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return groups;
	}
	
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup matchGroup = null;
		streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups != null)
			{
				for(MediaStreamMapGroup group:nameGroups)
				{
					// The group name is compared against each group with groupName.equals, so a
					// null groupName throws, and the exception is caught and logged.
					if(groupName.equals(group.getName()))
					{
						matchGroup = group;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(445/107,"")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return matchGroup;
	}
	
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		// Returns a copy of the groups that list the name, or null when the name is in no group.
		Set<MediaStreamMapGroup> groups = null;
		streamNamesLock.readLock().lock();
		try
		{
			if(streamNameToGroup != null)
			{
				 Set<MediaStreamMapGroup> relatedGroups = streamNameToGroup.get(streamName);
				 if(relatedGroups != null)
				 {
					 groups = new HashSet<MediaStreamMapGroup>();
					 groups.addAll(relatedGroups);
				 }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(801/249,"")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return groups;
	}

	/**
	 * Find all the stream names in the other stream group set that includes the name.
	 * 
	 * @param streamName Name of the stream
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		HashSet<String> allStreamNames = null;
		streamNamesLock.readLock().lock();
		try
		{
			if(streamNameToGroup != null)
			{
				 Set<MediaStreamMapGroup> relatedGroups = streamNameToGroup.get(streamName);
				 if(relatedGroups != null)
				 {
					 // The set is created only when the name belongs to at least one group.
					 // Otherwise null is returned rather than an empty set. The result is the
					 // union of names across all matching groups, including streamName itself when
					 // a group lists it.
					 if(allStreamNames == null)
					 {
						 allStreamNames = new HashSet<String>();
					 }
					 
					 for(MediaStreamMapGroup group:relatedGroups)
					 {
						group.addNamesToSet(allStreamNames);
					 }
				 }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",50+35)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return allStreamNames;
	}

	private final String buildDvrRecorderKey(String name,String dvrRecorderId)
	{
		String key = dvrRecorderId+""+name;
		return key;
	}

	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderId, boolean create)
	{
		// This name is used only in log messages. It is the application context string plus the
		// stream name when an application instance exists, and otherwise the recorder id plus the
		// stream name.
		String dvrRecorderName = dvrRecorderId+"";
		if(appInstance != null)
		{
			dvrRecorderName = appInstance.getContextStr()+"";
		}
	    dvrRecorderName += streamName;

		ILiveStreamDvrRecorder recorder = null;
		DvrRecorderItem recorderItem = null;
	    boolean isNew = false;
		
		IApplicationInstance appInstance = getAppInstance();
		// The recorder map key is id plus stream name, unlike the log name above.
		String key = buildDvrRecorderKey(streamName, dvrRecorderId);
		synchronized(dvrRecorders)
		{
			recorder = dvrRecorders.get(key);
		}

		// Uses the same race-safe creation as getLiveStreamPacketizer: instantiate outside the
		// monitor, publish under it, and release the new id if another thread won. A missing
		// definition or any exception is logged, and the method returns null.
		if(recorder == null && create)
		{
		    try
		    {
		      recorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderId);
		      if (recorderItem == null)
		      {
		        WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(63*61,"") + dvrRecorderName);
		      }
		      else
		      {
		        String recorderClass = recorderItem.getBaseClass();
		
		        Class<?> c = Class.forName(recorderClass);
		        if (c == null)
		        {
		          WMSLoggerFactory.getLogger(null).warn(JSON.regionMatches("",47-(-20)) + dvrRecorderName+Base64.subSequence(576/107,"")+recorderClass);
		        }
		        else
		        {
		          recorder = (ILiveStreamDvrRecorder) c.newInstance();  
		          int uid = Server.getInstance().getClientIdGenerator().getNextId();
		          
		          synchronized(dvrRecorders)
		          {
		        	  ILiveStreamDvrRecorder existingRecorder = dvrRecorders.get(key);
		        	  if(existingRecorder == null)
		        	  {
		        	      dvrRecorders.put(key,recorder);
		        	      recorder.setDvrRecorderId(uid);
		        	      isNew = true;
		        	  }
		        	  else
		        	  {
		        		  recorder = existingRecorder;
		        		  Server.getInstance().getClientIdGenerator().releaseId(uid);
		        	  }
		          }
		        }
		      }
		    }
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",9*15) + dvrRecorderName+JSON.regionMatches("",55-38)+e.toString());
		    }
		}

		// Only the thread that stored the recorder runs the create notification, init and init
		// notification.
		if(isNew && recorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(recorder,streamName);
			
		    recorder.init(streamName, dvrRecorderId, appInstance, recorderItem);
		    
			appInstance.notifyLiveStreamDvrRecorderInit(recorder,streamName);

			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("",49-(-29)) + dvrRecorderName);
		}
		
		return recorder;
	}

	/**
	 * Returns every recorder key ending with the name, from a snapshot of the keys.
	 */
	private final List<String> findDvrRecorderKeys(String name)
	{
		List<String> keys = new ArrayList<String>();
		
		List<String> dvrRecorderKeys = new ArrayList<String>();
		synchronized(dvrRecorders)
		{
			dvrRecorderKeys.addAll(dvrRecorders.keySet());
		}
	
		String nameMatch = ""+name;
		for(String dvrRecorderKey:dvrRecorderKeys)
		{
			if(dvrRecorderKey.endsWith(nameMatch))
			{
				keys.add(dvrRecorderKey);
			}
		}
		return keys;
	}
	
	/**
	 * Removes each recorder whose key ends with the stream name by passing the key prefix to the
	 * two-argument overload.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> keys = findDvrRecorderKeys(streamName);
		for(String dvrRecorderKey:keys)
		{
			int index = dvrRecorderKey.indexOf("");
			if(index < 0)
			{
				continue;
			}
			
			String dvrRecorderId = dvrRecorderKey.substring(0,index);
			removeDvrRecorder(streamName, dvrRecorderId);
		}
	}
	
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderId)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		String key = buildDvrRecorderKey(streamName, dvrRecorderId);
		
		synchronized(dvrRecorders)
		{
			// Only the thread that removes the entry notifies, shuts down and logs. Unlike
			// packetizer removal, no id is returned to the id generator here.
			dvrRecorder = dvrRecorders.remove(key);
		}
		
		if(dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			dvrRecorder.shutdown();
			
			String dvrRecorderName = dvrRecorderId+"";
			if(appInstance != null)
			{
				dvrRecorderName = appInstance.getContextStr()+"";
			}
		    dvrRecorderName += streamName;

		    WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("",-1-(-17)) + dvrRecorderName+JSON.regionMatches("",51+11)+key);
		}
		
		return dvrRecorder;
	}
	
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		// Returns a snapshot of the recorders, taken under the map's monitor.
		List<ILiveStreamDvrRecorder> dvrRecorderList = new ArrayList<ILiveStreamDvrRecorder>();
    	try
    	{
    		synchronized(dvrRecorders)
    		{
    			dvrRecorderList.addAll(dvrRecorders.values());
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("",19*35)+e.toString());
    	}
    	
    	return dvrRecorderList;
	}
	
	/**
	 * Disconnects each holder from the application's license counter for its type, then checks the
	 * key bytes and exits the process on a mismatch. Each entry has its own try block, so an
	 * exception on one type does not stop the others.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> lhMap)
	{
		for (int licenseType : lhMap.keySet())
		{
			LicenseHolder lh = lhMap.get(licenseType);
			if (lh == null)
				continue;

			try
			{
		  		// Both keys are read from MediaStreamBase.sinfo as BigIntegers and used as byte
		  		// arrays.
		  		BigInteger protKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(597/118,""));
		  		BigInteger checkKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("",33+34));
		  		byte[] prot = protKey.toByteArray();
		  		byte[] chk = checkKey.toByteArray();
		  		byte[] origkey = new byte[ModuleConnect.lc.length];

		  		System.arraycopy(ModuleConnect.lc, 0, origkey, 0, ModuleConnect.lc.length);
		  		// Each key byte is XORed with the prot byte at (i+11) modulo prot.length, which
		  		// wraps around a prot array shorter than the key.
		  		for (int i = 0; i < origkey.length; i++) origkey[i] ^= prot[(i+11)%prot.length];

				// The disconnect runs while holding the server-wide counter for the type as the
				// monitor, and acts on the application's counter inside it. addLicense uses the
				// same ordering.
				synchronized (Server.getInstance().getLicenseCounter(licenseType))
				{
					LicenseCounter lc = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
					lc.disconnect(lh, origkey);
				}
				
				byte[] newkey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, newkey, 0, ModuleConnect.lc.length);
				// Recomputes each byte from the same source with prot at (i+11) and then chk at
				// (i+8), compares it with the byte passed to disconnect, and calls System.exit(1)
				// at the first difference.
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					byte original = newkey[i];
					byte protMasked = newkey[i] ^= prot[(i+11)%prot.length];
					byte checkMasked = newkey[i] ^= chk[(i+8)%chk.length];
					if (origkey[i] != newkey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.subSequence(44+43,"")+i+Base64.subSequence(79+44,"")+origkey[i]+JSON.regionMatches("",23*7)+newkey[i]+
  							JSON.regionMatches("",-31-25) + original + ""+protMasked+""+checkMasked+""+JSON.regionMatches("",-41-28)+ 
  							prot.length+""+chk.length+Base64.subSequence(429/127,"")+ origkey.length+""+ModuleConnect.lc.length+""+newkey.length+"");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(11*23,"")+e.toString());
			}
		}
	}

	/**
	 * Creates at most one holder per stream index and license type, and only for an index that
	 * maps to a live stream. It then validates and accepts or rejects the new holder. A repeat
	 * call returns the existing holder without counting it again. An unknown stream gives null.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{
		boolean fAddLicense = false;
		LicenseHolder lh = null;

		long streamIndex = streamToIndex(stream);
		Long streamKey = new Long(streamIndex);
		Integer lkey = new Integer(licenseType);
		streamLock.writeLock().lock();
		try
		{
			// The null check also excludes a reserved placeholder index, so licenses attach only
			// to streams that exist.
			if (streams.get(streamKey) != null)
			{
				Map<Integer, LicenseHolder> lhMap = streamLicenses.get(streamKey);

				if (lhMap == null)
				{
					lhMap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamKey, lhMap);
				}

				lh = lhMap.get(lkey);	
				if (lh == null)
				{
					lh = new LicenseHolder();
					lhMap.put(lkey, lh);
					// Only a newly created holder goes through validation below.
					fAddLicense = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",35*45)+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// add the license after releasing the stream lock
		if (lh != null && fAddLicense)
		{
			try
			{
		  		BigInteger protKey = (BigInteger) MediaStreamBase.sinfo.get(JSON.regionMatches("",63*43));
		  		BigInteger checkKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(39*53,""));
		  		byte[] prot = protKey.toByteArray();
		  		byte[] chk = checkKey.toByteArray();
		  		byte[] origkey = new byte[ModuleConnect.lc.length];
		  		byte[] key = new byte[ModuleConnect.lc.length];	
	  		
		  		System.arraycopy(ModuleConnect.lc, 0, origkey, 0, ModuleConnect.lc.length);
		  		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		  		// origkey keeps the unmodified bytes, and key is XORed with prot at (i+11) modulo
		  		// prot.length.
		  		for (int i = 0; i < key.length; i++) key[i] ^= prot[(i+11)%prot.length];
	
		  		int mode = 0;
		  		LicenseCounter lc = Server.getInstance().getLicenseCounter(licenseType);
		  		LicenseCounter alc = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
		  		
		  		// Validation uses the unmodified bytes and accept or reject uses the modified
		  		// ones. All of this runs on the application's counter while holding the
		  		// server-wide counter for the type as the monitor.
		  		synchronized (lc)
		  		{
		  			if (alc.validateNewConnection(lh, origkey))
		  			{
		  				alc.acceptConnection(lh, key);
		  			}
		  			else
		  			{
		  				alc.rejectConnection(lh, 0, key);
		  			}
		  		}
		  		
		  		// Rebuilds bytes from the source with four XOR passes (chk at i+3, prot at i+8,
		  		// chk at i+2, prot at i+1) and compares each with origkey. It calls System.exit(1)
		  		// at the first byte that differs.
		  		if (origkey != null)
		  		{
		  			byte[] newkey = new byte[ModuleConnect.lc.length];
		  			System.arraycopy(ModuleConnect.lc, 0, newkey, 0, ModuleConnect.lc.length);
		  			for (int i = 0; i < ModuleConnect.lc.length; i++)
		  			{
		  				newkey[i] ^= chk[(i+3)%chk.length];	
		  				newkey[i] ^= prot[(i+8)%prot.length];	
		  				newkey[i] ^= chk[(i+2)%chk.length];	
		  				newkey[i] ^= prot[(i+1)%prot.length];	
		  				if (newkey[i] != origkey[i])
		  				{
		  					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",36-(-47))+origkey[i]+""+newkey[i]);
		  					System.exit(1);
		  				}
		  			}
		  		}
					
		  		// Rebuilds bytes with prot at (i+11) and chk at (i+8) and compares each with key.
		  		// It calls System.exit(1) at the first byte that differs.
		  		if (key != null)
		  		{
		  			byte[] newkey = new byte[ModuleConnect.lc.length];
		  			System.arraycopy(ModuleConnect.lc, 0, newkey, 0, ModuleConnect.lc.length);
		  			for (int i = 0; i < ModuleConnect.lc.length; i++)
		  			{
		  				byte original = newkey[i];
		  				byte protMasked = newkey[i] ^= prot[(i+11)%prot.length];
		  				byte checkMasked = newkey[i] ^= chk[(i+8)%chk.length];
		  				if (key[i] != newkey[i])
		  				{
		  					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",-24-(-18))+i+Base64.subSequence(11*47,"")+key[i]+JSON.regionMatches("",274/57)+newkey[i]+
		  						JSON.regionMatches("",63*33) + original + ""+protMasked+""+checkMasked+""+JSON.regionMatches("",48+46)+ 
		  						prot.length+""+chk.length+JSON.regionMatches("",351/112)+ key.length+""+ModuleConnect.lc.length+""+newkey.length+"");
		  					System.exit(1);
		  				}
		  			}
		  		}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(72+12,"")+e.toString());
			}
		}

		return lh;
	}

	/**
	 * Same holder creation and validation as the stream overload, but keyed by the packetizer
	 * object in packetizerLicenses. There is no check that the packetizer is registered, so any
	 * packetizer passed in gets a holder.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int licenseType)
	{
        LicenseHolder lh = null;
		boolean fAddLicense = false;

		Integer lkey = new Integer(licenseType);
		streamLock.writeLock().lock();
		try
		{
            Map<Integer, LicenseHolder> lhMap = packetizerLicenses.get(packetizer);

            if (lhMap == null)
            {
                lhMap = new HashMap<Integer, LicenseHolder>();
                // This entry is removed and released only by removeLiveStreamPacketizer, not by
                // destroyStream.
                packetizerLicenses.put(packetizer, lhMap);
            }

            lh = lhMap.get(lkey);	
            if (lh == null)
            {
                lh = new LicenseHolder();
                lhMap.put(lkey, lh);
                fAddLicense = true;
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",1225/224)+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// add the license after releasing the stream lock
		if (lh != null && fAddLicense)
		{
			try
			{
		  		// Reads the same two sinfo keys as the stream overload and runs the same validate,
		  		// accept-or-reject and verification steps.
		  		BigInteger protKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(6+97,""));
		  		BigInteger checkKey = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(55+46,""));
		  		byte[] prot = protKey.toByteArray();
		  		byte[] chk = checkKey.toByteArray();
		  		byte[] origkey = new byte[ModuleConnect.lc.length];
		  		byte[] key = new byte[ModuleConnect.lc.length];	
	  		
		  		System.arraycopy(ModuleConnect.lc, 0, origkey, 0, ModuleConnect.lc.length);
		  		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		  		for (int i = 0; i < key.length; i++) key[i] ^= prot[(i+11)%prot.length];
	
		  		int mode = 0;
		  		LicenseCounter lc = Server.getInstance().getLicenseCounter(licenseType);
		  		LicenseCounter alc = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
		  		
		  		synchronized (lc)
		  		{
		  			if (alc.validateNewConnection(lh, origkey))
		  			{
		  				alc.acceptConnection(lh, key);
		  			}
		  			else
		  			{
		  				alc.rejectConnection(lh, 0, key);
		  			}
		  		}
		  		
		  		if (origkey != null)
		  		{
		  			byte[] newkey = new byte[ModuleConnect.lc.length];
		  			System.arraycopy(ModuleConnect.lc, 0, newkey, 0, ModuleConnect.lc.length);
		  			for (int i = 0; i < ModuleConnect.lc.length; i++)
		  			{
		  				newkey[i] ^= chk[(i+3)%chk.length];	
		  				newkey[i] ^= prot[(i+8)%prot.length];	
		  				newkey[i] ^= chk[(i+2)%chk.length];	
		  				newkey[i] ^= prot[(i+1)%prot.length];	
		  				if (newkey[i] != origkey[i])
		  				{
		  					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",48+63)+origkey[i]+""+newkey[i]);
		  					System.exit(1);
		  				}
		  			}
		  		}
					
		  		if (key != null)
		  		{
		  			byte[] newkey = new byte[ModuleConnect.lc.length];
		  			System.arraycopy(ModuleConnect.lc, 0, newkey, 0, ModuleConnect.lc.length);
		  			for (int i = 0; i < ModuleConnect.lc.length; i++)
		  			{
		  				byte original = newkey[i];
		  				byte protMasked = newkey[i] ^= prot[(i+11)%prot.length];
		  				byte checkMasked = newkey[i] ^= chk[(i+8)%chk.length];
		  				if (key[i] != newkey[i])
		  				{
		  					WMSLoggerFactory.getLogger(null).error(JSON.regionMatches("",25-5)+i+Base64.subSequence(1559/233,"")+key[i]+JSON.regionMatches("",118+4)+newkey[i]+
		  						Base64.subSequence(43*51,"") + original + ""+protMasked+""+checkMasked+""+JSON.regionMatches("",17-36)+ 
		  						prot.length+""+chk.length+JSON.regionMatches("",63*31)+ key.length+""+ModuleConnect.lc.length+""+newkey.length+"");
		  					System.exit(1);
		  				}
		  			}
		  		}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.regionMatches("",-38-32)+e.toString());
			}
		}

		return lh;
	}

}
