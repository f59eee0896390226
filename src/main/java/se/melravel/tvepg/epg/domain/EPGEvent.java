package se.melravel.tvepg.epg.domain;

/**
 * One show of the EPG, from start to end in epoch milliseconds. marked holds the reminder type
 * set on it (0 for none) and markId the id of that reminder.
 */
public class EPGEvent {

    private long start;
    private long end;
    private String title;
    private String description;
    private int marked;
    private int markId;

    /**
     * markId is not a constructor argument; it stays 0 until setMarkId is called.
     */
    public EPGEvent(long start, long end, String title, String description, int marked) {
        this.start = start;
        this.end = end;
        this.title = title;
        this.description = description;
        this.marked = marked;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getMarked() {
        return marked;
    }

    /**
     * Setting marked to 0 leaves markId as it is; unmarkAllEvents clears both.
     */
    public void setMarked(int marked) {
        this.marked = marked;
    }

    public int getMarkId() {
        return markId;
    }

    public void setMarkId(int markId) {
        this.markId = markId;
    }
}
