/*
 * Passed through the parse calls so they can reach the listener; it is null until set, and with no
 * listener the parser reads tracks but tells no one.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * The state of parsing WebM: the listener told about what is found.
 */
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = null;

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
