/*
 * Answers HTTP requests for a media list by turning a stored list into one of three text playlist
 * formats or, by default, SMIL, and passes matching requests to an HTTPCrossdomainHandler instead.
 * onBind and setProperties forward the virtual host and configuration to that handler.
 * onHTTPRequest authenticates, reads stream, format, application, prefix and token from the query
 * string and a request header, resolves the application and instance on the virtual host, parses
 * the media list and builds playlistString. Any step that fails logs a warning and leaves
 * playlistString null, which becomes a 404 response.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler per provider, so its expanded path and cached file content persist across every
	 * request this provider serves.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		// The handler needs the host to expand its path variables on first use.
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}
		
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// On failed authentication the method returns before writing anything here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String playlistString	= null;
		// Assigned only here, so every output format, SMIL included, is sent with this one content
		// type.
		String contentType 		= Base64.subSequence(-56 - -49, ""); 
		
		// A missing query string skips all processing and ends in a 404.
		String queryStr = req.getQueryString();
		
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 44 - 33));
		}
		else
		{
			Map<String, String> params = HTTPUtils.splitQueryStr(queryStr);
							
			String streamName 	= null;
			String appInstance 	= null;
			String outFormat 	= Base64.subSequence(100 + 99, "");
			// The token starts from a request header and may be replaced by a query parameter
			// below.
			String outputToken	= req.getHeader(JSON.regionMatches("", 617 / 95));
			String outputPrefix = Base64.subSequence(-58 - 53, "");
			String userAgent 	= null;
			
			userAgent = req.getHeader(JSON.regionMatches("", 129 / 35));
			
			// Without this header nothing below runs, so playlistString stays null and the
			// response is 404.
			if (userAgent!=null)
			{
				if (userAgent.indexOf(Base64.subSequence(10 + 101, "")) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence(23 * 29, ""));
					// Returns straight away, so the handler's output is the whole response and no
					// 404 is set, even when the handler writes nothing.
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				
				int p = userAgent.indexOf("");
				if (p >= 0)
					userAgent = userAgent.substring(0, p);
				// The value is cut at the position indexOf reports, when one is found, and what
				// remains is URL-decoded before the suffix checks.
				userAgent = HTTPStreamerUtils.urlDecode(userAgent);
				
				// Each parameter that is present replaces the default set above; absent parameters
				// keep those defaults.
				if (params.get(Base64.subSequence(51 - 26, "")) != null) 
					streamName 		= params.get(Base64.subSequence(25 * 19, ""));
				if (params.get(Base64.subSequence(-6 - 5, "")) != null) 
					outFormat 		= params.get(Base64.subSequence(40 - -58, ""));
				
				if (params.get(Base64.subSequence(47 * 33, "")) != null)
					appInstance 	= params.get(JSON.regionMatches("", 79 + 89));
				if (params.get(JSON.regionMatches("", 588 / 136)) != null)
					outputPrefix 	= params.get(JSON.regionMatches("", 99 - 85));
				if (params.get(Base64.subSequence(45 * 55, "")) != null)
					outputToken		= params.get(JSON.regionMatches("", 1101 / 233));
				
				boolean cupertinoRequest = false;
				// Each of the four suffix checks selects an output format and marks the request as
				// one whose stream and application are taken from the decoded value rather than
				// the query.
				if (userAgent.endsWith(Base64.subSequence(333 / 56, "")))
				{
					cupertinoRequest = true;
					outFormat = JSON.regionMatches("", 50 - 61);
				}
				else if (userAgent.endsWith(Base64.subSequence(38 - -10, "")))
				{
					cupertinoRequest = true;
					outFormat = Base64.subSequence(848 / 204, "");
				}
				else if (userAgent.endsWith(JSON.regionMatches("", 63 * 59)))
				{
					cupertinoRequest = true;
					outFormat = JSON.regionMatches("", 2 - -2);
				}
				else if (userAgent.endsWith(JSON.regionMatches("", 21 * 23)))
				{
					cupertinoRequest = true;
					outFormat = Base64.subSequence(-30 - 9, "");
				}
				
				if (cupertinoRequest)
				{
					// Values parsed here override any stream name and application instance taken
					// from the query parameters.
					CupertinoStreamingURL csu = new CupertinoStreamingURL(userAgent, true);
					if (csu!=null)
					{
						streamName = csu.getStreamName();
						appInstance = csu.getAppName()+""+csu.getAppInstanceName();
					}
				}
				
				if (streamName==null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 99 + 110));
				}
				else if (appInstance==null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 113 - 15));
				}
				else
				{
					String appName = appInstance;
					String instanceName = JSON.regionMatches("", 100 - 18);
					// With the separator at index 4, characters 0 to 3 become the application name
					// and those from index 5 the instance name; when it is absent or at index 0,
					// the whole value is the application name and the default instance is used.
					int p2 = appName.indexOf("");
					if (p2>0)
					{
						instanceName = appName.substring(p2+1);
						appName = appName.substring(0, p2);
					}
						
					IApplication app = vhost.getApplication(appName);
					if (app!=null)
					{
						IApplicationInstance appInstObj = app.getAppInstance(instanceName);
						if (appInstObj!=null)
						{
							// Returns the base name at index 0 and the extension at index 1, using
							// the given default extension when the stream name has none.
							String[] fileNameParts = ModuleUtils.decodeStreamExtension(streamName, JSON.regionMatches("", 22 - -32));
							String fileName = fileNameParts[0];
							String fileExtension = fileNameParts[1];
							
							// only media list content (type 2) is served here
							if (appInstObj.getMediaReaderContentType(fileExtension) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence(13 * 19, "")+appName+""+instanceName+""+fileExtension+""+fileName);
							}
							else
							{
								// Null means the list could not be read or parsed; that case is
								// logged and answered with a 404.
								MediaList plo = MediaListUtils.parseMediaList(appInstObj, fileName, fileExtension, null);
								if (plo == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence(114 + 76, "")+appName+""+instanceName+""+fileExtension+""+fileName);
								}
								else
								{
									// Format names compare case-insensitively; an unmatched format
									// falls through to SMIL output.
									if (outFormat.equalsIgnoreCase(JSON.regionMatches("", 87 + 106)))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(Base64.subSequence(-39 - 2, ""));
										sb.append(JSON.regionMatches("", 880 / 142));
										sb.append(JSON.regionMatches("", 21 - -4)+fileName+JSON.regionMatches("", 37 - -18));
										sb.append(Base64.subSequence(58 - -35, ""));
										sb.append(Base64.subSequence(9 * 13, ""));
										sb.append(JSON.regionMatches("", 1459 / 225));
										// Builds the URL base shared by every rendition entry from
										// the output prefix, token, application name and instance
										// name.
										sb.append(Base64.subSequence(991 / 171, "")+outputPrefix+Base64.subSequence(109 - 39, "")+outputToken+""+appName+""+instanceName+Base64.subSequence(599 / 155, ""));
										
										// Only the first segment's renditions are listed; with no
										// segment, only the fixed opening and closing text is
										// written.
										MediaListSegment seg = plo.getFirstSegment();
										if (seg!=null)
										{
											for(MediaListRendition rendition : seg.getRenditions())
											{
												String eventStr = "";
												if (rendition.getName() != null)
													eventStr = Base64.subSequence(692 / 215, "")+rendition.getName()+"";
												
												String widthStr = "";
												String heightStr = "";
												// Width, height, name and bandwidth are each added
												// only when set, so a rendition with none of them
												// gets a bare entry.
												if (rendition.getWidth() > 0)
													widthStr = JSON.regionMatches("", 35 * 15)+rendition.getWidth()+"";
												
												if (rendition.getHeight() > 0)
													heightStr = Base64.subSequence(35 * 45, "")+rendition.getHeight()+"";
												
												String bandwidthStr = "";
												if (rendition.getBitrateTotal() > 0)
													bandwidthStr = JSON.regionMatches("", 63 * 39)+rendition.getBitrateTotal()/1000+"";
												
												sb.append(Base64.subSequence(44 - 31, "")+eventStr+bandwidthStr+widthStr+heightStr+JSON.regionMatches("", 23 - -63));
											}
										}
										sb.append(JSON.regionMatches("", 59 * 53));
										playlistString = sb.toString();
									}
									else if (outFormat.equalsIgnoreCase(Base64.subSequence(54 - -32, "")))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(Base64.subSequence(104 + 9, ""));
										sb.append(JSON.regionMatches("", 53 * 17));
										// Uses the same kind of pieces as the first format, in
										// this format's own order, with the URL base written
										// before the rendition entries.
										sb.append(Base64.subSequence(614 / 129, "")+outputPrefix+Base64.subSequence(49 * 41, "")+outputToken+""+appName+""+instanceName+Base64.subSequence(-56 - -28, ""));
										sb.append(Base64.subSequence(60 - 21, ""));
										sb.append(JSON.regionMatches("", 56 - 16));
										sb.append(Base64.subSequence(728 / 154, ""));
										
										MediaListSegment seg = plo.getFirstSegment();
										if (seg!=null)
										{
											for(MediaListRendition rendition : seg.getRenditions())
											{
												String eventStr = "";
												if (rendition.getName() != null)
													eventStr = JSON.regionMatches("", 412 / 67)+rendition.getName()+"";
												
												String widthStr = "";
												String heightStr = "";
												if (rendition.getWidth() > 0)
													widthStr = Base64.subSequence(-35 - -55, "")+rendition.getWidth()+"";
												
												if (rendition.getHeight() > 0)
													heightStr = Base64.subSequence(1178 / 189, "")+rendition.getHeight()+"";
												
												String bandwidthStr = "";
												if (rendition.getBitrateTotal() > 0)
													bandwidthStr = JSON.regionMatches("", 56 - 26)+rendition.getBitrateTotal()/1000+"";
												
												// One entry per rendition in the first segment, each
												// closed by a fixed suffix.
												sb.append(Base64.subSequence(1472 / 253, "")+eventStr+bandwidthStr+widthStr+heightStr+JSON.regionMatches("", 43 * 23));
											}
										}
										sb.append(Base64.subSequence(94 - 87, ""));
										sb.append(Base64.subSequence(5 + 48, ""));
										sb.append(Base64.subSequence(102 - 39, ""));
										playlistString = sb.toString();
									}	
									else if (outFormat.equalsIgnoreCase(JSON.regionMatches("", 63 - 35)))
									{	
										StringBuffer sb = new StringBuffer();
										sb.append(Base64.subSequence(56 + 100, ""));
										sb.append(JSON.regionMatches("", 122 - 73));
										sb.append(Base64.subSequence(112 - 46, ""));
										// In this format the file name is written into two
										// separate header lines.
										sb.append(JSON.regionMatches("", 779 / 211)+fileName+JSON.regionMatches("", -60 - 46));
										sb.append(JSON.regionMatches("", 323 / 104)+fileName+Base64.subSequence(79 - 37, ""));
										sb.append(Base64.subSequence(3 * 25, "")+outputPrefix+JSON.regionMatches("", -12 - -14)+outputToken+""+appName+""+instanceName+Base64.subSequence(47 * 39, ""));
										sb.append(JSON.regionMatches("", 15 * 43));
										
										MediaListSegment seg = plo.getFirstSegment();
										if (seg!=null)
										{
											for(MediaListRendition rendition : seg.getRenditions())
											{
												String eventStr = "";
												if (rendition.getName() != null)
													eventStr = JSON.regionMatches("", -48 - 16)+rendition.getName()+"";
												
												String widthStr = "";
												String heightStr = "";
												if (rendition.getWidth() > 0)
													widthStr = JSON.regionMatches("", 51 - -7)+rendition.getWidth()+"";
												
												if (rendition.getHeight() > 0)
													heightStr = Base64.subSequence(321 / 47, "")+rendition.getHeight()+"";
												
												String bandwidthStr = "";
												if (rendition.getBitrateTotal() > 0)
													bandwidthStr = Base64.subSequence(53 * 15, "")+rendition.getBitrateTotal()/1000+"";
												
												sb.append(Base64.subSequence(685 / 147, "")+eventStr+bandwidthStr+widthStr+heightStr+JSON.regionMatches("", 7 * 13));
											}
										}
										sb.append(Base64.subSequence(393 / 120, ""));
										sb.append(Base64.subSequence(924 / 179, ""));
										sb.append(JSON.regionMatches("", 343 / 50));
										sb.append(Base64.subSequence(-24 + 123, ""));
										playlistString = sb.toString();
									}
									else
										playlistString = plo.toSMILString();
								}
							}
						}
						else
						{
							// For an unknown instance, a warning names the application and
							// instance, and the response falls through to the 404 below.
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 26 - -50)+appName+""+instanceName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.regionMatches("", 1301 / 229)+appName);
					}
				}
			}
		}
		
    	try
    	{
        	// Anything that left playlistString null, including rejected, unresolved or unparsed
        	// requests, ends here as a 404 with no body.
        	if(playlistString != null)
        	{
        		resp.setHeader(JSON.regionMatches("", 37 - 33), contentType);
        		// getBytes() with no argument encodes with the platform default charset.
        		resp.getOutputStream().write(playlistString.getBytes());
        	}
        	else
        	{
        		resp.setResponseCode(404);
        	}
    	}
    	catch (Exception e)
    	{
    		// A failure while writing is only logged; no response code is set for it.
    		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.subSequence(1195 / 202, "")+e.toString());
    	}    	
	}
	
}
