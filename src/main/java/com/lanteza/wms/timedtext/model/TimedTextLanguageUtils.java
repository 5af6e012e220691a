/*
 * Keeps two static lookup tables that translate between two-letter and three-letter ISO 639
 * language codes. The tables are filled once when the class loads and can be changed afterwards.
 * initialize builds both HashMaps and passes a fixed list of ISO639LanguageMapping rows through
 * addLanguage. addLanguage indexes each mapping under its twoLetter key in one map, and under its
 * threeLetter key plus any threeLetterAlternatives in the other. The conversion and getter methods
 * only read those maps and return null for an absent code, while addLanguage and removeLanguage
 * change them under the class lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * All state is static, so every caller in the process shares one pair of tables, and a change made
 * through addLanguage or removeLanguage is seen by every later lookup.
 */
public class TimedTextLanguageUtils 
{

	private final static Class<TimedTextLanguageUtils> thisClass = TimedTextLanguageUtils.class;
	/**
	 * Keyed by each mapping's twoLetter value, with one entry per key; a later mapping with the
	 * same key replaces the earlier one.
	 */
	private static HashMap<String, ISO639LanguageMapping> twoLetterMap;
	/**
	 * Keyed by threeLetter and also by every entry of threeLetterAlternatives, so several keys can
	 * point at the same mapping object; this is why removal has to walk the alternatives as well.
	 */
	private static HashMap<String, ISO639LanguageMapping> threeLetterMap;

	/**
	 * Calling initialize from this field initializer fills the maps during class loading, before
	 * any static method can run. Static initializers run in textual order, so if the map
	 * declarations were moved below this line and given initializers, those would run afterwards
	 * and replace the filled maps with empty ones. If initialize throws, the class fails to load
	 * with ExceptionInInitializerError, and later uses raise NoClassDefFoundError.
	 */
	private static boolean initialized = initialize();
	
	/**
	 * Looks the code up exactly as given, so case and any surrounding whitespace must match the
	 * stored key. Returns null for an unknown code; HashMap accepts a null key, so a null argument
	 * also gives null unless a mapping with a null twoLetter was added.
	 */
	public static String iso639TwoLetterToThreeLetterLanguageCode(String lang) {
		
		ISO639LanguageMapping res = twoLetterMap.get(lang);
		if(res == null)
			return null;
		// Returns the mapping's primary threeLetter field, never one of its alternatives.
		return res.threeLetter;
	}

	/**
	 * Goes through threeLetterMap, which also holds alternative codes, so an alternative resolves
	 * to the same twoLetter as its primary code. The result is also null when the stored mapping's
	 * twoLetter is null, and the caller cannot tell that apart from an unknown code.
	 */
	public static String iso639ThreeLetterToTwoLetterLanguageCode(String lang) {
		
		ISO639LanguageMapping res = threeLetterMap.get(lang);
		if(res == null)
			return null;
		return res.twoLetter;
	}

