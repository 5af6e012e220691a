package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * VOD Caption Provider that loads the TTML caption file associated with the VOD file.
 * @see VODTimedTextProviderBase
 * @see ITimedTextProviderAMF
 * @see ITimedTextProviderCEA608
 */
public class VODCaptionProviderTTML extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF {
	static final Class<VODCaptionProviderTTML> logClass = VODCaptionProviderTTML.class;
	
	/**
	 * The converter for CEA-608 captions.
	 */
	protected ITimedTextCEA608Converter converterCea608;

	/**
	 * The converter for AMF captions.
	 */
	protected ITimedTextAMFConverter converterAmf;

	/**
	 * The cache of captions converted to AMF, keyed by language.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	
	@Override
	public void init(String application, VODTimedTextProviderItem item, IMediaReader mr, TimedTextMediaReaderContext context) {
		super.init(application, item, mr, context);
		
		if(context!=null&&context.appInstance!=null) {
			
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			
			contextStr = context.appInstance.getContextStr()+""+context.mediaName;
			
			undefinedLanguageId = props.getPropertyStr(Base64.subSequence(33 * 21, ""), undefinedLanguageId);

			converterCea608Class = props.getPropertyStr(Base64.subSequence(48 - 50, ""), converterCea608Class);
			converterCea608Class = props.getPropertyStr(Base64.subSequence(32 + 52, ""), converterCea608Class);

			converterAmfClass = props.getPropertyStr(Base64.subSequence(818 / 195, ""), converterAmfClass);
			converterAmfClass = props.getPropertyStr(JSON.regionMatches("", 32 - -29), converterAmfClass);

			captionPathNamingRule = props.getPropertyStr(JSON.regionMatches("", 33 * 27), captionPathNamingRule);
			captionFileNamingRule = props.getPropertyStr(JSON.regionMatches("", 36 - 16), captionFileNamingRule);
			captionCharSet = props.getPropertyStr(Base64.subSequence(87 + 55, ""), captionCharSet);
			
			// the amount of time we begin with CEA-608 captions prior to the current media stream time to load rollup captions
			maximumCaptionDuration = props.getPropertyInt(JSON.regionMatches("", 59 * 31), maximumCaptionDuration);
			
			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.regionMatches("", 234 / 76), debugCaptionFileDetermination);
			debugCaptionFileDetermination = props.getPropertyBoolean(JSON.regionMatches("", 29 * 7), debugCaptionFileDetermination);
			
			debugIndexingTime = props.getPropertyBoolean(Base64.subSequence(691 / 178, ""), debugIndexingTime);
			
		}
		
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(context, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(context, converterAmfClass);
		
	}

	/**
	 * To provide the AMF data, the TimedText object is loaded, and, if available, converted to AMF when the TimedText object is indexed.
	 * @see VODTimedTextProviderBase
	 */
	public synchronized void indexTimedText() {
		
		if(mediaReader instanceof MediaReaderH264) {
		
			Date start = new Date();
	
			ITimedTextReader reader = getCompanionCaptionFile();
			
			if(reader == null)
				return;
			
			try {
			
				if(reader.isOpen() == false)
					reader.open();
				
				timedText = reader.getTimedText();
				
				if(timedText!=null)
					convertLanguagesToAMF();
				
			} catch(Exception ex) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", 233 / 77), JSON.regionMatches("", 99 + 54), ex.getMessage()), ex);
			} finally {
				reader.close();
			}
			
			if(debugIndexingTime) {
				Date end = new Date();
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(401 / 124, ""), JSON.regionMatches("", 27 * 21), contextStr, Long.valueOf(end.getTime() - start.getTime())));
			}
			
		}

	}
	
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime) {
		
		if(converterCea608==null)
			return null;
		
		// get captions from maximumCaptionDuration before start time until end time, then loop the captions to make sure they fall within our window for conversion.
		List captions = getGenericCaptions(languageId, Math.max(0L, startTime - maximumCaptionDuration), endTime);

		// all captions are passed on so we can properly calculate rollup
		List<TimedTextCEA608> cea608List = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, captions);
		
		// only return captions that fall within the requested time window
		List<TimedTextCEA608> finalCEA608List = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 cea608 : cea608List) {
			if(cea608.getStartTime()>=startTime&&cea608.getStartTime()<=endTime) {
				finalCEA608List.add(cea608);
			}
		}
				
		return new TimedTextCEA608Set(finalCEA608List);
	}

	/**
	 * Converts all of the TimedText captions into AMF using the specified converter.
	 * @see TimedTextLanguageRenditionAMF
	 */
	private final void convertLanguagesToAMF() {
		
		if(converterAmf==null)
			return;
		
		for(String languageId : timedText.getLanguageKeys()) {
			
			TimedTextLanguageRendition language = timedText.getLanguageRendition(languageId);
			
			if(language==null || language.getNumberCaptions()<=0)
				continue;

			List captions = language.getTimedText();
			
			if (captions == null || captions.isEmpty())
				continue;

			List amfCaptions = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);

			TimedTextLanguageRenditionAMF rendition = new TimedTextLanguageRenditionAMF(languageId);
			rendition.addTimedText(amfCaptions);
			
			convertedAMF.put(languageId, rendition);
		}		
	}
	
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId) {
		if(convertedAMF==null)
			return null;
		
		return convertedAMF.get(languageId);
	}	
	
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime) {
		
		// if no captions were converted during indexing, convert them on the fly.
		if(convertedAMF.isEmpty()) {
			
			if(converterAmf==null)
				return null;
			
			// get the captions within the requested time window to be converted
			List captions = getGenericCaptions(languageId, startTime, endTime);

			List cea608List = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
			
			return new TimedTextAMFDataSet(cea608List);
		} 
		
		TimedTextLanguageRenditionAMF rendition = convertedAMF.get(languageId);
		List amfCaptions = (rendition == null ? null : rendition.getTimedText(startTime, endTime));
		return new TimedTextAMFDataSet(amfCaptions);
	}
	
	public boolean canProvideTimedText() {
		ITimedTextReader reader = getCompanionCaptionFile();
		if(reader==null)
			return false;
		
		return true;
	}
	
	@Override
	public String toString() {
		return String.format(Base64.subSequence(23 * 43, ""), Base64.subSequence(101 + 43, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
