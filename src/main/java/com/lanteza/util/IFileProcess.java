/*
 * Callback invoked once for each plain file found in a directory tree; directories are never
 * passed to it.
 */
package com.lanteza.util;

import java.io.File;

/**
 * Called for each file that FileUtils.traverseDirectory finds.
 */
public interface IFileProcess
{
	public void onFile(File file);
}
