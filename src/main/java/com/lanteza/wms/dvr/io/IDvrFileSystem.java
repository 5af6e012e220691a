/*
 * Declares storage operations for a DVR stream. init binds the application, base path and
 * container. A whole file system can be checked, created, deleted or moved. Containers and
 * artifacts can be listed, created, tested, deleted, renamed and sized. Most changes report
 * success as a boolean.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The storage of a DVR stream: a base path, a stream container and the chunk containers in it.
 * Paths are relative to the stream container and use the separator below.
 */
public interface IDvrFileSystem
{
	/**
	 * This is a fixed "/" constant, so paths built with IDvrFileSystem.separator do not follow the
	 * platform's own separator.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String container);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String newStreamContainer);
	public boolean doesStreamContainerExist(String streamContainer);
	public String getBasePath();
	public String getAbsolutePath(String path);

	public String[] listContainers();
	public String[] listContainerArtifacts(String path);
	public boolean createContainer(String path);
	public boolean exists(String path);
	public boolean exists(String parent, String child);
	public boolean delete(String path);
	public boolean delete(String parent, String child);
	public boolean rename(String from, String to);
	public long getSize(String path);
}
