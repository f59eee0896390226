package se.melravel.tvepg.epg.domain;

/**
 * One channel of the EPG: its logo's URL, its name and the id the guide gives it.
 */
public class EPGChannel {

    private String imageURL;
    private String name;
    private String channelID;

    public EPGChannel(String imageURL, String name, String channelID) {
        this.imageURL = imageURL;
        this.name = name;
        this.channelID = channelID;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getName() {
        return name;
    }

    /**
     * getChannelFromId calls equals on this value, so it must not be null.
     */
    public String getChannelID() {
        return channelID;
    }
}
