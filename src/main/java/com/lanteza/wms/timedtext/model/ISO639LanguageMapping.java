/*
 * Stores a language's two-letter code, its main and alternative three-letter codes and its name in
 * public, mutable fields filled by the constructor.
 */
package com.lanteza.wms.timedtext.model;

import java.util.List;

/**
 * One language of the ISO 639 table: its two-letter code (639-1), three-letter code (639-2) with any other
 * three-letter codes it goes by, and its name.
 */
public class ISO639LanguageMapping
{
	public String twoLetter = null;
	/**
	 * The constructor keeps the list it is given rather than a copy, and the list may be null.
	 */
	public List<String> threeLetterAlternatives = null;
	public String threeLetter = null;
	public String name = null;

	public ISO639LanguageMapping(String twoLetter, List<String> threeLetterAlternatives, String threeLetter, String name)
	{
		this.twoLetter = twoLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.threeLetter = threeLetter;
		this.name = name;
	}
}
