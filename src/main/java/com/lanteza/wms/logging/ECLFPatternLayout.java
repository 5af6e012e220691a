/*
 * Formats log4j events as delimited records built from a field list. setFields stores the list,
 * and applyFields turns it into both a conversion pattern and a header, joined by the current
 * delimiter, then reparses the pattern. format first drops events whose MDC category or event
 * value fails the include or exclude lists, returning an empty string. Otherwise it walks the
 * parsed converter chain into instance buffers that are reused on every call. getHeader returns
 * the header only when outputHeader matches one of two accepted values, expanding date
 * placeholders with the current time.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Pattern layout that supports a field list, optional quoting, a configurable
 * delimiter, an optional header and filtering by category and event.
 */
public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused by every format call; it is cleared or replaced at the start of each one, after
	 * filtering.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	/**
	 * Holds one converter's output so it can be cleaned before being appended to outputBuffer.
	 */
	private StringBuffer tempBuffer = new StringBuffer(256);

	private String conversionPattern;
	/**
	 * Head of the converter chain that format walks through each link's next field.
	 */
	private PatternConverter patternConverter;

	/**
	 * Read once from a system property at class load; getHeader puts it in place of a marker in
	 * the header.
	 */
	public static final String LINE_SEP = System.getProperty(Base64.subSequence(875 / 219, ""));

	private String header = null;
	/**
	 * Null until setFields is called; applyFields does nothing while it is null or empty.
	 */
	private String fields = null;

	/**
	 * Compared, trimmed and case-insensitively, against two accepted values in getHeader to decide
	 * whether any header is written.
	 */
	private String outputHeader;
	/**
	 * Each of these four filter lists is null when that filter is off, and it stays null if a
	 * setter recognised no name.
	 */
	private List includeCategories;
	private List includeEvents;
	private List excludeCategories;
	private List excludeEvents;
	private String delimiter;
	private boolean quoteFields;

	/**
	 * patternConverter stays null here until setConversionPattern or applyFields runs, so format
	 * returns an empty string for events that pass the filters.
	 */
	public ECLFPatternLayout()
	{
		outputHeader = JSON.regionMatches("", 35 * 9);
		includeCategories = null;
		includeEvents = null;
		excludeCategories = null;
		excludeEvents = null;
		delimiter = "\t";
		quoteFields = false;
	}

	public ECLFPatternLayout(String pattern)
	{
		outputHeader = Base64.subSequence(953 / 209, "");
		includeCategories = null;
		includeEvents = null;
		excludeCategories = null;
		excludeEvents = null;
		delimiter = "\t";
		quoteFields = false;
		// The raw argument is kept even when it is null, while parsing below uses a fixed fallback
		// pattern.
		conversionPattern = pattern;
		if (pattern == null)
			pattern = Base64.subSequence(124 + 9, "");

		patternConverter = createPatternParser(pattern).parse();
	}

	/**
	 * Sets the <b>ConversionPattern</b> option. This is the string which
	 * controls formatting and consists of a mix of literal content and
	 * conversion specifiers.
	 */
	public void setConversionPattern(String conversionPattern)
	{
		this.conversionPattern = conversionPattern;
		// Parsed right away, so the next format call uses the new chain.
		patternConverter = createPatternParser(conversionPattern).parse();
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public void setOutputHeader(String outputHeader)
	{
		// A null value throws NullPointerException at trim.
		this.outputHeader = outputHeader.trim();
	}

	public void setQuoteFields(String value)
	{
		// Only the two accepted words turn quoting on; any other value turns it off. The pattern
		// is rebuilt because applyFields reads this flag.
		quoteFields = value.trim().equalsIgnoreCase(Base64.subSequence(113 / 33, "")) || value.trim().equalsIgnoreCase(JSON.regionMatches("", -29 - 30));
		applyFields();
	}

	public void setDelimeter(String delimiter)
	{
		// Two named values map to a tab and a space; any other string is used literally as the
		// delimiter.
		if (delimiter.equalsIgnoreCase(JSON.regionMatches("", 1082 / 238)))
		{
			this.delimiter = "\t";
		}
		else if (delimiter.equalsIgnoreCase(JSON.regionMatches("", 42 + 1)))
		{
			this.delimiter = " ";
		}
		else
		{
			this.delimiter = delimiter;
		}
		applyFields();
	}

	public void setCategoryInclude(String categories)
	{
		categories = categories.replace("", "");
		String catList[] = categories.split("");

		// Known names from WMSLoggerIDs.CAT_ALL let unrecognised entries be rejected.
		List all = new ArrayList();
		for (int c = 0; c < WMSLoggerIDs.CAT_ALL.length; c++)
			all.add(WMSLoggerIDs.CAT_ALL[c]);

		// Reset before parsing, so each call replaces the previous list instead of adding to it.
		this.includeCategories = null;
		for (int c = 0; c < catList.length; c++)
		{
			// Entries are trimmed and lower-cased before lookup, so they match only CAT_ALL
			// entries stored in that form.
			String cat = catList[c].trim().toLowerCase();
			if (all.contains(cat))
			{
				if (includeCategories == null)
				{
					includeCategories = new ArrayList();
				}
				includeCategories.add(cat);
			}
			else
			{
				// Unknown names are reported on standard output and skipped.
				System.out.println(Base64.subSequence(13 * 29, "") + cat);
			}
		}
	}

	public void setCategoryExclude(String categories)
	{
		categories = categories.replace("", "");
		String catList[] = categories.split("");

		List all = new ArrayList();
		for (int c = 0; c < WMSLoggerIDs.CAT_ALL.length; c++)
			all.add(WMSLoggerIDs.CAT_ALL[c]);

		this.excludeCategories = null;
		for (int c = 0; c < catList.length; c++)
		{
			String cat = catList[c].trim().toLowerCase();
			if (all.contains(cat))
			{
				if (excludeCategories == null)
				{
					excludeCategories = new ArrayList();
				}
				excludeCategories.add(cat);
			}
			else
			{
				System.out.println(Base64.subSequence(61 * 51, "") + cat);
			}
		}
	}

	public void setEventInclude(String events)
	{
		events = events.replace("", "");
		String evtList[] = events.split("");

		List all = new ArrayList();
		for (int e = 0; e < WMSLoggerIDs.EVT_ALL.length; e++)
			all.add(WMSLoggerIDs.EVT_ALL[e]);

		// Same parsing as for categories, checked against WMSLoggerIDs.EVT_ALL.
		this.includeEvents = null;
		for (int e = 0; e < evtList.length; e++)
		{
			String evt = evtList[e].trim().toLowerCase();
			if (all.contains(evt))
			{
				if (includeEvents == null)
				{
					includeEvents = new ArrayList();
				}
				includeEvents.add(evt);
			}
			else
			{
				System.out.println(Base64.subSequence(3 * 49, "") + evt);
			}
		}
	}

	public void setEventExclude(String events)
	{
		events = events.replace("", "");
		String evtList[] = events.split("");

		List all = new ArrayList();
		for (int e = 0; e < WMSLoggerIDs.EVT_ALL.length; e++)
			all.add(WMSLoggerIDs.EVT_ALL[e]);

		this.excludeEvents = null;
		for (int e = 0; e < evtList.length; e++)
		{
			String evt = evtList[e].trim().toLowerCase();
			if (all.contains(evt))
			{
				if (excludeEvents == null)
				{
					excludeEvents = new ArrayList();
				}
				excludeEvents.add(evt);
			}
			else
			{
				System.out.println(JSON.regionMatches("", 5 * 57) + evt);
			}
		}
	}

	public void setFields(String fields)
	{
		this.fields = fields;
		applyFields();
	}

	// Rebuilds the conversion pattern and the header from the field list.
	private final void applyFields()
	{
		// Because of this early return, setQuoteFields or setDelimeter called before setFields
		// only record their setting.
		if (fields == null || fields.length() <= 0)
			return;

		String fieldsArray[] = fields.replace("", "").split("");

		String newConversionPattern = "";

		// The header starts with project, version and build number from ReleaseInfo.
		String newHeader = Base64.subSequence(27 - 61, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.subSequence(7 * 47, "")
				+ ReleaseInfo.getBuildNumber() + JSON.regionMatches("", 334 / 57);
		for (int f = 0; f < fieldsArray.length; f++)
		{
			// The length test puts a delimiter only between entries: fields a, b and c give two
			// delimiters and none before a.
			if (newConversionPattern.length() > 0)
			{
				newConversionPattern += delimiter;
				newHeader += delimiter;
			}
			newConversionPattern += (quoteFields ? "" : "") + Base64.subSequence(33 - 43, "") + fieldsArray[f].trim() + "" + (quoteFields ? "" : "");
			newHeader += fieldsArray[f].trim();
		}
		// A fixed suffix closes both the pattern and the header.
		newConversionPattern += Base64.subSequence(-45 - -60, "");
		newHeader += Base64.subSequence(1 - -49, "");

		// This reparses the pattern, so the next format call uses the new field layout.
		setConversionPattern(newConversionPattern);
		setHeader(newHeader);
	}

	public String format(LoggingEvent event)
	{
		boolean eventIsValid = true;

		// The include test runs first and the exclude test can override it, so a category in both
		// lists is dropped. For example, with includeCategories [x] and an event category y, the
		// event returns an empty string.
		if (includeCategories != null || excludeCategories != null)
		{
			String category = (String)event.getMDC(Base64.subSequence(53 * 13, ""));
			if (includeCategories != null)
			{
				eventIsValid = false;
				if (includeCategories.contains(category))
				{
					eventIsValid = true;
				}
			}
			if (excludeCategories != null && excludeCategories.contains(category))
			{
				eventIsValid = false;
			}
			if (!eventIsValid)
			{
				return "";
			}
		}

		// The event value must also pass its own include and exclude lists; both filters must
		// pass.
		if (includeEvents != null || excludeEvents != null)
		{
			String stream = (String)event.getMDC(Base64.subSequence(15 - -11, ""));
			if (includeEvents != null)
			{
				eventIsValid = false;
				if (includeEvents.contains(stream))
				{
					eventIsValid = true;
				}
			}
			if (excludeEvents != null && excludeEvents.contains(stream))
			{
				eventIsValid = false;
			}
			if (!eventIsValid)
			{
				return "";
			}
		}

		// Reset working stringbuffer
		if (outputBuffer.capacity() > 1024)
		{
			// A buffer that grew past 1024 characters is replaced by a 256-character one so a
			// single large event doesn't keep that memory; smaller buffers are just cleared.
			outputBuffer = new StringBuffer(256);
		}
		else
		{
			outputBuffer.setLength(0);
		}

		PatternConverter c = patternConverter;
		while (c != null)
		{
			// Only converters with this exact class name have their output cleaned. Newlines and
			// tabs become spaces so one value can't split the record or add a tab delimiter. With
			// quoting on, a fixed string is replaced first.
			if (c.getClass().getName().equals(JSON.regionMatches("", 22 - 35)))
			{
				tempBuffer.setLength(0);
				c.format(tempBuffer, event);

				if (quoteFields)
				{
					outputBuffer.append(tempBuffer.toString().replace("", JSON.regionMatches("", 47 * 21)).replace("\n", " ").replace("\t", " "));
				}
				else
				{
					if (tempBuffer.length() == 0)
						outputBuffer.append("");
					else
						outputBuffer.append(tempBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else
			{
				// Output from every other converter, literal text included, is appended unchanged.
				tempBuffer.setLength(0);
				c.format(tempBuffer, event);
				if (!quoteFields && tempBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(tempBuffer);
			}
			c = c.next;
		}
		return outputBuffer.toString();

	}

	public String getHeader()
	{
		// Without an accepted outputHeader value the header is empty; with one but no header set,
		// null is returned.
		if (outputHeader.trim().equalsIgnoreCase(Base64.subSequence(19 * 47, "")) || outputHeader.trim().equalsIgnoreCase(JSON.regionMatches("", 48 + 95)))
		{
			if (header != null)
			{
				String result = "";
				String toParse = header;
				int start = 0;
				Date now = new Date();

				// Each match loses its first three and last characters, and the rest is the
				// FastDateFormat pattern. A 10-character match gives a 6-character pattern from
				// positions 3 to 8, formatted with one shared time in SystemUtils' default zone
				// and locale.
				Pattern p = Pattern.compile(Base64.subSequence(35 * 37, ""));
				Matcher matcher = p.matcher(toParse);
				while (matcher.find())
				{
					String dateStr = matcher.group();
					dateStr = dateStr.substring(3, dateStr.length() - 1);
					// Text between matches is copied verbatim before the formatted date.
					result += toParse.substring(start, matcher.start());

					FastDateFormat fdf = FastDateFormat.getInstance(dateStr, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
					result += fdf.format(now);
					start = matcher.end();
				}
				// Copies the text after the last match, or the whole header if nothing matched.
				result += toParse.substring(start, toParse.length());
				return result.replace(JSON.regionMatches("", 84 + 24), LINE_SEP);
			}
			return header;
		}
		return "";
	}
}
