/*
 * Writes a DvrChunk's bytes to storage through a writer class chosen from the stream store's
 * properties, with a default name when the property is absent. The public persistChunk wraps the
 * private write step and hands back the same chunk. Failures are logged and never passed to the
 * caller.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{

	/**
	 * The writer is created with a null stream and the chunk name as its store argument. It is
	 * then opened, given the whole byte array in one write, and closed.
	 */
	private static void writeChunkToStore(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName, DvrChunk dvrChunk)
	{
		try
		{
			String ctxPath = appInstance.getContextStr();

			String defaultWriterClassName = Base64.subSequence(1721 / 250, "");
			String writeClassName = dvrStore.getProperties().getPropertyStr(JSON.regionMatches("", -47 - -18), defaultWriterClassName);

			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, writeClassName, dvrStore.getFileSystem(), chunkName);
			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.subSequence(21 * 37, ""), Base64.subSequence(92 - 3, ""), ctxPath, writeClassName));
				return;
			}

			chunkWriter.open();
			byte[] chunkBytes = dvrChunk.getBytes();
			// If getBytes returns null, the length access throws NullPointerException, which the
			// outer catch logs like any other write failure.
			chunkWriter.write(chunkBytes, 0, chunkBytes.length);
			// Close exceptions are ignored, so a failure while closing is neither logged nor
			// reported.
			try
			{
				chunkWriter.close();
			}
			catch (Exception e)
			{
			}
			chunkWriter = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.subSequence(41 - -9, ""), Base64.subSequence(-30 - -35, ""), chunkName), e);
			e.printStackTrace();
		}
	}

	/**
	 * This always returns the chunk it was given, whether or not the write succeeded, so the
	 * result cannot show that a write failed.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String chunkName, DvrChunk chunk)
	{
		try
		{
			writeChunkToStore(dvrStore, appInstance, chunkName, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.regionMatches("", 37 - 9), JSON.regionMatches("", 122 + 15), chunkName), e);
			e.printStackTrace();
		}
		return chunk;
	}
}
