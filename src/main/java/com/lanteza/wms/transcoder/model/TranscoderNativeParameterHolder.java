/*
 * Adds descriptive metadata (variable name, group, description, native type) to a typed parameter
 * value and turns text into typed values. toParamValue(String) copies this holder and then parses
 * the text according to the declared data type; on a parse failure, or on too many array elements,
 * the copy's type becomes unknown. toParamValue(boolean) builds a bare value that carries only the
 * setting index and, optionally, the type and array length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	
	/**
	 * The superclass copy shares larValue and darValue by reference, so the source and destination
	 * point at the same arrays until one of them is replaced.
	 */
	public void deepCopy(TranscoderNativeParameterHolder dest)
	{
		super.deepCopy(dest);
		dest.variableName = this.variableName;
		dest.groupName = this.groupName;
		dest.description = this.description;
		dest.nativeType = this.nativeType;
	}
	
	/**
	 * With the prefix, the first two characters are dropped and the rest is parsed as hexadecimal,
	 * so a prefixed "1A" gives 26; otherwise the text is parsed as decimal. A
	 * NumberFormatException reaches the caller.
	 */
	public long parseLongValue(String tmp) throws Exception
	{
		if (tmp.startsWith(JSON.regionMatches("", 125 + 58)))
			return Long.parseLong(tmp.substring(2), 16);
		return Long.parseLong(tmp);
	}
	
	public TranscoderNativeParameterValue toParamValue(String value)
	{
		// A holder is created rather than a plain value so that deepCopy also carries over the
		// metadata fields.
		TranscoderNativeParameterValue paramValueObj = new TranscoderNativeParameterHolder();
		deepCopy(paramValueObj);

		paramValueObj.setSettingIndex(getSettingIndex());
		
		paramValueObj.setDataType(getDataType());
		paramValueObj.setDataArrLength(getDataArrLength());
		
		// A null value throws here, so callers must pass text.
		value = value.trim();
		// STRING and UNKNOWN types match no case, and the copy is returned with this holder's
		// values unchanged; strValue is never taken from the text.
		switch (getDataType())
		{
		case PARAMETERTYPE_LONG:
			// Scalars record an array length of 0.
			paramValueObj.setDataArrLength(0);
			try
			{
				paramValueObj.lValue = parseLongValue(value);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.subSequence(122 + 64, "") + groupName + "" + variableName + Base64.subSequence(708 / 160, "") + value);
				paramValueObj.setDataType(PARAMETERTYPE_UNKNOWN);
			}
			break;
		case PARAMETERTYPE_LONGARRAY:
			// After characters are stripped and the text is split, empty tokens are skipped.
			// Unparseable tokens are logged and dropped, so one bad element does not reject the
			// whole value.
			String tmp = value.replace("", "");
			String[] values = tmp.split("");
			List<Long> valuesLong = new ArrayList<Long>();
			for (int i = 0; i < values.length; i++)
			{
				String tmpval = values[i].trim();
				if (tmpval.length() > 0)
				{
					try
					{
						long lval = parseLongValue(tmpval);
						valuesLong.add(new Long(lval));
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.regionMatches("", 1 - 4) + groupName + "" + variableName + JSON.regionMatches("", 516 / 88) + tmp);
					}
				}
			}

			// The declared length is a capacity: with a length of 4, five parsed numbers mark the
			// copy unknown, while two parsed numbers shrink its length to 2. When no token parses,
			// the copy keeps this holder's array length and array.
			if (valuesLong.size() > getDataArrLength())
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.regionMatches("", 82 + 99) + groupName + "" + variableName + JSON.regionMatches("", 52 - -29) + valuesLong.size() + JSON.regionMatches("", -60 - -59) + getDataArrLength());
				paramValueObj.setDataType(PARAMETERTYPE_UNKNOWN);
				break;
			}
			else if (valuesLong.size() > 0)
			{
				paramValueObj.setDataArrLength(valuesLong.size());
				paramValueObj.larValue = new long[paramValueObj.getDataArrLength()];
				for (int i = 0; i < paramValueObj.larValue.length; i++)
					paramValueObj.larValue[i] = valuesLong.get(i);
			}
			break;
		case PARAMETERTYPE_DOUBLE:
			paramValueObj.setDataArrLength(0);
			try
			{
				paramValueObj.dValue = Double.parseDouble(value);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.regionMatches("", 59 * 57) + groupName + "" + variableName + Base64.subSequence(53 - 26, "") + value);
				paramValueObj.setDataType(PARAMETERTYPE_UNKNOWN);
			}
			break;
		case PARAMETERTYPE_DOUBLEARRAY:
			String tmp2 = value.replace("", "");
			String[] values2 = tmp2.split("");
			List<Double> valuesDouble = new ArrayList<Double>();
			for (int i = 0; i < values2.length; i++)
			{
				String tmpval = values2[i].trim();
				if (tmpval.length() > 0)
				{
					try
					{
						double lval = Double.parseDouble(tmpval);
						valuesDouble.add(new Double(lval));
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.regionMatches("", 122 + 109) + groupName + "" + variableName + JSON.regionMatches("", 53 * 7) + tmp2);
					}
				}
			}
			// Follows the same capacity rule as the long array case above.
			if (valuesDouble.size() > getDataArrLength())
			{
				WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.subSequence(21 - 39, "") + groupName + "" + variableName + Base64.subSequence(81 - 4, "") + valuesDouble.size() + JSON.regionMatches("", 663 / 132) + getDataArrLength());
				paramValueObj.setDataType(PARAMETERTYPE_UNKNOWN);
				break;
			}
			else if (valuesDouble.size() > 0)
			{
				paramValueObj.setDataArrLength(valuesDouble.size());
				paramValueObj.darValue = new double[paramValueObj.getDataArrLength()];
				for (int i = 0; i < paramValueObj.darValue.length; i++)
					paramValueObj.darValue[i] = valuesDouble.get(i);
			}
			break;
		}
		return paramValueObj;
	}

	/**
	 * Produces a value without metadata or data; with clearTypeInfo true the type stays UNKNOWN
	 * and the length stays 0, leaving only the setting index.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean clearTypeInfo)
	{
		TranscoderNativeParameterValue paramValueObj = new TranscoderNativeParameterValue();
		paramValueObj.setSettingIndex(getSettingIndex());
		if (!clearTypeInfo)
		{
			paramValueObj.setDataType(getDataType());
			paramValueObj.setDataArrLength(getDataArrLength());
		}
		
		return paramValueObj;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
}
