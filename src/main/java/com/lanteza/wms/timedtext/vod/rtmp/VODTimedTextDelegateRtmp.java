/*
 * Configures the RTMP VOD timed-text delegate: providers must implement the AMF timed-text
 * interface, and only one caption language is carried. init runs the base setup first. When an
 * application instance is present, it then reads the default caption languages and two debug flags
 * from that instance's timed-text properties. Finally it initializes the providers.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateRtmp> delegateClass = VODTimedTextDelegateRtmp.class;
	
	public VODTimedTextDelegateRtmp()
	{
		this.supportedInterface = ITimedTextProviderAMF.class;
		this.maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext readerContext)
	{
		super.init(mediaReader, readerContext);

		// With no context or application instance, the fields keep their current values and only
		// provider initialization follows.
		if (readerContext != null && readerContext.appInstance != null)
		{
			// Each setting is read under two keys in turn, and the first result is passed as the
			// fallback to the second, so a value found under the second key takes precedence.
			WMSProperties appProps = readerContext.appInstance.getTimedTextProperties();
			// general properties
			captionDefaultLanguages = appProps.getPropertyStr(Base64.subSequence(21 * 3, ""), captionDefaultLanguages);
			captionDefaultLanguages = appProps.getPropertyStr(JSON.regionMatches("", 13 + 40), captionDefaultLanguages);
			debugLanguageSelection = appProps.getPropertyBoolean(JSON.regionMatches("", 54 + 54), debugLanguageSelection);
			debugLanguageSelection = appProps.getPropertyBoolean(Base64.subSequence(39 - -1, ""), debugLanguageSelection);
			debugProviderDetermination = appProps.getPropertyBoolean(Base64.subSequence(78 - 7, ""), debugProviderDetermination);
			debugProviderDetermination = appProps.getPropertyBoolean(JSON.regionMatches("", 31 * 3), debugProviderDetermination);
		}

		initializeTimedTextProviders();
	}

	@Override
	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String uri, VODTimedTextProviderItem providerItem)
	{
		// Returns true for any URI and provider item.
		return true;
	}

}
