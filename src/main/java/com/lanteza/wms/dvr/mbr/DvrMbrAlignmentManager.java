package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Class to manage and store MBR Alignment information for TIME 
 * MBR possible requests.
 */
public class DvrMbrAlignmentManager
{
	private static volatile DvrMbrAlignmentManager instance = null;
	private final HashMap<String, IDvrMbrPlaylistAlignment> alignmentsById = new HashMap<String, IDvrMbrPlaylistAlignment>();

	/**
	 * Singleton constructor
	 */
	private DvrMbrAlignmentManager()
	{

	}

	/**
	 * Gets the singleton instance of the DvrMbrAlignmentManager.
	 * @return
	 * The alignment manager instance.
	 */
	public static DvrMbrAlignmentManager getInstance()
	{
		if (instance == null)
		{
			synchronized (DvrMbrAlignmentManager.class)
			{
				if (instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Gets a previously created alignment by its id.
	 * @param id
	 * 	the alignment id
	 * @return
	 * The alignment, or null if none is stored under the id.
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return this.alignmentsById.get(id) ;
	}

	/**
	 * Gets an alignment for the List of Stream Stores and given playlist indicies.
	 * @param appContext
	 * 	context
	 * 
	 * 
	 * @param playlistIndicies
	 * 	Each entry in the list associates to an entry in the dvrStores list. Can be null if dvrStores are provided
	 * 	used to query and align the store first entries.
	 * 
	 * @param dvrStores
	 * 	Each entry in the list associates to an entry in the playlistIndicies list.
	 * 
	 * @return
	 * An alignment object for the indicies and stores, or null if no stores are given.
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> playlistIndicies, List<IDvrStreamStore> dvrStores) 
	{
		if (CollectionUtils.isEmpty(dvrStores))
		{ return null ; }
		
		String id = this.determineId(dvrStores);
		IDvrMbrPlaylistAlignment alignment = null ;
		
		if (!this.alignmentsById.containsKey(id))
		{
			alignment = this.createPlaylistAlignment(appContext, id, playlistIndicies, dvrStores) ;
			this.alignmentsById.put(id, alignment) ;
			
			// Set up a listener on each store, to be notified 
			// if/when the store is destroyed.
			for (IDvrStreamStore x : dvrStores)
			{
				x.getDvrManager().addDvrStoreListener(new AlignmentStoreListener(id)) ;
			}
		}
		else
		{
			alignment = this.alignmentsById.get(id) ;
		}
		
		return alignment ;
	}
	


	/**
	 * Creates and resolves a new alignment for the stores.
	 * @param playlistIndicies
	 * @param dvrStores
	 * @return
	 * The created alignment
	 */
	private final IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext appContext, String id, List<Long> playlistIndicies, List<IDvrStreamStore> dvrStores)
	{
		IDvrMbrPlaylistAlignment alignment = null ;
		IDvrMbrAlignmentResolver resolver = null ;
		boolean useSimpleAlignment = false ;
		
		
		if (appContext != null)
		{
			useSimpleAlignment = appContext.getProperties().getPropertyBoolean(Base64.subSequence(-20 - 45, "") , useSimpleAlignment) ;
		}
		
		if (useSimpleAlignment)
		{
			DvrMbrSimplePlaylistAlignment x = new DvrMbrSimplePlaylistAlignment(playlistIndicies, dvrStores) ;		
			resolver = new DvrMbrSimpleAlignmentResolver(x) ;			
			alignment = x ;
		}
		else
		{
			DvrMbrPlaylistAlignment x = new DvrMbrPlaylistAlignment(playlistIndicies, dvrStores) ;		
			resolver = new DvrMbrAlignmentResolver(x) ;			
			alignment = x ;
		}		
		
		resolver.createAlignment() ;					
		return alignment ;
	}

	
	public String determineId(Collection<IDvrStreamStore> x)
	{
		TreeSet<String> ids = new TreeSet<String>() ;
		String id = "" ;
		
		for (IDvrStreamStore y : x)
		{
			ids.add(y.getContextStr());
		}
		
		for (String z : ids)
		{
			id += z + "" ;
		}
		
		return(id) ;
	}
	
	
	
	/**
	 * Listener to be notified if a Stream Store in an Alignment
	 * is destroyed. In this case, the alignment is dropped
	 *
	 */
	public class AlignmentStoreListener implements IDvrStoreListener
	{
		private String alignmentId ;
		
		public AlignmentStoreListener(String alignmentId)
		{
			this.alignmentId = alignmentId ;
		}

		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore store) 
		{			
			// remove ... can fail silently.
			synchronized (DvrMbrAlignmentManager.this)
			{
				IDvrMbrPlaylistAlignment r = DvrMbrAlignmentManager.this.alignmentsById.remove(this.alignmentId) ;
			}
		}

		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore store){}

		@Override
		public void dvrStreamStoreInit(IDvrStreamStore store){}

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager m, IDvrStreamStore store){}

		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean deleted){}
		
	}
}
