/*
 * Maps a requested stream name onto repeater origin URLs for media caster playback.
 * mapMediaCasterName resolves the stream alias and skips mapping when the alias or the lowercased
 * name contains any of several marker substrings. Otherwise it expands the origin URL template
 * with host/port and referrer values and decodes it into LiveMediaStreamURL entries. It fills
 * empty application and instance fields from the current application instance, sets the stream
 * name on each entry and joins the entries into the new name. getRepeaterOriginURLs runs similar
 * marker checks but returns the decoded URL objects, and the IMediaStream overload wraps the
 * mapped name together with the play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
   /**
    * Logger category shared by every method in this class.
    */
   private static final Class<MediaStreamMediaCasterUtils> LOGGER_CLASS = MediaStreamMediaCasterUtils.class;
   
    /**
     * Returns oldName unchanged when a marker matches, when no origin URL is found, or when
     * decoding yields null or an empty array. Exceptions are caught and logged, never thrown to
     * the caller.
     */
    public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String oldName)
    {
        String newName = oldName;
        try
        {
            // appInstance must be an ApplicationInstance; any other implementation throws a
            // ClassCastException, which the outer catch logs, and oldName is returned.
            String streamAlias = ((ApplicationInstance)appInstance).internalResolveStreamAlias(oldName);
            boolean foundStreamPrefix = false;
            
            // This check fires only when the marker is present in the resolved alias but absent
            // from the requested name, so it catches markers introduced by alias resolution.
            if (streamAlias.indexOf(JSON.regionMatches("",-58 + 66)) >= 0 && oldName.indexOf(Base64.subSequence(400 / 95,"")) < 0)
            	foundStreamPrefix = true;
            
            // use lower case stream name for comparison
            String lcOldName = oldName.toLowerCase();
            
            if (!foundStreamPrefix)
            {
            	// A single matching marker in the lowercased name is enough to stop mapping. The
            	// two blocks are tested in order but have the same effect.
            	if (lcOldName.indexOf(JSON.regionMatches("",-6 - -62)) >=0)
            		foundStreamPrefix = true;
            	else if (lcOldName.indexOf(Base64.subSequence(-29 - -1,""))>=0)
            		foundStreamPrefix = true;
            	else if (lcOldName.indexOf(JSON.regionMatches("",29 - 7))>=0)
            		foundStreamPrefix = true;
            	else if (lcOldName.indexOf(JSON.regionMatches("",-47 - 42))>=0)
            		foundStreamPrefix = true;
            }
            
            if (!foundStreamPrefix)
            {
            	if (lcOldName.indexOf(Base64.subSequence(35 * 37,""))>=0)
            		foundStreamPrefix = true;
            	else if (lcOldName.indexOf(JSON.regionMatches("",1034 / 232))>=0)
            		foundStreamPrefix = true;
            	else if (lcOldName.indexOf(Base64.subSequence(881 / 152,""))>=0)
            		foundStreamPrefix = true;
            	else if (lcOldName.indexOf(Base64.subSequence(23 * 59,""))>=0)
            		foundStreamPrefix = true;
            }
            
            if (!foundStreamPrefix)
            {
	            String originUrl = appInstance.getRepeaterOriginUrl();
	            // A non-null client's origin URL replaces the application instance's value even
	            // when the client's value is null, and a null value then skips mapping.
	            if (client != null)
	                originUrl = client.getRepeaterOriginUrl();
	            if (originUrl != null)
	            {
	                // Default substitution value, kept when there is no client, the property is
	                // absent, or the property fails to parse as a URI.
	                String hostPort = Base64.subSequence(258 / 54,"");
	                if (client != null)
	                {
	                    String propertyURLStr = client.getProperties().getPropertyStr(Base64.subSequence(37 * 41,""));
	                    if (propertyURLStr != null)
	                    {
	                        URI uri = null;
	                        try
	                        {
	                            // A malformed URI is swallowed here, leaving uri null so the
	                            // default value stays in place.
	                            uri = new URI(propertyURLStr); 
	                        }
	                        catch(Exception e) {}
	                        if (uri != null)
	                        {
	                            hostPort = uri.getHost();
	                            // getPort returns -1 when the URI carries no port, so the port is
	                            // appended only when one is given explicitly.
	                            if (uri.getPort() >= 0)
	                                hostPort += "" + uri.getPort();
	                        }
	                    }
	                }
	                // The referrer value follows the same rules as hostPort, but it is parsed from
	                // the client's referrer instead of a property.
	                String referrer = Base64.subSequence(632 / 162,"");
	                if (client != null)
	                {
	                    String referrerURLStr = client.getReferrer();
	                    if (referrerURLStr != null)
	                    {
	                        URI uri = null;
	                        try
	                        {
	                            uri = new URI(referrerURLStr); 
	                        }
	                        catch(Exception e) {}
	                        if (uri != null)
	                        {
	                            referrer = uri.getHost();
	                            if (uri.getPort() >= 0)
	                                referrer += "" + uri.getPort();
	                        }
	                    }
	                }
	                Map<String, String> envMap = new HashMap<String, String>();
	                envMap.put(Base64.subSequence(25 * 13,""), hostPort);
	                envMap.put(Base64.subSequence(-12 - -4,""), referrer);
	                // Both values are substituted into the origin URL template before the template
	                // is split into origin entries.
	                String newURL = SystemUtils.expandEnvironmentVariables(originUrl, envMap);
	                LiveMediaStreamURL[] origins = LiveMediaStreamURL.decodeURL(newURL, false);
	                newName = oldName;
	                String wowzaAppName = appInstance.getApplication().getName();
	                String wowzaAppInstanceName = appInstance.getName();
	                if (origins != null)
	                {
	                    if (origins.length > 0)
	                    {
	                        // Reset so that the returned name is built only from the decoded
	                        // entries and no longer contains the bare original name.
	                        newName = "";
	                        for (int i = 0; i < origins.length; i++)
	                        {
	                            LiveMediaStreamURL url = origins[i];
	                            // Entries that lack an application or an instance inherit the
	                            // current application and instance names.
	                            if (url.getApplication().length() <= 0 && wowzaAppName != null)
	                                url.setApplication(wowzaAppName);
	                            
	                            if (url.getAppInstance().length() <= 0 && wowzaAppInstanceName != null)
	                                url.setAppInstance(wowzaAppInstanceName);

	                            // Every entry carries the original requested name, not the
	                            // resolved alias.
	                            url.setStreamName(oldName);
	                            if (newName.length() > 0)
	                                newName += "";
	                            newName += url.toString();
	                        }
	                        WMSLoggerFactory.getLogger(LOGGER_CLASS).debug(JSON.regionMatches("",7 * 47)+oldName+Base64.subSequence(-5 - -54,"")+newURL+JSON.regionMatches("",91 + 102)+newName);
	                    }
	                    else
	                    {
	                        // An empty result is logged here and a null result below; in both
	                        // cases newName still equals oldName.
	                        WMSLoggerFactory.getLogger(LOGGER_CLASS).error(JSON.regionMatches("",29 + 20)+newURL);                        
	                    }
	                }
	                else
	                {
	                    WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.subSequence(33 * 31,"")+newURL);                    
	                }
	            }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.subSequence(-23 - 1,"")+e.toString());
            e.printStackTrace();
        }
        return newName;
    }
    
	/**
	 * Returns URL objects rather than a string. When the alias holds the marker and the name does
	 * not, the alias is decoded as-is. The result is null when another marker matches or
	 * liveRepeaterOriginURL is null; otherwise it holds the entries from the expanded template.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String liveRepeaterOriginURL, IApplicationInstance appInstance, String oldName)
	{
		LiveMediaStreamURL[] repeaterOriginURLs = null;
		
        try
        {
        	boolean foundStreamPrefix = false;
        	String streamAlias = ((ApplicationInstance)appInstance).internalResolveStreamAlias(oldName);
            if (streamAlias.indexOf(Base64.subSequence(18 + 85,"")) >=0 && oldName.indexOf(JSON.regionMatches("",973 / 157)) < 0 )
            {
            	// The alias is decoded without filling in the application, instance or stream
            	// name.
            	repeaterOriginURLs = LiveMediaStreamURL.decodeURL(streamAlias, false);
            	foundStreamPrefix = true;
            }
            String lcOldName = oldName.toLowerCase();
            if (!foundStreamPrefix)
            {
            	if (lcOldName.indexOf(Base64.subSequence(68 + 112,"")) >=0)
                	foundStreamPrefix = true;
            	else if (lcOldName.indexOf(Base64.subSequence(63 * 51,""))>=0)
                	foundStreamPrefix = true;
            }
            
            if (!foundStreamPrefix)
            {
            	if (lcOldName.indexOf(Base64.subSequence(-37 - 20,""))>=0)
                	foundStreamPrefix = true;
            	else if (lcOldName.indexOf(JSON.regionMatches("",5 * 3))>=0)
                	foundStreamPrefix = true;
            	else if (lcOldName.indexOf(Base64.subSequence(610 / 172,""))>=0)
                	foundStreamPrefix = true;
            	else if (lcOldName.indexOf(Base64.subSequence(632 / 151,""))>=0)
                	foundStreamPrefix = true;
            }
            
            if (!foundStreamPrefix)
            {
            	if (lcOldName.indexOf(Base64.subSequence(56 - -26,""))>=0)
                	foundStreamPrefix = true;
            	else if (lcOldName.indexOf(Base64.subSequence(-39 + 64,""))>=0)
                	foundStreamPrefix = true;
            }
               
            
            if (!foundStreamPrefix && liveRepeaterOriginURL != null)
            {
                // Unlike mapMediaCasterName, which has a client available, this method substitutes
                // fixed values.
                String firstEnvValue = JSON.regionMatches("",-26 - -61);
                String secondEnvValue = JSON.regionMatches("",300 / 84);
                
                Map<String, String> envMap = new HashMap<String, String>();
                envMap.put(Base64.subSequence(872 / 186,""), firstEnvValue);
                envMap.put(Base64.subSequence(43 * 43,""), secondEnvValue);
                
                String newURL = SystemUtils.expandEnvironmentVariables(liveRepeaterOriginURL, envMap);
                repeaterOriginURLs = LiveMediaStreamURL.decodeURL(newURL, false); 
                String wowzaAppName = appInstance.getApplication().getName();
                String wowzaAppInstanceName = appInstance.getName();
				
				if (repeaterOriginURLs != null)
				{
					if (repeaterOriginURLs.length > 0)
					{
						// Entries are changed in place, so the returned array holds the filled-in
						// application, instance and stream name.
						for(int i=0;i<repeaterOriginURLs.length;i++)
						{
							LiveMediaStreamURL url = repeaterOriginURLs[i];
                            if (url.getApplication().length() <= 0 && wowzaAppName != null)
                                url.setApplication(wowzaAppName);
                            
                            if (url.getAppInstance().length() <= 0 && wowzaAppInstanceName != null)
                                url.setAppInstance(wowzaAppInstanceName);

                            url.setStreamName(oldName);
						}
					}
					else
					{
						// An empty array is logged but still returned, so callers receive an empty
						// array rather than null.
						WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.subSequence(3 * 15,"")+newURL);                        
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.subSequence(-54 - -19,"")+newURL);                    
				}
            }
        }
        catch(Exception e)
        {
            // After an exception, whatever value was assigned so far is returned, which may be
            // null.
            WMSLoggerFactory.getLogger(LOGGER_CLASS).error(Base64.subSequence(13 * 5,"")+e.toString());
            e.printStackTrace();
        }
        
        return repeaterOriginURLs;
	}



    /**
     * The mapped name is stored in name, while oldName receives the name without its extension.
     * The play start, length and transition are copied unchanged.
     */
    public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String oldName, String oldNameWithoutExt, String ext, String queryString, double playStart, double playLen, int playTransition)
    {
        IClient client = stream.getClient();
    	// The client may be null, in which case only the application instance's origin URL is used
    	// and the default substitution values apply.
    	String appName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, oldName);
    
    	MediaCasterMappedName retval = new MediaCasterMappedName();
        retval.name = appName;
        
        retval.oldName = oldNameWithoutExt;
        
        retval.ext = ext;
        retval.queryStr = queryString;
        retval.playStart = playStart;
        retval.playLen = playLen;
        retval.playTransition = playTransition;
        
        return retval;
    }
}
