/*
 * A source for one playlist item that is polled through play(Publisher). seek, the duration and
 * the real-time start time position the item, setSendOnMetadata sets whether metadata comes before
 * the first packet, and close ends the item.
 */
package com.lanteza.wms.stream.publish;

/**
 * The source of the current playlist item of a server-side Stream: it sends its packets to the Publisher as
 * their time comes (a file through a media reader, or another live stream).
 */
public interface IPublishingProvider
{
	// sends what is due; false when the item has ended
	public boolean play(Publisher publisher);

	public boolean seek(long offset);

	public long getDuration();

	public void setDuration(long duration);

	public void setRealTimeStartTime(long realTimeStartTime);

	public void setSendOnMetadata(boolean sendOnMetadata);

	public void close();
}
