/*
 * Static helpers for the HTTP streamers of a virtual host. loadConfigFile reads streamer
 * definitions from XML and registers each one on the host. pathToAdapter picks the host port
 * adapter that accepts a request path. The remaining methods encode and decode URLs, make random
 * ids, give names for protocol and session codes, and parse encryption key files into name and
 * value maps and key bytes. Failures are logged and answered with the input unchanged, an empty or
 * partial result, or null, rather than thrown.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HTTPStreamerUtils
{
	/**
	 * 36 characters, so each character of getRandomString carries about 5.2 bits.
	 */
	private static final String RANDOMCHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * One shared generator for all callers.
	 */
	private static final SecureRandom random = new SecureRandom();

	// HTTPStreamers.xml: Root/HTTPStreamers/HTTPStreamer, each with Name, BaseClass and the optional elements read below
	public static void loadConfigFile(IVHost vhost, String configPath)
	{
		try
		{
			Document doc = XMLUtils.loadConfigDocument(configPath);
			// A missing or unreadable document registers no streamers and logs nothing here.
			if (doc == null)
				return;

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList nodes = (NodeList)xpath.evaluate("/Root/HTTPStreamers/HTTPStreamer", doc.getDocumentElement(), XPathConstants.NODESET);
			if (nodes == null)
				return;

			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(elem, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(elem, "BaseClass");
				// A definition without both required values is skipped with a warning; the rest of
				// the file is still read.
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).warn("HTTPStreamerUtils.loadConfigFile: HTTPStreamer without Name or BaseClass in " + configPath);
					continue;
				}

				HTTPStreamerItem item = new HTTPStreamerItem(name.trim(), baseClass.trim());
				String value = XMLUtils.getNodeValueByTagName(elem, "Description");
				if (value != null)
					item.setDescription(value.trim());
				value = XMLUtils.getNodeValueByTagName(elem, "AppContextClass");
				if (value != null)
					item.setApplicationContextClass(value.trim());
				value = XMLUtils.getNodeValueByTagName(elem, "RequestFilters");
				if (value != null)
					item.setRequestFilter(value.trim());
				value = XMLUtils.getNodeValueByTagName(elem, "LiveStreamPacketizer");
				if (value != null)
					item.setLiveStreamPacketizer(value.trim());
				value = XMLUtils.getNodeValueByTagName(elem, "LiveStreamRepeater");
				if (value != null)
					item.setLiveStreamRepeater(value.trim());
				value = XMLUtils.getNodeValueByTagName(elem, "IdleFrequency");
				if (value != null)
				{
					// A bad number is warned about, the item keeps its default idle frequency, and
					// it is still registered.
					try
					{
						item.setIdleFrequency(Integer.parseInt(value.trim()));
					}
					catch (NumberFormatException e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).warn("HTTPStreamerUtils.loadConfigFile: bad IdleFrequency for " + name + ": " + value);
					}
				}

				WMSProperties props = new WMSProperties();
				// Properties come from Properties/Property children of this HTTPStreamer element
				// only.
				XMLUtils.loadConfigProperies(elem, "Properties/Property", props);
				item.setProperties(props);

				// Registered one by one, so if a later definition throws, the ones already added
				// stay registered.
				vhost.getHTTPStreamerList().putHTTPStreamerDef(item);
			}
		}
		catch (Exception e)
		{
			// The error is logged and not rethrown to the caller.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.loadConfigFile[" + configPath + "]: " + e.toString());
		}
	}

	// the first adapter of the host port whose request filters take the path (without its query string)
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String path)
	{
		List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
		if (adapterIDs == null || path == null)
			return null;

		String uri = path;
		int qloc = uri.indexOf('?');
		// Only the part before '?' is matched, so "/live/a.isml?x=1" is tested as "/live/a.isml".
		if (qloc >= 0)
			uri = uri.substring(0, qloc);

		// The order of the port's adapter ids sets priority; ids with no adapter on the host are
		// skipped.
		for (String adapterID : adapterIDs)
		{
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(adapterID);
			if (adapter != null && adapter.canHandle(uri))
				return adapter;
		}
		return null;
	}

	public static String urlDecode(String in)
	{
		// On a decoding error the input comes back unchanged.
		String out = in;
		try
		{
			// URLDecoder also turns '+' into a space.
			out = URLDecoder.decode(in, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.urlDecode[" + in + "]: " + e.toString());
		}
		return out;
	}

	public static String urlEncode(String in)
	{
		String out = in;
		try
		{
			// a path part: spaces as %20, not as a form's '+'
			out = URLEncoder.encode(in, "UTF-8").replace("+", "%20");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.urlEncode[" + in + "]: " + e.toString());
		}
		return out;
	}

	public static String getRandomString(int len)
	{
		// A length of 0 gives an empty string.
		StringBuffer ret = new StringBuffer(len);
		for (int i = 0; i < len; i++)
			ret.append(RANDOMCHARS.charAt(random.nextInt(RANDOMCHARS.length())));
		return ret.toString();
	}

	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		switch (sessionProtocol)
		{
			case 0:
				return "smoothstreaming";
			case 1:
				return "cupertino";
			case 2:
				return "sanjose";
			case 5:
				return "dvrchunk";
		}
		// Any code not listed gives "unknown", as in the session type names below.
		return "unknown";
	}

	public static String httpSessionTypeToName(int sessionType)
	{
		switch (sessionType)
		{
			case 1:
				return "live";
			case 2:
				return "vod";
			case 3:
				return "dvr";
		}
		return "unknown";
	}

	// key files: one "name: value" (or "name=value") a line; '#' starts a comment line
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> ret = new HashMap<String, String>();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(keyFile), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;

				int colon = line.indexOf(':');
				int equals = line.indexOf('=');
				// The earlier of ':' and '=' separates, so "id=ab:cd" gives name "id" and value
				// "ab:cd".
				int sep = colon < 0 ? equals : (equals < 0 ? colon : Math.min(colon, equals));
				// Lines with no separator or an empty name (separator first) are skipped.
				if (sep <= 0)
					continue;

				// A repeated name keeps the last value.
				ret.put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
			}
		}
		catch (Exception e)
		{
			// A read error returns the pairs collected so far, and a missing file returns an empty
			// map.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("HTTPStreamerUtils.parseEncryptionKeyFile[" + keyFile + "]: " + e.toString());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					// Errors on close are ignored, because the map is already complete.
					reader.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return ret;
	}

	// a key as hex digits, with an optional 0x prefix and '-' or blank separators; null if it is not hex
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		if (keyStr == null)
			return null;

		String hex = keyStr.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		hex = hex.replace("-", "").replace(" ", "");
		// An odd number of digits cannot fill whole bytes, so it gives null.
		if (hex.length() == 0 || (hex.length() % 2) != 0)
			return null;

		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
		{
			// Example: "0x1A-2b" becomes "1A2b", then bytes 0x1A and 0x2B; any non-hex digit makes
			// the whole result null.
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			ret[i] = (byte)((hi << 4) | lo);
		}
		return ret;
	}
}
