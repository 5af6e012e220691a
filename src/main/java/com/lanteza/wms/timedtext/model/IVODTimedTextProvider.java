/*
 * Declares one named source of VOD timed text, initialised from its item, media reader and
 * context. It reports whether it can supply captions, indexes them, and answers which languages
 * and interfaces it supports.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);

	public String getName();

	public boolean canProvideTimedText();

	public void indexTimedText();

	public List<String> getSupportedLanguageIDs();

	public boolean supportsLanguage(String id);

	public boolean supportsInterface(Class<?> interfaceClazz);
}
