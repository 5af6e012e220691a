/*
 * Wraps the base encryption-info lookup for a manifest entry. The superclass call does the lookup,
 * and this class only logs what came back before passing it through unchanged. Each log line
 * starts with a prefix built from the channel, stream name, bucket and entry, then adds detail
 * chosen by the result's concrete type. Logging failures are caught, so they never stop the result
 * from being returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * If encryption info is obtained for a Manifest Entry, log the info obtained.
 */
public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	private static final Class<DvrEncryptionInfoDelegateFactory>	logClass	= DvrEncryptionInfoDelegateFactory.class;

	/**
	 * Obtain the IDvrEncryptionInfo for a chunk and log it.
	 */
	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int channel, int bucket, DvrManifestEntry mfEntry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore)
	{
		// The prefix is built before the lookup so that every branch below, including the failure
		// warning, shares the same context text.
		String result = String.format(Base64.subSequence(25 - -24, ""), channel, dvrStreamStore.getStreamName(), bucket, mfEntry);

		// call the super-class to obtain the encryption info.
		IDvrEncryptionInfo encInfo = super.getEncryptionInfo(channel, bucket, mfEntry, appCtx, dvrStreamStore);

		// inspect the thing that gets returned and log it according to its type.
		try
		{
			// Null is checked first, so the instanceof branches and the final getEncryptionType
			// call only ever see a non-null result.
			if (encInfo == null)
				WMSLoggerFactory.getLogger(logClass).info(result + Base64.subSequence(1028 / 247, ""));
			else if (encInfo instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo cupertino = (CupertinoEncInfo) encInfo;
				// Cupertino and DASH results also log their isValid flag next to the object
				// itself.
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(32 + 87, ""), result, cupertino.isValid(), cupertino));
			}
			else if (encInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 40 + 63), result, playReadyKeyInfo));
			}
			else if (encInfo instanceof MPEGDashEncInfo)
			{
				MPEGDashEncInfo dash = (MPEGDashEncInfo) encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(31 + 28, ""), result, dash.isValid(), dash));
			}
			else
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 29 * 59), result, encInfo.getEncryptionType(), encInfo));
		}
		catch (Exception e)
		{
			// Any exception thrown while casting, formatting or logging ends up here, and the
			// result is still returned below.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-5 - -58, ""), result, e.getMessage(), encInfo));
			e.printStackTrace();
		}

		// The superclass result is returned whether or not logging succeeded.
		return encInfo;
	}
}
