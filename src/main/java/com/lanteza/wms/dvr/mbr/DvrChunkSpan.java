/*
 * Holds a run of chunk indices and their duration on top of the timecodes inherited from
 * TimeMapRecord, and renders the start and end on each timeline as a debug string.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * DvrChunkSpan defines a span of chunks
 * from a source manifest.
 */
public class DvrChunkSpan extends TimeMapRecord 
{	
	public long startIndex;
	public long endIndex;
	public long duration;
	
	public DvrChunkSpan() { }
	
	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);		
		this.startIndex = startIndex ;
		this.endIndex = endIndex ;
		this.duration = duration ;
	}
	
	/**
	 * Copies only the timing fields and name; startIndex, endIndex and duration stay 0 until the
	 * caller sets them.
	 */
	public static DvrChunkSpan create(TimeMapRecord x)
	{
		DvrChunkSpan cs = new DvrChunkSpan();
								
		cs.dvrTime = x.dvrTime ;
		cs.packetTimecode = x.packetTimecode ;
		cs.utcTimecode = x.utcTimecode ;
		cs.name = x.name ;

		return(cs) ;
	}
	
	
	/**
	 * UTIL method for debugging
	 * @param time
	 * @return
	 */
	private final String formatTime(long time) 
	{
		// Divides by 1000.0 before formatting and drops the first ten characters of the result;
		// 1500 becomes 1.5.
		return String.format(JSON.regionMatches("", 63 * 43), time / 1000.0 ) . substring(10) ;
	}


	@Override
	public String toString()
	{
		long duration = this.duration ;
		String utcs, utce ;

		utcs = this.formatTime(this.utcTimecode) ;
		// Each end value is the start plus duration: utcTimecode 2000 with duration 500 formats
		// 2000 and 2500.
		utce = this.formatTime(this.utcTimecode + duration) ;
		
		return(String.format(JSON.regionMatches("", -6 - 42) , this.startIndex, this.endIndex, duration, this.packetTimecode/1000.0, ((this.packetTimecode + duration))/1000.0, utcs, utce, this.dvrTime/1000.0, (this.dvrTime + duration)/1000.0 )) ;
	}
}
