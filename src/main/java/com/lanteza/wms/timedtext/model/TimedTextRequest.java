/*
 * Carries what a timed-text request asks for: the query parameter names for caption language and
 * filename, their values, and the list of requested language IDs. parseTimedTextLanguageIDs turns
 * a raw language string into such a list, which can then be stored with setLanguageIDs.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	private final static Class<TimedTextRequest> selfClass = TimedTextRequest.class;

	private final static Object toStringPrefix = Base64.subSequence( 11 + 48, "" );
	
	protected List<String> languageIDs = new ArrayList<String> ();
	
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;

	protected String filenameQueryParameter = "";
	protected String filename = null;

	public TimedTextRequest( )
	{
	}

	public String getLanguageUrlRequestName()
	{

		return captionLanguageQueryParameter;
	}

	public void setLanguageURLRequestName( String name )
	{
		captionLanguageQueryParameter = name;
	}

	public String getLanguageRequestStr()
	{
		
		return captionLanguageStr;
	}

	public void setLanguageRequestStr( String lang )
	{
		captionLanguageStr = lang;
	}

	public void setFilenameQueryParam( String queryParam ) 
	{
		filenameQueryParameter = queryParam;
	}

	public String getFilenameQueryParameter()
	{
		return filenameQueryParameter;
	}

	public void setFilename( String name )
	{
		filename = name;
	}

	public String getFilename()
	{
		return filename;
	}

	public List<String> getLanguageIDs()
	{
		return languageIDs;
	}
	
	
	/**
	 * A null list is ignored and the current one kept; otherwise the given list itself is stored,
	 * not a copy, and getLanguageIDs hands back that same list.
	 */
	public void setLanguageIDs( List< String > ids )
	{
		if ( ids != null )
			languageIDs = ids;
	}

	/**
	 * Null, empty or blank input returns an empty list, so "   " yields [].
	 */
	public static List<String> parseTimedTextLanguageIDs( String languageIDsStr )
	{
			List<String> ids = new ArrayList<String>();
			try
			{
				if ( StringUtils.isEmpty( languageIDsStr ) || StringUtils.isBlank( languageIDsStr ))
					return ids;

				// Removes only space characters; the second check catches input this leaves empty,
				// or input made only of other whitespace such as tabs.
				languageIDsStr = languageIDsStr.replaceAll( " ", "" );
				
				if ( StringUtils.isEmpty( languageIDsStr ) || StringUtils.isBlank( languageIDsStr ) )
					return ids;
				
				// String.split drops trailing empty entries, but empty entries between delimiters
				// stay in the list.
				String [] langIDs = languageIDsStr.split( Base64.subSequence( 195 / 33, "" ) );
				
				for ( String langID : langIDs )
				{
					// a special marker entry is replaced by the default locale's language
					if ( Base64.subSequence( -34 - -6, "" ).equals( langID ))
						langID = Locale.getDefault().getISO3Language();
					
					ids.add( langID );
				}
			}
			catch( Exception e )
			{ 
				
			}
		// Any exception is swallowed, so the list may hold only the IDs added before the failure.
		return ids;
	}
	
	@Override
	public String toString()
	{
		return String.format( JSON.regionMatches( "", 11 * 61 ), toStringPrefix, languageIDs);
	}

}
