/*
 * Parses a TTML caption file into a TimedTextRepresentation. init opens the file through the
 * configured reader class, so setProperties must run before init for a different class to take
 * effect. hasValidContents and getTimedText each read and parse the whole file again under the
 * shared lock. readElement walks the tree depth first, carrying the inherited xml:lang downward,
 * and hands each p to readCaption. readCaption builds an entry and files it under the rendition
 * for that language, creating the rendition on first use.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Reads a TTML caption file through the random access reader class that its properties name. Each p element
 * (begin, end or dur as clock times hh:mm:ss.fraction, br as <br/>) becomes a TimedTextEntry of the
 * TimedTextLanguageRendition of the xml:lang in force; style and region elements become TimedTextStyle and
 * TimedTextRegion with their attributes as properties.
 */
public class TimedTextReaderTTML extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderTTML> CLASS = TimedTextReaderTTML.class;

	public void setProperties(WMSProperties properties)
	{
		// The current class is passed as the default, so it is kept when the property is absent.
		randomAccessReaderClass = properties.getPropertyStr("randomAccessReaderClass", randomAccessReaderClass);
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		super.init(appInstance, stream, mediaReadType, basePath, mediaName);
		fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
	}

	public boolean hasValidContents()
	{
		return readDocument() != null;
	}

	public TimedTextRepresentation getTimedText()
	{
		Element tt = readDocument();
		if (tt == null)
			return null;
		TimedTextRepresentation timedText = new TimedTextRepresentation(mediaExtension);
		readElement(timedText, tt, null);
		return timedText;
	}

	// the tt element of the open file, null when the file is no TTML document
	private Element readDocument()
	{
		synchronized (lock)
		{
			try
			{
				long length = fileStream.length();
				// Files longer than maxFileLength are refused before any buffer is allocated.
				if (length > maxFileLength)
					return null;
				byte[] data = new byte[(int)length];
				// Seeks to the start because an earlier call may have left the shared stream's
				// position elsewhere.
				fileStream.seek(0);
				fileStream.read(data, 0, data.length);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Namespace awareness is needed so that getLocalName and getAttributeNS return the
				// TTML names and xml:lang.
				dbf.setNamespaceAware(true);
				// Turns off external general and parameter entities, so the parser does not
				// resolve them.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
				// Only the root's local name is checked, not its namespace; any other root makes
				// the file count as not TTML.
				return "tt".equals(root.getLocalName()) ? root : null;
			}
			catch (Exception e)
			{
				// Any read or parse failure is logged and, like a rejected file, gives null.
				WMSLoggerFactory.getLogger(CLASS).error("TimedTextReaderTTML.readDocument[" + getContextStr() + "]: " + e.toString());
			}
			return null;
		}
	}

	private void readElement(TimedTextRepresentation timedText, Element elem, String language)
	{
		// An element without xml:lang inherits the language passed down from its parent.
		if (elem.hasAttributeNS(XMLConstants.XML_NS_URI, "lang"))
			language = elem.getAttributeNS(XMLConstants.XML_NS_URI, "lang");
		String id = elem.getAttributeNS(XMLConstants.XML_NS_URI, "id");
		String name = elem.getLocalName();
		if ("p".equals(name))
		{
			// A p is handled whole: getText reads its children as text, and they are not walked as
			// elements.
			readCaption(timedText, elem, language);
			return;
		}
		if ("style".equals(name))
		{
			TimedTextStyle style = new TimedTextStyle(id);
			copyAttributes(elem, style.getProperties());
			timedText.addStyle(id, style);
		}
		else if ("region".equals(name))
		{
			TimedTextRegion region = new TimedTextRegion(id);
			copyAttributes(elem, region.getProperties());
			timedText.addRegion(id, region);
		}
		// Style and region elements are also walked, so elements nested inside them are read too.
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
				readElement(timedText, (Element)child, language);
		}
	}

	private void readCaption(TimedTextRepresentation timedText, Element p, String language)
	{
		// A begin without three clock parts counts as 0, and a missing end as -1. Only when end is
		// missing does dur apply; for example, begin 00:00:05.000 with dur 00:00:02.500 gives end
		// 7500.
		long begin = clockTime(p.getAttribute("begin"), 0);
		long end = clockTime(p.getAttribute("end"), -1);
		if (end < 0 && p.hasAttribute("dur"))
			end = begin + clockTime(p.getAttribute("dur"), 0);
		// Collapses whitespace runs to one space, then drops the spaces next to each break. For
		// example, "Hello", a newline and spaces, a br, more spaces, then "world" becomes
		// Hello<br/>world.
		String text = getText(p).replaceAll("\\s+", " ").replaceAll(" ?<br/> ?", "<br/>").trim();
		TimedTextEntry entry = new TimedTextEntry(begin, end, text);
		if (p.hasAttribute("style"))
			entry.setStyleRef(p.getAttribute("style"));
		if (p.hasAttribute("region"))
			entry.setRegionRef(p.getAttribute("region"));

		// The resolved language is the rendition key. The rendition is created the first time that
		// key is seen, and later captions are appended to it.
		String languageId = resolveLanguage(language);
		TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
		if (rendition == null)
		{
			rendition = new TimedTextLanguageRendition(languageId);
			timedText.addLanguageRendition(languageId, rendition);
		}
		rendition.addTimedText(entry);
	}

	// the text of a p or span element, each br as <br/>
	private String getText(Element elem)
	{
		StringBuffer text = new StringBuffer();
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
				text.append("br".equals(child.getLocalName()) ? "<br/>" : getText((Element)child));
			else if (child instanceof Text)
				text.append(child.getNodeValue());
		}
		return text.toString();
	}

	// a clock time hh:mm:ss or hh:mm:ss.fraction in milliseconds, defaultTime when the value is none
	private long clockTime(String value, long defaultTime)
	{
		// A value that does not split into exactly three colon-separated parts, such as a missing
		// attribute, gives defaultTime. Hours and minutes must be whole numbers, while seconds may
		// carry a fraction rounded to the millisecond; for example, 01:02:03.5 gives 3723500.
		String[] parts = value.trim().split(":");
		if (parts.length != 3)
			return defaultTime;
		return (Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60) * 1000 + Math.round(Double.parseDouble(parts[2]) * 1000);
	}

	private void copyAttributes(Element elem, WMSProperties properties)
	{
		NamedNodeMap attributes = elem.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			properties.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
	}
}
