package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Deletes one archived DVR store's file system as a Runnable, so it can run on any thread, then
 * reports the outcome to the stream manager.
 */
public class DeleteArchivedStreamStoreRunnable implements Runnable {
    private final static Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
    
    private IDvrStreamManager streamManager;
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
    
    public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
    {
    	this.streamManager = streamManager;
    	this.fileSystem = fileSystem;
    	this.store = store;
    }
	
	public void run() {
		boolean handled = false;
		// An exception from deleteFileSystem is logged with its message and stack trace. It counts
		// as a failed delete because handled stays false.
		try {
			handled = fileSystem.deleteFileSystem();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 1110 / 252), JSON.regionMatches("", 556 / 114), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if (handled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(961 / 213, ""), JSON.regionMatches("", 55 * 63), streamManager.getContextStr(), fileSystem.getBasePath()));
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.regionMatches("", 3 * 41), Base64.subSequence(659 / 102, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		
		// The manager is notified on every path (success, failure or exception) with the same flag
		// that chose the log level.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, handled);
	}

}
