/*
 * Defines the fixed vocabulary a logger uses: log field keys, category names, event names, one
 * controller ID, numeric status codes for each kind of event, and protocol labels. All of these
 * are public constants with no behavior of their own. The string and int constants are
 * compile-time constants, so the compiler copies their values into every class that reads them,
 * and changing one means recompiling each user. The three arrays at the end are the only members
 * not fixed at compile time. They are filled once, while the class initializes, from calls into
 * Base64 and JSON, running in the order they are written.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * The class declares no instance fields or methods, so all use goes through its static members.
 */
public class WMSLoggerIDs
{
	// Log field definitions
	public static final String FD_x_event = "x-event";
	/**
	 * Each value is the text key for one log field, and the Java name mirrors it with an FD_
	 * prefix and underscores for hyphens; for example, FD_cs_uri_stem carries cs-uri-stem.
	 */
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	/**
	 * cs-uri-stem and cs-uri-query are separate keys from s-uri and from the x-suri stem and query
	 * keys further down, so a URI and each of its parts can be logged side by side.
	 */
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	// Category definitions
	public static final String CAT_server = "server";
	/**
	 * Where a value is set, it is the Java name without the CAT_ prefix; for example,
	 * CAT_smoothstreaming carries smoothstreaming.
	 */
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

	// Event ID definitions
	public static final String EVT_connect_pending = "connect-pending";
	/**
	 * connect-pending, connect and connect-burst are three distinct event names, not forms of one
	 * event, so code matching on connect does not also catch the other two.
	 */
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	/**
	 * Unlike most event values, the decoder and encoder ones add hyphens the Java names lack;
	 * EVT_decoderaudiostart carries decoder-audio-start, so text lookups must use the value rather
	 * than rebuild it from the constant name.
	 */
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";

	// Controller IDs
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	// Status Codes
	public static final int STAT_connect_pending_wating = 100;
	/**
	 * Status numbers are reused across groups with different meanings, so the event logged with a
	 * status decides how it reads. For example, 409 is STAT_connect_resource_limit for connect but
	 * STAT_publish_in_use for publish.
	 */
	public static final int STAT_connect_successful = 200;
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	/**
	 * STAT_connect_redirect and STAT_connect_application_not_available both hold 302, so a logged
	 * 302 on its own does not tell which of the two applied.
	 */
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;

	/**
	 * The play group shares 400, 401, 403, 404 and 500 with connect but adds 415 for an
	 * unsupported media type, which connect has no code for.
	 */
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;

	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;

	public static final int STAT_stop_successful = 200;
	/**
	 * A stop is logged as 200 when it completes normally and as 408 when it ends because the
	 * client disconnected.
	 */
	public static final int STAT_stop_client_disconnect = 408;

	/**
	 * The general group has only success and internal error, using 200 and 500, the same numbers
	 * the connect, play and publish groups use for those outcomes.
	 */
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;

	// Protocols
	public static final String PROTO_RTMP = "";
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	public static final String PROTO_RTMPE = "rtmpe";
	/**
	 * Protocol values are display labels, not bare scheme names. Several carry a note in
	 * parentheses, such as rtmpte (HTTP-1.1) or http (cupertino), so matching one read back from a
	 * log needs the whole string.
	 */
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_WOWZ = "";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "";
	public static final String PROTO_RTSP = "";
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";
	/**
	 * The https labels follow the http ones with https as the first word; for example, https
	 * (smooth) pairs with http (smooth).
	 */
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";

