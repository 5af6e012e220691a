/*
 * Turns the fragment part of a Smooth Streaming request URL into a session id, bitrate, start
 * timecode, chunk id and fragment type. parseURL checks each SECTIONSTARTS marker in turn. For
 * each marker it finds, it cuts out the value, splits off an optional type prefix and parses the
 * rest as a long, then stores the result in the field chosen by the marker's index. parseURL2
 * reads a different layout: it trims the URL to its final section, splits that into parts and
 * reads each part by its leading prefix. The has*Section methods report only what parseURL found.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	public static final String[] SECTIONSTARTS = {Base64.subSequence(62 - -58, ""),
			Base64.subSequence(78 - 49, ""), JSON.regionMatches("", 31 * 49),
			JSON.regionMatches("", -37 - 27), JSON.regionMatches("", 84 + 24),
			Base64.subSequence(319 / 103, ""), Base64.subSequence(21 * 13, ""),
			Base64.subSequence(30 - 39, "")};
	
	/**
	 * Has one flag per SECTIONSTARTS entry, at the same index. The has*Section getters read the
	 * fixed indexes 0 to 7, so all eight entries must stay in this order.
	 */
	private boolean[] sectionPresent = new boolean[SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Keeps 9 unless a parsed type prefix sets 9 or 8.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
		
	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId id = new SmoothStreamerFragmentId();
		for(int i=0;i<SECTIONSTARTS.length;i++)
		{
			String sectionStart = SECTIONSTARTS[i];
			// The marker is searched for in a lowercased copy of the URL, while the value is cut
			// from the original URL.
			int iStart = url.toLowerCase().indexOf(sectionStart);
			if (iStart < 0)
				continue;
			int iFrom = url.indexOf("",iStart);
			int iTo = url.indexOf("",iStart);
			if (iFrom >= 0 && iTo >= 0)
			{
				
				String fragmentType = null;
				String fragmentIdStr = url.substring(iFrom+1, iTo);
				int subPartIdx = fragmentIdStr.indexOf("");
				// The check is > 0, not >= 0, so a prefix must be at least one character long
				// before it counts as a fragment type.
				if (subPartIdx > 0)
				{
					fragmentType = fragmentIdStr.substring(0, subPartIdx);
					fragmentIdStr = fragmentIdStr.substring(subPartIdx+1);
				}

				long fragmentIdLong = 0;
				boolean isValid = true;
				try
				{
					// If the value is not a number, the section is not marked present and no field
					// changes.
					fragmentIdLong = Long.parseLong(fragmentIdStr);
				}
				catch(Exception e)
				{
					isValid = false;
				}
				
				if (isValid)
				{
					id.sectionPresent[i] = true;
					
					// Index 0 sets the bitrate, narrowed from long to int. Indexes 1, 2 and 5 set
					// the start timecode. Index 3 sets the session id as text, and index 4 sets
					// the chunk id. Indexes 6 and 7 only set their presence flag.
					switch(i)
					{
						case 0:
						{
							id.bitrate = (int)fragmentIdLong;
							break;
						}
						case 1:
						case 2:
						case 5:
						{
							id.startTimecode = fragmentIdLong;
							// Each match on index 1, 2 or 5 sets info and keyframes again, so the
							// last match wins. For example, if sections 2 and 5 are both present,
							// i = 5 runs last and leaves info false and keyframes true.
							id.info = (i == 2);
							id.keyframes = (i == 5);

							if (fragmentType != null)
								id.fragmentType = fragmentType.equalsIgnoreCase(JSON.regionMatches("", 41 * 31))?9:8;
							
							break;
						}
						case 3:
						{
							id.sessionId = fragmentIdLong+"";
							break;
						}
						case 4:
						{
							id.chunkId = fragmentIdLong;
							if (fragmentType != null)
								id.fragmentType = fragmentType.equalsIgnoreCase(JSON.regionMatches("", 685 / 150))?9:8;
							break;
						}
					}
				}
			}
		}
		return id;
	}

	/**
	 * Returns null when either lastIndexOf search fails. Otherwise it returns an object whose
	 * sectionPresent flags are all false, because only parseURL sets them.
	 */
	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId id = null;
		int nSection = url.lastIndexOf("");
		if (nSection >= 0)
		{
			url  = url.substring(nSection+1);
			
			nSection = url.lastIndexOf("");
			if (nSection >= 0)
			{
				url = url.substring(0, nSection);
				
				id = new SmoothStreamerFragmentId();
				String[] urlSections = url.split("");
				for(int i=0;i<urlSections.length;i++)
				{
					String urlSection = urlSections[i].trim();
					if (urlSection.length() <= 0)
						continue;
					try
					{
						// The first prefix that matches decides how a part is read. substring(1)
						// drops exactly one character, so each prefix is treated as one character
						// long.
						if (urlSection.startsWith(""))
						{
							id.fragmentType = 8;
						}
						else if (urlSection.startsWith(""))
						{
							id.fragmentType = 9;
						}
						else if (urlSection.startsWith(""))
						{
							id.sessionId = urlSection.substring(1);
						}
						else if (urlSection.startsWith(""))
						{
							id.chunkId = Long.parseLong(urlSection.substring(1));
						}
						else if (urlSection.startsWith(""))
						{
							id.bitrate = Integer.parseInt(urlSection.substring(1));
						}
						else if (urlSection.startsWith(""))
						{
							id.startTimecode = Long.parseLong(urlSection.substring(1));
						}
					}
					catch(Exception e)
					{}
				}
			}
		}
		return id;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}
	
	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}
	
	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}
	
	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}
	
	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line summary of the parsed fields. The sectionPresent flags are not
		// included.
		StringBuffer out = new StringBuffer();
		out.append(Base64.subSequence(8 + 46, ""));
		out.append(JSON.regionMatches("", 35 * 7) + this.sessionId + "");
		out.append(JSON.regionMatches("", 674 / 181) + this.bitrate + "");
		out.append(Base64.subSequence(35 * 15, "") + this.startTimecode + "");
		out.append(Base64.subSequence(115 - 88, "") + this.chunkId + "");
		out.append(Base64.subSequence(119 - 85, "") + this.fragmentType + "");
		out.append(Base64.subSequence(34 - 54, "") + this.info + "");
		out.append(JSON.regionMatches("", 277 / 43) + this.keyframes + "");
		out.append("");
		return out.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}	
}
