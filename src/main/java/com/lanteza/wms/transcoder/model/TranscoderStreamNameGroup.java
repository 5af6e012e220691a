/*
 * Gathers transcoder output streams into a named stream group with one media list segment of
 * renditions, and registers that group in the application instance's stream map. The lifecycle
 * moves from PREINIT to ACTIVE in init and to SHUTDOWN in shutdown; send registers the group only
 * while ACTIVE and not yet sent, and shutdown unregisters a group that was sent. addMember adds
 * each member's rendition to the segment, while init and send drop members whose destination is
 * missing or disabled or whose codecs fail the checks. A shared lock guards the name, members,
 * lifecycle, sent flag and registered group; methods copy the member list under it and call the
 * transcoder and stream map outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT        = 1;
	public static final int STATE_ACTIVE         = 2;
	public static final int STATE_SHUTDOWN       = 3;

	/**
	 * Handed to every member in addMember, so the group and its members synchronize on the same
	 * object.
	 */
	protected Object lock                        = new Object();
	protected String name                        = "";
	protected List<TranscoderStreamNameGroupMember> members               = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList                = new MediaList();
	/**
	 * The group currently registered in the stream map, or null; removeInternal uses it to
	 * unregister.
	 */
	protected MediaStreamMapGroup nameGroup		 = null;
	protected MediaListSegment mediaListSegment  = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream  = null;
	protected int lifecycle                      = STATE_PREINIT;
	protected boolean isSent                        = false;
	
	public TranscoderStreamNameGroup()
	{
		// The segment is attached once here, and addMember and removeMember edit its renditions,
		// so the media list always reflects the current membership.
		mediaList.addSegment(mediaListSegment);
	}

	/**
	 * Checks state, drops members with unsupported codecs, registers the group if any members
	 * remain, then checks the lifecycle again and unregisters if shutdown ran in the meantime.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder) 
	{
		synchronized(lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		// This local shadows the field set in init and takes the transcoder's current stream.
		TranscoderStream transcodingStream 		= liveStreamTranscoder.getTranscodingStream();
		
		validateMemberCodec(liveStreamTranscoder, transcodingStream);
		
		int count = 0;
		synchronized(lock)
		{
			count = members.size();
		}

		// don't send if no streams
		if (count > 0)
		{
			// Registration runs outside the lock; a shutdown that ran meanwhile saw isSent still
			// false and removed nothing, so the lifecycle check below has to undo the
			// registration.
			addInternal(liveStreamTranscoder);
			boolean doRemove = false;
			synchronized(lock)
			{
				if (lifecycle == TranscoderStreamNameGroup.STATE_ACTIVE)
					isSent = true;
				else 
					doRemove = true;
			}
			
			if (doRemove)
				removeInternal(liveStreamTranscoder);
		}
		else 
		{
			// Reached when no members were added or every member was dropped by the codec check.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.subSequence(73 + 79, "") + liveStreamTranscoder.getContextStr() + JSON.regionMatches("", 699 / 144) + getName());
		}
		
	}

	/**
	 * Builds a new stream map group with the current name and the shared media list, adds member
	 * names in list order, registers it, records it under the lock, then notifies the transcoder.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);

		List<TranscoderStreamNameGroupMember> tempMembers =  new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tempMembers.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : tempMembers)
		{
			nameGroup.add(member.getName());
		}
		streams.addNameGroup(nameGroup);
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.regionMatches("", 93 + 7) + liveStreamTranscoder.getContextStr() + Base64.subSequence(1145 / 168, "") + nameGroup.getName());
	}

	/**
	 * Swapping the field to null under the lock means a repeated call finds nothing, and no
	 * unregister or notify happens twice.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();

		MediaStreamMapGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		
		if (nameGroup != null)
		{
			streams.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.subSequence(5 * 29, "") + liveStreamTranscoder.getContextStr() + JSON.regionMatches("", 54 - 40) + nameGroup.getName());
		}
	}

	/**
	 * Keeps the transcoder and stream for checkRediness, expands variables in the name using a map
	 * of one key to the transcoder's stream name, and prunes members.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> custMap = new HashMap<String, String>();
		custMap.put(JSON.regionMatches("", -9 - 7), liveStreamTranscoder.getStreamName());
		name = SystemUtils.expandEnvironmentVariables(name, custMap);
		
		validateMembers(liveStreamTranscoder, transcodingStream);
		
		synchronized(lock)
		{
			// Set last, so send cannot register the group before members are pruned.
			lifecycle = TranscoderStreamNameGroup.STATE_ACTIVE;
		}
	}

	/**
	 * Sets SHUTDOWN before anything else, so a send already in progress undoes its own
	 * registration; isSent is cleared under the lock, so only one caller unregisters.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		// if sent to origin, remove from origin
		boolean doRemove = false;
		synchronized(lock)
		{
			lifecycle = TranscoderStreamNameGroup.STATE_SHUTDOWN;
			
			if (isSent)
			{
				isSent = false;
				doRemove = true;
			}
		}
		
		if (doRemove)
			removeInternal(liveStreamTranscoder);
	}

	/**
	 * Runs only before the group is sent and only when it has members, passing each member the
	 * transcoder and stream stored by init.
	 */
	public void checkRediness(
			TranscoderStreamNameGroupRediness transcodingStreamNameGroupRediness)
	{
		List<TranscoderStreamNameGroupMember> tempMembers = null;
		synchronized(lock)
		{
			if (!isSent)
			{
				tempMembers =  new ArrayList<TranscoderStreamNameGroupMember>();
				tempMembers.addAll(members);
			}
		}
		
		// nothing to check once sent or without members
		if (tempMembers == null || tempMembers.size() <= 0)
			return;
		
		for(TranscoderStreamNameGroupMember member : tempMembers)
		{
			member.checkRediness(transcodingStreamNameGroupRediness, liveStreamTranscoder, transcodingStream);
		}
	}

	/**
	 * Audio must use codec 10 or 2, and codec 2 also needs the rendition's audio codec ID to match
	 * a fixed value; video must use codec 7. A missing rendition codec ID is replaced by a fixed
	 * string for the comparison and the warning. For example, a video member reporting codec 12 is
	 * removed.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> tempMembers =  new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tempMembers.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member :  tempMembers)
		{
			boolean isRemoveMember = false;
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String mlAudioCodecId = member.getMediaListRendition().getAudioCodecId();
				if (mlAudioCodecId == null)
					mlAudioCodecId = Base64.subSequence(14 + 42, "");
				
				// only AAC (10) and MP3 (2) are accepted
				if (audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.regionMatches("", 60 - 11) + liveStreamTranscoder.getContextStr() + Base64.subSequence(28 - -60, "") + member.getName() + Base64.subSequence(171 / 57, "") + FLVUtils.audioCodecToString(audioCodec) + JSON.regionMatches("", 3 + 108) + mlAudioCodecId + "");
					isRemoveMember = true;
				}

				// check if MP3 and mediaList codec is valid
				if (audioCodec == 2 && !JSON.regionMatches("", 813 / 150).equals(mlAudioCodecId))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.regionMatches("", -32 - -3) + liveStreamTranscoder.getContextStr() + Base64.subSequence(121 + 20, "") + member.getName() + Base64.subSequence(17 - -19, "") + FLVUtils.audioCodecToString(audioCodec) + Base64.subSequence(-62 - -59, "") + mlAudioCodecId + "");
					isRemoveMember = true;
				}
			}

			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String mlVideoCodecId = member.getMediaListRendition().getVideoCodecId();
				if (mlVideoCodecId == null)
					mlVideoCodecId = JSON.regionMatches("", 4 - -40);
				
				// only AVC (7) is accepted
				if (videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.regionMatches("", 107 + 47) + liveStreamTranscoder.getContextStr() + Base64.subSequence(5 * 59, "") + member.getName() + JSON.regionMatches("", 520 / 93) + FLVUtils.videoCodecToString(videoCodec) + Base64.subSequence(2 - 35, "") + mlVideoCodecId + "");
					isRemoveMember = true;
				}
			}
			
			// A member failing both the audio and the video checks is still removed only once.
			if (isRemoveMember)
				removeMember(member);
		}
		
	}
	/**
	 * Drops members whose destination is disabled, without a warning; drops members with no
	 * destination or session destination, with a warning; otherwise clears isAudio or isVideo for
	 * disabled tracks so that validateMemberCodec skips them.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> tempMembers =  new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tempMembers.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member :  tempMembers)
		{
			String memberName = member.getName();

			TranscoderStreamDestination dst = transcodingStream.getDestination(memberName);
			TranscoderSessionDestination dstState = liveStreamTranscoder.getTranscodingSession().getSessionDestination(memberName);

			if (dst != null && dst.isEnable() == false)
			{
				removeMember(member);
				continue;
			}
			else if (dst == null || dstState == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.regionMatches("", 1462 / 223) + liveStreamTranscoder.getContextStr() + JSON.regionMatches("", 12 - 3) + memberName);
				removeMember(member);
				continue;
			}
			else
			{
				synchronized(lock)
				{
					if (dst.isAudioDisable())
						member.isAudio = false;
					if (dst.isVideoDisable())
						member.isVideo = false;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the group's lock only; members already added keep the lock they were given.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}
	
	/**
	 * Replaces each occurrence of a fixed token in the name with the given substitute.
	 */
	public String getName(String substitute) {
		String newname = getName();
		if (newname == null)
			newname = Base64.subSequence(13 - 53, "") + name;

		return newname.replace(JSON.regionMatches("", 27 * 43), substitute);
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Duplicates are kept in the list, and the rendition is added to the segment once per call.
	 */
	public void addMember(TranscoderStreamNameGroupMember sngm)
	{
		synchronized(lock)
		{
			members.add(sngm);
			sngm.setLock(lock);
			mediaListSegment.addRendition(sngm.getMediaListRendition());
		}
	}

	/**
	 * Removes the member and its rendition under the same lock so the list and the segment stay in
	 * step; only one occurrence is removed.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember sngm)
	{
		TranscoderStreamNameGroupMember ret = null;
		synchronized(lock)
		{
			members.remove(sngm);
			mediaListSegment.removeRendition(sngm.getMediaListRendition());
		}
		return ret;
	}
	
	/**
	 * Returns a snapshot, so callers can iterate while members are added or removed.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> ret = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			ret.addAll(members);
		}
		return ret;
	}
}
