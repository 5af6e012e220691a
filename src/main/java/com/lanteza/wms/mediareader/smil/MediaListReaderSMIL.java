/*
 * Loads a SMIL-style XML media list through a random-access reader and turns it into a MediaList
 * with one segment of renditions. init creates the reader from the configured reader class and
 * builds the context string used in log messages, and setProperties can override the reader class
 * and the size limit. open closes any open reader, reopens it and calls readMediaList under the
 * inherited lock. readMediaList reads the whole file into memory, parses it with DOM and XPath,
 * and builds one rendition per qualifying element. getMediaList then returns the list, which is
 * reset on every read.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	private static final Class<MediaListReaderSMIL> CLASS = MediaListReaderSMIL.class;
	public static final long MAXFILELENGTH = 1048576;
			
	/**
	 * Reused across reads: readMediaList calls reset on it rather than replacing it, so callers
	 * holding this reference see each new result.
	 */
	protected MediaList mediaList = new MediaList();
    protected IRandomAccessReader fileStream = null;
    /**
     * Only readers created by a later init call use a value that setProperties sets here, because
     * init reads this field when it creates fileStream.
     */
    protected String randomAccessReaderClass = Base64.subSequence(-42 + 47, "");
    /**
     * Makes open log a failure only once until the next successful open, so a file that stays
     * missing does not flood the log.
     */
    protected boolean errorReported = false;
    /**
     * Upper bound in bytes on the file size that readMediaList will load; the default 1048576 is
     * 1024 × 1024.
     */
    protected long maxFileLength = MAXFILELENGTH;
    protected String contextStr = "";

    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension, IHTTPStreamerSession httpSession)
    {
        super.init(appInstance, stream, basePath, mediaName, mediaExtension, httpSession);
        fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
        // contextStr is only put into log messages to say which application and extension a
        // warning belongs to.
        contextStr = appInstance.getContextStr()+""+mediaExtension;
        mediaList.setName(mediaExtension);
    }

    public void open(String baseKey, String serviceName)
    {
    	synchronized(lock)
    	{
    		// Reopening closes the current reader first, so each open call reads the file from a
    		// fresh reader.
    		if (fileStream.isOpen())
    			close();
    		
    		boolean isOpen = false;
    		try
    		{
    			fileStream.open();
    			errorReported = false;
    			isOpen = true;
    		}
    		catch (Exception e)
    		{
    			if (!errorReported)
    				WMSLoggerFactory.getLogger(CLASS).log(Level.WARN, Base64.subSequence(55 * 45, "")+e.toString(), null, Base64.subSequence(274 / 82, ""), "", 404, mediaName);
    			errorReported = true;
    		}

    		// The list is read only after a successful open; if open failed, mediaList keeps
    		// whatever it held before.
    		if (isOpen && fileStream != null)
    			readMediaList();
    	}
    }

    public void close()
    {
    	synchronized(lock)
    	{
	        try
	        {
	        	if (fileStream != null)
	        		fileStream.close();
	        }
	        catch (Exception e)
	        {
	        	// A failed close is only logged and not rethrown, so callers of close never see
	        	// the exception.
	        	WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(23 - 47, "")+contextStr+Base64.subSequence(62 - 37, "")+e.toString());
	        }    		
    	}
    }

    public boolean isOpen()
    {
    	if (fileStream != null)
    		return fileStream.isOpen();
    	return false;
    }

    public void setProperties(WMSProperties properties)
    {
    	// Each lookup falls back to the current value, so a missing property leaves the earlier
    	// setting in place.
    	randomAccessReaderClass = properties.getPropertyStr(Base64.subSequence(118 + 20, ""), randomAccessReaderClass);
    	maxFileLength = properties.getPropertyLong(Base64.subSequence(410 / 65, ""), maxFileLength);
    }
    
    public String getPath()
    {
    	return fileStream.getPath();
    }
    
    public MediaList getMediaList()
    {
    	return mediaList;
    }
    
    protected String getAttributeCheckEmpty(Element e, String name)
    {
    	// DOM getAttribute returns an empty string for a missing attribute, so this step makes
    	// both absent and empty attributes come back as null.
    	String value = e.getAttribute(name);
    	if (value != null && value.length() <= 0)
    		value = null;
    	return value;
    }
    
    protected Map<String, String> getSMILParams(XPath xpath, Node element)
    {
    	Map<String, String> params = new HashMap<String, String>();
    	
		// get parameters embedded in this element
    	try
    	{
			// Each element the expression matches yields a name and a value attribute, and a pair
			// is kept only when both are non-empty.
			XPathExpression expr = xpath.compile(JSON.regionMatches("", 663 / 188));
			NodeList nodeList = (NodeList) expr.evaluate(element, XPathConstants.NODESET);
			for(int i=0;i<nodeList.getLength();i++)
			{
				Element el = (Element)nodeList.item(i);
				String name = getAttributeCheckEmpty(el, Base64.subSequence(58 - -61, ""));
				String value = getAttributeCheckEmpty(el, JSON.regionMatches("", 181 / 55));
				
				if (name != null && value != null)
					params.put(name.toLowerCase(), value);
			}
		}
		catch (Exception e) 
		{
		}
    	
    	return params;
    }

    // parses and returns the elapsed time in ms
    protected long parseClockValue(String clock)
    {
    	long timeMS = 0;
    	if (clock != null)
    	{
    		clock = clock.trim();
    		// The suffix form drops the last character and reads the rest as seconds; a number
    		// that does not parse counts as 0, and the result is rounded to milliseconds.
    		if (clock.toLowerCase().endsWith(""))
    		{
    			int i = clock.length() - 1;
    			clock = clock.substring(0, i);
    			double ms = 0;
    			try
    			{
    				ms = Double.parseDouble(clock);
    			}
    			catch (Exception e) {}
    			timeMS = Math.round(ms*1000.0D);
    		}
    		else if (clock.indexOf("") >= 0)
    		{
    			// Each part that does not parse counts as 0. Worked example: two parts 1 and 30
    			// give 30 + 1 × 60 = 90 seconds, which is 90000 ms.
    			String[] clockParts = clock.trim().split("");
    			double time = 0.0D;
    			int i = clockParts.length-1;
    			// parts are read from the right: seconds, minutes, hours
    			while (i >= 0)
    			{
    				double part = 0.0D;
    				try
    				{
    					part = Double.parseDouble(clockParts[i].trim());
    				}
    				catch (Exception e) {}
    				time += part;
    				if (--i < 0)
    					break;
    				
    				part = 0.0D;
    				try
    				{
    					part = Double.parseDouble(clockParts[i].trim());
    				}
    				catch (Exception e) {}
    				time += part * 60.0D;
    				if (--i < 0)
    					break;
    				
    				part = 0.0D;
    				try
    				{
    					part = Double.parseDouble(clockParts[i].trim());
    				}
    				catch (Exception e) {}
    				time += part * 60.0D * 60.0D;
    			}
    			timeMS = Math.round(time*1000.0D);
    		}
    		else
    		{
    			// A plain number is taken as seconds, so 2.5 gives Math.round(2500.0) = 2500 ms.
    			double ms = 0;
    			try
    			{
    				ms = Double.parseDouble(clock);
    			}
    			catch (Exception e) {}
    			timeMS = Math.round(ms*1000.0D);
    		}
    	}
    	return timeMS;
    }
    
    private final String getAttributeNonEmpty(Element element, String name)
    {
		String attrValue = element.getAttribute(name);
		if (attrValue != null && attrValue.length() <= 0)
			attrValue =null;
		return attrValue;
    }
    
    protected void readMediaList()
    {
    	try
    	{
    		// The list is cleared before any check, so a file that is too large or only partly
    		// read leaves an empty list rather than stale renditions.
    		mediaList.reset();
    		
    		long length = fileStream.length();
    		if (length > maxFileLength)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 39 * 13)+contextStr+Base64.subSequence(41 * 5, "")+length+""+maxFileLength);
    			return;
    		}
    		
    		// The buffer is sized from the length checked above, so it holds the whole file at or
    		// below maxFileLength.
    		byte[] data = new byte[(int)fileStream.length()];
    		
    		int result = fileStream.read(data, 0, data.length);
    		// A short read leaves the list empty instead of parsing a truncated document.
    		if (result != data.length)
    		{
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(119 - 18, "")+contextStr+JSON.regionMatches("", 666 / 121)+result+Base64.subSequence(41 - -19, "")+data.length);
    			return;
    		}

    		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
    		DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		// External general and parameter entities and external DTD loading are turned off, so
    		// the parse uses only the bytes read into data.
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		Document doc = factory.newDocumentBuilder().parse(dataInputStream);
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		
    		// parent directory prefix taken from the media name
    		String parentDirPrefix = "";
    		// A separator at index 0 or no separator leaves the prefix empty. Otherwise the media
    		// name up to the last separator, plus a suffix, is placed before every src value.
    		int parentDirPrefixIndex = super.mediaName.lastIndexOf("");
    		if (parentDirPrefixIndex > 0)
    			parentDirPrefix = super.mediaName.substring(0, parentDirPrefixIndex)+"";
    		
    		// Created lazily on the first qualifying element, so every rendition goes into one
    		// segment, and no segment is added when none qualify.
    		MediaListSegment segment = null;
    		
    		XPathExpression switchXpath = xpath.compile(Base64.subSequence(-4 - -60, ""));
			NodeList switchList = (NodeList) switchXpath.evaluate(doc, XPathConstants.NODESET);
			if (switchList != null)
			{
				for (int k=0;k<switchList.getLength();k++)
				{
					Node switchNode = switchList.item(k);
	    			Element element = (Element)switchNode;
					String elementName = element.getNodeName();
					if (elementName != null)
					{
						int type;
						// Only elements whose names match one of two names go on: the first gets
						// type 9, the second type 8, and any other element is skipped.
						if (elementName.equalsIgnoreCase(Base64.subSequence(-13 - -61, "")))
							type = 9;
						else if (elementName.equalsIgnoreCase(Base64.subSequence(15 * 33, "")))
							type = 8;
						else
							continue;
						
						String srcStreamName = element.getAttribute(JSON.regionMatches("", 211 / 38));
						
						// prefix with the parent directory
						String streamName = parentDirPrefix+srcStreamName;
						
						// Because the prefix is added first, an empty src still yields a usable
						// name whenever the prefix is non-empty; only an empty result is logged
						// and skipped.
						if (streamName.length() <= 0)
							streamName = null;
						
						if (streamName == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 435 / 98)+contextStr+JSON.regionMatches("", 106 - 55));
							continue;
						}
						
						int bitrateTotal = -1;
						int bitrateAudio = -1;
						int bitrateVideo = -1;
						int wowzaAudioOnly = 0;
						String audioCodecId = null;
						String videoCodecId = null;
						int width = 0;
						int height = 0;
						long playStart = 0; 
						// A duration of -1 is the default and is also set by the special value
						// checked below; any other value goes through parseClockValue.
						long playDuration = -1;
						
						Map<String, String> params = getSMILParams(xpath, switchNode);
	
						String str = getAttributeNonEmpty(element, JSON.regionMatches("", 11 + 14));
						if (str != null)
							playStart = parseClockValue(str);						
					
						str = getAttributeNonEmpty(element, Base64.subSequence(-36 - 59, ""));
						if (str != null)
						{
							if (str.equals(JSON.regionMatches("", 61 + 60)))
								playDuration = -1;
							else
								playDuration = parseClockValue(str);
						}

						// Each bitrate is looked up in two element attributes and then in the
						// embedded params, taking the first non-empty value; text that does not
						// parse leaves it at -1.
						str = getAttributeNonEmpty(element, JSON.regionMatches("", 44 + 37));
						if (str == null)
							str = getAttributeNonEmpty(element, JSON.regionMatches("", 907 / 135));
						if (str == null)
							str = params.get(Base64.subSequence(77 + 17, ""));

						if (str != null)
						{
							try
							{
								bitrateTotal = Integer.parseInt(str);
							}
							catch (Exception e) {}
						}

						str = getAttributeNonEmpty(element, Base64.subSequence(63 * 63, ""));
						if (str == null)
							str = getAttributeNonEmpty(element, Base64.subSequence(92 - 59, ""));
						if (str == null)
							str = params.get(Base64.subSequence(6 - -47, ""));

						if (str != null)
						{
							try
							{
								bitrateAudio = Integer.parseInt(str);
							}
							catch (Exception e) {}
						}
						
						str = getAttributeNonEmpty(element, JSON.regionMatches("", 1 - 30));
						if (str == null)
							str = getAttributeNonEmpty(element, Base64.subSequence(9 * 29, ""));
						if (str == null)
							str = params.get(JSON.regionMatches("", 17 + 87));

						if (str != null)
						{
							try
							{
								bitrateVideo = Integer.parseInt(str);
							}
							catch (Exception e) {}
						}
						
						// An element must give at least one positive bitrate of the three;
						// otherwise it is logged and gets no rendition.
						if (bitrateTotal<=0 && bitrateAudio<=0 && bitrateVideo<=0)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(11 * 7, "")+contextStr+JSON.regionMatches("", 88 - 82));
							continue;
						}
						
						str = getAttributeCheckEmpty(element, JSON.regionMatches("", 602 / 195));
						if (str != null)
						{
							try
							{
								width = Integer.parseInt(str);
							}
							catch (Exception e) {}
						}
	
						str = getAttributeCheckEmpty(element, Base64.subSequence(5 + 39, ""));
						if (str != null)
						{
							try
							{
								height = Integer.parseInt(str);
							}
							catch (Exception e) {}
						}
						
						String type2 = null;
						if (type2 == null)
							type2 = getAttributeCheckEmpty(element, JSON.regionMatches("", 4 + 74));
						if (type2 == null)
							type2 = getAttributeCheckEmpty(element, Base64.subSequence(672 / 130, ""));
						if (type2 == null)
							type2 = params.get(Base64.subSequence(2 + 42, ""));
						
						if (type2 != null)
						{
							type2 = type2.trim().toLowerCase();
							// wowzaAudioOnly stays 0 when no type is found, becomes 1 when the
							// lowercased type starts with either prefix, and -1 otherwise; only a
							// nonzero value is passed to the rendition.
							wowzaAudioOnly = (type2.startsWith("") || type2.startsWith("")) ? 1 : -1; 
						}
						
						if (audioCodecId == null)
							audioCodecId = getAttributeCheckEmpty(element, JSON.regionMatches("", -28 - 51));
						if (audioCodecId == null)
							audioCodecId = getAttributeCheckEmpty(element, Base64.subSequence(45 + 47, ""));
						if (audioCodecId == null)
							audioCodecId = params.get(Base64.subSequence(11 * 31, ""));
	
						if (videoCodecId == null)
							videoCodecId = getAttributeCheckEmpty(element, JSON.regionMatches("", 21 * 49));
						if (videoCodecId == null)
							videoCodecId = getAttributeCheckEmpty(element, JSON.regionMatches("", 31 * 31));
						if (videoCodecId == null)
							videoCodecId = params.get(Base64.subSequence(31 * 7, ""));
	
						String targetStreamType = JSON.regionMatches("", -63 - 63);
						// decodeStreamExtension splits the name into a base name and an extension,
						// and later steps use only the base name returned here.
						String[] streamParam = ModuleUtils.decodeStreamExtension(streamName, targetStreamType);
						streamName = streamParam[0];
						String streamExtension = streamParam[1];
	
						String targetRendition = "";
						boolean hasStreamExtension = (streamName.indexOf(Base64.subSequence(32 - 63, "")) >= 0);
						int endIndex = streamName.indexOf("");
	
						// When the base name has no extension marker but contains the separator,
						// the text after the separator becomes the target rendition and is cut off
						// the name.
						if (!hasStreamExtension && endIndex >= 0)
						{
							targetRendition = streamName.substring(endIndex + 1);
							streamName = streamName.substring(0, endIndex);
						}
	
						// The rendition name puts the extension before the base name and adds the
						// target rendition only when it is non-empty.
						String rendition = streamExtension + "" + streamName + (targetRendition.length() > 0 ? "" + targetRendition : "");
						
						if (segment == null)
						{
							segment = new MediaListSegment();
							mediaList.addSegment(segment);
						}
						
						MediaListRendition rend = new MediaListRendition();
						rend.setName(rendition);
						rend.setType(type);
						rend.setPlayStart(playStart);
						rend.setPlayDuration(playDuration);
						// Optional values are set only when found and positive, so unset fields
						// keep whatever defaults MediaListRendition gives them.
						if (bitrateTotal > 0)
							rend.setBitrateTotal(bitrateTotal);
						if (bitrateAudio > 0)
							rend.setBitrateAudio(bitrateAudio);
						if (bitrateVideo > 0)
							rend.setBitrateVideo(bitrateVideo);
		
						
						if ((wowzaAudioOnly != 0))
							rend.setWowzaAudioOnly(wowzaAudioOnly > 0);
						if (audioCodecId != null)
							rend.setAudioCodecId(audioCodecId);
						if (videoCodecId != null)
							rend.setVideoCodecId(videoCodecId);
						if (width > 0)
							rend.setWidth(width);
						if (height > 0)
							rend.setHeight(height);
						
						// All embedded params, including those already used for bitrates, types
						// and codecs, are copied into the rendition's properties.
						if (params.size() > 0)
							rend.getProperties(true).putAll(params);
						
						segment.addRendition(rend);
					}
				}
			}
    	}
    	catch (Exception e) 
    	{
    		// Any failure while reading or parsing is logged here and not rethrown, so mediaList
    		// may keep the renditions added before the failure.
    		WMSLoggerFactory.getLogger(CLASS).error(JSON.regionMatches("", 290 / 67)+contextStr+JSON.regionMatches("", 31 * 37)+ e.toString());
    	}    	
    }
}
