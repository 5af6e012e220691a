/*
 * Reads the server's vhost list XML into the VHostList's shared map, creating a VHostItem for each
 * new name and rewriting the settings of one already known. Afterwards the list is told which of
 * the two happened. Every read and write of an item happens while holding the map's lock, and the
 * notification is sent only after that lock is released. Items not named in the file are neither
 * removed nor changed here.
 */
package com.lanteza.wms.util;

import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;


import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	/**
	 * Loads the server's vhost list (VHosts.xml):
	 * <pre>
	 * &lt;Root&gt;
	 *   &lt;VHosts&gt;
	 *     &lt;VHost&gt;
	 *       &lt;Name&gt;_defaultVHost_&lt;/Name&gt;
	 *       &lt;ConfigDir&gt;${server.home}/conf&lt;/ConfigDir&gt;
	 *       &lt;ConnectionLimit&gt;0&lt;/ConnectionLimit&gt;
	 *       &lt;Properties&gt;&lt;Property&gt;&lt;Name/&gt;&lt;Value/&gt;&lt;Type/&gt;&lt;/Property&gt;&lt;/Properties&gt;
	 *     &lt;/VHost&gt;
	 *   &lt;/VHosts&gt;
	 * &lt;/Root&gt;
	 * </pre>
	 * ConfigDir may hold ${name}: environment variables and system properties. Each vhost read is marked
	 * visited; a new one is added and announced (onVHostItemCreate), a known one updated (onVHostItemUpdate).
	 */
	public static void loadConfigFile(VHostList vhostList, String configURL)
	{
		try
		{
			Document doc = XMLUtils.loadConfigDocument(configURL);

			NodeList nodes = doc.getDocumentElement().getElementsByTagName("VHost");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueTrimmed(elem, "Name");
				if (name == null)
				{
					WMSLoggerFactory.getLogger(VHostListUtils.class).warn("VHostListUtils.loadConfigFile: vhost without Name in: " + configURL);
					continue;
				}

				String configDir = XMLUtils.getNodeValueTrimmed(elem, "ConfigDir");
				// A missing or unparsable ConnectionLimit leaves 0. A bad value is logged, but the
				// vhost is still loaded.
				int connectionLimit = 0;
				String limitStr = XMLUtils.getNodeValueTrimmed(elem, "ConnectionLimit");
				if (limitStr != null)
				{
					try
					{
						connectionLimit = Integer.parseInt(limitStr);
					}
					catch (NumberFormatException e)
					{
						WMSLoggerFactory.getLogger(VHostListUtils.class).warn("VHostListUtils.loadConfigFile: vhost " + name + ": bad ConnectionLimit: " + limitStr);
					}
				}

				Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
				VHostItem vhostItem = null;
				boolean isNew = false;
				// The lookup, the insert and the field updates form one step under the map's lock,
				// so another thread locking the map sees either no item or one with all fields
				// set.
				synchronized(vhostMap)
				{
					vhostItem = vhostMap.get(name);
					if (vhostItem == null)
					{
						vhostItem = new VHostItem();
						vhostItem.setName(name);
						vhostMap.put(name, vhostItem);
						isNew = true;
					}
					// A missing ConfigDir is stored as an empty string rather than null.
					vhostItem.setConfigDir(configDir == null ? "" : SystemUtils.expandEnvironmentVariables(configDir));
					vhostItem.setConnectionLimit(connectionLimit);
					// Clearing first means a property removed from the file does not linger from
					// an earlier load.
					vhostItem.getProperties().clear();
					XMLUtils.loadConfigProperies(elem.getElementsByTagName("Property"), vhostItem.getProperties());
					vhostItem.setVisited(true);
				}

				// Listeners are called outside the lock, so the map is not held while their code
				// runs.
				if (isNew)
					vhostList.notifyVHostItemCreate(vhostItem);
				else
					vhostList.notifyVHostItemUpdate(vhostItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error("VHostListUtils.loadConfigFile[" + configURL + "]: " + e.toString());
		}
	}
}
