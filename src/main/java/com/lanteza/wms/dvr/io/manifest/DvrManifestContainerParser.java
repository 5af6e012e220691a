/*
 * Reads one container's manifest file through a pluggable text reader and turns it into a list of
 * DvrEntryHolder values. retrieveContainerManifest calls readContainerText to load the whole file
 * as characters, then parseEntryHolders wraps the text and parses it with DOM, and
 * parseEntryHolder builds one holder per matching element using the parseOptional helpers.
 * Failures are logged rather than thrown. A file that cannot be read yields null, a document that
 * fails to parse yields an empty list, and a single bad element is skipped. readerClass picks the
 * reader implementation, and contextStr only labels log messages.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;

	private IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	/**
	 * Default reader implementation name handed to DvrTextReaderFactory; the three-argument
	 * constructor replaces it.
	 */
	protected String readerClass = JSON.regionMatches("", 442 / 73);
	/**
	 * Stays empty when no application instance is given.
	 */
	protected String contextStr = "";

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (this.appInstance != null)
		{
			this.contextStr = appInstance.getContextStr();
		}
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		// Chaining first sets the instance, file system and context string, and the reader class
		// is overridden only afterwards.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns null when no reader can be created, the file does not exist, or one read call
	 * returns fewer characters than the reported length; otherwise returns the file's full
	 * contents.
	 */
	private final char[] readContainerText(String containerPath)
	{
		char[] results = null;
		try
		{
			// The file sits inside the container, and its name is derived from the container name
			// by DvrManifestUtils.
			String filePath = containerPath + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerPath);
			IDvrTextReader read =  DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, filePath, null);
			if (read == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 23 + 46), Base64.subSequence(255 / 47, ""), contextStr, containerPath, readerClass));
				return results;
			}
			boolean exists = read.exists();
			if (!exists)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-24 - -53, ""), JSON.regionMatches("", -26 - 37), contextStr, containerPath, filePath));
				return results;
			}
			read.open();

			// The buffer is sized from the reported length cast to int, and the whole file is read
			// with a single call.
			results = new char[(int) read.length()];
			int read1 = read.read(results, 0, results.length );
			// A short read, for example 900 of 1000 characters, counts as failure rather than
			// returning partial text.
			if (read1 != results.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 115 + 88), Base64.subSequence(808 / 224, ""), contextStr, containerPath, read1, results.length));
				return null;
			}
			// A failure on close is ignored because the content has already been read in full.
			try
			{
				read.close();
			}
			catch (Exception e) { }
			read = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(19 * 45, ""), JSON.regionMatches("", -21 - 16), containerPath), e);
			e.printStackTrace();
		}
		return results;
	}
	
	/**
	 * Returns null only when the text could not be read, and DvrManifestReader then skips the
	 * container. If an exception escapes, the empty list created at the start is returned.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerPath)
	{
		List<DvrEntryHolder> resultList = new ArrayList<DvrEntryHolder>();
		try
		{
			char[] chars = readContainerText(containerPath);
			if (chars == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(56 + 8, ""), JSON.regionMatches("", 35 * 61)));
				return null;
			}
			
			resultList = parseEntryHolders(chars);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(105 + 59, ""), Base64.subSequence(-76 + 126, "")), e);
			e.printStackTrace();
		}
		return resultList;
	}
	
	private final List<DvrEntryHolder> parseEntryHolders(char[] chars)
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(false);
		List<DvrEntryHolder> entryList = new ArrayList<DvrEntryHolder>();
		// The parsed document is the file text placed between a fixed prefix and suffix, not the
		// file on its own.
		String xml = JSON.regionMatches("", 115 - 56) + new String(chars) + Base64.subSequence(24 - -8, "");

		String tag = Base64.subSequence(11 * 9, "");
		try
		{
			// keep external entities and DTDs from being loaded
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			// getBytes uses the JVM's default charset, so how non-ASCII text is parsed depends on
			// that setting.
			Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes()));
			// Matches elements with this tag at any depth, in document order.
			NodeList childNodes = doc.getElementsByTagName(tag);
			if (childNodes != null && childNodes.getLength() > 0)
			{
				for(int i=0; i< childNodes.getLength(); i++)
				{
					Node elementNode = childNodes.item(i);
					DvrEntryHolder entryHolder = parseEntryHolder(elementNode);
					// parseEntryHolder returns null for an element it could not read, so that
					// element is dropped and the rest are still kept.
					if (entryHolder != null)
					{
						entryList.add(entryHolder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 232 / 56), Base64.subSequence(342 / 57, "")),e );
		}
		return entryList;
	}
	
	/**
	 * The first three attributes are required: if one is missing, getNamedItem gives null and the
	 * call throws, and text that cannot be decoded throws NumberFormatException. Either way the
	 * error is logged and null is returned. decode accepts decimal, 0x or # hex, and a leading 0
	 * for octal, so "010" yields 8.
	 */
	private final DvrEntryHolder parseEntryHolder(Node elementNode)
	{
		DvrEntryHolder entry = null;
		try
		{
			NamedNodeMap attributes = elementNode.getAttributes();

			// check required attributes
			int index = Integer.decode(attributes.getNamedItem(JSON.regionMatches("", 57 - 20)).getTextContent());
			int type = Integer.decode(attributes.getNamedItem(Base64.subSequence(9 - -5, "")).getTextContent());
			long start = Long.decode(attributes.getNamedItem(Base64.subSequence(50 + 4, "")).getTextContent());

			// Optional attributes default to 0 for numbers and null for strings when they are
			// absent or malformed.
			long stop = parseOptionalLongItem(attributes, Base64.subSequence(-51 - 30, ""), 0);
			int size = parseOptionalIntItem(attributes, Base64.subSequence(527 / 76, ""), 0);
			String path = parseOptionalStringItem(attributes, JSON.regionMatches("", 627 / 153), null);
			String audioCodec = parseOptionalStringItem(attributes, JSON.regionMatches("", 60 - 58), null);
			String videoCodec = parseOptionalStringItem(attributes, Base64.subSequence(936 / 206, ""), null);
			String metadata = parseOptionalStringItem(attributes, Base64.subSequence(30 - -38, ""), null);

			long dvrTime = parseOptionalLongItem(attributes, JSON.regionMatches("", 127 - 102), 0);
			long packetTime = parseOptionalLongItem(attributes, Base64.subSequence(-57 - -48, ""), 0);
			int chunkIndex = parseOptionalIntItem(attributes, JSON.regionMatches("", 106 - 6), 0);
			long utcTime = parseOptionalLongItem(attributes, JSON.regionMatches("", 13 * 43), 0);
			String name = parseOptionalStringItem(attributes, JSON.regionMatches("", 60 + 19), null);
			String encb64 = parseOptionalStringItem(attributes, JSON.regionMatches("", 17 * 7), null);
			
			entry = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encb64); 
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(76 - 44, ""), JSON.regionMatches("", 95 + 45), elementNode.getTextContent()), exc);
		}
		return entry;
	}

	/**
	 * An absent key gives defaultValue with no log entry. The catch only logs and restores the
	 * default if reading the text content throws.
	 */
	protected String parseOptionalStringItem(NamedNodeMap atMap, String key, String defaultValue)
	{
		Node item = atMap.getNamedItem(key);
		String result = defaultValue;
		try
		{
			if (item != null)
			{
				result = item.getTextContent();
			}
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 81 + 68), JSON.regionMatches("", 468 / 131), key, item == null ? Base64.subSequence(299 / 47, "") : item.getTextContent()), exc);
			result = defaultValue;
		}
		return result;
	}
	
	/**
	 * Present but non-numeric text, such as "abc", throws NumberFormatException inside the try,
	 * which logs it and returns defaultValue.
	 */
	protected long parseOptionalLongItem(NamedNodeMap atMap, String key, long defaultValue )
	{
		Node item = atMap.getNamedItem(key);
		long result = defaultValue;
		try
		{
			if (item != null)
			{
				result = Long.decode(item.getTextContent());
			}
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 5 * 9), Base64.subSequence(49 * 61, ""), key, item == null ? JSON.regionMatches("", -60 - -57) : item.getTextContent()), exc);
			result = defaultValue;
		}
		return result;
	}

	protected int parseOptionalIntItem(NamedNodeMap atMap, String key, int defaultValue )
	{
		Node item = atMap.getNamedItem(key);
		int result = defaultValue;
		try
		{
			if (item != null)
			{
				// A value outside the int range, such as "3000000000", also throws
				// NumberFormatException and falls back to defaultValue.
				result = Integer.decode(item.getTextContent());
			}
		}
		catch (Exception exc)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-6 - 17, ""), Base64.subSequence(57 * 33, ""), key, item == null ? JSON.regionMatches("", 21 * 9) : item.getTextContent()), exc);
			result = defaultValue;
		}
		return result;
	}

	
	
}
