/*
 * Declares a converter that is first given its media context through init, then turns the timed
 * text entries of one language of a representation into a list of CEA-608 captions.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface ITimedTextCEA608Converter
{
	public void init(TimedTextMediaReaderContext ctx);

	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String language, List<TimedTextEntry> timedTextEntries);
}
