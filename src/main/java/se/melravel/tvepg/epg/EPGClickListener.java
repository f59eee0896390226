/*
 * Callbacks for taps on the guide: a long or short press on an event, a press on a channel, and
 * the reset button.
 */
package se.melravel.tvepg.epg;

import se.melravel.tvepg.epg.domain.EPGChannel;
import se.melravel.tvepg.epg.domain.EPGEvent;

/**
 * Receives callbacks for events in the EPG
 */
public interface EPGClickListener {

    public void onEventLongClicked(int channelIndex, int eventIndex, EPGEvent event);

    public void onEventClicked(int channelIndex, int eventIndex, EPGEvent event);

    public void onChannelClicked(int channelIndex, EPGChannel channel);

    public void onResetButtonClicked();

}
