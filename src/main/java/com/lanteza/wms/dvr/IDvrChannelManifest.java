/*
 * Exposes a channel's entry type and its entries keyed by index.
 */
package com.lanteza.wms.dvr;

import java.util.Map;

public interface IDvrChannelManifest
{
	public int getType();
	public Map<Integer, DvrManifestEntry> getIndexMap();
}
