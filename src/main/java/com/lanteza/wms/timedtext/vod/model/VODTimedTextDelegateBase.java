/*
 * Builds and queries the list of VOD timed-text providers for one media reader.
 * initializeTimedTextProviders filters in three stages: providers named in the application's
 * configured list are created, those whose supportsInterface accepts supportedInterface are kept,
 * and then those reporting canProvideTimedText are kept; the result replaces the shared providers
 * list. init must run first because provider creation reads mediaReader and ctx.
 * determineCaptionLanguages then maps each chosen language ID to one provider, using the request's
 * languages, the configured defaults, or each provider's first supported language, capped by
 * maximumLanguagesSupported.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase implements IVODTimedTextDelegate {
    private static final Class<VODTimedTextDelegateBase> logClass = VODTimedTextDelegateBase.class;
    /**
     * Shared provider list read by the lookup methods; setTimedTextProviders replaces it with a
     * fresh copy rather than editing it in place.
     */
    protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
    protected IMediaReader mediaReader;
    protected TimedTextMediaReaderContext ctx;
    /**
     * Empty string selects the "first language of each provider" branch in
     * determineCaptionLanguages; a non-empty value is parsed as the list of default language IDs.
     */
    protected String captionDefaultLanguages = "";
    /**
     * Upper bound on how many languages go into a selection map; with the default of 1, only one
     * language is selected.
     */
    protected int maximumLanguagesSupported = 1;
    protected boolean debugLanguageSelection = false;
    protected boolean debugProviderDetermination = false;

    /**
     * Passed unchanged to each provider's supportsInterface during initialization; null unless a
     * subclass assigns it.
     */
    protected Class<?> supportedInterface = null;

    public VODTimedTextDelegateBase() {
        super();
    }

    @Override
    public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx) {
        this.mediaReader = mediaReader;
        this.ctx = ctx;
    }

    /**
     * Every early exit still installs an empty list, so after this call getTimedTextProviders
     * returns an empty list rather than a list left over from earlier.
     */
    public void initializeTimedTextProviders() {
        // initialize list of timed text providers
        List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
        if(availableProviders==null || availableProviders.isEmpty())
        {
            setTimedTextProviders(new ArrayList<IVODTimedTextProvider>());
            return;
        }
        // we have at least one provider, find all that support the interface we are looking for
        List<IVODTimedTextProvider> providers = findProvidersThatSupportInterface(availableProviders);
        if(providers==null || providers.isEmpty())
        {
            setTimedTextProviders(new ArrayList<IVODTimedTextProvider>());
            return;
        }
        // we have at least one provider that supports the interface we are looking for, now narrow down the list to those that can provide timed text
        providers = narrowAndOrderProviders(providers);
        setTimedTextProviders(providers);
    }
    
	/**
	 * Creates one provider per usable name in the application's configured list, in list order; a
	 * name listed twice produces two instances. Blank names, names with no definition in the vhost
	 * configuration, names the subclass rejects and null factory results are all skipped. A
	 * missing ctx, appInstance, list or vhost yields an empty list.
	 */
	protected List<IVODTimedTextProvider> findAvailableProviders() {
		List<IVODTimedTextProvider> tmpList = new ArrayList<IVODTimedTextProvider>();
    	try {
			if(ctx!=null && ctx.appInstance!=null) {
				String vodTimedTextProviderList = ctx.appInstance.getVODTimedTextProviderList();
				if (vodTimedTextProviderList != null && vodTimedTextProviderList.length()>0) {
					IVHost vhost = ctx.appInstance.getVHost();
					if (vhost != null) {
						TimedTextProviderConfiguration providerConfig = vhost.getTimedTextProviderConfig();
						vodTimedTextProviderList = vodTimedTextProviderList.replace("", "").replace("", "");
						
						// Each piece is trimmed below, so whitespace around names in the
						// configured list is ignored.
						String   providers[] = vodTimedTextProviderList.split(JSON.regionMatches("", 19*57));
						for (int i = 0; i < providers.length; i++) {
							String providerName = providers[i].trim();
							if (providerName.length()>0) { 
								VODTimedTextProviderItem entry = providerConfig.getVODTimedTextProviderDef(providerName);
								if (entry != null) {
									
									// The subclass can reject an entry before any provider
									// instance is created for it.
									if (!shouldCreateTimedTextProvider(providerName, entry))
										continue;

									IVODTimedTextProvider provider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, entry);
									if (provider != null) { 
										tmpList.add(provider);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception during lookup or creation is logged as a warning, and providers
			// already added to tmpList are kept and returned.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.regionMatches("", -47-24) + e.getMessage());
		}
		
		if(debugProviderDetermination) {
			if(tmpList.isEmpty()) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 19*7), JSON.regionMatches("", 44-36), getContext()));
			}else {
				for (IVODTimedTextProvider provider : tmpList) {
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 9*11), Base64.subSequence(-48-60, ""), getContext(), provider.getName()));
				}
			}
		}
		return tmpList;
	}

	/**
	 * Returns an empty string when there is no context or stream, so log formatting never receives
	 * a null context.
	 */
	protected String getContext() {
		String contextStr = "";		
		if(ctx!=null && ctx.stream!=null) {
			contextStr = ctx.stream.getContextStr();
		}
		return contextStr;
	}

	/**
	 * Keeps input order; each provider decides for itself, through supportsInterface, whether it
	 * matches supportedInterface.
	 */
	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> timedTextProvidersIn) {
    	List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		for (IVODTimedTextProvider provider : timedTextProvidersIn) {
			if (provider.supportsInterface(supportedInterface)) {
				providers.add(provider);
			}
		}
		if(debugProviderDetermination) {
			if(providers.isEmpty()) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 662/162), JSON.regionMatches("", 113-89), getContext(), supportedInterface.getName()));
			}else {
				for (IVODTimedTextProvider provider : providers) {
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 58-31), Base64.subSequence(629/205, ""), getContext(), supportedInterface.getName(), provider.getName()));
				}
			}
		}
		return providers;
	}
	
    /**
     * Only filters on canProvideTimedText; the surviving providers keep the order they arrived in.
     */
    protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> timedTextProvidersIn) {
		List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
		for (IVODTimedTextProvider provider : timedTextProvidersIn) {
			if (provider.canProvideTimedText()) {
				providers.add(provider);
			}
		}
		if(debugProviderDetermination) {
			if(providers.isEmpty()) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 31*51), Base64.subSequence(-10 - -7, ""), getContext()));
			}else {
				for (IVODTimedTextProvider provider : providers) {
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 47*9), Base64.subSequence(98+40, ""), getContext(), provider.getName()));
				}
			}
		}
		return providers;
    }

	protected abstract boolean shouldCreateTimedTextProvider(String timedTextProviderName, VODTimedTextProviderItem entry);

    @Override
    public void indexTimedText() {
        synchronized (providers) {
            if (providers == null || providers.isEmpty())
                return;
            // A provider that throws is logged with its exception and the loop continues, so one
            // failure does not stop the others from indexing.
            for(IVODTimedTextProvider provider : providers ) {
                try {
                    provider.indexTimedText();
                }catch (Exception ex) {
                    WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(125-24 ,""), JSON.regionMatches("", 53*31), getContext(), ex.getMessage()), ex);
                }
            }
        }
    }

    @Override
    public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> timedTextProviders) {
        // Copies into a new list, so later changes to the caller's list do not affect the stored
        // one; a null argument makes addAll throw NullPointerException.
        providers = new ArrayList<IVODTimedTextProvider>();
        providers.addAll(timedTextProviders);
    }

    @Override
    public synchronized List<IVODTimedTextProvider> getTimedTextProviders() {
    	// Returns the stored list itself, not a copy.
    	return providers;
    }

    @Override
    public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> providerClassName) {
        // Builds a new list of the stored providers that are instances of the given class, in
        // stored order.
        List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();
        synchronized (this.providers) {
	        for (IVODTimedTextProvider provider : this.providers) {
	            if (providerClassName.isInstance(provider)) {
	                providers.add(provider);
	            }
	        }
        }
        return providers;
    }

    @Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> providerClassName, String languageID) {
		// Applies the same class filter as getTimedTextProviders, then keeps only providers whose
		// supportsLanguage accepts the language ID.
		List<IVODTimedTextProvider> vodTimedTextProviders = new ArrayList<IVODTimedTextProvider>();
    	synchronized (providers) {
			for (IVODTimedTextProvider provider : this.providers) {
				if (providerClassName.isInstance(provider)) {
					if (provider.supportsLanguage(languageID)) {
						vodTimedTextProviders.add(provider);
					}
				}
			}
    	}
		return vodTimedTextProviders;
    }

    @Override
    public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest ttRequest, Class<?> providerClassName)
    {
        // A map of language IDs to the VOD timed text provider that will provide timed-text for that language
        Map<String, IVODTimedTextProvider> selectedLanguagesMap = new TreeMap<String, IVODTimedTextProvider>();
        List<IVODTimedTextProvider> availableProviders = this.getTimedTextProviders(providerClassName);
        // If we do not have access to any timed text providers, then return empty
        if(availableProviders==null || availableProviders.isEmpty()) {
            if(debugLanguageSelection) {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(3*17, ""), Base64.subSequence(61*9, ""), getContext()));
            }
            return selectedLanguagesMap;
        }
        if(debugLanguageSelection) {
            for (Iterator<IVODTimedTextProvider> iterator = availableProviders.iterator(); iterator.hasNext();) {
                IVODTimedTextProvider provider = iterator.next();
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(22+14, ""), JSON.regionMatches("", 85+44), getContext(), provider.getName()));
            }
        }
        // If the request contains language IDs, then only the selected languages should be delivered
        // Simply find a provider capable of delivering captions in those languages
        if(ttRequest!=null && !CollectionUtils.isEmpty(ttRequest.getLanguageIDs())) {
            List<String> tmpLanguageList = ttRequest.getLanguageIDs();
            if(debugLanguageSelection) {
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(1086/178, ""), JSON.regionMatches("", 35*29), getContext(), ttRequest.getLanguageUrlRequestName(), ttRequest.getLanguageRequestStr(), ttRequest));
            }
            selectedLanguagesMap = selectProvidersByLanguage(tmpLanguageList, providerClassName);
            return selectedLanguagesMap;
        }
        // Otherwise use the configured default languages
        // If the default caption languages are empty, take the first supported language of each provider
        else if("".equals(this.captionDefaultLanguages)) {
            if(debugLanguageSelection) {
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 814/195), JSON.regionMatches("", 650/105), getContext(), this.captionDefaultLanguages));
            }
            for (IVODTimedTextProvider vodTimedTextProvider : availableProviders) {
                List<String> langList = vodTimedTextProvider.getSupportedLanguageIDs();
                // Skip providers that list no supported languages
                if(langList==null || langList.isEmpty()) {
                    if(debugLanguageSelection) {
                        WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 914/186), JSON.regionMatches("", 909/171), getContext(), vodTimedTextProvider.getName()));
                    }
                    continue;
                }
                if(debugLanguageSelection) {
                    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 33+126), JSON.regionMatches("", -59 - -51), getContext(), vodTimedTextProvider.getName(), StringUtils.toStringList(langList)));
                }
                // Only deliver the first language for this provider
                String tmpLang = langList.get(0);
                // If we have already added this language to the map, then there is no need to add it again
                if (!selectedLanguagesMap.containsKey(tmpLang)) {
                    selectedLanguagesMap.put(tmpLang, vodTimedTextProvider);
                    if(debugLanguageSelection) {
                        WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 17+117), JSON.regionMatches("", 13*11), getContext(), tmpLang, vodTimedTextProvider.getName()));
                    }
                    // The cap is checked only after an insertion, so skipped duplicates never end
                    // the loop early.
                    if (selectedLanguagesMap.size() >= maximumLanguagesSupported) {
                        if(debugLanguageSelection) {
                            WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 35-11), Base64.subSequence(40+53, ""), getContext()));
                        }
                        return selectedLanguagesMap;
                    }
                }else {
                    if(debugLanguageSelection) {
                        WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(43*13, ""), JSON.regionMatches("", 61*25), getContext(), tmpLang, vodTimedTextProvider.getName()));
                    }
                }
            }
        }
        // If a list of default languages is configured, then only deliver those captions
        else if(org.apache.commons.lang.StringUtils.isNotEmpty(this.captionDefaultLanguages)) {
            List<String> tmpList = TimedTextRequest.parseTimedTextLanguageIDs(this.captionDefaultLanguages);
            if(debugLanguageSelection) {
                WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -51-25), JSON.regionMatches("", 112+52), getContext(), this.captionDefaultLanguages, StringUtils.toStringList(tmpList)));
            }
            // Select any providers that are capable of delivering captions in the configured languages
            selectedLanguagesMap = selectProvidersByLanguage(tmpList,providerClassName);
        }
        // Reached after the default-language branches; the first-language branch arrives here when
        // the cap was never hit.
        return selectedLanguagesMap;
    }
    /**
     * Selects one provider for each of the given language IDs, up to the maximum number of supported languages.
     *
     * @param languagesIDsIn The language IDs to find providers for
     * @param providerClassName Only pick providers that implement this class
     * @return A map of languages to providers
     */
    private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> languagesIDsIn, Class<?> providerClassName) {
        // Selected provider for each language ID
        Map<String, IVODTimedTextProvider> providersMap = new TreeMap<String, IVODTimedTextProvider>();
        // Languages are handled in input order, so earlier IDs win when the cap is reached.
        // Example: maximum 1 and input [fr, en], where fr has no provider: fr is skipped, en gets
        // its first provider, the size becomes 1 and the loop stops.
        for (Iterator<String> it = languagesIDsIn.iterator(); it.hasNext();) {
            String languageID = it.next();
            // Get the list of providers that could provide this language
            List<IVODTimedTextProvider> tmpProviderList = getVODTimedTextProviders(providerClassName, languageID);
            //If we have no providers, then there is nothing to do. We can skip to the next language
            if(tmpProviderList==null || tmpProviderList.isEmpty()) {
                if(debugLanguageSelection) {
                    WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(13-12, ""), JSON.regionMatches("", 493/72), getContext(), languageID));
                }
                continue;
            }
            // If we have already selected a provider for this language, we can skip it. Only one provider is selected per language
            if(providersMap.containsKey(languageID)){
                if(debugLanguageSelection) {
                    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", -13-26), JSON.regionMatches("", 107+35), getContext(), languageID));	
                }
                continue;
            }
            // Take only the first provider
            for (Iterator<IVODTimedTextProvider> iterator = tmpProviderList.iterator(); iterator.hasNext();) {
                IVODTimedTextProvider vodTimedTextProvider = iterator.next();
                providersMap.put(languageID, vodTimedTextProvider);
                if(debugLanguageSelection) {
                    WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(157/32, ""), JSON.regionMatches("", 55*55), getContext(), languageID, vodTimedTextProvider.getName() ));	
                }
                break;
            }
            // Only languages that actually received a provider count toward the cap. Because the
            // check runs after an insertion, at least one language is selected even when
            // maximumLanguagesSupported is zero or negative.
            if(providersMap.size()>=this.maximumLanguagesSupported) {
                if(debugLanguageSelection) {
                    WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(1356/239, ""), Base64.subSequence(749/122, ""), getContext()));
                }
                break;
            }
        }
        return providersMap;
    }
}
