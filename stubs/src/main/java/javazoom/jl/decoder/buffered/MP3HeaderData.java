/*
 * Stand-in for javazoom.jl.decoder.buffered.MP3HeaderData, part of the modified copy of JLayer that the server's
 * maker bundled (not in the released javazoom:jlayer:1.0.1): the fields of one MPEG audio frame header, filled by
 * MP3BufferedDecoder from header bytes held in memory rather than read from a Bitstream. Field names and meanings
 * follow javazoom.jl.decoder.Header: h_layer is 1, 2 or 3; h_mode is 0 stereo, 1 joint stereo, 2 dual channel,
 * 3 single channel; h_version is 0 MPEG-2 LSF, 1 MPEG-1, 2 MPEG-2.5.
 */
package javazoom.jl.decoder.buffered;

public class MP3HeaderData
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	public int h_layer = 0;
	public int h_version = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;

	// the sync word of the first header (syncmode 0) that a strict sync (syncmode 1) must match
	int syncword = 0;

	/**
	 * The bitrate of this frame in bits per second; 0 for free format.
	 */
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.bitrate(this);
	}
}
