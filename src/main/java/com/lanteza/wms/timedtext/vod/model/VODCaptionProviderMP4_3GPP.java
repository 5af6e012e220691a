/*
 * Reads caption samples from the timed-text tracks of an MP4/3GPP file through an H.264 media
 * reader and serves them as CEA-608 and AMF caption data. init applies the application's
 * timed-text properties and builds the two converters. canProvideTimedText probes the data tracks
 * for a matching data type with samples. indexTimedText fills the inherited timedText model with
 * one rendition per language, plus style, region and caption entries, and then pre-converts every
 * rendition to AMF. The getters serve time windows from that model, so init must run before
 * indexing, and indexing must run before the getters can use the precomputed AMF path.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Serves both the CEA-608 and the AMF provider interfaces from the single caption model that
 * indexTimedText builds.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF {
	/**
	 * Logger key for every log call in this class.
	 */
	static final Class<VODCaptionProviderMP4_3GPP> ownerClass = VODCaptionProviderMP4_3GPP.class;
	
	/**
	 * Created in init by the factories; getCEA608Data and getTimedTextAMF check these for null and
	 * return null when no converter is available.
	 */
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * Filled only by convertAllToAMF. While it is empty, getTimedTextAMF converts each requested
	 * window on demand instead of slicing precomputed lists.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	
	public VODCaptionProviderMP4_3GPP()
	{
	}
	
	@Override
	public void init(String keyName, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// Base initialisation runs first because the lines below read the ctx and configuration
		// fields it sets up.
		super.init(keyName, item, mediaReader, ctx);
		
		// Overrides apply only with an application instance; otherwise every setting keeps the
		// value it already had.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties appProperties = this.ctx.appInstance.getTimedTextProperties();
			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			
			undefinedLanguageId = appProperties.getPropertyStr(JSON.regionMatches("", 7 * 41), undefinedLanguageId);
			// Each lookup uses the current value as its default, so of two keys for the same
			// setting the later one wins when both are present.
			converterCea608Class = appProperties.getPropertyStr(JSON.regionMatches("", 101 - 99), converterCea608Class);
			converterCea608Class = appProperties.getPropertyStr(Base64.subSequence(37 - 21, ""), converterCea608Class);
			converterAmfClass = appProperties.getPropertyStr(JSON.regionMatches("", 99 + 22), converterAmfClass);
			converterAmfClass = appProperties.getPropertyStr(Base64.subSequence(19 + 15, ""), converterAmfClass);
			// Added directly to sample times from getTimeMillis, so it acts as a caption length in
			// milliseconds.
			maximumCaptionDuration = appProperties.getPropertyInt(JSON.regionMatches("", 53 * 25), maximumCaptionDuration);
			captionCharSet = appProperties.getPropertyStr(Base64.subSequence(92 - 35, ""), captionCharSet);
			debugParsing = appProperties.getPropertyBoolean(JSON.regionMatches("", 425 / 132), debugParsing);
			debugIndexingTime = appProperties.getPropertyBoolean(Base64.subSequence(55 * 37, ""), debugIndexingTime);
		}
		
		// The converters are built after the overrides so that any configured class names take
		// effect.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAmfClass);
	}
	
	@Override
	public boolean canProvideTimedText()
	{
		boolean isTimedText = false;
		boolean hasSamples = false;
		
		// For any other reader type both flags stay false, so the method reports false.
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mediaReaderH264 = (MediaReaderH264)mediaReader;
	
			// The file reader is only opened and closed here; the tracks themselves are inspected
			// through mediaReaderH264.
			IRandomAccessReader randomReader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			if (randomReader != null && randomReader.exists())
			{
				try
				{
					randomReader.open();
					
					int trackCount = mediaReaderH264.getTrackCountData();
					
					for(int i=0; i < trackCount; i++)
					{
						QTAtomtrak atomtrak = mediaReaderH264.getTrackDataAtom(i);
										
						List<String> typeList = atomtrak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
	
						for(String type : typeList)
						{
							if (type.equals(Base64.subSequence(-5 - -50, "")))
								isTimedText = true;
						}
						
						// isTimedText is not reset per track, so once a matching type is seen the
						// loop ends at the first track from then on that has samples.
						if (isTimedText)
						{
							QTMediaCursor mediaCursor = new QTMediaCursor(atomtrak);
							long sampleCount = mediaCursor.getSampleCount();
							if (sampleCount > 0)
							{
								hasSamples = true;
								break;
							}
						}
					}
				}
				catch(IOException e)
				{
					// An I/O failure while probing counts as no timed text.
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(15 * 39, ""), Base64.subSequence(-66 - -3, ""), ctx.basePath, ctx.mediaName, e.getMessage()));
					return false;
				}
				finally
				{
					// The reader is closed only if open() succeeded.
					try
					{
						if (randomReader.isOpen())
							randomReader.close();
					}
					catch(IOException e)
					{
						WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.regionMatches("", 15 * 37), Base64.subSequence(-1 - -38, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
					}
				}
			}
			else
			{
				return false;
			}
		}
		
		return isTimedText && hasSamples;
	}
	
	/**
	 * Synchronized so concurrent calls do not interleave their writes into timedText and
	 * convertedAMF.
	 */
	public synchronized void indexTimedText()
	{
		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mediaReaderH264 = (MediaReaderH264)mediaReader;
			IRandomAccessReader randomReader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			// Start of the wall-clock interval reported when debugIndexingTime is set.
			Date startDate = new Date();
			try
			{
				if (randomReader != null && randomReader.exists())
				{
					try
					{
						randomReader.open();
					}
					catch(IOException e)
					{
						WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.regionMatches("", 13 * 31), JSON.regionMatches("", 52 - 25), ctx.basePath, ctx.mediaName, e.getMessage()), e);
					}
	
					int trackCount = mediaReaderH264.getTrackCountData();
					
					for(int trackNum=0; trackNum < trackCount; trackNum++)
					{
						String language = mediaReaderH264.getTrackLanguageData(trackNum);
						String languageId = language;
						
						// An empty language or either of two fixed codes maps to
						// undefinedLanguageId; any other value goes through the ISO 639
						// three-letter resolver.
						if (StringUtils.isEmpty(languageId) || JSON.regionMatches("", 62 - -44).equals(languageId) || JSON.regionMatches("", 1 + 69).equals(languageId))
						{
							languageId = undefinedLanguageId;
						}
						else
						{
							languageId = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
						}
						
						 // we only support one caption track per language
						if (timedText.getLanguageRendition(languageId) != null)
						{
							// The first track for a language wins; later tracks with the same id
							// are skipped and only logged when debugParsing is on.
							if (debugParsing)
								WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence(109 + 14, ""), Base64.subSequence(1103 / 253, ""), getContextStr(), languageId, language));
							continue;
						}	
						
						TimedTextLanguageRendition languageRendition = new TimedTextLanguageRendition(languageId);							
						// The rendition is registered before its samples are read, so a track with
						// no samples still claims its language and blocks later tracks with the
						// same id.
						timedText.addLanguageRendition(languageId, languageRendition);
	
						mediaReaderH264.getTrackDataTrackId(trackNum);
						QTAtomtrak trackDataAtom = mediaReaderH264.getTrackDataAtom(trackNum);
						long timescale = trackDataAtom.getMdiaAtom().getTimescale();
						long duration = trackDataAtom.getMdiaAtom().getDuration();
						int atomtrakIndex = trackDataAtom.getTrackIndex();
						// Track index, timescale and media duration are kept on the rendition
						// under property keys for later lookups.
						languageRendition.getProperties().put(JSON.regionMatches("", 635 / 118), atomtrakIndex);
						languageRendition.getProperties().put(Base64.subSequence(807 / 137, ""), timescale);
						languageRendition.getProperties().put(Base64.subSequence(256 / 79, ""), duration);
						
						List<String> typeList = trackDataAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for(String type : typeList)
						{
							// Only a matching data type with a tx3g sample description yields a
							// style and a region.
							if (type.equals(Base64.subSequence(6 - -22, "")))
							{
								QTTX3GData tx3gData = trackDataAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
								if (tx3gData != null)
								{
									// create style
									String styleId = JSON.regionMatches("", 28 + 29);
									// The style properties are copied field by field from the tx3g
									// sample description.
									TimedTextStyle style = new TimedTextStyle(styleId);
									WMSProperties styleProps = style.getProperties();
									styleProps.setProperty(JSON.regionMatches("", 363 / 81), tx3gData.displayFlags);
									styleProps.setProperty(JSON.regionMatches("", 25 - 33), tx3gData.justificationHoriz);
									styleProps.setProperty(Base64.subSequence(28 - -31, ""), tx3gData.justificationVert);
									styleProps.setProperty(JSON.regionMatches("", -18 - 8), tx3gData.backgroundColor);
									styleProps.setProperty(JSON.regionMatches("", 53 * 43), tx3gData.startChar);
									styleProps.setProperty(Base64.subSequence(1386 / 220, ""), tx3gData.endChar);
									styleProps.setProperty(JSON.regionMatches("", 569 / 83), tx3gData.fontId);
									styleProps.setProperty(Base64.subSequence(63 * 59, ""), tx3gData.faceStyleFlags);
									styleProps.setProperty(Base64.subSequence(455 / 102, ""), tx3gData.fontSize);
									styleProps.setProperty(Base64.subSequence(117 / 35, ""), tx3gData.textColor);
	
									// create region
									String regionId = JSON.regionMatches("", 40 - 9);
									TimedTextRegion region = new  TimedTextRegion(regionId);
									WMSProperties regionProps = region.getProperties();
									// The four textBox entries are stored in the order 0, 3, 1, 2
									// under four region keys.
									regionProps.setProperty(Base64.subSequence(970 / 231, ""), tx3gData.textBox[0]);
									regionProps.setProperty(Base64.subSequence(35 - 10, ""), tx3gData.textBox[3]);
									regionProps.setProperty(JSON.regionMatches("", 34 - -54), tx3gData.textBox[1]);
									regionProps.setProperty(Base64.subSequence(19 * 57, ""), tx3gData.textBox[2]);
									
									if (tx3gData.fonts.size() > 0)
									{
										Set<Integer> fontIdSet = tx3gData.fonts.keySet();
										for(Integer fontId : fontIdSet)
										{
											QTTX3GFont font = tx3gData.fonts.get(fontId);
										}
									}
									
									// The style and region ids are constant strings, so every
									// matching track passes the same ids to timedText.
									timedText.addStyle(styleId, style);
									timedText.addRegion(regionId, region);
								}
							}
						}
						
						QTMediaCursor mediaCursor = new QTMediaCursor(trackDataAtom);
						long sampleCount = mediaCursor.getSampleCount();										
	
						if (debugParsing)
							WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.regionMatches("", -5 - 19), Base64.subSequence(27 - -14, ""), getContextStr(), sampleCount, languageId, language));
	
	
						if (sampleCount > 0)
						{
							// Keyed by start time, so the values come out in ascending start
							// order, and a repeated start replaces the earlier entry.
							Map<Long, TimedTextEntry> timedTextEntryMap = new TreeMap<Long, TimedTextEntry>();
							
							String text = null;
							// A start of -1 means no caption is pending. Each caption ends where
							// the next sample begins.
							long start = -1;
							for(int pos=0; pos < sampleCount; pos++)
							{
								long sampleTimeMillis = mediaCursor.getTimeMillis();
	
								try
								{									
									// Example: samples at 0, 2000 and 5000 ms carrying A, B and C.
									// The pass at 2000 emits A 0-2000, the pass at 5000 emits B
									// 2000-5000, and C is left for the tail step. A sample of size
									// 0 or a short read leaves start unchanged, so the next pass
									// re-puts the same key with a later end, extending the
									// previous caption.
									if (start != -1)
									{
										long startTime = start;
										long endTime = sampleTimeMillis;
	
										TimedTextEntry timedTextEntry = new TimedTextEntry(startTime, endTime, text);
										timedTextEntryMap.put(startTime, timedTextEntry);
										if (debugParsing)
											WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.subSequence(461 / 81, ""), JSON.regionMatches("", 100 - 2), getContextStr(), pos - 1, timedTextEntry));
									}
	
	
									long fileLoc = mediaCursor.getFileLoc();
									long sampleSize = mediaCursor.getSize();
									if (sampleSize > 0)
									{								
										byte[] sampleData = new byte[(int)sampleSize];
										randomReader.seek(fileLoc);
										int readSize = randomReader.read(sampleData,0,sampleData.length);
										if (readSize == sampleSize)
										{
											// Skip the first 2 bytes, which hold the length of the text
											byte[] textData = new byte[readSize - 2];
											// A one-byte sample gives a negative array size; the
											// exception is logged by the catch below and the
											// pending caption stays as it was.
											System.arraycopy(sampleData, 2, textData, 0, readSize-2);
											// An unknown captionCharSet name throws here and is
											// logged per sample. start moves only after the text
											// has decoded, so text and start always change
											// together.
											text = new String(textData, captionCharSet);
											start = sampleTimeMillis;
										}
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence(-34 - 49, ""), Base64.subSequence(-26 - -7, ""), getContextStr(), atomtrakIndex, pos, e.getMessage()), e);									
								}
								// The cursor advances outside the try, so a failing sample does
								// not stall the loop.
								mediaCursor.moveNextSample();
							}
							
							// The last caption has no following sample to end it. Its end is start
							// plus maximumCaptionDuration, cut to duration when duration exceeds
							// start; for example start 9000 and maximum 4000 give 13000, cut to
							// 10000 when duration is 10000.
							if (start != -1)
							{
								long startTime = start;
								long endTime = startTime + maximumCaptionDuration;
								if (duration > startTime)
									endTime = Math.min(endTime, duration);
								
								TimedTextEntry timedTextEntry = new TimedTextEntry(startTime, endTime, text);
								timedTextEntryMap.put(startTime, timedTextEntry);
								if (debugParsing)
									WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.subSequence(47 * 9, ""), Base64.subSequence(612 / 100, ""), getContextStr(), (sampleCount-1), timedTextEntry));
							}
							
							// Entries reach the rendition in ascending start order.
							Collection<TimedTextEntry> textList = timedTextEntryMap.values();
							for(TimedTextEntry timedTextEntry : textList)
								languageRendition.addTimedText(timedTextEntry);
						}
					}
				}
				else
				{
					// Returning here skips the timing log and convertAllToAMF, so convertedAMF
					// stays empty and later AMF requests convert on demand.
					return;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.regionMatches("", -3 - 23), Base64.subSequence(-26 - -16, ""), getContextStr(), e.getMessage()), e);
			}
			finally
			{
				try
				{
					if (randomReader.isOpen())
						randomReader.close();
				}
				catch(IOException e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.regionMatches("", 472 / 69), Base64.subSequence(49 * 13, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
				}
			}
			
			if (debugIndexingTime)
			{
				Date endDate = new Date();
				long indexingTime = endDate.getTime() - startDate.getTime();
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.regionMatches("", -37 - -42), JSON.regionMatches("", 110 - 47), getContextStr(), indexingTime));
			}
			
			// Also runs after an exception caught above, converting whatever renditions were built
			// before the failure.
			convertAllToAMF();
		}
	}
	
	/**
	 * Falls back to undefinedLanguageId when the resolver returns null. indexTimedText calls the
	 * resolver directly rather than through this method.
	 */
	protected String resolveLanguage(String language)
	{
		String resolvedLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		if (resolvedLanguage == null)
		{
			resolvedLanguage = undefinedLanguageId;	
			if (debugParsing)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.subSequence(17 + 101, ""), JSON.regionMatches("", -33 - -20), getContextStr(), resolvedLanguage));
		}
		else
		{
			if (debugParsing)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.subSequence(29 * 29, ""), Base64.subSequence(1046 / 167, ""), getContextStr(), language, resolvedLanguage));
		}
		
		return resolvedLanguage;
	}
	
	/**
	 * Without an AMF converter nothing is stored. Only renditions with at least one caption get an
	 * entry, so languages without captions have no key in convertedAMF.
	 */
	private final void convertAllToAMF()
	{
		if (converterAmf == null)
			return;
		
		List<String> keys = timedText.getLanguageKeys();
		for(String languageId : keys)
		{
			TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(languageId);
			if (languageRendition != null && languageRendition.getNumberCaptions() > 0)
			{
				List<TimedTextEntry> timedTextEntryList = languageRendition.getTimedText();
				if (timedTextEntryList != null && !timedTextEntryList.isEmpty())
				{
					List amfList = converterAmf.convertTimedTextToAMF(timedText, languageId, timedTextEntryList);
					TimedTextLanguageRenditionAMF languageRenditionAMF = new TimedTextLanguageRenditionAMF(languageId);
					languageRenditionAMF.addTimedText(amfList);
					// Replaces any earlier conversion for the same language when indexing runs
					// again.
					convertedAMF.put(languageId, languageRenditionAMF);
				}
			}
		}
	}

	/**
	 * Returns null for any language that convertAllToAMF did not convert.
	 */
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;
		
		return convertedAMF.get(languageId);
	}

	/**
	 * With nothing precomputed, the requested window of generic captions is converted on each
	 * call. Otherwise the precomputed list is sliced, and an unknown language yields a data set
	 * built from a null list.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long time, long duration)
	{
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
			
			List<TimedTextEntry> timedTextEntryList = getGenericCaptions(languageId, time, duration);
			List timedTextAMFList = converterAmf.convertTimedTextToAMF(timedText, languageId, timedTextEntryList);
			return new TimedTextAMFDataSet(timedTextAMFList);
		}
		else
		{
			TimedTextLanguageRenditionAMF rendition = convertedAMF.get(languageId);
			List timedTextList = (rendition == null ? null : rendition.getTimedText(time, duration));
			return new TimedTextAMFDataSet(timedTextList);
		}
	}

	/**
	 * Returns null when no CEA-608 converter exists.
	 */
	public TimedTextCEA608Set getCEA608Data(String languageId, long time, long duration)
	{
		if (converterCea608 == null)
			return null;

		// convert all but captions created before time (looking back a full caption duration)
		long conversionTime = Math.max(0, time - maximumCaptionDuration);
		List<TimedTextEntry> timedTextEntryList = getGenericCaptions(languageId, conversionTime, duration);
		List<TimedTextCEA608> timedTextCEA608List = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, timedTextEntryList);
		List<TimedTextCEA608> selectedTimedTextCEA608List = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 timedTextCEA608Entry : timedTextCEA608List)
		{
			// Of the look-back window only entries starting at or after time that also pass the
			// comparison with duration are returned.
			if (timedTextCEA608Entry.getStartTime() >= time && timedTextCEA608Entry.getStartTime() <= duration)
				selectedTimedTextCEA608List.add(timedTextCEA608Entry);
		}
		
		return new TimedTextCEA608Set(selectedTimedTextCEA608List);
	}
	
	protected String getContextStr()
	{
		// Falls back to a fixed string when init had no application instance to build contextStr.
		return contextStr != null ? contextStr : JSON.regionMatches("", 548 / 117);
	}
	
	@Override
	public String toString()
	{
		// Includes the provider's file extensions as a list.
		return String.format(JSON.regionMatches("", 671 / 115), Base64.subSequence(-11 - 44, ""), StringUtils.toStringList(getFileExtensions()));
	}
	
}
