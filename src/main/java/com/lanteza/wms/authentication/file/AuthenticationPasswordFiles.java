/*
 * Keeps a server-wide cache of password file objects. getInstance creates the single cache on its
 * first call, and getPasswordFile returns one shared object per file, creating it when first
 * asked.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// one AuthenticationPasswordFile per password file for the whole server; each rereads its file when the file changes
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = null;

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static synchronized AuthenticationPasswordFiles getInstance()
	{
		// Created on first use; the synchronized static method keeps two threads from making two
		// instances.
		if (instance == null)
			instance = new AuthenticationPasswordFiles();
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// Keyed by absolute path, so a relative and an absolute name for the same file share one
		// object.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
