/*
 * Checks two things. First, that creating the three DRM module classes by reflection is refused
 * when no licence is present. Second, that the stream name map file maps full stream names and
 * folders, fills fields a line leaves out, and rereads the file after it changes. Map files come
 * from a shared singleton, and the name delimiter is a static setting reset at the start of the
 * test.
 */
package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;
import com.lanteza.wms.server.LicensingException;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleDRMBuyDRMTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void write(File file, String text) throws Exception
	{
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	/**
	 * Returns true only when the constructor itself threw one of the two refusal types; a
	 * successful build or any other failure, such as no public no-argument constructor, counts as
	 * not refused.
	 */
	private static boolean refused(Class<?> moduleClass)
	{
		try
		{
			moduleClass.getConstructor().newInstance();
			return false;
		}
		catch (InvocationTargetException e)
		{
			// the refusal's message is a hidden string: decoding it without its table fails, which refuses just the same
			Throwable cause = e.getCause();
			return cause instanceof LicensingException || cause instanceof NumberFormatException;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// Without a licence the DRM modules are refused when they are created
	@Test
	public void drmModulesAreRefusedWithoutLicence()
	{
		assertTrue(refused(ModuleDRMBuyDRM.class));
		assertTrue(refused(ModuleDRMEZDRM.class));
		assertTrue(refused(ModuleDRMVerimatrix.class));
	}

	// a stream takes its line of the stream map file, else the line of its nearest folder; a changed file is read again
	@Test
	public void streamMapFileMapsStreamsAndFolders() throws Exception
	{
		// The delimiter is static and outlives each test, so any value another test set in the
		// same JVM is cleared first.
		BuyDRMStreamNameMapFiles.setNameDelimeter(null);
		File file = folder.newFile("buydrm.map");
		// The first line starts with # and is not counted (size 2). The folder line gives only a
		// content id, while the stream line gives all four fields, with a key id of 32 hex digits
		// in mixed case.
		write(file, "# stream, content id, media id, key id\nvod/movies,C-1\nvod/movies/trailer.mp4,C-2,M-2,0123456789abcdef0123456789ABCDEF\n");

		BuyDRMStreamNameMapFiles.MapFile mapFile = BuyDRMStreamNameMapFiles.getInstance().getMapFile(file);
		assertEquals(2, mapFile.size());
		BuyDRMKeyInfo trailer = mapFile.lookup("vod/movies/trailer.mp4");
		assertEquals("C-2", trailer.getContentId());
		assertEquals("M-2", trailer.getMediaId());
		// Thirty-two hex digits decode to 16 bytes.
		assertEquals(16, BuyDRMKeyCache.keyIdStrToBytes(trailer.getKeyId()).length);

		BuyDRMKeyInfo found = null;
		// The candidate names are tried in order until one has a line; film.mp4 has none, so its
		// folder vod/movies matches.
		for (String name : BuyDRMKeyCache.getLookupNames("vod/movies/film.mp4", ""))
		{
			found = mapFile.lookup(name);
			if (found != null)
				break;
		}
		assertEquals("C-1", found.getContentId());
		// A line without a media id takes the name it was matched by as its media id.
		assertEquals("vod/movies", found.getMediaId());
		assertNull(found.getKeyId());

		write(file, "vod/movies/film.mp4,C-3\n");
		// Moves the modification time 2 s ahead so the rewrite is noticed even if it lands in the
		// same second as the first write.
		file.setLastModified(file.lastModified() + 2000);
		// The MapFile already held rereads the file on lookup, so the old folder line is gone.
		assertNull(mapFile.lookup("vod/movies"));
		assertEquals("C-3", BuyDRMStreamNameMapFiles.getInstance().getMapFile(file).lookup("vod/movies/film.mp4").getContentId());
	}
}
