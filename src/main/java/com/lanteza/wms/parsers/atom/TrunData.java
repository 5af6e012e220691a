/*
 * Holds a version, flags, an optional data offset, optional first-sample flags and a list of
 * per-sample records. -1 marks the two optional values as absent. toString formats the header with
 * the record count, then appends each record's text followed by a separator.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0x00000000;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	/**
	 * The constructor copies the given entries into this list, so later changes to the caller's
	 * list do not show here, though the record objects are shared. A null argument throws
	 * NullPointerException.
	 */
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		this.records.addAll(records);
	}
	
	public String toString()
	{
		
		int numRecords = records.size();
		
		String str = String.format(JSON.regionMatches("",-38 - -48),
				version,
				flags,
				numRecords,

				dataOffset==-1?"":JSON.regionMatches("",61*25)+dataOffset+" ",
				firstSampleFlags==-1?"":String.format(JSON.regionMatches("",3*37),firstSampleFlags)				
				);
		
		// Each record's toString is followed by the same separator string, including after the
		// last record.
		for(int i=0; i<numRecords; i++)
		{
			str += records.get(i).toString()+JSON.regionMatches("",742/126);
		}
		
		return str+"";
	}
}
