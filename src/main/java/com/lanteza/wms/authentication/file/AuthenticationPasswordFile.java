/*
 * Serves usernames and passwords from a text file and keeps them in memory. The constructor loads
 * the file once. Each lookup first compares the file's last-modified time and length with the
 * values recorded at the last load, and reloads on any difference. Both lookups are synchronized,
 * so a reload never overlaps another lookup.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.util.JSON;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private Map<String, String> passwords = new HashMap<String, String>();
	
	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
		loadPasswords();
	}
	
	/**
	 * Clears the map before parsing, so entries removed from the file disappear after a reload.
	 */
	private final void loadPasswords()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(JSON.regionMatches("", 29 * 59)+file.getAbsolutePath());
		
		passwords.clear();
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				if (!line.startsWith(("")) && line.length() != 0)
				{
					String username = null;
					String password = null;
					// Find whitespace between username and password
					int separatorPos = line.indexOf(" ");
					// A space is tried first and a tab only when there is no space. For
					// "alice\tsecret word" the split falls at the space, giving username
					// "alice\tsecret" and password "word".
					if (separatorPos < 0)
						separatorPos = line.indexOf(("\t"));
					if (separatorPos >= 0)
					{
						username = (line.substring(0, separatorPos)).trim();
						password = (line.substring(separatorPos + 1)).trim();
					}
					else	// Get username and use null password
					{
						// A line with no separator stores the user with a null password, so
						// userExists is true while getPassword returns null.
						username = line.trim();
					}
					// A username that appears twice keeps the password from its later line.
					passwords.put(username, password);
				}
			}
			br.close();
		}
		catch (Exception e)
		{
			// On a read error the map keeps only the lines parsed so far.
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(JSON.regionMatches("", -33 - 46)+e.toString());
		}
		
		// The timestamps are recorded even after a failed read, so the file is not read again
		// until its time or length changes. A missing file reports 0 for both, so creating it
		// later triggers a load.
		lastModified = file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfChanged()
	{
		if (lastModified != file.lastModified() || fileLength != file.length())
			loadPasswords();
	}
	
	@Override
	public synchronized boolean userExists(String username)
	{
		reloadIfChanged();
		return passwords.containsKey(username);
	}

	@Override
	public synchronized String getPassword(String username)
	{
		reloadIfChanged();
		return passwords.get(username);
	}
}
