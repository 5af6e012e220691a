/*
 * Holds the DVR playback state of one session: the application instance and DVR manager id used to
 * find stream managers, an optional playlist request and alignment id, the first chunk index, and
 * a map from base stream names to versioned stream names. getStreamVersionName reads that map.
 * When asked for the newest name and none is mapped yet, it takes the name from the manager's
 * default streaming store and caches it, so later calls return the same version.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
    private long firstChunkIndex = 0;

    private String managerId;
    
    protected IApplicationInstance appInstance;
    
    protected DvrPlaylistRequest playlistRequest; 
    
    protected String playlistAlignmentId; 
    
	/**
	 * Entries are copied in with putAll at construction, so later changes to the caller's map do
	 * not reach the session.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
    
    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
    {
        this(appInstance, dvrManagerId, null);
    }
    
    /**
     * Delegates with a null playlist request and alignment id.
     */
    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> map)
    {
    	this(appInstance, dvrManagerId, map, null, null);
    }
    
    /**
     * A null map leaves the version mapping empty.
     */
    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> map, DvrPlaylistRequest pRequest, String alignmentId)
    {
        this.appInstance = appInstance;
        managerId = dvrManagerId;
        if (map != null)
            baseToVersionMapping.putAll(map);
        playlistRequest = pRequest;
        playlistAlignmentId = alignmentId;
    }
    
    public void setPlaylistAlignmentId(String pAlignmentId)
    {
    	playlistAlignmentId = pAlignmentId;
    }
    
    public DvrPlaylistRequest getPlaylistRequest()
    {
    	return playlistRequest;
    }
    
    public String getPlaylistAlignmentId()
    {
    	return playlistAlignmentId;
    }
    
    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    public String getDvrManagerId()
    {
        return managerId;
    }

    public void putStreamVersionMapping(String baseStreamName, String versionedStreamName)
    {
    	baseToVersionMapping.put(baseStreamName, versionedStreamName);
    }
    
    /**
     * An existing mapping always wins, so the first newest-lookup pins a version. For example,
     * once base "cam1" is mapped, later calls return that name even if the default store changes.
     * With findNewest false, an unmapped name returns null.
     */
    public String getStreamVersionName(String baseStreamName, boolean findNewest)
    {
        String versionName = baseToVersionMapping.get(baseStreamName);
        if(findNewest && versionName == null)
        {
        	// no mapping yet, take the stream name of the default streaming store
        	IDvrStreamStore store = findStreamStore(baseStreamName);
        	// With no manager or store nothing is cached and null is returned, so the next call
        	// tries the lookup again.
        	if (store != null)
        	{
        		versionName = store.getStreamName();
        		putStreamVersionMapping(baseStreamName, versionName);
        	}
        }
        return versionName;
    }
    
    /**
     * Returns null when no manager matches the app instance, manager id and base name; otherwise
     * returns whatever the manager reports as its default streaming store.
     */
    private IDvrStreamStore findStreamStore(String baseStreamName)
	{
    	IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, managerId, baseStreamName, false);
    	if (manager == null)
    		return null;
		return manager.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long firstChunkIndex) {
		this.firstChunkIndex = firstChunkIndex;
	}
    
    public long getFirstChunkIndex()
    {
    	return firstChunkIndex;
    }
    
    @Override
    public String toString()
    {
        // The pattern must take five arguments in this order: manager id, request, alignment id,
        // mapping, first chunk index.
        return String.format(JSON.regionMatches("", 3 * 27), 
        						managerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
    }
}
