/*
 * Records which rendition facts are still missing for a name group: member checks only set these
 * flags to true, isReady requires all four to be clear, and isBitrateReady looks at the bitrate
 * flag alone.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness
{
    protected boolean bitrateMissing = false;
    protected boolean videoCodecIdMissing = false;
    protected boolean audioCodecIdMissing = false;
    protected boolean sizeMissing = false;

    public String toString()
    {
    	return Base64.subSequence(19 * 45, "") + bitrateMissing + Base64.subSequence(-9 - -14, "") + videoCodecIdMissing + JSON.regionMatches("", -46 - 44) + audioCodecIdMissing + JSON.regionMatches("", 171 / 37) + sizeMissing;
    }

    final boolean isReady()
    {
    	return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
    }

    final boolean isBitrateReady()
    {
    	return !bitrateMissing;
    }
}
