/*
 * Finds and holds VOD timed text for one media item: init stores the provider item, media reader
 * and request context, and the lookup methods answer language and caption queries from the shared
 * TimedTextRepresentation. getCompanionCaptionFile finds a caption file on its first call. It
 * expands the path and file naming rules with values taken from the application instance and
 * context, once per supported file extension. It caches the first reader whose file exists and has
 * valid contents. init must run before any method that reads item or ctx.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	static final Class<VODTimedTextProviderBase> loggerClass = VODTimedTextProviderBase.class;

	protected IMediaReader mediaReader = null;

	protected String name = null;

	protected VODTimedTextProviderItem item = null;
	protected String sourceType = null;
	/**
	 * Request context set by init; determineCaptionFile reads its application instance, media
	 * name, base path and optional caption request.
	 */
	protected TimedTextMediaReaderContext ctx = null;

	protected String converterCea608Class = Base64.subSequence(19 + 118, "");
	protected String converterAmfClass = Base64.subSequence(51 + 66, "");

	/**
	 * Three-letter ISO 639 language code of the JVM default locale, taken when the instance is
	 * constructed.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(JSON.regionMatches("", 96 - 43));
	protected int maximumCaptionDuration = 10000;

	/**
	 * Set at the start of the search, so getCompanionCaptionFile triggers determineCaptionFile at
	 * most once per instance, even when the context is invalid and captionFile stays null.
	 */
	protected boolean determinedCaptionFile = false;
	/**
	 * First reader accepted by determineCaptionFile; it was closed again after validation, so a
	 * caller must open it before reading.
	 */
	protected ITimedTextReader captionFile = null;
	protected String captionPathNamingRule = JSON.regionMatches("", 50 + 18);
	protected String captionFileNamingRule = Base64.subSequence(53 - -16, "");
	protected String captionCharSet = JSON.regionMatches("", 33 + 3);
	protected String contextStr = "";

	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;

	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;

		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

	/**
	 * Synchronized on this instance, like getTimedTextRepresentation; returns null when no
	 * representation is held or the id is unknown.
	 */
	public synchronized TimedTextLanguageRendition getLanguageRendition(String id)
	{
		if (timedText == null)
			return null;
		return timedText.getLanguageRendition(id);
	}

	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}

	public int getNumberCaptions(String languageId)
	{
		TimedTextLanguageRendition lang = getLanguageRendition(languageId);
		if (lang == null)
			return 0;		
		return lang.getNumberCaptions();
	}
	
	public List<String> getFileExtensions()
	{
		return item.getFileExtensions();
	}

	/**
	 * Returns a new list, so callers can change it without touching the representation's keys; it
	 * is empty when timedText is null.
	 */
	public List<String> getSupportedLanguageIDs()
	{
		List<String> langs = new ArrayList<String>();
		if (timedText == null)
			return langs;

		List<String> tmpLangs = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(tmpLangs))
			langs.addAll(tmpLangs);

		return langs;
	}

	public boolean supportsLanguage(String id)
	{
		if (timedText == null)
			return false;
		return timedText.getLanguageRendition(id) != null;
	}

	/**
	 * True when this provider is an instance of the given class or interface, for example
	 * IVODTimedTextProvider itself.
	 */
	public boolean supportsInterface(Class<?> interfaceClazz)
	{
		if (interfaceClazz == null)
			return false;
		return interfaceClazz.isInstance(this);
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public String getName()
	{
		return name;
	}
	
	/**
	 * A context is usable only with an application instance and a non-empty media name, media
	 * extension, base path and random-access reader class name.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		if (ctx == null)
			return false;
		if (ctx.appInstance == null)
			return false;
		if (StringUtils.isEmpty(ctx.mediaName) || StringUtils.isEmpty(ctx.mediaExtension)|| StringUtils.isEmpty(ctx.basePath))
			return false;
		if (StringUtils.isEmpty(ctx.randomAccessReaderClass))
			return false;
		return true;
	}

	protected List<TimedTextEntry> getGenericCaptions(String languageId, long start, long end)
	{
		TimedTextLanguageRendition lang = getLanguageRendition(languageId);
		if (lang == null)
			return new ArrayList<TimedTextEntry>();
		return lang.getTimedText(start, end);
	}

	protected TimedTextEntry getGenericCaption(String languageId, long time)
	{
		TimedTextLanguageRendition lang = getLanguageRendition(languageId);
		if (lang == null)
			return null;
		return lang.getTimedText(time);
	}

	/**
	 * Resolves the companion caption file on the first call and returns the cached result,
	 * possibly null, on later calls.
	 */
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (!determinedCaptionFile)
			determineCaptionFile();
		return captionFile;
	}

	protected void determineCaptionFile()
	{
		String namingFilename = captionPathNamingRule;
		String namingCaptionBase = captionFileNamingRule;
		List<String> supportedExtensions = getFileExtensions();

		// Marked before the context check, so an invalid context is cached as no caption file and
		// is not retried.
		determinedCaptionFile = true;
		if (ctx == null || !isContextValid(ctx))
		{
			captionFile = null;
			return;
		}

		ITimedTextReader captionFileLoaded = null;
		
		String baseFilename = ctx.mediaName;
		
		int offset = baseFilename.lastIndexOf("");
		if (offset != -1 && offset > 0)
			baseFilename = baseFilename.substring(0,offset);

		IApplicationInstance appInstance = ctx.appInstance;
		
		// Variables substituted into both naming rules; the application instance name goes in
		// under two keys, and the extension key is overwritten on each pass of the loop below.
		Map<String, String> mapEnv = new HashMap<String, String>();
		mapEnv.put(Base64.subSequence(57 + 83, ""), appInstance.getVHost().getName());
		mapEnv.put(JSON.regionMatches("", 37 * 35), appInstance.getVHost().getHomePath());
		mapEnv.put(JSON.regionMatches("", 53 * 29), appInstance.getApplication().getName());
		mapEnv.put(JSON.regionMatches("", 9 - -52), appInstance.getName());
		mapEnv.put(Base64.subSequence(113 - 11, ""), appInstance.getName());
		mapEnv.put(Base64.subSequence(68 + 64, ""), ctx.basePath);
		mapEnv.put(JSON.regionMatches("", -18 - 14), baseFilename);
		
		// override the caption pathname resolution
		boolean requestedFilename = false;
		// A file name from the caption request replaces the file naming rule, and is then accepted
		// only if it resolves inside the expanded folder.
		if (ctx.captionRequest != null && !StringUtils.isEmpty(ctx.captionRequest.getFilename()))
		{
			requestedFilename = true;
			if (debugCaptionFileDetermination)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 50 + 50), Base64.subSequence(14 + 21, ""), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));
			namingCaptionBase = ctx.captionRequest.getFilename();
		}

		// Ensures the loop below still makes one attempt when the item lists no extensions.
		if (CollectionUtils.isEmpty(supportedExtensions))
			supportedExtensions.add("");

		// Tries each extension in order and stops at the first caption file that exists and
		// validates; with two extensions where only the second file exists, the first pass
		// continues and the second breaks out.
		for (String supportedExt : supportedExtensions)
		{
			String filename = ""; 
			try
			{
				boolean exists = false;
				boolean validContents = true;
				
				mapEnv.put(Base64.subSequence(22 + 28, ""), supportedExt);
				
				filename = SystemUtils.expandEnvironmentVariables(namingCaptionBase, mapEnv);
				String filepath = SystemUtils.expandEnvironmentVariables(namingFilename, mapEnv);
				if (requestedFilename && !isInsideFolder(filepath, filename))
				{
					captionFileLoaded = null;
					continue;
				}
				captionFileLoaded = TimedTextReaderFactory.getInstance(ctx.appInstance, filepath, filename, supportedExt);
				if(captionFileLoaded == null)
					continue;
				exists = captionFileLoaded.exists();
				// perform validation
				if (exists)
				{
					// The file is opened only to check its contents and is always closed again,
					// even if validation throws.
					try
					{
						captionFileLoaded.open();
						if (captionFileLoaded.isOpen())
						{
							if (!captionFileLoaded.hasValidContents())
								validContents = false;
						}
					}
					finally
					{
						captionFileLoaded.close();
					}
				}
				else
					captionFileLoaded = null;

				// A missing file is skipped and logged only when debugging, while a file with
				// invalid contents is always logged before moving on.
				if (!exists || !validContents)
				{
					if (validContents)
					{
						if (!exists && debugCaptionFileDetermination)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 9 * 17), JSON.regionMatches("", 323 / 96), filepath, filename));
						continue;
					}
					else
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 61 * 57), JSON.regionMatches("", 79 - 13), filepath, filename));
					captionFileLoaded = null;
					continue;
				}
				else
				{
					if (debugCaptionFileDetermination)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 978 / 155), JSON.regionMatches("", -42 - 2), filepath, filename, ctx.basePath, ctx.mediaName));
				}
				break;

			}
			catch (Exception ex)
			{
				// A failure for one extension is logged and the search goes on with the next one.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(53 + 41, ""), JSON.regionMatches("", 74 - 42), filename, ex.getMessage()), ex);
			}
			
		}

		captionFile = captionFileLoaded;
	}

	/**
	 * Canonicalizes both paths, which resolves dot segments and symbolic links, and compares whole
	 * path components. With folder /data/caps, the name ../caps2/x resolves to /data/caps2/x and
	 * is rejected rather than matched by prefix. Absolute or null names are rejected, and a null
	 * folder means the working directory.
	 */
	private static boolean isInsideFolder(String folder, String filename) throws IOException
	{
		if (filename == null || new File(filename).isAbsolute())
			return false;
		File base = new File(folder == null ? "" : folder).getCanonicalFile();
		File target = new File(base, filename).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}
	
	@Override
	public String toString()
	{
		// Describes the provider by its supported language ids and file extensions.
		return String.format(JSON.regionMatches("", 534 / 161), JSON.regionMatches("", 7 + 49), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
