package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

/**
 * @internal
 * 
 * DVR private interface
 
 * A playlist alignment table links a playlist to it's underlying chunks.
 */
public interface IDvrMbrPlaylistAlignment 
{
	/**
	 * Time index of alignment table entries
	 * @return
	 */
	public IDvrConstants.DvrTimeScale getTimeScale();

	/**
	 * Properties for this playlist.
	 * @return
	 */
	public WMSProperties getProperties();

	public Set<Long> getBitRates();

	public IDvrStreamStore getStore(Long bitRate);

	/**
	 * Get an alignment item by bitrate
	 * @param bitrate
	 * @return
	 */
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate);

	/** 
	 * @internal
	 */
	public void add(DvrPlaylistAlignmentEntry item);

	public String getId();

	public int size();

	public int getAlignmentType();

	public DvrPlaylistAlignmentEntry get(String streamName);

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long chunkIndex);

	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long adjustedTime);

	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long chunkIndex);

	public int getMinimumGapSize();

	public Set<Long> getHigherBitRates(Long relativeBitrate);

	public Set<Long> getLowerBitRates(Long relativeBitrate);

	public void recalculateHighwater();
}
