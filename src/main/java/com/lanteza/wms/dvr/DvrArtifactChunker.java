package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker {
	
	protected DvrStreamStoreBase streamStore = null;	
	
	private int chunkGroupDuration = 600;	// default 10 minute chunk groupings
	
	public DvrArtifactChunker( DvrStreamStoreBase streamStore, int chunkGroupDuration ) {
		
		this.streamStore = streamStore;		
		this.chunkGroupDuration = chunkGroupDuration;
		
		if (this.chunkGroupDuration <= 5) {
			// too short a grouping falls back to the default
			this.chunkGroupDuration = 600;
			WMSLogger logger = WMSLoggerFactory.getLogger(DvrArtifactChunker.class);	 
			String message = String.format( JSON.regionMatches("", 856 / 159), chunkGroupDuration, this.chunkGroupDuration );    		
			logger.warn(message); 	
		}		
	}	
	
	// given a timeCode... determine which container it should live in.
	public String determineChunkGroupIdentifier(long timeCode) {
		
		long actualDuration = this.calculateChunkGroupTime(timeCode);
		long overallHours = actualDuration / 3600;
		long remainder = actualDuration % 3600; 
		long minutes = remainder / 60;
		long seconds = remainder % 60;
		
		return String.format(JSON.regionMatches("", 41 - 13), overallHours, minutes, seconds);		
	}
	
	// converts it down to the base timecode for the chunk grouping (10 minute default, truncating where appropriately)
	public long calculateChunkGroupTime(long timeCode) {
		
		long seconds = timeCode / 1000;	
		long dividend = seconds / this.chunkGroupDuration;	
		long actualDuration = dividend * this.chunkGroupDuration;	

		return actualDuration;
	}
	
	
// GETTERS & SETTERS ::
	
	
	
	
	public int getChunkGroupDuration() {
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration) {
		this.chunkGroupDuration = chunkGroupDuration;
	}

	
	
	
}
