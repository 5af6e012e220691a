/*
 * Maps DVR stream storage onto the local file system. `init` fixes a stream directory at
 * `basePath`/container. Every other path argument is then resolved either under that directory
 * (`resolveStreamFile`) or under `basePath` itself (`resolveBaseFile`). `init` must run before any
 * other method, because nearly all of them dereference `streamDir`. Failures are reported as false
 * return values and error log lines rather than exceptions.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	/**
	 * Holds a `Class`, not a logger; each log call fetches a logger from `WMSLoggerFactory` keyed
	 * by it.
	 */
	private static final Class<?> logger = DvrDefaultFileSystem.class;

	/**
	 * Gates only the debug and warn messages; error messages in `createFileSystem`,
	 * `moveFileSystem` and `createContainer` are logged regardless.
	 */
	private boolean debug = false;
	
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	/**
	 * Resolved once in `init` and reused as the parent for every `resolveStreamFile` call.
	 */
	protected File streamDir;

	public DvrDefaultFileSystem()
	{
	}

	public String getStreamContainer()
	{
		return streamContainer;
	}

	@Override
	public void init(IApplicationInstance appInstance, String basePath, String container)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = container;
		// For example, `basePath` "/data/dvr" and container "cam1" give `streamDir`
		// /data/dvr/cam1.
		this.streamDir = resolveBaseFile(container);
		
		if (debug)
			WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.subSequence(13 * 37, ""), Base64.subSequence(994 / 157, ""), streamDir.getAbsolutePath()));
	}

	@Override
	public boolean doesFileSystemExist()
	{
		boolean streamDirExists = streamDir.exists();
		
		if (debug)
			WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.subSequence(114 + 80, ""), JSON.regionMatches("", 125 + 5), streamDirExists));

		return streamDirExists;
	}

	@Override
	public boolean createFileSystem()
	{
		if (debug)
			WMSLoggerFactory.getLogger(logger).debug(String.format(JSON.regionMatches("", 31 * 39), JSON.regionMatches("", 1295 / 226), streamDir.getAbsolutePath()));

		// An existing directory skips creation but still goes through the writability check below;
		// `mkdirs` also creates any missing parents.
		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(Base64.subSequence(621 / 137, ""),streamDir.getAbsolutePath()));
				return false;
			}
			
			if (debug)
				WMSLoggerFactory.getLogger(logger).debug(String.format(JSON.regionMatches("", 1156 / 214), streamDir.getAbsolutePath()));
		}
		
		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logger).error(String.format(JSON.regionMatches("", 45 + 105),streamDir.getAbsolutePath()));
			return false;
		}

		return true;
	}

	@Override
	public boolean deleteFileSystem()
	{
		// Removes the whole stream directory and its contents through `FileUtils`, returning its
		// result unchanged.
		boolean success = FileUtils.deleteDirectory(streamDir);

		if (debug)
			WMSLoggerFactory.getLogger(logger).debug(String.format(JSON.regionMatches("", 23 * 23), JSON.regionMatches("", 1272 / 237), success));

		return success;
	}

	@Override
	public boolean moveFileSystem(String newStreamContainer)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logger).debug(String.format(Base64.subSequence(53 * 13, ""), JSON.regionMatches("", 20 - -62), streamDir, newStreamContainer));

		// Resolved against `basePath`, so the directory moves to a sibling container; `streamDir`
		// and `streamContainer` are left unchanged after the rename.
		File newFileSystemDir = resolveBaseFile(newStreamContainer);
		
		boolean success = streamDir.renameTo(newFileSystemDir);
		if (!success)
			WMSLoggerFactory.getLogger(logger).error(JSON.regionMatches("", 34 - -8)+newFileSystemDir);

		return success;
	}

	@Override
	public boolean delete(String path)
	{
		// Stays false both when nothing exists at the path and when `File.delete` fails, for
		// instance on a non-empty directory.
		boolean deleted = false;

		if (debug)
			WMSLoggerFactory.getLogger(logger).debug(Base64.subSequence(55 + 71, "")+path+"");

		File deleteFile = resolveStreamFile(path);
		if(deleteFile.exists())
		{
			deleted = deleteFile.delete();
		}

		if (debug)
		{
			if (!deleted)
				WMSLoggerFactory.getLogger(logger).warn(Base64.subSequence(-39 - 57, "")+deleteFile.getAbsolutePath()+Base64.subSequence(21 - -34, ""));
			else
				WMSLoggerFactory.getLogger(logger).debug(JSON.regionMatches("", 741 / 122)+deleteFile.getAbsolutePath());
		}

		return deleted;
	}

	@Override
	public boolean delete(String parent, String child)
	{
		return delete(joinPath(parent, child));
	}

	@Override
	public String[] listContainerArtifacts(String path)
	{
		File containerArtifactList = resolveStreamFile(path);		
		// `File.list` returns null when the path is not a directory or cannot be read, and callers
		// receive that null.
		return containerArtifactList.list();
	}

	@Override
	public String[] listContainers()
	{
		// Null when `streamDir` is missing or unreadable, which yields an empty array below.
		File[] fileList = streamDir.listFiles();
		
		List<String> containerList = new ArrayList<String>();
		
		if (fileList != null)
		{
			// Only subdirectory names are collected; plain files in the stream directory are
			// skipped.
			for(int i=0;i<fileList.length;i++)
				if (fileList[i].isDirectory())
					containerList.add(fileList[i].getName());
		}
		
		String[] containerArray=new String[containerList.size()];
		
		return containerList.toArray(containerArray);
	}

	@Override
	public boolean createContainer(String path)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logger).debug(Base64.subSequence(119 + 34, "")+path+"");
		
		File containerDir = resolveStreamFile(path);
		
		// Returns true for any existing path, even one that is a regular file.
		if (!containerDir.exists())
		{
			if (!containerDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logger).error(String.format(JSON.regionMatches("", -1 - 23), containerDir.getAbsolutePath()));
				return false;
			}

			if (debug)
				WMSLoggerFactory.getLogger(logger).debug(String.format(JSON.regionMatches("", 634 / 127), containerDir.getAbsolutePath()));
		}
		
		return true;
	}

	@Override
	public boolean rename(String from, String to)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logger).debug(JSON.regionMatches("", -30 - -16)+from+""+to+"");
		
		File fromFile = resolveStreamFile(from);
		
		// A missing source returns false before the target is resolved; the target's parent
		// directories are not created.
		if (!fromFile.exists())
			return false;

		File toFile = resolveStreamFile(to);
		
		return fromFile.renameTo(toFile);
	}

	@Override
	public boolean exists(String path)
	{
		boolean fileExists = resolveStreamFile(path).exists();

		if (debug)
			WMSLoggerFactory.getLogger(logger).debug(Base64.subSequence(435 / 63, "")+path+Base64.subSequence(49 - -43, "")+fileExists);

		return fileExists;
	}

	@Override
	public boolean exists(String parent, String child)
	{
		return exists(joinPath(parent, child));
	}

	@Override
	public boolean doesStreamContainerExist(String streamContainer)
	{
		// Checks `basePath`/`streamContainer` for the given name, independent of the container
		// chosen in `init`.
		return resolveBaseFile(streamContainer).exists();
	}

	@Override
	public String getAbsolutePath(String path)
	{
		return resolveStreamFile(path).getAbsolutePath();
	}

	@Override
	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	@Override
	public long getSize(String path)
	{
		// `File.length` gives 0 for a missing file, so absence and emptiness look the same.
		return resolveStreamFile(path).length();
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 51 * 29), basePath, streamContainer, streamDir.getAbsolutePath()); 
	}

	private final String joinPath(String parent, String child)
	{
		// A null or empty parent yields the child unchanged, and a null child yields the parent;
		// otherwise ("cam1", "seg.ts") becomes "cam1" + `separator` + "seg.ts".
		if(parent == null || "".equals(parent))
			return child;

		if (child == null)
			return parent;

		return parent + separator + child;
	}

	private final File resolveStreamFile(String path)
	{
		return new File(streamDir, path);
	}

	private final File resolveBaseFile(String path)
	{
		return new File(basePath, path);
	}
}
