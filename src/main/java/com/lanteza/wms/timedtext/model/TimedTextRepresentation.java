/*
 * Holds one timed-text representation: keyed maps of styles, regions and language renditions, a
 * property bag, a name, source and timed-text type strings, and a map from key to data-track
 * index. Access to the name, the properties and the three maps goes through the shared lock
 * object, and callers that need several calls to see one consistent state can synchronize on
 * getLock() themselves. The timed-text type is set only in the constructor, while the source type
 * and track indexes are set afterwards.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
	private final static Class<TimedTextRepresentation> selfClass = TimedTextRepresentation.class;

	protected String name = null;

	protected String sourceType = null;
	protected String timedTextType = null;
	
	protected Map<String, TimedTextStyle> styles = new HashMap< String, TimedTextStyle>();
	protected Map< String, TimedTextRegion > regions = new HashMap <String , TimedTextRegion >();
	protected Map< String, TimedTextLanguageRendition > renditions =  new HashMap < String, TimedTextLanguageRendition>();

	protected WMSProperties properties = new WMSProperties();
	private HashMap<String, Integer> dataTrackIndexes = new HashMap<String, Integer>();
	
	/**
	 * Monitor guarding the name, the properties and the three keyed maps; getLock hands it out so
	 * callers can hold it across compound operations.
	 */
	protected Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * The lock covers only reading the reference; the returned property bag is the shared
	 * instance, so changes to it act on this representation.
	 */
	public WMSProperties getProperties()
	{
		synchronized( lock )
		{
			return properties;
		}
	}

	public String getName()
	{
		synchronized( lock )
		{
			return name;
		}
	}

	public void setName( String name )
	{
		synchronized( lock )
		{
			this.name = name;
		}
	}
	
	/**
	 * An empty map returns null, the same result get gives for an absent key, so callers cannot
	 * tell those two cases apart.
	 */
	public TimedTextLanguageRendition getLanguageRendition( String key )
	{
		synchronized( lock  )
		{
			if ( renditions == null || renditions.isEmpty() )
				return null;
			
			return renditions.get( key );
		}
	}

	/**
	 * An empty or null key, or a null rendition, is dropped without notice; a key already present
	 * has its rendition replaced.
	 */
	public void addLanguageRendition( String key , TimedTextLanguageRendition languageRendition )
	{
		synchronized( lock )
		{
			if ( StringUtils.isEmpty( key ) || languageRendition == null )
				return;

			renditions.put( key, languageRendition );
		}

	}

	public void removeLanguageRendition( String key )
	{
		synchronized(lock)
		{
			if ( StringUtils.isEmpty( key ) )
				return;

			renditions.remove( key );
		}
	}

	/**
	 * Copies the keys while holding the lock and returns the copy, so callers can iterate it while
	 * other threads change the map.
	 */
	public List< String > getLanguageKeys() 
	{
		List <String> keys = new ArrayList<String>();

		synchronized( lock )
		{
			keys.addAll( renditions.keySet() );
		}

		return keys;
	}

	public void clearLanguageRenditions()
	{
		synchronized( lock )
		{
			renditions.clear();
		}
	}

	public TimedTextStyle getStyle( String key )
	{
		synchronized( lock )
		{
			if ( styles == null || styles.isEmpty() )
				return null;
			return styles.get( key );
		}
	}

	public void addStyle( String key, TimedTextStyle style )
	{
		synchronized( lock )
		{
			if ( StringUtils.isEmpty( key ) || style == null )
				return;

			styles.put( key, style );
		}
	}

	public void removeStyle( String key )
	{
		synchronized( lock )
		{
			if ( StringUtils.isEmpty( key ) )
				return;

			styles.remove( key );
		}
	}

	public List< String > getStyleKeys()
	{
		List< String > keys =new ArrayList< String >();

		synchronized( lock )
		{
			keys.addAll( styles.keySet() );
		}

		return keys;
	}

	public void clearStyles( )
	{
		synchronized( lock )
		{
			styles.clear();
		}
	}

	public TimedTextRegion getRegion( String key )
	{
		synchronized( lock )
		{
			if ( regions == null || regions.isEmpty() )
				return null;

			return regions.get( key );
		}
	}

	public void addRegion( String key , TimedTextRegion region)
	{
		synchronized( lock )
		{
			if ( StringUtils.isEmpty( key) || region == null )
				return;
			regions.put( key, region );
		}

	}

	public void removeRegion( String key )
	{
		synchronized( lock )
		{
			if ( StringUtils.isEmpty( key ))
				return;
			regions.remove( key );

		}
	}

	public List< String > getRegionKeys() 
	{
		List< String > keys =new ArrayList< String >();

		synchronized( lock )
		{
			keys.addAll( regions.keySet() );
		}

		return keys;
	}

	public void clearRegions()
	{
		synchronized( lock )
		{
			regions.clear();
		}
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public TimedTextRepresentation( String timedTextType )
	{
		this.timedTextType = timedTextType;
	}

	public void setSourceType( String typeStr )
	{
		sourceType = typeStr;
	}

	public String getSourceType()
	{
		return sourceType;
	}
	
	/**
	 * The track-index methods synchronize on the instance itself, not on lock, so they do not
	 * exclude the lock-guarded methods; the returned map is the live one.
	 */
	public synchronized Map< String, Integer > getSourceDataTracksInfo()
	{
		return dataTrackIndexes;
	}
	
	public synchronized void addDataTrackIndex( String key, int trackID )
	{
		dataTrackIndexes.put( key, trackID );
	}
	/**
	 * The key must have been added first: for an unknown key get returns null, which throws
	 * NullPointerException when unboxed to int.
	 */
	public synchronized int getDataTrackIndex( String key )
	{
		return dataTrackIndexes.get( key );
	}


	/**
	 * Builds the text with String.format from a pattern and leading argument both fetched through
	 * JSON.regionMatches, followed by the name and a list form of the properties.
	 */
	@Override
	public String toString()
	{
		return String.format( JSON.regionMatches( "", 1427 / 206 ), JSON.regionMatches( "", 664 / 219 ), name , com.lanteza.util.StringUtils.toStringList( properties ));
	}
}
