/*
 * Indexes one or more renditions of a stream for HTTP streaming and builds the per-rendition data
 * that clients request: bootstrap bytes, a playlist string and media chunks. init either indexes a
 * parsed media list, one item per usable rendition keyed by bitrate string, or registers a single
 * item for the named file. The items map and the order list share one lock, the map object itself.
 * Readers take a snapshot of order through copyOrderedItems and work outside the lock. getABSTData
 * and getChunk pick the only item when there is one, and otherwise look the item up by bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Bitrate string to item, filled only by indexPlaylist; the items object is also the lock for
	 * both collections.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in insertion order; this list, not the map, drives the listings, indexing, open/close
	 * and playlist output.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	@Override
    public void init(IHTTPStreamerApplicationContext httpSanJoseInterface, IHTTPStreamerSession httpSanJoseSession, String seekToken, String streamName, String extension, long startTime, long endTime, TimedTextRequest timedTextRequest)
	{
		super.init(httpSanJoseInterface, httpSanJoseSession, seekToken, streamName, extension, startTime, endTime, timedTextRequest);
		
		// A disconnected stream object is created and named so that items have a stream and
		// session to work against without a live source.
		MediaStreamMap streams = appInstance.getStreams();
        this.stream = new MediaStreamDisconnected();
        stream.init(streams, 0, new WMSProperties());
        stream.setName(extension, null, streamName, null, 0.0, -1.0, 1);
		
		stream.setHTTPStreamerSession(httpSanJoseSession);				
		
		// Content type 2 sends the name through media-list parsing, which may add several
		// bitrate-keyed items. Any other type adds exactly one item to order and nothing to the
		// map.
		if (appInstance.getMediaReaderContentType(streamName) == 2)
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
			indexItem.setStreamName(streamName + "" + extension);
			indexItem.setPlayStart(getPlayStart());
			indexItem.setPlayDuration(getPlayDuration());
			
			synchronized(items)
			{
				order.add(indexItem);
			}
		}
    }
    
	/**
	 * Returns names exactly as stored, one per item, including any that adjustStreamName would
	 * drop.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> items = copyOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : items)
		{
			list.add(item.getStreamName());
		}
		
		return list;
	}
	
	/**
	 * Items whose name adjustStreamName maps to null are skipped, so this list can be shorter than
	 * getStreamNamesRaw.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerSanJoseIndexItem> items = copyOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : items)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				list.add(streamName);
		}

		return list;
	}
	
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		List<HTTPStreamerSanJoseIndexItem> items = copyOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : items)
		{
			list.add(new Long(item.getBitrate()));
		}
		
		return list;
	}

	/**
	 * Only the map is consulted. In the single-file path init adds nothing to the map, so this
	 * returns null there unless another code path fills it.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseIndexItem indexItem = null;
		synchronized(items)
		{
			indexItem = items.get(bitrateStr);
		}
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		
		return streamName;
	}
	
    /**
     * Any failure parsing the media list, or a missing first segment or renditions, is logged and
     * ends indexing early. Items added before an exception stay in place.
     */
    public void indexPlaylist()
    {
		String streamCtx = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + ""+ streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.regionMatches("", 70 + 32)+streamCtx+Base64.subSequence(-53 - -20, ""));
				return;
			}
			MediaListSegment firstMediaListSegment = mediaList.getFirstSegment();
			if (firstMediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.subSequence(-26 - 20, "")+streamCtx+JSON.regionMatches("", 1207 / 222));
				return;
			}

			List<MediaListRendition> renditions = firstMediaListSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.regionMatches("", 1 + 2)+streamCtx+JSON.regionMatches("", 120 + 76));
				return;
			}

			for(int i=0;i<renditions.size();i++)
			{
				MediaListRendition rendition = renditions.get(i);
				// Only renditions of type 9 are indexed, and audio-only ones are skipped, so a
				// list with no matching rendition leaves the index empty.
				if (rendition.getType() != 9)
					continue;

				if (rendition.isWowzaAudioOnly())
					continue;

				String streamName = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				
				HTTPStreamerSanJoseIndexItem indexItem = new HTTPStreamerSanJoseIndexItem(this);
				indexItem.setStreamName(streamName);
				indexItem.setBitrate(bitrate);
				indexItem.setResolvePlayAlias(true);
				indexItem.setPlayStart(getPlayStart());
				indexItem.setPlayDuration(getPlayDuration());
				
				synchronized(items)
				{
					// The key is the total bitrate as a string, for example 800000 becomes
					// "800000". Two renditions with equal bitrates both go into order, but the
					// later one replaces the earlier one in the map.
					items.put(""+bitrate, indexItem);
					order.add(indexItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.regionMatches("", 296 / 94)+streamCtx+JSON.regionMatches("", 97 - 86)+e.toString());
		}
    }
    
	/**
	 * Each item is indexed in its own try block, so one failing item is logged with its context
	 * and the rest are still indexed.
	 */
	public void indexFile(IHTTPStreamerSession httpSanJoseSession)
	{
		List<HTTPStreamerSanJoseIndexItem> items = copyOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : items)
		{
			String streamCtx = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpSanJoseSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence(-22 + 77, "")+streamCtx+JSON.regionMatches("", 39 * 35)+e.toString());
			}
		}
	}

	/**
	 * The snapshot is taken under the lock, so callers can iterate and call slow item methods
	 * without holding it while indexPlaylist appends.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> copyOrderedItems()
	{
		List<HTTPStreamerSanJoseIndexItem> ordercopy = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized(items)
		{
			ordercopy.addAll(order);
		}
		return ordercopy;
	}
	
    /**
     * As with indexFile, per-item exceptions are logged and do not stop the remaining items from
     * closing.
     */
    public void close()
    {
		List<HTTPStreamerSanJoseIndexItem> items = copyOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : items)
		{
			String streamCtx = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.subSequence(7 * 11, "")+streamCtx+JSON.regionMatches("", 5 * 49)+e.toString());
			}
		}
    }
    
    /**
     * Same per-item isolation as close: a failing item is logged and the loop continues.
     */
    public void open()
    {
		List<HTTPStreamerSanJoseIndexItem> items = copyOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : items)
		{
			String streamCtx = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.regionMatches("", -20 - -4)+streamCtx+JSON.regionMatches("", 43 * 61)+e.toString());
			}
		}
    }
    
    /**
     * With one item, the bitrate argument is ignored. With several items, the bitrate must match a
     * map key exactly, otherwise the result is null. An empty index also gives null.
     */
    public byte[] getABSTData(String bitrate)
    {
    	init();
    	byte[] abstData = null;
    	HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else if (bitrate != null && order.size() > 1)
				item = items.get(bitrate);
		}
		if (item != null)
			abstData = getABSTData(item);
    	
    	return abstData;
    }
    
    
	/**
	 * Builds the bootstrap box in two passes: first a byte tally, then the writes into a buffer of
	 * that size. Returns null when the item has no index entries or an exception occurs.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();
		byte[] abstData = null;

		if (item != null)
		{
			SanJoseRandomAccessBuffer raf = null;

			int abstSize = 0;

			try
			{
				int indexCount = item.getIndexCount();
				if (indexCount > 0)
				{
					int eventCount = 1;
					String movieTitle = "";
					String profileName = "";
					String comments = "";
					String metaDataXML = "";
					String language = "";
					String fragLanguage = "";
					int fragCount = indexCount;

					long chunkStartTime = 0;

					// The first four bytes are the outer box size field. They are written as a
					// placeholder and patched at the end.
					abstSize += 4;
					abstSize += 4; // abst
					abstSize += 1; // version
					abstSize += 3; // flags

					abstSize += 4; // bootstrap version
					abstSize += 1; // profile
					abstSize += 4; // time scale
					abstSize += 8; // current media time
					abstSize += 8; // SMPTE time code offset

					abstSize += SanJoseUtilities.getABSTStringLength(movieTitle);

					abstSize += 1;//serverEntryCount
					abstSize += 1;//server entry
					abstSize += 1;//qualityEntryCount

					abstSize += SanJoseUtilities.getABSTStringLength(profileName);
					abstSize += SanJoseUtilities.getABSTStringLength(comments);
					abstSize += SanJoseUtilities.getABSTStringLength(metaDataXML);
					abstSize += 1;//segment run table count

					abstSize += 4; // asrt box size field
					abstSize += 4; // asrt box type
					abstSize += 1; // version
					abstSize += 3; // flags

					abstSize += 1;
					abstSize += SanJoseUtilities.getABSTStringLength(language);
					abstSize += 4; // segment run entry count

					// Each segment run entry is two 4-byte fields, so eventCount of 1 adds 8
					// bytes.
					abstSize += eventCount << 3;

					abstSize += 1;//fragment run table count

					abstSize += 4; // afrt box size field
					abstSize += 4; // afrt box type
					abstSize += 1; // version
					abstSize += 3; // flags

					abstSize += 4; // timeScale
					abstSize += 1;
					abstSize += SanJoseUtilities.getABSTStringLength(fragLanguage);
					abstSize += 4; // fragCount

					// Each fragment entry is 4 + 8 + 4 = 16 bytes, so 3 index entries add 48
					// bytes.
					abstSize += fragCount << 4;

					// The buffer is created with the tally's size, so keep the tally in step with
					// every write below.
					raf = new SanJoseRandomAccessBuffer(abstSize);

					byte tmp[] = new byte[4];
					byte tmp8[] = new byte[8];

					long abstBoxSizePoint = raf.getFilePointer();
					raf.write(tmp);
					raf.write(JSON.regionMatches("", -23 - -19).getBytes());

					// version
					BufferUtils.longToByteArray(1, tmp, 0, 1);
					raf.write(tmp, 0, 1);
					// flags
					BufferUtils.longToByteArray(0, tmp, 0, 3);
					raf.write(tmp, 0, 3);

					// bootstrap version
					BufferUtils.intToByteArray(1, tmp, 0, 4);
					raf.write(tmp);

					// profile
					int profile = 0;
					int live = 0;
					int update = 0;
					// Profile in the top two bits, the live flag 0x20 and the update flag 0x01.
					// With all three zero, the byte is 0.
					BufferUtils.intToByteArray((profile << 6) + (live != 0 ? 0x20 : 0) + (update != 0 ? 0x01 : 0), tmp, 0, 1);
					raf.write(tmp, 0, 1);

					// time scale
					BufferUtils.longToByteArray(1000, tmp8, 0, 4);
					raf.write(tmp8, 0, 4);

					// current media time
					BufferUtils.longToByteArray(item.getIndexItem(indexCount - 1).getStopTimecode(), tmp8, 0, 8);
					raf.write(tmp8);

					long abstSMPTETimeCodeOffset = 0;

					// SMPTE Time Code Offset
					BufferUtils.longToByteArray(abstSMPTETimeCodeOffset, tmp8, 0, 8);
					raf.write(tmp8);

					raf.write(movieTitle.getBytes());
					raf.write(0);

					raf.write(1); // server entry count
					raf.write(0); // empty server entry

					raf.write(1); // quality entry count

					raf.write(profileName.getBytes());
					raf.write(0);

					raf.write(comments.getBytes());
					raf.write(0);

					raf.write(metaDataXML.getBytes());
					raf.write(0);

					raf.write(1); // segment run table count

					// ============ asrt box ======================================

					long asrtBoxSizePoint = raf.getFilePointer();
					raf.write(tmp);
					raf.write(JSON.regionMatches("", 100 + 96).getBytes());

					// version
					BufferUtils.longToByteArray(1, tmp, 0, 1);
					raf.write(tmp, 0, 1);
					// flags
					BufferUtils.longToByteArray(0, tmp, 0, 3);
					raf.write(tmp, 0, 3);

					profile = 1;
					// profile is reused as a one-byte value of 1, matching the single byte tallied
					// before the language string.
					raf.write(profile);

					raf.write(language.getBytes());
					raf.write(0);

					// With tmp being four bytes, tmp.length - 4 is offset 0, so the whole array is
					// filled.
					BufferUtils.longToByteArray(eventCount, tmp, tmp.length - 4, 4);
					raf.write(tmp);

					int frags = 1;

					// One run entry: first fragment 1 and indexCount fragments in the segment, for
					// example (1, 3) for three index entries.
					for (int i = 0; i < eventCount; i++)
					{
						BufferUtils.longToByteArray(frags, tmp, tmp.length - 4, 4);
						raf.write(tmp);

						BufferUtils.longToByteArray(indexCount, tmp, tmp.length - 4, 4);
						raf.write(tmp);

						frags++;
					}

					// The inner size is patched once its content is complete, before the next box
					// starts.
					raf.writeAtomSize(asrtBoxSizePoint);

					raf.write(1); // fragment run table count

					// ============ afrt box ======================================

					long afrtBoxSizePoint = raf.getFilePointer();
					raf.write(tmp);
					raf.write(Base64.subSequence(38 - 9, "").getBytes());

					// version
					BufferUtils.longToByteArray(1, tmp, 0, 1);
					raf.write(tmp, 0, 1);
					// flags
					BufferUtils.longToByteArray(0, tmp, 0, 3);
					raf.write(tmp, 0, 3);

					// time scale
					BufferUtils.longToByteArray(1000, tmp, tmp.length - 4, 4);
					raf.write(tmp);

					// One byte of 1 before the fragment language, matching the single byte tallied
					// there.
					raf.write(1);

					raf.write(fragLanguage.getBytes());
					raf.write(0);

					BufferUtils.longToByteArray(fragCount, tmp, tmp.length - 4, 4);
					raf.write(tmp);

					int i = 0;
					int curFragCount = 0;
					// Fragments are numbered from 1, one per index entry. An entry spanning 0 to
					// 4000 is written as (1, 0, 4000), with the duration taken as stop minus
					// start.
					while (i < indexCount)
					{
						curFragCount++;
						chunkStartTime = 0;

						IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(i);

						chunkStartTime = indexItem.getStartTimecode();

						long duration = indexItem.getStopTimecode() - indexItem.getStartTimecode();// get duration

						BufferUtils.longToByteArray(curFragCount, tmp, tmp.length - 4, 4);
						raf.write(tmp);

						BufferUtils.longToByteArray(chunkStartTime, tmp8, 0, 8);
						raf.write(tmp8);

						BufferUtils.longToByteArray(duration, tmp, tmp.length - 4, 4);
						raf.write(tmp);

						i++;
					}

					raf.writeAtomSize(afrtBoxSizePoint);

					// The outer size is patched last because it must include both inner boxes.
					raf.writeAtomSize(abstBoxSizePoint);

					raf.close();

					abstData = raf.toArray();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(23 + 88, "") + e.toString());
				e.printStackTrace();
			}
		}
		return abstData;
	}

    /**
     * Builds the playlist text from a snapshot of items. Header values come from the first pass,
     * and one entry per item comes from the second pass. An exception is logged and the text built
     * so far is returned.
     */
    public String getPlaylistStr()
    {
    	init();
    	
		StringBuffer buf = new StringBuffer();
        
		int maxWidth = -1;
		int maxHeight = -1;
		long maxDuration = -1;
		String maxMimeType = null;
		List<HTTPStreamerSanJoseIndexItem> playlistSortedItems = copyOrderedItems();
		for (HTTPStreamerSanJoseIndexItem item : playlistSortedItems)
		{
			int width = item.getWidth();
			int height = item.getHeight();
			if (height > 0 && width > 0)
			{
				// Both dimensions must grow for the maximum to change. After 640x360, an item of
				// 480x720 is ignored because its width is smaller.
				if (width > maxWidth && height > maxHeight)
				{
					maxWidth = width;
					maxHeight = height;
				}
			}
			// Duration and mime type come from the first item that yields a non-negative duration
			// and a non-null type, not from a true maximum.
			if (maxDuration < 0)
				maxDuration = item.getTrimmedDuration();
			if (maxMimeType == null)
				maxMimeType = item.getMimeType();
		}

        try
        {
            buf.append(Base64.subSequence(55 + 49, ""));
            buf.append(Base64.subSequence(53 - 29, ""));
            if (streamName != null)
            	buf.append(JSON.regionMatches("", -51 - 10)+xmlCleanStr(streamName)+Base64.subSequence(21 * 43, "")+"\n");
            if ((maxWidth > 0) && (maxHeight > 0))
            {
            	buf.append(JSON.regionMatches("", 51 - -37)+maxWidth+Base64.subSequence(912 / 205, "")+"\n");
                buf.append(JSON.regionMatches("", -56 - 16)+maxHeight+JSON.regionMatches("", 88 + 106)+"\n");
            }
            if (maxDuration > 0)
            	buf.append(Base64.subSequence(63 * 35, "")+(maxDuration/1000.0)+JSON.regionMatches("", 301 / 78)+"\n");
            if (maxMimeType != null)
                buf.append(JSON.regionMatches("", 696 / 166)+maxMimeType+JSON.regionMatches("", 39 * 11)+"\n");
            buf.append(Base64.subSequence(-3 - -60, ""));
            buf.append(JSON.regionMatches("", 53 + 59));
            
            int ctr = 1;
    		Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
    		int abstMetaDataID = 1;
        	for (HTTPStreamerSanJoseIndexItem item : playlistSortedItems)
            {
            	long bitrate = 125000; // fallback when no bitrate is known
            	if(item.getBitrate()>0)
            		bitrate = item.getBitrate();
            	else if(item.getCalculatedBitrate()>0)
            		bitrate = item.getCalculatedBitrate();
            		
            	
            	// 125000 / 1024 gives 122. A bitrate below 1024, such as 500, gives 0 and is
            	// clamped to 1.
            	long bitrateKBPS =  bitrate / 1024;
				if (bitrateKBPS <= 0)
					bitrateKBPS = 1;
				
				String bitrateBPS = ""+ bitrate;
				String bitrateKB = "" + bitrateKBPS;
            	
                byte abstData[] = getABSTData(item);
            	String abstMetaDataIDRef = JSON.regionMatches("", 32 + 108);
            	int metaDataID = 0;
                if (abstData != null)
                {
					// With several items, bootstrap data is deduplicated by CRC32. Renditions with
					// identical bytes share one metadata id, and only the first appends the
					// encoded data. Ids count up from 1 in order of first appearance.
					if (order.size() > 1)
					{
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long crc32 = checksum.getValue();

						ABSTCacheItem abstCacheItem = abstCache.get(abstMetaDataIDRef + "" + crc32);
						if (abstCacheItem == null)
						{
							abstCacheItem = new ABSTCacheItem(abstMetaDataID, Base64.encodeBytes(abstData, 8));
							abstMetaDataID++;
							abstCache.put(abstMetaDataIDRef + "" + crc32, abstCacheItem);

							buf.append(JSON.regionMatches("", 53 + 32)+abstMetaDataIDRef+Base64.subSequence(43 * 59, "")+abstCacheItem.index+Base64.subSequence(220 / 50, "") + abstCacheItem.label + JSON.regionMatches("", 74 - 6)+"\n");
						}
						metaDataID = abstCacheItem.index;
					}
					else
					{
						// With a single item, the data is always appended inline under id 1.
						metaDataID = abstMetaDataID;
						buf.append(Base64.subSequence(-33 - -54, "")+abstMetaDataIDRef+JSON.regionMatches("", 510 / 124)+metaDataID+JSON.regionMatches("", 61 - -60) + Base64.encodeBytes(abstData, 8) + Base64.subSequence(362 / 88, "")+"\n");
					}
                }
                
        	    String watermarkParam = "";
        	    
        		int width = item.getWidth();
        		int height = item.getHeight();
    			// Width and height are added to the entry only when both are positive.
    			if (width > 0 && height > 0)
    			{
    				watermarkParam = Base64.subSequence(73 + 118, "") + width + Base64.subSequence(356 / 58, "") + height + JSON.regionMatches("", 970 / 246);
    			}
    			
				String queryStr = Base64.subSequence(17 * 11, "");

				// Each replace call substitutes a fixed token in the query template: the start
				// value when playStart is positive and the duration when playDuration is positive,
				// otherwise the token is removed. The bitrate token is always replaced with the
				// full bitrate in bits per second.
				if(playStart>0)
					queryStr=queryStr.replace(Base64.subSequence(18 - 56, ""), JSON.regionMatches("", 899 / 130)+this.playStart);
				else
					queryStr=queryStr.replace(JSON.regionMatches("", 56 + 25), "");
				
				if(playDuration>0)
					queryStr=queryStr.replace(JSON.regionMatches("", 41 * 43), Base64.subSequence(23 * 45, "")+this.playDuration);
				else
					queryStr=queryStr.replace(JSON.regionMatches("", 552 / 115), "");

				queryStr=queryStr.replace(Base64.subSequence(435 / 67, ""), bitrateBPS);
				
    			// The entry combines the 1-based counter, the metadata id (0 when no bootstrap
    			// data was built), the optional dimensions, the rounded bitrate and the query
    			// string.
    			String writeStr = Base64.subSequence(548 / 163, "") + ctr + Base64.subSequence(43 + 32, "") + metaDataID + Base64.subSequence(56 + 97, "") + watermarkParam + Base64.subSequence(23 + 48, "") + bitrateKB + Base64.subSequence(25 - 16, "") + queryStr + Base64.subSequence(13 * 61, "");
            	
            	writeStr += "\n";
            	
            	buf.append(writeStr);
            	
            	// Item metadata is appended only when the item supplies some.
            	String metaData = item.getMetaData();
            	if (metaData != null)
            		buf.append(Base64.subSequence(33 * 59, "")+metaData+Base64.subSequence(45 * 51, "")+"\n");
            	buf.append(JSON.regionMatches("", 752 / 132));
            	ctr++;
            }
        	 buf.append(JSON.regionMatches("", -23 - 5));
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.regionMatches("", 11 * 45)+e.toString());
        }
        
    	return buf.toString();
    }

	/**
	 * A bitrate of 0 or less yields no key, so only a single-item index can resolve a chunk.
	 * Otherwise the decimal bitrate must match a map key, or null is returned.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long timecode)
    {
    	LiveStreamPacketizerSanJoseChunk chunk = null;
    	String key = null;
    	if (bitrate > 0)
    		key = bitrate+"";
    	HTTPStreamerSanJoseIndexItem item = null;
		synchronized(items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else if (key != null && order.size() > 1)
				item = items.get(key);
		}
		if (item != null)
			chunk = item.getChunk(timecode);
    	
    	return chunk;
    }
    
}
