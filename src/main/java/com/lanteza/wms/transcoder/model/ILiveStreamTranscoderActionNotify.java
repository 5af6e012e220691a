/*
 * Declares callbacks that a live transcoder makes on its listeners; each passes the transcoder
 * itself first, so one listener can serve several transcoders. Start and shutdown are split into
 * paired start and stop methods. Session objects reach the create, init, setup and codec info
 * callbacks for video and audio encodes, and data encodes have their own create and init
 * callbacks. Stream name groups are announced on register and unregister.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

/**
 * Listener of a LiveStreamTranscoder (LiveStreamTranscoder.addActionListener): its start and stop, the template
 * load, the source bitrates, the session's destinations and encodes as they are created, set up and learn their
 * codec info, and the stream name groups.
 */
public interface ILiveStreamTranscoderActionNotify
{
	/**
	 * Receives the stream name and type, the application instance and the
	 * LiveStreamTranscoderItem, which the later callbacks do not pass again.
	 */
	public void onInitStart(LiveStreamTranscoder liveStreamTranscoder, String streamName, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);

	public void onInitStop(LiveStreamTranscoder liveStreamTranscoder);

	public void onShutdownStart(LiveStreamTranscoder liveStreamTranscoder);

	public void onShutdownStop(LiveStreamTranscoder liveStreamTranscoder);

	public void onResetStream(LiveStreamTranscoder liveStreamTranscoder);

	public void onInitBeforeLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	public void onInitAfterLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * The bitrate is the value the transcoder calculated for its source; this interface does not
	 * fix its unit.
	 */
	public void onCalculateSourceVideoBitrate(LiveStreamTranscoder liveStreamTranscoder, long bitrate);

	public void onCalculateSourceAudioBitrate(LiveStreamTranscoder liveStreamTranscoder, long bitrate);

	public void onSessionDestinationCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDestination sessionDestination);

	public void onSessionVideoEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	/**
	 * Data encodes get create and init callbacks but, unlike video and audio, no setup or codec
	 * info callback.
	 */
	public void onSessionDataEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	public void onSessionDataEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionAudioEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	public void onSessionVideoEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionAudioEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfoAudio);

	/**
	 * Decode codec info carries no session object, only the transcoder and the codec info of the
	 * source.
	 */
	public void onSessionVideoDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionAudioDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoAudio codecInfoAudio);

	public void onRegisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);

	public void onUnregisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);
}
