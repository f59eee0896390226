package se.melravel.tvepg.epg;

import java.util.List;

import se.melravel.tvepg.epg.domain.EPGChannel;
import se.melravel.tvepg.epg.domain.EPGEvent;

/**
 * Interface for presenting data to the EPG. Returns data objects in order as they should
 * be displayed in the EPG
 */
public interface EPGData {

	/**
	 * Check if there is any data available
	 * @return true if the EPG seems to contain data
	 */
	public boolean hasData();

	/**
	 * Unmark any marked events
	 */
	public void unmarkAllEvents();

	/**
	 * Get number of channels available
	 * @return channel count
	 */
	public int getChannelCount();

	/**
	 * Get a certain channel. The payload of this object is up to the implementor to decide
	 * @param channelIndex channel number to fetch
	 * @return instance of {@link EPGChannel}
	 */
	public EPGChannel getChannel(int channelIndex);

    /**
     * Get the index from an id
     * @param id channel id to fetch
     * @return position
     */
    public int getChannelFromId(String id);

	/**
	 * For a certain channel, get events for that channel.
	 * @param channelIndex channel index to fetch events for
	 * @return list of {@link EPGEvent}s
	 */
	public List<EPGEvent> getEvents(int channelIndex);

	/**
	 * Get a certain event on a certain channel.
	 * @param channelIndex channel number to fetch event for
	 * @param eventIndex event index in channel to fetch
	 * @return One {@link EPGEvent}
	 */
	public EPGEvent getEvent(int channelIndex, int eventIndex);

    /**
     * Get the name of the bouquet
     * @return the name
     */
    public String getBouquetName();

    /**
     * Get an image for the bouquet
     * @return an URL to the image
     */
    public String getBouquetImgUrl();
}
