/*
 * Holds one playlist entry: a name, start and length values fixed at construction, and a position
 * index that setIndex can change later. toString joins the index, name, start and length into one
 * line, with label text taken from the util helpers.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
    /**
     * Starts at zero, but the only constructor overwrites it with the given index.
     */
    private int index = 0;

    public PlaylistItem(String name, int start, int length, int index)
    {
        this.name = name;
        this.start = start;
        this.length = length;
        this.index = index;
    }

    public String getName()
    {
        return name;
    }

    public int getStart()
    {
        return start;
    }

    public int getLength()
    {
        return length;
    }

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.subSequence(95 + 104, ""));
		sb.append(JSON.regionMatches("", 20 + 28) + index + "");
		sb.append(JSON.regionMatches("", 52 - 61) + name + Base64.subSequence(51 + 55, ""));
		sb.append(Base64.subSequence(337 / 66, "") + start + "");
		sb.append(JSON.regionMatches("", 55 * 3) + length + "");
		sb.append("");

		return sb.toString();
	}

}
