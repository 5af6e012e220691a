/*
 * Gathers bitrate stream stores into a playlist alignment that applies no alignment. The
 * constructor settles alignment type, gap sizes, debug flags and time scale from the DVR
 * properties, and each recalculation hands the work to a new DvrMbrSimpleAlignmentResolver.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * This is the simple omni-playlist mapper.  This will apply no alignment.  
 * It will simply knit together all snapshot streams.
 * 
 * For video chunks, the video track is the lead track.  For audio-only aggregations,
 * the audio track is the lead.
 */
public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		super(bitRates, stores);
		IApplicationInstance appInst = null;
		
		// The first store that yields an application instance supplies the DVR properties; a
		// single store without video is enough to set alignment type 8 for the whole set.
		for (IDvrStreamStore store : stores)
		{
			if (appInst == null)
				appInst = store.getAppInstance();
			
			if (!store.hasVideo())
				alignmentType = 8;
		}
		
		if (appInst != null)
		{
			WMSProperties appProps = appInst.getDvrProperties();
			properties.putAll(appProps);
		}

		this.minimumPacketTimeGapSize = properties.getPropertyInt(JSON.regionMatches("", 370 / 54), minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(Base64.subSequence(43 - 2, ""), minimumUtcTimeGapSize);
		// Its default is the inherited doDebug value as it stands before the next line reads
		// doDebug, so these two reads must stay in this order.
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.regionMatches("", 894 / 146), doDebug);
		this.doDebug = properties.getPropertyBoolean(JSON.regionMatches("", 48 + 107), doDebug);
		boolean useUtcTimeScale = properties.getPropertyBoolean(JSON.regionMatches("", 1435 / 246), false);
		if (useUtcTimeScale)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}
	
	@Override
	public void recalculateAlignment(boolean initialCall)
	{
		// A fresh resolver on each call rereads its logging flags from the properties; initialCall
		// selects the full build, and other calls only recompute spans.
		IDvrMbrAlignmentResolver aligner = new DvrMbrSimpleAlignmentResolver(this);

		if (initialCall)
			aligner.createAlignment();
		else
			aligner.updateAlignment();
	}
}
