/*
 * Plays a playlist of media items into one published stream, with each item fed by a publishing
 * provider that pushes content through a shared Publisher. Callers build or edit the playlist and
 * steer it under one shared lock, while a worker thread, created on the first addition, runs the
 * loop in run. That loop swaps in a pending or first item, calls the provider in polling steps,
 * and advances or wraps when the provider reports it is finished. Listeners are told when each
 * item stops and starts, always after the lock is released. close only sets a flag; the worker
 * then tears down the provider and publisher, and closeAndWait polls for that for up to three
 * seconds.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	/**
	 * Gates the info log line that startItem writes on every item switch.
	 */
	private boolean switchLog = true;

	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String streamName = null;
	private boolean closed = false;
	private Thread thread = null;
	private boolean threadRunning = false;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * currentItem is the item being played; nextItem is a jump requested by play(int), next or
	 * previous, and the top of the run loop consumes it.
	 */
	private PlaylistItem currentItem = null;
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	/**
	 * Milliseconds the worker sleeps between provider.play calls and while idle; initialize may
	 * replace it from the stream properties.
	 */
	private int pollingInterval = 75;
	/**
	 * Guards the playlist, the current and next items, the provider, the publisher, the closed,
	 * repeat and thread flags, and streamName; getLock hands it out.
	 */
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * Lets the first item start even when repeat is off; it is cleared after that start and set
	 * again when the playlist is reset.
	 */
	private boolean firstItemPending = true;

	private boolean sendOnMetadata = false;
	/**
	 * When false, item start and length are seconds and are multiplied by 1000 before reaching the
	 * provider, so a length of 30 becomes 30000.
	 */
	private boolean timesInMilliseconds = false;
	private long startLiveOnPreviousBufferTime = 4100l;
	private boolean startLiveOnPreviousKeyFrame = false;
	
	/**
	 * Added to the publisher's max timecode before the next provider is created, only when that
	 * timecode is positive.
	 */
	private int timeOffsetBetweenItems = 0;
	private boolean moveToNextIfLiveStreamMissing = true;

	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		return createInstance(vhost, appName, Base64.subSequence(55-62, ""), streamName);
	}
	
	/**
	 * Returns null, and starts nothing, when Publisher.createInstance yields null.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		Stream stream = null;

		Publisher publisher = Publisher.createInstance(vhost, appName, appInstanceName);
		if (publisher != null)
		{
			stream = new Stream();
			stream.initialize(publisher, streamName);
		}
		return stream;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream stream = null;

		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.initialize(publisher, streamName);
		}
		return stream;
	}

	private final void initialize(Publisher publisher, String streamName)
	{
		// Keeps the current 75 ms as the default when the stream properties hold no value.
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.subSequence(51-(-18), ""), pollingInterval);
		this.streamName = streamName;
		this.publisher = publisher;
		// Publishes the stream name at once, so the stream exists before any playlist item is
		// started.
		this.publisher.publish(this.streamName);
	}

	public void run()
	{
		try
		{
			while (true)
			{
				// Phase one: under the lock, pick the item to start, either a pending jump in
				// nextItem or, when nothing is current, the first playlist item.
				PlaylistItem itemToStart = null;
				boolean start = true;
				PlaylistItem itemToClose = null;
				synchronized(lock)
				{
					if (nextItem != null)
					{
						start = true;
						itemToStart = nextItem;
						itemToClose = currentItem;
						currentItem = itemToStart;
						nextItem = null;
					}
					else if (currentItem == null)
					{
						start = true;
						if (playlist.size() > 0)
						{
							// After the first start, an idle stream only restarts at item 0 when
							// repeat is on; otherwise it keeps sleeping below.
							if (firstItemPending || repeat)
							{		
								itemToStart = playlist.get(0);
								itemToClose = currentItem;
								currentItem = itemToStart;
							}
							else
								start = false;
						}
						else
						{
							start = false;
						}
					}
				}
			
				// Listeners hear the old item stop before startItem announces the new one.
				if (itemToClose != null)
					this.notifyStop(itemToClose);				
				
				if(!closed)
				{
					if (start == false)
					{
						// Nothing to play yet, so the loop idles and rechecks the playlist after
						// one polling interval.
						Thread.sleep(pollingInterval);
						continue;
					}
					if (itemToStart != null)
					{
						this.startItem(itemToStart);
					}
					firstItemPending = false;
				}
				
				IPublishingProvider provider = null;
				Publisher publisher = null;
				
				// The closed check happens here, so a close that arrives during startItem still
				// ends the loop before another play call.
				synchronized(lock)
				{
					if (closed)
						break;
					provider = this.provider;
					publisher = this.publisher;
				}
				
				// startItem installs a null provider when the publisher is gone, which keeps the
				// loop idling here until close.
				if (publisher == null || provider == null)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				
				// The provider returns true while it still has work; sleeping one interval between
				// calls paces the loop.
				if (provider.play(publisher))
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				
				itemToStart = null;
				itemToClose = null;

				// The provider is done, so advance by index: with 3 items and current index 2,
				// nextIndex 3 wraps to item 0 if repeat is on, else currentItem becomes null and
				// the loop idles.
				synchronized(lock)
				{
					if (currentItem != null)
					{
						int nextIndex = currentItem.getIndex() + 1;
						if (nextIndex >= this.playlist.size())
						{
							if (this.playlist.size() > 0 && repeat)
							{
								itemToStart = this.playlist.get(0);
								itemToClose = currentItem;
								currentItem = itemToStart;
							}
							else
							{
								itemToClose = currentItem;
								currentItem = null;			
							}
						}
						else
						{
							itemToStart = this.playlist.get(nextIndex);
							itemToClose = currentItem;
							currentItem = itemToStart;			
						}
					}
				}

				if (itemToClose != null)
					this.notifyStop(itemToClose);				
				
				if (itemToStart != null)
					this.startItem(itemToStart);
			}
		}
		catch (InterruptedException e)
		{
			this.closed = true;
		}

		IPublishingProvider provider = null;
		Publisher publisher = null;
		
		// Fields are detached under the lock, so other methods see no provider or publisher, while
		// the close calls themselves run outside it.
		synchronized(lock)
		{
			provider = this.provider;
			publisher = this.publisher;
			this.playlist.clear();
			this.provider = null;
			this.publisher = null;
			// Clearing this lets closeAndWait return.
			threadRunning = false;
		}


		if (provider != null)
			provider.close();
				
		if (publisher != null)
		{
			publisher.unpublish() ;
			publisher.close();
		}
	}
	
	public List<PlaylistItem> getPlaylist()
	{
		// Returns a snapshot copy, so callers can iterate it while the worker edits the real list.
		List<PlaylistItem> retv = new ArrayList<PlaylistItem>();
		synchronized(lock)
		{
			retv.addAll(this.playlist);
		}
		return retv;
	}
	
	public PlaylistItem getCurrentItem()
	{
		synchronized(lock)
		{
			return currentItem;
		}
	}
		
	public boolean play(String streamName, int start, int length, boolean resetPlaylist)
	{
		PlaylistItem currentItem = null;

		boolean startThread = false;
		synchronized(lock)
		{
			if (closed)
				return false;
			
			// Resetting clears the list and current item, so at its next poll the worker restarts
			// from the new item 0, and startItem closes the old provider then.
			if (resetPlaylist)
			{
				this.playlist.clear();
				currentItem = this.currentItem;
				this.currentItem = null;
				firstItemPending = true;
			}
			
			// The new item is appended, and its index equals its list position.
			int index = this.playlist.size();
			this.playlist.add(new PlaylistItem(streamName, start, length, index));
			// The worker thread is created once, on the first successful add; it is started after
			// the lock is released.
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}			
		}

		if (currentItem != null)
		{
			this.notifyStop(currentItem);				
		}

		if (startThread)
			thread.start();
		return true;
	}

	public boolean addToPlaylist(int index, String streamName, int start, int length)
	{
		boolean startThread = false;
		synchronized(lock)
		{
			if (closed)
				return false;
			
			// Out-of-range positions are clamped, so index 10 on a 3-item list appends at 3, and
			// -4 inserts at 0.
			if (index < 0)
				index = 0;
			else if (index > this.playlist.size())
				index = this.playlist.size();
			
			this.playlist.add(index, new PlaylistItem(streamName, start, length, index));
			
			// Items from the insert point onward shift by one, so their stored indexes are
			// renumbered to match their positions.
			for(int i=index,size=this.playlist.size();i<size;i++)
			{
				this.playlist.get(i).setIndex(i);
			}
							
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}			
		}
		if (startThread)
			thread.start();
		return true;
	}
	
	public boolean addToPlaylist(String atPlayListItem, String streamName, int start, int length)
	{
		boolean startThread = false;
		boolean retv = false;
		synchronized(lock)
		{
			int size=this.playlist.size();
			
			int index = 0;
			// Finds the first item with the given name; the new item goes right after it, and
			// false is returned when no name matches.
			while(index<size)
			{
				if (this.playlist.get(index).getName().equals(atPlayListItem))
					break;
				index++;
			}
			
			if (index < size)
			{
				index++;
				this.playlist.add(index, new PlaylistItem(streamName, start, length, index));
				retv = true;
				for(int i=index;i<this.playlist.size();i++)
				{
					this.playlist.get(i).setIndex(i);
				}
				
				if (thread == null)
				{
					thread = new Thread(this);
					threadRunning = true;
					startThread = true;
				}			
			}	
		}
		if (startThread)
			thread.start();
		return retv;
	}

	public boolean removeFromPlaylist(int index)
	{
		boolean retv = false;
		synchronized(lock)
		{
			int currentIndex = -1;
			if (this.currentItem != null)
				currentIndex = this.currentItem.getIndex();
			
			int nextIndex = -1;
			if (this.nextItem != null)
				nextIndex = this.nextItem.getIndex();

			if (index < this.playlist.size())
			{
				PlaylistItem playlistItem = this.playlist.get(index);
				// The playing item and the pending jump target cannot be removed; the call only
				// logs a warning and returns false.
				if (index == currentIndex || index == nextIndex)
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(JSON.regionMatches("", -34-(-11)) + index + JSON.regionMatches("", 886/230) + playlistItem.getName());
				}
				else
				{
					this.playlist.remove(index);
					retv = true;
				}
			}
			else 
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.regionMatches("", 43-(-18)) + index + Base64.subSequence(540/101, "") + this.playlist.size());
			}
			
			if (retv)
			{
				// Items after the removed one move down, so their indexes are renumbered from the
				// removed position.
				for(int i=index,size=this.playlist.size();i<size;i++)
				{
					this.playlist.get(i).setIndex(i);
				}				
			}
		}
		return retv;
	}
	
	public boolean removeFromPlaylist(String streamName)
	{
		boolean retv = false;
		synchronized(lock)
		{
			int currentIndex = -1;
			if (this.currentItem != null)
				currentIndex = this.currentItem.getIndex();
			
			int nextIndex = -1;
			if (this.nextItem != null)
				nextIndex = this.nextItem.getIndex();

			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();
			// Every item with the matching name is removed except the current or pending one,
			// which is kept with a warning.
			for(PlaylistItem playlistItem : this.playlist)
			{
				if (playlistItem.getName().equals(streamName))
				{
					int index = playlistItem.getIndex();
					if (index == currentIndex || index == nextIndex)
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(JSON.regionMatches("", 1004/197) + index + Base64.subSequence(57-54, "") + playlistItem.getName());						
					}
					else
					{
						removeList.add(playlistItem);
						retv = true;
					}
				}
			}
			
			if (retv)
			{
				this.playlist.removeAll(removeList);
				// Removals can be scattered, so the whole list is renumbered from 0.
				for(int i=0,size=this.playlist.size();i<size;i++)
				{
					this.playlist.get(i).setIndex(i);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(JSON.regionMatches("", -19+89) + streamName);
			}
		}
		return retv;
	}

	public boolean play(String xmlFilePath)
	{
		DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
		try
		{
			// keep external entities and DTDs out of the playlist file
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			fac.setExpandEntityReferences(false);

			File inputFile = new File(xmlFilePath);
			DocumentBuilder docBuilder = fac.newDocumentBuilder();
			Document doc = docBuilder.parse(inputFile);

			// normalize text representation
			doc.getDocumentElement().normalize();
			
			// The root attribute sets repeat only when it matches one of two fixed words; any
			// other value leaves repeat unchanged.
			String repeatAttr = doc.getDocumentElement().getAttribute(Base64.subSequence(28-(-63), ""));
			if (repeatAttr.length() > 0)
			{
				synchronized(lock)
				{
					if (repeatAttr.equalsIgnoreCase(JSON.regionMatches("", 16-40)))
					{
						repeat = true;
					}
					else if (repeatAttr.equalsIgnoreCase(Base64.subSequence(-47-26, "")))
					{
						repeat = false;
					}
				}
			}

			NodeList listOfStreams = doc.getElementsByTagName(Base64.subSequence(72-17, ""));
			if (listOfStreams.getLength() == 0)
				return false;

			// The first stream element replaces the playlist and the later ones are appended; a
			// missing start becomes 0 and a missing length becomes -1.
			boolean resetPlaylist = true;
			for (int s = 0; s < listOfStreams.getLength(); s++)
			{
				Node streamNode = listOfStreams.item(s);
				if (streamNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element streamElement = (Element) streamNode;
	
					String streamName = streamElement.getAttribute(Base64.subSequence(989/184, ""));
					String streamStart = streamElement.getAttribute(JSON.regionMatches("", 87+79));
					String streamLength = streamElement.getAttribute(JSON.regionMatches("", 25*3));
					
					// A refused play, for example on a closed stream, stops the load and returns
					// false, with earlier items already applied.
					if (!this.play(streamName, streamStart.length() > 0 ? Integer.parseInt(streamStart) : 0, streamLength.length() > 0 ? Integer.parseInt(streamLength) : -1, resetPlaylist))
						return false;
				}
				
				resetPlaylist = false;
			}
		}
		catch (Exception e)
		{
			// Any parse, I/O or number error returns false; items added before the error stay in
			// the playlist.
			return false;
		}
		return true;
	}

	
	public void close()
	{
		synchronized(lock)
		{
			// Only flags the close; the worker acts on it at its next check, after any sleep or
			// provider call in progress.
			this.closed = true;
		}
	}

	public void closeAndWait()
	{
		boolean threadRunningCheck = false;
		synchronized(lock)
		{
			this.closed = true;
			threadRunningCheck = threadRunning;
		}
		// Waits in 1 ms steps until the worker clears threadRunning or 3000 ms pass; it returns at
		// once if no worker was running.
		long startTime = System.currentTimeMillis();

		if (threadRunningCheck)
		{
			while(true)
			{
				synchronized(lock)
				{
					threadRunningCheck = threadRunning;
				}
				if ((System.currentTimeMillis() - startTime) > 3000 || !threadRunningCheck)
				{
					break;
				}
				try
				{
					Thread.sleep(1);
				}
				catch (Exception ex) {};
			}
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}

	public boolean getRepeat()
	{
		synchronized(lock)
		{
			return repeat;
		}
	}
	
	public void setRepeat(boolean repeat)
	{
		synchronized(lock)
		{
			this.repeat = repeat;
		}
	}
	
	public void play(int itemIndex)
	{
		synchronized(lock)
		{
			if (closed)
				return;
				
			// The index wraps by modulo, so 7 on 5 items selects item 2, while -1 stays -1 and is
			// ignored by the range check.
			if (this.playlist.size() > 0)
				itemIndex = itemIndex % this.playlist.size();
			
			if (itemIndex >= 0 && itemIndex < this.playlist.size())
				this.nextItem = this.playlist.get(itemIndex);
		}
	}

	public void next(int itemCount)
	{
		synchronized(lock)
		{
			if (closed)
				return;
							
			int nextItemIndex = 0;
			if (this.currentItem != null)
				nextItemIndex = (this.currentItem.getIndex() + itemCount) % this.playlist.size();
			
			if (nextItemIndex >= 0 && nextItemIndex < this.playlist.size())
				this.nextItem = this.playlist.get(nextItemIndex);
		}
	}

	public void next()
	{
		synchronized(lock)
		{
			if (closed)
				return;
						
			int nextItemIndex = 0;
			// From the last item this wraps to item 0.
			if (this.currentItem != null)
				nextItemIndex = (this.currentItem.getIndex() + 1) % this.playlist.size();
			
			if (nextItemIndex >= 0 && nextItemIndex < this.playlist.size())
				this.nextItem = this.playlist.get(nextItemIndex);
		}
	}
	
	public void previous()
	{
		synchronized(lock)
		{
			if (closed)
				return;
				
			int nextItemIndex = 0;
			if (this.currentItem != null)
			{
				nextItemIndex = this.currentItem.getIndex() - 1;
				// From item 0 this wraps to the last item; with no current item the last item is
				// chosen.
				if (nextItemIndex < 0)
					nextItemIndex = this.playlist.size() - 1;
			}
			else
			{
				nextItemIndex = this.playlist.size() - 1;
			}
			
			if (nextItemIndex >= 0 && nextItemIndex < this.playlist.size())
				this.nextItem = this.playlist.get(nextItemIndex);
		}
	}

	public void previous(int itemCount)
	{
		synchronized(lock)
		{
			if (closed)
				return;
				
			int nextItemIndex = 0;
			if (this.currentItem != null)
			{
				nextItemIndex = this.currentItem.getIndex() - itemCount;
				// Any step that goes below zero lands on the last item rather than wrapping by the
				// remainder: current 1 and count 3 give size-1.
				if (nextItemIndex < 0)
					nextItemIndex = this.playlist.size() - 1;
			}
			else
			{
				nextItemIndex = this.playlist.size() - 1;
			}
			
			if (nextItemIndex >= 0 && nextItemIndex < this.playlist.size())
				this.nextItem = this.playlist.get(nextItemIndex);
		}
	}

	
	private final void startItem(PlaylistItem item)
	{
		// Taken before the provider is built and handed to it as its real-time start.
		long realTimeStartTime = System.currentTimeMillis();
		IPublishingProvider newProvider = null;

		Publisher publisher = null;
		synchronized(lock)
		{
			publisher = this.publisher;
		}

		if (publisher != null && item != null)		
		{
			// Context string plus stream name, used only in the switch log lines.
			String appInstance =  publisher.getAppInstance().getContextStr() + "" + streamName;
			String name = item.getName();
			int start = item.getStart();
			int length = item.getLength();
			int index = item.getIndex();
				
			long maxTimecode = publisher.getMaxTimecode();
			if (maxTimecode > 0)
				maxTimecode += timeOffsetBetweenItems;
		
			// Start values pick the provider: -2 or less plays a live source, -1 reads the media
			// from its start, and 0 or more reads the media with a seek when positive.
			if (start <= -2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.regionMatches("", -38-(-47)) + appInstance + JSON.regionMatches("", 29*43) + index + JSON.regionMatches("", 428/136) + name + Base64.subSequence(1183/254, "") + start + Base64.subSequence(-27-(-17), "") + length);
				newProvider = new PublishingProviderLive(publisher, maxTimecode, item.getName());

				((PublishingProviderLive)newProvider).setStartOnPreviousBufferTime(startLiveOnPreviousBufferTime);
				((PublishingProviderLive)newProvider).setStartOnPreviousKeyFrame(startLiveOnPreviousKeyFrame);
				((PublishingProviderLive)newProvider).setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStartTime);
				// A length of zero or less leaves the duration unset, so the item plays until its
				// provider reports it is finished.
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
			else if (start == -1)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.regionMatches("", 172/44) + appInstance + Base64.subSequence(58+8, "") + index + JSON.regionMatches("", 34-17) + name + Base64.subSequence(899/201, "") + start + Base64.subSequence(895/210, "") + length);				
				newProvider = new PublishingProviderMediaReader(publisher, maxTimecode,  item.getName());
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStartTime);
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));					
			}
			else
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.regionMatches("", 9-56) + appInstance + JSON.regionMatches("", 33*41) + index + Base64.subSequence(-41-33, "") + name + JSON.regionMatches("", 70-25) + start + JSON.regionMatches("", 1109/188) + length);
				newProvider = new PublishingProviderMediaReader(publisher, maxTimecode,  item.getName());
				newProvider.setSendOnMetadata(sendOnMetadata);
				newProvider.setRealTimeStartTime(realTimeStartTime);
				if (start > 0)
					newProvider.seek(start * (timesInMilliseconds ? 1 : 1000));
				if (length > 0)
					newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
		}

		// The new provider is installed before the old one is closed, so the worker's next poll
		// always goes to the new one.
		IPublishingProvider previousProvider = null;
		synchronized(lock)
		{
			previousProvider = provider;
			provider = newProvider;
		}
		
		if (previousProvider != null)
			previousProvider.close();
		
		notifyStart(item);
	}

	public int getPollingInterval()
	{
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}

	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}

	public void addListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private final void notifyStart(PlaylistItem item)
	{
		// Listeners are copied under their own monitor and called outside it, so a callback may
		// add or remove listeners without breaking the loop.
		List<IStreamActionNotify> callList = new ArrayList<IStreamActionNotify>();	
		synchronized (listeners)
		{			
			callList.addAll(listeners);
		}		
		
		for(IStreamActionNotify listener : callList)
		{
			listener.onPlaylistItemStart(this, item);
		}
	}

	private final void notifyStop(PlaylistItem item)
	{
		// Same copy-then-call pattern as notifyStart, which keeps listener callbacks outside both
		// monitors.
		List<IStreamActionNotify> callList = new ArrayList<IStreamActionNotify>();
		synchronized (listeners)
		{			
			callList.addAll(listeners);
		}
		for(IStreamActionNotify listener : callList)
		{
			listener.onPlaylistItemStop(this, item);
		}
	}
	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetaData)
	{
		this.sendOnMetadata = sendOnMetaData;
	}

	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startLiveOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startLiveOnPreviousKeyFrame)
	{
		this.startLiveOnPreviousKeyFrame = startLiveOnPreviousKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime()
	{
		return startLiveOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startLiveOnPreviousBufferTime)
	{
		this.startLiveOnPreviousBufferTime = startLiveOnPreviousBufferTime;
	}

	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public boolean isMoveToNextIfLiveStreamMissing()
	{
		return moveToNextIfLiveStreamMissing;
	}

	/**
	 * Passed to each live provider that startItem creates, so a change applies from the next item
	 * switch.
	 */
	public void setMoveToNextIfLiveStreamMissing(boolean moveToNextIfLiveStreamMissing)
	{
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}
}
