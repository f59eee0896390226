/*
 * Copies a channel-to-events map into two parallel lists, so that channel i and events.get(i)
 * belong together and every lookup goes by that index. Index lookups pass range errors straight
 * from the lists; getChannelFromId is the one search, and it goes by channel id.
 */
package se.melravel.tvepg.epg.misc;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import se.melravel.tvepg.epg.EPGData;
import se.melravel.tvepg.epg.domain.EPGChannel;
import se.melravel.tvepg.epg.domain.EPGEvent;

/**
 * One bouquet's channels, in the order of the given map, with their events. Channels and events
 * are kept in lists, not in the map, so that the data goes through Gson and back.
 */
public class EPGDataImpl implements EPGData {

    private List<EPGChannel> channels;
    private List<List<EPGEvent>> events;
    private String bouquetName;
    private String bouquetImgUrl;

    public EPGDataImpl(Map<EPGChannel, List<EPGEvent>> data, String bouquetName, String bouquetImgUrl) {
        // Pairing relies on keySet and values walking the map in the same order, as the JDK maps
        // do for an unchanged map.
        this.channels = Lists.newArrayList(data.keySet());
        this.events = Lists.newArrayList(data.values());
        this.bouquetName = bouquetName;
        this.bouquetImgUrl = bouquetImgUrl;
    }

    @Override
    public boolean hasData() {
        // Counts channels only, so a channel whose event list is empty still counts.
        return !channels.isEmpty();
    }

    @Override
    public void unmarkAllEvents() {
        for (List<EPGEvent> channelEvents : events) {
            for (EPGEvent event : channelEvents) {
                // Both the type and the id go back to 0, the state of a show with no reminder.
                event.setMarked(0);
                event.setMarkId(0);
            }
        }
    }

    @Override
    public int getChannelCount() {
        return channels.size();
    }

    @Override
    public EPGChannel getChannel(int channelIndex) {
        return channels.get(channelIndex);
    }

    @Override
    public int getChannelFromId(String id) {
        for (int i = 0; i < channels.size(); i++) {
            // Returns the first matching index, or -1 below when no channel has the id.
            if (channels.get(i).getChannelID().equals(id))
                return i;
        }
        return -1;
    }

    @Override
    public List<EPGEvent> getEvents(int channelIndex) {
        return events.get(channelIndex);
    }

    @Override
    public EPGEvent getEvent(int channelIndex, int eventIndex) {
        return events.get(channelIndex).get(eventIndex);
    }

    @Override
    public String getBouquetName() {
        return bouquetName;
    }

    @Override
    public String getBouquetImgUrl() {
        return bouquetImgUrl;
    }
}