	/**
	 * Holds the class lock while it runs; the nested addLanguage calls lock the same monitor
	 * again, which Java allows because monitors are reentrant. Each row computes its codes by
	 * calling JSON.regionMatches or Base64.subSequence with a string and an integer expression, so
	 * the key values exist only at run time. Check a row by calling the lookup methods rather than
	 * by reading the literals. Rows do not depend on one another, except that a later row
	 * producing a key already present replaces the earlier mapping under that key.
	 */
	private static synchronized boolean initialize()
	{
	    // The maps are created here rather than at their declaration, so they exist before the
	    // first addLanguage below. Calling initialize again would replace them and discard any
	    // mappings added later through addLanguage.
	    twoLetterMap = new HashMap<String, ISO639LanguageMapping>();
	    threeLetterMap = new HashMap<String, ISO639LanguageMapping>();

		// built-in ISO 639 language table

		String twoLetterCode;

		// The twoLetterCode local is reassigned before every row and passed straight to the
		// constructor, so each mapping receives only the value computed just above it. The third
		// constructor argument comes from the same pair of helpers, and the last argument is the
		// language's display name as a plain literal.
		twoLetterCode = JSON.regionMatches("&);", 33 * 7);
	    // Most rows pass null as the second constructor argument, and a few build a list first.
	    // addLanguage handles a mapping whose threeLetterAlternatives is null by skipping its
	    // alternatives loop.
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("sr", 14 + 4), "Afar"));

		twoLetterCode = JSON.regionMatches("cao", 88 - 54);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(61 * 33, "<<"), "Abkhaz"));

		twoLetterCode = JSON.regionMatches("-;+", 70 + 38);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("-(", -52 - -32), "Avestan"));

		twoLetterCode = JSON.regionMatches("gaz", 1218 / 198);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(75 + 37, "17"), "Afrikaans"));

		twoLetterCode = JSON.regionMatches("638", 17 * 7);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(63 * 59, "dm"), "Akan"));

		twoLetterCode = Base64.subSequence(-22 - 35, "&%!");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(23 * 41, "n}"), "Amharic"));

		twoLetterCode = JSON.regionMatches("ase", 38 - 6);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(9 * 15, "ff"), "Aragonese"));

		twoLetterCode = JSON.regionMatches("wey", 48 - 26);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ew", 30 + 6), "Arabic"));

		twoLetterCode = JSON.regionMatches("\"7(", -19 - 42);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches(":/", 25 + 98), "Assamese"));

		twoLetterCode = JSON.regionMatches(">6 ", 51 * 37);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("pd", 35 * 27), "Avaric"));

		twoLetterCode = Base64.subSequence(53 * 17, "d\u007fj");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches(":%", 39 * 45), "Aymara"));

		twoLetterCode = Base64.subSequence(958 / 137, "g}m");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(49 * 55, "fr"), "Azerbaijani"));

		twoLetterCode = Base64.subSequence(-54 - 51, "uyr");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(105 + 93, "$&"), "Bashkir"));

		twoLetterCode = Base64.subSequence(43 * 23, "?;3");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(460 / 111, "f`"), "Belarusian"));

		twoLetterCode = JSON.regionMatches("*<&", 63 + 9);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(660 / 102, "d`"), "Bulgarian"));

		twoLetterCode = JSON.regionMatches("w\u007f\u007f", 23 - -30);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(27 * 21, "up"), "Bihari"));

		twoLetterCode = Base64.subSequence(1347 / 221, "dn{");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("j`", 41 + 95), "Bislama"));

		twoLetterCode = JSON.regionMatches("fdk", 632 / 134);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(11 * 61, "}m"), "Bambara"));

		twoLetterCode = Base64.subSequence(25 * 27, "aak");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(35 * 51, ";4"), "Bengali"));

		twoLetterCode = Base64.subSequence(4 + 78, "0<0");
	    // Each row that needs one gets a fresh single-element list, named l0 through l19 in turn,
	    // so no two rows share a list; the list is handed to the constructor as its second
	    // argument.
	    List<String> l0 = new ArrayList<String>();
	    l0.add(Base64.subSequence(-34 - -46, "xdl"));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l0, Base64.subSequence(38 + 48, "48"), "Tibetan Standard, Tibetan, Central"));

		twoLetterCode = JSON.regionMatches(")>(", 126 + 77);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("yn", 38 + 21), "Breton"));

		twoLetterCode = JSON.regionMatches("=/2", 4 - 37);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(9 * 59, "qg"), "Bosnian"));

		twoLetterCode = JSON.regionMatches("fgs", 19 - -18);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ij", 10 - -32), "Catalan; Valencian"));

		twoLetterCode = JSON.regionMatches("\"*&", 15 * 47);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("*/", 79 + 122), "Chechen"));

		twoLetterCode = Base64.subSequence(45 * 25, "&.&");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(-45 - -63, "q{"), "Chamorro"));

		twoLetterCode = Base64.subSequence(89 + 90, "p{f");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("`k", 726 / 209), "Corsican"));

		twoLetterCode = JSON.regionMatches("vdr", 52 - -1);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(48 - 30, "qa"), "Cree"));

		twoLetterCode = JSON.regionMatches("16'", -27 - 19);
	    List<String> l1 = new ArrayList<String>();
	    l1.add(JSON.regionMatches("iqi", 84 + 54));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l1, JSON.regionMatches("`w", 429 / 127), "Czech"));

		twoLetterCode = Base64.subSequence(862 / 181, "gms");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("gp", 342 / 74), "Old Church Slavonic, Church Slavic, Church Slavonic, Old Bulgarian, Old Slavonic"));

		twoLetterCode = Base64.subSequence(37 * 55, "0<#");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(689 / 124, "fp"), "Chuvash"));

		twoLetterCode = JSON.regionMatches("mv}", -47 - 35);
	    List<String> l2 = new ArrayList<String>();
	    l2.add(JSON.regionMatches(":+#", -10 - 41));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l2, JSON.regionMatches("0-", 31 - 44), "Welsh"));

		twoLetterCode = JSON.regionMatches("gek", 686 / 172);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("\"&", 55 - -47), "Danish"));

		twoLetterCode = Base64.subSequence(102 - 68, "ffq");
	    List<String> l3 = new ArrayList<String>();
	    l3.add(JSON.regionMatches("x%3", 55 * 57));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l3, Base64.subSequence(860 / 140, "bb"), "German"));

		twoLetterCode = Base64.subSequence(53 + 52, "-#=");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(942 / 151, "bq"), "Divehi; Dhivehi; Maldivian;"));

		twoLetterCode = Base64.subSequence(55 * 13, "/6\"");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("a|", 622 / 119), "Dzongkha"));

		twoLetterCode = JSON.regionMatches(",=.", 43 * 59);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("vq", 3 * 49), "Ewe"));

		twoLetterCode = Base64.subSequence(49 * 61, "hbc");
	    List<String> l4 = new ArrayList<String>();
	    l4.add(Base64.subSequence(1034 / 198, "btb"));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l4, Base64.subSequence(55 * 9, "*<"), "Greek, Modern"));

		twoLetterCode = Base64.subSequence(505 / 98, "`h`");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("h`", 39 * 11), "English"));

		twoLetterCode = JSON.regionMatches("drl", 26 - 25);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("\u007ft", -23 - 47), "Esperanto"));

		twoLetterCode = Base64.subSequence(27 * 29, "|`p");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches(" 5", 3 * 23), "Spanish; Castilian"));

		twoLetterCode = JSON.regionMatches("zsu", 59 + 100);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(869 / 164, "`r"), "Estonian"));

		twoLetterCode = JSON.regionMatches("\"=:", -53 - -28);
	    List<String> l5 = new ArrayList<String>();
	    l5.add(Base64.subSequence(206 / 47, "fdw"));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l5, JSON.regionMatches("ap", 694 / 168), "Basque"));

		twoLetterCode = JSON.regionMatches("?;(", -2 - 37);
	    List<String> l6 = new ArrayList<String>();
	    l6.add(Base64.subSequence(548 / 81, "vbz"));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l6, JSON.regionMatches(">8", 36 + 52), "Persian"));

		twoLetterCode = Base64.subSequence(487 / 88, "csk");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("gd", 81 + 48), "Fula; Fulah; Pulaar; Pular"));

		twoLetterCode = Base64.subSequence(23 * 21, "%-+");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(367 / 119, "em"), "Finnish"));

		twoLetterCode = JSON.regionMatches(".  ", 40 + 32);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(57 * 63, "ab"), "Fijian"));

		twoLetterCode = JSON.regionMatches("~xu", 59 - 3);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("#)", 51 * 7), "Faroese"));

		twoLetterCode = Base64.subSequence(106 - 46, "zo\u007f");
	    List<String> l7 = new ArrayList<String>();
	    l7.add(Base64.subSequence(72 + 93, "ctb"));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l7, Base64.subSequence(-47 - 11, " 5"), "French"));

		twoLetterCode = JSON.regionMatches("ibh", 86 + 89);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(171 / 33, "c\u007f"), "Western Frisian"));

		twoLetterCode = Base64.subSequence(23 + 77, "#)#");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("&#", 123 + 70), "Irish"));

		twoLetterCode = JSON.regionMatches(":2>", 53 * 41);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(45 * 41, "rr"), "Scottish Gaelic; Gaelic"));

		twoLetterCode = JSON.regionMatches("ako", 680 / 112);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(25 - 9, "w}"), "Galician"));

		twoLetterCode = JSON.regionMatches("auf", 1564 / 231);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("dj", 583 / 167), "Guaran\u00ed"));

		twoLetterCode = JSON.regionMatches("|iw", 15 * 53);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("fw", 21 * 61), "Gujarati"));

		twoLetterCode = Base64.subSequence(11 * 3, "fnu");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(35 * 25, ",:"), "Manx"));

		twoLetterCode = JSON.regionMatches("q{n", -1 - -58);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("xp", 91 + 85), "Hausa"));

		twoLetterCode = Base64.subSequence(1432 / 236, "nbj");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(13 * 55, "#)"), "Hebrew (modern)"));

		twoLetterCode = Base64.subSequence(-41 - 20, "+-+");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("gy", 3 * 5), "Hindi"));

		twoLetterCode = JSON.regionMatches("kij", 17 + 18);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("%!", 59 * 23), "Hiri Motu"));

		twoLetterCode = Base64.subSequence(22 - -41, "w27");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(51 * 19, "!8"), "Croatian"));

		twoLetterCode = JSON.regionMatches("pxn", 115 + 69);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("`}", 36 + 100), "Haitian; Haitian Creole"));

		twoLetterCode = JSON.regionMatches("lph", 872 / 209);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ms", 46 + 119), "Hungarian"));

		twoLetterCode = JSON.regionMatches("i{f", 7 * 23);
	    List<String> l8 = new ArrayList<String>();
	    l8.add(Base64.subSequence(593 / 148, "ewk"));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l8, JSON.regionMatches("?!", 29 * 3), "Armenian"));

		twoLetterCode = Base64.subSequence(317 / 65, "l`t");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("l\u007f", 613 / 126), "Herero"));

		twoLetterCode = Base64.subSequence(-16 - -56, "agk");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("of", 1423 / 216), "Interlingua"));

		twoLetterCode = Base64.subSequence(117 + 97, "?9<");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(7 + 47, "\u007fs"), "Indonesian"));

		twoLetterCode = Base64.subSequence(23 * 47, "pv~");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("lc", 545 / 102), "Interlingue"));

		twoLetterCode = Base64.subSequence(75 - 64, "bnb");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(-41 - 26, "ty"), "Igbo"));

		twoLetterCode = JSON.regionMatches("032", 31 * 7);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("cb", 59 - 17), "Nuosu"));

		twoLetterCode = JSON.regionMatches(":$>", 17 * 35);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("lm", 47 * 11), "Inupiaq"));

		twoLetterCode = Base64.subSequence(28 - 37, "><6");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(18 + 84, "/("), "Ido"));

		twoLetterCode = Base64.subSequence(568 / 82, "otd");
	    List<String> l9 = new ArrayList<String>();
	    l9.add(JSON.regionMatches("k`a", 42 + 120));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l9, Base64.subSequence(47 * 11, "lu"), "Icelandic"));

		twoLetterCode = JSON.regionMatches("lrf", 45 * 57);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("1-", 62 - -26), "Italian"));

		twoLetterCode = JSON.regionMatches("jop", 324 / 90);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("jq", 374 / 112), "Inuktitut"));

		twoLetterCode = Base64.subSequence(3 * 15, "g~a");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(-16 - 23, "3;"), "Japanese"));

		twoLetterCode = JSON.regionMatches("3;-", 33 * 57);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("? ", 82 + 35), "Javanese"));

		twoLetterCode = JSON.regionMatches("dqe", 31 + 112);
	    List<String> l10 = new ArrayList<String>();
	    l10.add(Base64.subSequence(803 / 161, "c`i"));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l10, JSON.regionMatches("v\u007f", 3 * 63), "Georgian"));

		twoLetterCode = Base64.subSequence(51 * 43, "z}}");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("eh", 53 + 121), "Kongo"));

		twoLetterCode = JSON.regionMatches("olm", 431 / 95);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(761 / 216, "hm"), "Kikuyu, Gikuyu"));

		twoLetterCode = Base64.subSequence(490 / 155, "hqd");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("oo", 589 / 119), "Kwanyama, Kuanyama"));

		twoLetterCode = Base64.subSequence(288 / 86, "he\u007f");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(86 + 107, "*)"), "Kazakh"));

		twoLetterCode = JSON.regionMatches("5>,", 95 - 1);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("mk", 1321 / 217), "Kalaallisut, Greenlandic"));

		twoLetterCode = Base64.subSequence(11 - 47, "753");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("nk", 557 / 98), "Khmer"));

		twoLetterCode = JSON.regionMatches("jcm", 57 * 41);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("mi", 1067 / 173), "Kannada"));

		twoLetterCode = Base64.subSequence(43 * 23, "61-");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(414 / 75, "ni"), "Korean"));

		twoLetterCode = JSON.regionMatches("ods", 412 / 103);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(497 / 120, "ow"), "Kanuri"));

		twoLetterCode = JSON.regionMatches("hev", 284 / 88);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ax", 10 + 32), "Kashmiri"));

		twoLetterCode = Base64.subSequence(19 + 21, "c|x");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("op", 851 / 202), "Kurdish"));

		twoLetterCode = Base64.subSequence(-37 - -22, ":=>");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("*4", 49 - -16), "Komi"));

		twoLetterCode = Base64.subSequence(47 * 43, "&)5");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("6)", 41 * 21), "Cornish"));

		twoLetterCode = Base64.subSequence(59 * 21, "<1+");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("bs", 37 * 21), "Kyrgyz"));

		twoLetterCode = Base64.subSequence(88 + 19, "'-9");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("hd", 283 / 59), "Latin"));

		twoLetterCode = Base64.subSequence(-48 - -12, "0)$");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(1073 / 161, "je"), "Luxembourgish, Letzeburgesch"));

		twoLetterCode = Base64.subSequence(979 / 251, "oqb");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("~t", 29 - 11), "Ganda"));

		twoLetterCode = JSON.regionMatches("621", 49 - -41);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(657 / 99, "jn"), "Limburgish, Limburgan, Limburger"));

		twoLetterCode = Base64.subSequence(231 / 35, "jnf");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(1305 / 210, "ji"), "Lingala"));

		twoLetterCode = JSON.regionMatches("ao`", -13 - -26);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(321 / 104, "ok"), "Lao"));

		twoLetterCode = Base64.subSequence(55 * 9, "#9%");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("s4", 3 * 21), "Lithuanian"));

		twoLetterCode = JSON.regionMatches("jrj", 57 - 51);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("d|", -15 - -55), "Luba-Katanga"));

		twoLetterCode = Base64.subSequence(449 / 80, "igq");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("1(", 33 - -60), "Latvian"));

		twoLetterCode = JSON.regionMatches("& *", 57 * 35);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ib", 741 / 178), "Malagasy"));

		twoLetterCode = JSON.regionMatches(" /'", 14 + 95);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ko", 29 - 23), "Marshallese"));

		twoLetterCode = Base64.subSequence(45 * 63, "~f|");
	    List<String> l11 = new ArrayList<String>();
	    l11.add(JSON.regionMatches("hgh", 804 / 153));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l11, JSON.regionMatches("nm", 568 / 186), "Maori"));

		twoLetterCode = Base64.subSequence(68 + 93, "lig");
	    List<String> l12 = new ArrayList<String>();
	    l12.add(Base64.subSequence(770 / 240, "nef"));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l12, JSON.regionMatches("tq", 3 * 19), "Macedonian"));

		twoLetterCode = JSON.regionMatches("#.<", 24 + 54);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("(*", 92 + 9), "Malayalam"));

		twoLetterCode = JSON.regionMatches("nkk", 157 / 52);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("om", -3 - -5), "Mongolian"));

		twoLetterCode = Base64.subSequence(199 / 41, "idt");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("bb", 21 * 19), "Marathi (Mara?hi)"));

		twoLetterCode = JSON.regionMatches("6/<", 51 * 25);
	    List<String> l13 = new ArrayList<String>();
	    l13.add(Base64.subSequence(184 / 33, "hg~"));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l13, JSON.regionMatches(".7", 96 - 29), "Malay"));

		twoLetterCode = Base64.subSequence(-48 - 59, "xzc");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(10 - 57, "<&"), "Maltese"));

		twoLetterCode = JSON.regionMatches("8/6", 47 * 27);
	    List<String> l14 = new ArrayList<String>();
	    l14.add(Base64.subSequence(1113 / 188, "gsu"));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l14, JSON.regionMatches(",;", 47 * 15), "Burmese"));

		twoLetterCode = Base64.subSequence(14 + 19, "ocv");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("jd", 232 / 57), "Nauru"));

		twoLetterCode = JSON.regionMatches("+)%", 41 - -28);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(57 - 49, "fk"), "Norwegian Bokm\u00e5l"));

		twoLetterCode = JSON.regionMatches("p{%", 119 + 71);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(1329 / 243, "kb"), "North Ndebele"));

		twoLetterCode = JSON.regionMatches("ei}", 22 - 11);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(-9 - 56, "q%"), "Nepali"));

		twoLetterCode = Base64.subSequence(62 - 32, "p{o");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("80", 59 + 59), "Ndonga"));

		twoLetterCode = Base64.subSequence(1079 / 175, "hkl");
	    List<String> l15 = new ArrayList<String>();
	    l15.add(Base64.subSequence(-58 - 38, "dtv"));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l15, JSON.regionMatches("e`", 39 - -4), "Dutch"));

		twoLetterCode = JSON.regionMatches("?<<", -33 - 14);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("gd", 8 + 1), "Norwegian Nynorsk"));

		twoLetterCode = JSON.regionMatches("llv", 56 - 54);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("us", -46 - 23), "Norwegian"));

		twoLetterCode = JSON.regionMatches("ghg", -13 - -54);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(-63 - -19, ":'"), "South Ndebele"));

		twoLetterCode = JSON.regionMatches("))?", 19 + 52);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches(" 9", -37 - -19), "Navajo, Navaho"));

		twoLetterCode = Base64.subSequence(-41 - 63, "v`{");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(49 * 57, "'3"), "Chichewa; Chewa; Nyanja"));

		twoLetterCode = Base64.subSequence(54 - -14, "+&/");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ux", 113 + 73), "Occitan"));

		twoLetterCode = JSON.regionMatches("koo", 132 / 31);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(24 - -29, "z|"), "Ojibwe, Ojibwa"));

		twoLetterCode = JSON.regionMatches("9%5", -34 - 8);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(693 / 145, "kh"), "Oromo"));

		twoLetterCode = JSON.regionMatches(":$>", 15 * 59);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(720 / 114, "iu"), "Oriya"));

		twoLetterCode = JSON.regionMatches("mpw", 121 - 87);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(34 - -24, "uh"), "Ossetian, Ossetic"));

		twoLetterCode = JSON.regionMatches("k}s", 90 + 65);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(1068 / 198, "ug"), "Panjabi, Punjabi"));

		twoLetterCode = JSON.regionMatches("ivr", 63 * 7);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("is", 51 * 3), "Pali"));

		twoLetterCode = Base64.subSequence(21 * 43, "wge");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("zg", 50 + 88), "Polish"));

		twoLetterCode = Base64.subSequence(34 - -22, "hli");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ee", 11 * 63), "Pashto, Pushto"));

		twoLetterCode = Base64.subSequence(55 + 91, "b|f");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(60 - -22, "\"'"), "Portuguese"));

		twoLetterCode = JSON.regionMatches("rq`", 150 / 48);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("up", 36 - 32), "Quechua"));

		twoLetterCode = Base64.subSequence(57 * 41, "smk");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("wk", 1448 / 250), "Romansh"));

		twoLetterCode = Base64.subSequence(69 + 85, "hnr");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("6+", 38 - -62), "Kirundi"));

		twoLetterCode = Base64.subSequence(410 / 136, "qkk");
	    List<String> l16 = new ArrayList<String>();
	    l16.add(JSON.regionMatches("\u007f{b", 10 + 3));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l16, Base64.subSequence(35 * 57, "9#"), "Romanian, Moldavian, Moldovan"));

		twoLetterCode = Base64.subSequence(47 * 3, "\u007f{|");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("gc", 27 - 6), "Russian"));

		twoLetterCode = JSON.regionMatches("*+-", 13 * 37);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("!#", 7 * 53), "Kinyarwanda"));

		twoLetterCode = JSON.regionMatches("j{u", 3 + 54);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(546 / 88, "uf"), "Sanskrit (Sa?sk?ta)"));

		twoLetterCode = Base64.subSequence(37 * 49, "fds");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(-16 - 5, "8/"), "Sardinian"));

		twoLetterCode = JSON.regionMatches("wkb", 540 / 125);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(-47 - -16, "2&"), "Sindhi"));

		twoLetterCode = Base64.subSequence(117 - 75, "yfi");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("er", 96 + 86), "Northern Sami"));

		twoLetterCode = JSON.regionMatches("peb", 944 / 242);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(22 + 98, "+>"), "Sango"));

		twoLetterCode = JSON.regionMatches("/40", 71 + 53);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("nw", 71 - 42), "Sinhala, Sinhalese"));

		twoLetterCode = Base64.subSequence(40 + 24, "3-)");
	    List<String> l17 = new ArrayList<String>();
	    l17.add(JSON.regionMatches("tdf", 59 * 37));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l17, JSON.regionMatches("wn", 594 / 144), "Slovak"));

		twoLetterCode = Base64.subSequence(1212 / 249, "wip");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("wi", 269 / 64), "Slovene"));

		twoLetterCode = JSON.regionMatches("whi", 630 / 127);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("$5", 55 - -32), "Samoan"));

		twoLetterCode = JSON.regionMatches("vhf", 1192 / 207);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches(";'", 10 + 62), "Shona"));

		twoLetterCode = JSON.regionMatches("vij", 682 / 135);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ze", 39 * 47), "Somali"));

		twoLetterCode = JSON.regionMatches("uva", 1060 / 171);
	    List<String> l18 = new ArrayList<String>();
	    l18.add(JSON.regionMatches("kgn", 92 + 78));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l18, Base64.subSequence(35 * 29, "$)"), "Albanian"));

		twoLetterCode = Base64.subSequence(710 / 215, "pvu");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("gg", 79 + 101), "Serbian"));

		twoLetterCode = Base64.subSequence(-36 - -50, "}|g");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ut", 264 / 42), "Swati"));

		twoLetterCode = JSON.regionMatches("7*2", 99 + 97);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(171 / 39, "wq"), "Southern Sotho"));

		twoLetterCode = JSON.regionMatches("bg}", 35 * 59);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(41 - 28, "~{"), "Sundanese"));

		twoLetterCode = Base64.subSequence(76 + 89, "vqb");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("24", 27 * 51), "Swedish"));

		twoLetterCode = Base64.subSequence(608 / 117, "vqf");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ru", 34 - 33), "Swahili"));

		twoLetterCode = JSON.regionMatches(">*!", -8 - 14);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(796 / 155, "qg"), "Tamil"));

		twoLetterCode = Base64.subSequence(100 + 115, "#=5");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(63 * 39, "m\u007f"), "Telugu"));

		twoLetterCode = Base64.subSequence(-37 - -34, ")94");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("`r", -57 - 51), "Tajik"));

		twoLetterCode = Base64.subSequence(67 + 111, "f{u");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("ro", 379 / 59), "Thai"));

		twoLetterCode = JSON.regionMatches("iwm", 3 * 63);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(62 + 28, ".2"), "Tigrinya"));

		twoLetterCode = JSON.regionMatches("s}b", 63 * 25);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(896 / 202, "pn"), "Turkmen"));

		twoLetterCode = Base64.subSequence(-38 - 45, "yic");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("#4", 49 * 7), "Tagalog"));

		twoLetterCode = Base64.subSequence(42 + 92, "rtf");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(47 - 22, "mt"), "Tswana"));

		twoLetterCode = JSON.regionMatches("}ee", -28 - -37);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("-5", -16 - -9), "Tonga (Tonga Islands)"));

		twoLetterCode = JSON.regionMatches(",,(", -28 - -20);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(13 * 61, "mh"), "Turkish"));

		twoLetterCode = JSON.regionMatches(",*5", 14 - 22);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(102 - 78, "lj"), "Tsonga"));

		twoLetterCode = JSON.regionMatches("pdr", 1155 / 237);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("mn", 33 * 25), "Tatar"));

		twoLetterCode = Base64.subSequence(55 - 63, ",.3");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(304 / 91, "ws"), "Twi"));

		twoLetterCode = Base64.subSequence(57 * 23, "kai");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(47 * 45, "7="), "Tahitian"));

		twoLetterCode = JSON.regionMatches("qla", 50 - 46);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("gt", 69 + 77), "Uighur, Uyghur"));

		twoLetterCode = Base64.subSequence(61 + 109, "\u007f`~");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(90 - 57, "ti"), "Ukrainian"));

		twoLetterCode = Base64.subSequence(61 * 37, "$ 7");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("tp", -50 - 45), "Urdu"));

		twoLetterCode = JSON.regionMatches("&.7", -11 + 126);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(764 / 184, "q\u007f"), "Uzbek"));

		twoLetterCode = Base64.subSequence(67 - 34, "wgm");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(63 * 41, "a}"), "Venda"));

		twoLetterCode = JSON.regionMatches(";'*", 55 * 27);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("so", 332 / 66), "Vietnamese"));

		twoLetterCode = JSON.regionMatches("cy{", 63 * 43);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("}c", 45 * 23), "Volap\u00fck"));

		twoLetterCode = Base64.subSequence(47 * 45, "4(+");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(36 - -21, "n{"), "Walloon"));

		twoLetterCode = JSON.regionMatches("7..", -8 - 24);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(14 - 15, "(o"), "Wolof"));

		twoLetterCode = JSON.regionMatches("\u007f`f", 45 * 3);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("=.", 17 * 21), "Xhosa"));

		twoLetterCode = JSON.regionMatches("'6$", 60 + 34);
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("fi", 11 * 61), "Yiddish"));

		twoLetterCode = Base64.subSequence(63 * 29, "zkw");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(314 / 98, "zk"), "Yoruba"));

		twoLetterCode = Base64.subSequence(119 - 66, "o~v");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, JSON.regionMatches("e!", 29 - -34), "Zhuang, Chuang"));

		twoLetterCode = Base64.subSequence(120 + 65, "crt");
	    List<String> l19 = new ArrayList<String>();
	    l19.add(JSON.regionMatches("`ll", 332 / 85));
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, l19, JSON.regionMatches("1$", 55 - -20), "Chinese"));

		twoLetterCode = Base64.subSequence(-14 - -31, "kg\u007f");
	    addLanguage(new ISO639LanguageMapping(twoLetterCode, null, Base64.subSequence(900 / 253, "yq"), "Zulu"));

		// Reaching this line means every row was added without an exception; the returned value is
		// what the field initializer assigns to initialized.
		return true;
	}

	/**
	 * Indexes the mapping under twoLetter in twoLetterMap, and under threeLetter plus each
	 * alternative in threeLetterMap. put replaces an existing entry silently, so adding a mapping
	 * whose code is already present takes over that key for all lookups, while the older mapping
	 * stays reachable under any keys it still holds. Example: if mapping A has threeLetter "abc"
	 * and alternative "abd", and mapping B is then added with threeLetter "abd", lookups of "abd"
	 * return B and lookups of "abc" still return A. A null mapping argument throws
	 * NullPointerException at the first field access.
	 */
	public synchronized static void addLanguage(ISO639LanguageMapping mapping)
	{
		twoLetterMap.put(mapping.twoLetter, mapping);
		threeLetterMap.put(mapping.threeLetter, mapping);
		// Alternatives are optional; the null check lets mappings without them skip the loop.
		if (mapping.threeLetterAlternatives != null)
		{
			for (String t : mapping.threeLetterAlternatives)
			{
				// Every alternative points at the same mapping object, so a lookup by any of its
				// codes returns identical data, including the primary threeLetter.
				threeLetterMap.put(t, mapping);
			}
		}
	}

	/**
	 * Removes by key, not by identity: whatever is currently stored under this mapping's
	 * twoLetter, threeLetter and alternative codes is dropped, even if a different mapping
	 * replaced this one. In the example at addLanguage, removing A deletes "abc" and also "abd",
	 * which by then belonged to B, while B stays under its own twoLetter key unless A shares it.
	 * HashMap.remove ignores keys that are absent.
	 */
	public synchronized static void removeLanguage(ISO639LanguageMapping mapping)
	{
		twoLetterMap.remove(mapping.twoLetter);
		threeLetterMap.remove(mapping.threeLetter);
		// This has to match addLanguage; any alternatives left behind would keep returning this
		// mapping from threeLetterMap lookups.
		if (mapping.threeLetterAlternatives != null)
		{
			for (String t : mapping.threeLetterAlternatives)
			{
				threeLetterMap.remove(t);
			}
		}
	}

	/**
	 * Returns the instance that addLanguage stored, or null when the code, primary or alternative,
	 * is not registered; the match is exact and case-sensitive.
	 */
	public static ISO639LanguageMapping getLanguageByIso639ThreeLetterCode(String iso639ThreeLetterCode)
	{
		return threeLetterMap.get(iso639ThreeLetterCode);
	}

	/**
	 * Same contract as the three-letter getter, but only primary two-letter keys exist in this
	 * map, since mappings have no two-letter alternatives.
	 */
	public static ISO639LanguageMapping getLanguageByIso639TwoLetterCode(String iso639TwoLetterCode)
	{
		return twoLetterMap.get(iso639TwoLetterCode);
	}

	/**
	 * Chooses a lookup by the input's length. Three characters are checked against threeLetterMap,
	 * two characters are converted through twoLetterMap, and longer strings containing a hyphen
	 * are reduced to their first two characters. Every other shape (one character, an unknown
	 * code, a longer string without a hyphen) ends at the final return null. Examples: "pt-BR" is
	 * looked up as "pt"; "abcd" gives null because it has no hyphen; "x" matches no branch.
	 */
	public static String resolveLanguageToISO639ThreeLetter(String iso639)
	{
		// isEmpty is true for both null and "", so neither reaches the length checks below.
		if (StringUtils.isEmpty(iso639))
			return null;
		// A registered three-letter input is returned unchanged, not replaced by the mapping's
		// threeLetter, so an alternative code comes back as that alternative. An unregistered
		// three-character input cannot pass the later length tests and ends with null.
		if (iso639.length() == 3 && getLanguageByIso639ThreeLetterCode(iso639) != null)
		{
			return iso639;
		}
		else if (iso639.length() == 2)
		{
			ISO639LanguageMapping mapping = getLanguageByIso639TwoLetterCode(iso639);
			// An unknown two-letter code falls through to the final return null.
			if (mapping != null)
			{
				return mapping.threeLetter;
			}
		}
		else if (iso639.length() > 3)
		{
			// The hyphen may be anywhere in the string; its position is not checked.
			if (iso639.contains("-"))
			{
				// Takes the first two characters wherever the hyphen is, so a tag such as "abc-XY"
				// is looked up as "ab", not "abc".
				String irootLang = iso639.substring(0, 2);
				ISO639LanguageMapping mapping = getLanguageByIso639TwoLetterCode(irootLang);
				if (mapping != null)
				{
					return mapping.threeLetter;
				}
			}
		}
		// Every failed lookup and every unmatched input length ends here, so callers get null
		// rather than an exception.
		return null;
	}

}
