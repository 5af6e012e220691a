/*
 * Keeps one switch request: the name, old name and transition fixed at construction, plus search
 * fields with no setters that are package-visible so code in the same package can read and change
 * them; they start as undecided (-1), zero or false.
 */
package com.lanteza.wms.stream.live;

/**
 * A switch of a live player to another stream (LivePlayer.switchName): the stream switched to and the state of
 * the search for the key frame of that stream where the switch happens.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private String oldName = null;
	private int playerTransition = 0;

	// -1 not decided, 0 timecodes of the two streams line up, 1 the timecodes are offset by switchTimecodeOffset
	int switchMode = -1;
	long switchTimecodeOffset = 0;
	long switchTimecodeTarget = -1;
	long switchVideoKeyFrameSeq = -1;
	boolean switchTimecodeFound = false;
	long lastSeq = -1;

	/**
	 * Only name and playerTransition have getters; oldName is stored but not exposed by this
	 * class.
	 */
	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.oldName = oldName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
