/*
 * Movie atom holding its tracks as a list in insertion order and as a map keyed by id, plus an
 * optional user-data atom and PlayReady media info. Tracks are classified by matching their minf
 * type string against three fixed sets for audio, video and data. getTrackByMinf finds the nth
 * match, and the typed getters then drop a match whose sample table reports an invalid format. The
 * list and map are filled by separate calls, so each holds only what was given to it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	public static final String[] MINFTYPES_AUDIO={JSON.regionMatches("8!%*", 27 * 17)};
	public static final String[] MINFTYPES_VIDEO={Base64.subSequence(719 / 106, "")};
	public static final String[] MINFTYPES_DATA={JSON.regionMatches("<><1", 1 - 15),Base64.subSequence(41 - 3, "")};
	
	/**
	 * Filled by addTrak, while trackById is filled only by putTrack.
	 */
	List<QTAtomtrak> traks=new ArrayList<QTAtomtrak>();
	Map<Integer,QTAtomtrak> trackById=new HashMap<Integer,QTAtomtrak>();
	
	QTAtomudta udtaAtom=null;
	
	PlayReadyMediaInfo playReadyInfo=null;
	
	public QTAtommoov(String type,long offset,long size,long headerSize)
	{
		super(type,offset,size,headerSize);
	}
	
	public QTAtommoov(QTAtom srcAtom)
	{
		super(srcAtom.type,srcAtom.offset,srcAtom.size,srcAtom.headerSize);
	}
	
	public void putTrack(int id,QTAtomtrak trakAtom)
	{
		// A repeated id replaces the earlier track.
		trackById.put(new Integer(id), trakAtom);
	}

	public QTAtomtrak getTrackById(int id)
	{
		return trackById.get(new Integer(id));
	}

	public void addTrak(QTAtomtrak trakAtom)
	{
		traks.add(trakAtom);
	}

	public QTAtomtrak removeTrak(int idx)
	{
		// Removes from the list only; trackById still maps the removed track's id.
		return traks.remove(idx);
	}

	public QTAtomtrak getTrak(int idx)
	{
		// An index past the end gives null; a negative index reaches ArrayList.get and throws.
		if(idx < traks.size())
			return traks.get(idx);
		return null;
	}
	
	public int getTrakCount()
	{
		return traks.size();
	}	

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public QTAtomtrak getTrackByMinf(String[] minfType,int cnt)
	{
		Set<String> asminf=new HashSet<String>();
		for(int i=0;i<minfType.length;i++)
			asminf.add(minfType[i]);
		QTAtomtrak trakAtom=null;
		int curCnt=0;
		// Example: with tracks [video, audioA, audioB] and an audio request for cnt 1, audioA
		// matches at curCnt 0 and curCnt becomes 1, then audioB matches and breaks. If cnt exceeds
		// the matches, the last match is returned; null comes back only when nothing matches.
		for(QTAtomtrak ta: traks)
		{
			// Null entries in the list are skipped.
			if(ta==null)
				continue;
			if(asminf.contains(ta.getMinfType()))
			{
				trakAtom=ta;
				if(cnt==curCnt)
					break;
				curCnt++;
			}
		}
		return trakAtom;
	}
	
	public int getTrackCountByMinf(String[] minfType)
	{
		Set<String> asminf=new HashSet<String>();
		for(int i=0;i<minfType.length;i++)
			asminf.add(minfType[i]);
		int curCnt=0;
		for(QTAtomtrak ta: traks)
		{
			if(ta==null)
				continue;
			if(asminf.contains(ta.getMinfType()))
				curCnt++;
		}
		return curCnt;
	}
	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
 
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	public String getAudioTrackLanguage(int idx)
	{
		QTAtomtrak trackAtom=getTrackByMinf(MINFTYPES_AUDIO, idx);
		// A failure while walking mdia, minf and stbl is swallowed and the track kept. An empty
		// string is returned only when no track matches or its format is invalid.
		try
        {
	        QTAtomstbl stbl=trackAtom==null?null:trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
	        if(stbl!=null && !stbl.isValidAudioFormat())
	        	trackAtom=null;
        }
        catch (Exception e)
        {
        }
		return trackAtom==null?"":trackAtom.getLanguageStr();
	}
	
	public String getDataTrackLanguage(int idx)
	{
		QTAtomtrak trackAtom=getTrackByMinf(MINFTYPES_DATA, idx);
		try
        {
	        QTAtomstbl stbl=trackAtom==null?null:trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
	        if(stbl!=null && !stbl.isValidDataFormat())
	        	trackAtom=null;
        }
        catch (Exception e)
        {
        }
		return trackAtom==null?"":trackAtom.getLanguageStr();
	}

	public QTAtomtrak getVideoTrack(int idx)
	{
		QTAtomtrak trackAtom=getTrackByMinf(MINFTYPES_VIDEO, idx);
		try
		{
        	QTAtomstbl stbl=trackAtom==null?null:trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
        	// The track is rejected only when its sample table exists and reports an invalid
        	// format; a missing table keeps it.
        	if(stbl!=null && !stbl.isValidVideoFormat())
        		trackAtom=null;
		}
		catch(Exception e)
		{
		}
		return trackAtom;
	}
	
	public QTAtomtrak getAudioTrack(int idx)
	{
		QTAtomtrak trackAtom=getTrackByMinf(MINFTYPES_AUDIO, idx);
		try
		{
        	QTAtomstbl stbl=trackAtom==null?null:trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
        	if(stbl!=null && !stbl.isValidAudioFormat())
        		trackAtom=null;
		}
		catch(Exception e)
		{
		}
		return trackAtom;
	}
	
	public QTAtomtrak getDataTrack(int idx)
	{
		QTAtomtrak trackAtom=getTrackByMinf(MINFTYPES_DATA, idx);
		try
		{
        	QTAtomstbl stbl=trackAtom==null?null:trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
        	if(stbl!=null && !stbl.isValidDataFormat())
        		trackAtom=null;
		}
		catch(Exception e)
		{
		}
		return trackAtom;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo=playReadyInfo;
	}

}
