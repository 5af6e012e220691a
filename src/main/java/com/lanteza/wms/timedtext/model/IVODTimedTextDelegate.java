/*
 * Declares a manager of timed text providers for one media reader and context. It indexes timed
 * text, sets and returns its provider list, filters the list by provider class and language, and
 * maps the languages of a caption request to a provider for each.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;
import java.util.Map;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx);

	public void indexTimedText();

	public void setTimedTextProviders(List<IVODTimedTextProvider> timedTextProviders);

	public List<IVODTimedTextProvider> getTimedTextProviders();

	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> providerClassName);

	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> providerClassName, String languageID);

	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest ttRequest, Class<?> providerClassName);
}
