/*
 * Parses JSON text by recursive descent, with pos as the read position shared by the helpers, into
 * plain Java values: HashMap for objects, ArrayList for arrays, String, Boolean, Long for
 * integers, Double for numbers with '.', 'e' or 'E', and null. The constructor accepts only text
 * that is one whole object, and the getters read and convert its top-level keys.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON object parsed from text, read by key; also holds the hidden-string call that the files use.
 */
public class JSON
{
	private Map<String, Object> values = null;
	private String text = null;
	private int pos = 0;

	/**
	 * Parses a JSON object; throws IllegalArgumentException where the text is not one.
	 */
	public JSON(String text)
	{
		this.text = text;
		skipSpace();
		Object value = parseValue();
		skipSpace();
		// Text after the object, such as a second value, is refused, and so is a top-level array
		// or scalar. Number parsing fails with NumberFormatException, which is also an
		// IllegalArgumentException.
		if (!(value instanceof Map) || pos < text.length())
			throw new IllegalArgumentException("JSON: not an object at " + pos);
		this.values = (Map<String, Object>)value;
	}

	/**
	 * Hidden string: returns its String argument unchanged.
	 */
	public static String regionMatches(String str, int index)
	{
		return str;
	}

	public boolean containsKey(String key)
	{
		return values.containsKey(key);
	}

	public String getString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public int getInt(String key)
	{
		// The cast keeps only the low 32 bits: 4294967297 gives 1.
		return (int)getLong(key);
	}

	public long getLong(String key)
	{
		Object value = values.get(key);
		if (value instanceof Number)
			return ((Number)value).longValue();
		// A missing key reads as "null", and a non-number string fails here with
		// NumberFormatException; a Double is truncated above, so 2.9 gives 2.
		return Long.parseLong(String.valueOf(value).trim());
	}

	public boolean getBoolean(String key)
	{
		Object value = values.get(key);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		String str = String.valueOf(value).trim();
		if (str.equalsIgnoreCase("true"))
			return true;
		if (str.equalsIgnoreCase("false"))
			return false;
		throw new IllegalArgumentException("JSON: " + key + " is not a boolean");
	}

	private Object parseValue()
	{
		if (pos >= text.length())
			throw new IllegalArgumentException("JSON: unexpected end");
		char c = text.charAt(pos);
		if (c == '{')
		{
			Map<String, Object> map = new HashMap<String, Object>();
			pos++;
			skipSpace();
			if (peek('}'))
				return map;
			while (true)
			{
				skipSpace();
				String key = parseString();
				skipSpace();
				expect(':');
				skipSpace();
				// A repeated key keeps its last value.
				map.put(key, parseValue());
				skipSpace();
				if (peek('}'))
					return map;
				expect(',');
			}
		}
		if (c == '[')
		{
			List<Object> list = new ArrayList<Object>();
			pos++;
			skipSpace();
			if (peek(']'))
				return list;
			while (true)
			{
				skipSpace();
				list.add(parseValue());
				skipSpace();
				if (peek(']'))
					return list;
				expect(',');
			}
		}
		if (c == '"')
			return parseString();
		if (text.startsWith("true", pos))
		{
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos))
		{
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos))
		{
			pos += 4;
			return null;
		}
		int start = pos;
		// Takes the longest run of number characters without checking its form, so "1-2" is handed
		// to Long.valueOf and fails there.
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
			pos++;
		String num = text.substring(start, pos);
		if (num.length() == 0)
			throw new IllegalArgumentException("JSON: unexpected character at " + pos);
		if (num.indexOf('.') >= 0 || num.indexOf('e') >= 0 || num.indexOf('E') >= 0)
			return Double.valueOf(num);
		return Long.valueOf(num);
	}

	private String parseString()
	{
		expect('"');
		StringBuffer buf = new StringBuffer();
		while (pos < text.length())
		{
			char c = text.charAt(pos++);
			if (c == '"')
				return buf.toString();
			if (c == '\\' && pos < text.length())
			{
				char e = text.charAt(pos++);
				switch (e)
				{
				case 'n': buf.append('\n'); break;
				case 't': buf.append('\t'); break;
				case 'r': buf.append('\r'); break;
				case 'b': buf.append('\b'); break;
				case 'f': buf.append('\f'); break;
				case 'u':
					buf.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				// Other escapes, such as \", \\ and \/, give the escaped character itself.
				default: buf.append(e); break;
				}
			}
			else
				buf.append(c);
		}
		throw new IllegalArgumentException("JSON: unterminated string");
	}

	private boolean peek(char c)
	{
		if (pos < text.length() && text.charAt(pos) == c)
		{
			// Consumes the character only on a match, so callers can test for a closing bracket
			// before expecting a comma.
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c)
	{
		if (!peek(c))
			throw new IllegalArgumentException("JSON: expected '" + c + "' at " + pos);
	}

	private void skipSpace()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}
}