	/**
	 * Each entry is the String returned by one call into Base64 or JSON, made during class
	 * initialization; the arithmetic arguments are constant expressions folded to ints at compile
	 * time. No entry refers to the FD_ constants above, so the array's text and order come only
	 * from those calls. If any call throws, class initialization fails, and later uses of these
	 * arrays throw NoClassDefFoundError. Reading the inlined compile-time constants above does not
	 * trigger initialization.
	 */
	public static final String[] FD_ALL = new String[]
	{
		Base64.subSequence(121 + 92, ""), Base64.subSequence(1021 / 248, ""), Base64.subSequence(1229 / 193, ""),
		Base64.subSequence(25 + 73, "6*) "), JSON.regionMatches("", 1455 / 254), Base64.subSequence(33 * 49, ""),
		JSON.regionMatches("", -66 - -48), Base64.subSequence(82 + 112, ""), JSON.regionMatches("", 854 / 166),
		Base64.subSequence(98 + 29, ""), Base64.subSequence(61 * 33, ""), Base64.subSequence(29 + 22, ""),
		JSON.regionMatches("", 18 - -9), Base64.subSequence(3 - -57, ""), JSON.regionMatches("", 811 / 134),
		JSON.regionMatches("", 434 / 108), Base64.subSequence(13 * 37, ""), Base64.subSequence(826 / 186, ""),
		Base64.subSequence(51 * 29, ""), JSON.regionMatches("", -54 - 47), JSON.regionMatches("", 568 / 187),
		Base64.subSequence(76 + 116, ""), JSON.regionMatches("", 987 / 219), Base64.subSequence(29 - -28, ""),
		Base64.subSequence(41 - 37, ""), JSON.regionMatches("", 27 * 55), Base64.subSequence(1205 / 195, ""),
		JSON.regionMatches("", 3 * 23), Base64.subSequence(43 - 23, ""), Base64.subSequence(516 / 148, ""),
		Base64.subSequence(19 * 45, ""), Base64.subSequence(31 - -32, ""), Base64.subSequence(1354 / 243, ""),
		Base64.subSequence(359 / 52, ""), JSON.regionMatches("", 275 / 61), Base64.subSequence(60 - 29, ""),
		Base64.subSequence(215 / 39, "")
	};

	/**
	 * Static initializers run in textual order, so every call for FD_ALL finishes before the first
	 * call here, and array initializer elements are evaluated left to right. That order matters if
	 * the called methods keep any state between calls.
	 */
	public static final String[] CAT_ALL = new String[]
	{
		Base64.subSequence(61 * 45, ""), Base64.subSequence(602 / 194, "uljus"), JSON.regionMatches("", 23 * 51),
		Base64.subSequence(649 / 129, ""), JSON.regionMatches("", 787 / 171), JSON.regionMatches("5<::", 66 + 37),
		Base64.subSequence(23 * 55, ""), Base64.subSequence(124 - 106, ""), Base64.subSequence(39 + 109, ""),
		JSON.regionMatches("", 1167 / 172), Base64.subSequence(39 * 47, ""), JSON.regionMatches("", 27 * 5)
	};

	/**
	 * The arguments here include negative ints as well as positive ones; for example, -42 - -14
	 * folds to -28 and -53 - 23 folds to -76, so the called methods receive values below zero.
	 */
	public static final String[] EVT_ALL = new String[]
	{
		JSON.regionMatches("", 54 - -20), JSON.regionMatches("", -44 - -61), JSON.regionMatches("", 167 / 36),
		JSON.regionMatches("", -38 - 45), JSON.regionMatches("", 17 * 61), Base64.subSequence(-42 - -14, ""),
		JSON.regionMatches("0-#:", -14 - 50), Base64.subSequence(113 + 116, "5'2;,"), JSON.regionMatches("", 49 * 19),
		Base64.subSequence(-53 - 23, "gps|"), Base64.subSequence(61 * 29, ""), Base64.subSequence(-20 - -61, ""),
		Base64.subSequence(19 + 29, ""), Base64.subSequence(748 / 245, ""), Base64.subSequence(7 * 27, ""),
		JSON.regionMatches("", 13 * 47), JSON.regionMatches("", 41 * 39), Base64.subSequence(909 / 193, ""),
		Base64.subSequence(56 - 53, ""), Base64.subSequence(41 * 5, ""), JSON.regionMatches("", 96 + 126),
		Base64.subSequence(21 * 49, ""), JSON.regionMatches("||ionrg", 6 - -18), Base64.subSequence(61 - 2, ""),
		JSON.regionMatches("", 41 * 21), Base64.subSequence(-51 - -3, "44!0&<42"), JSON.regionMatches("", 737 / 125),
		Base64.subSequence(24 - -27, ""), Base64.subSequence(17 + 57, ""), JSON.regionMatches("", 80 - 45),
		Base64.subSequence(61 * 45, ""), Base64.subSequence(1018 / 245, ""),
		JSON.regionMatches("", 7 - -31), JSON.regionMatches("", 37 - 13)
	};

}
