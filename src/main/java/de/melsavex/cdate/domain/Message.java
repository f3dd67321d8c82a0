/*
 * Maps a chat message onto the ORMLite "message" table: the other side's gcm id goes in from for a
 * received message or in to for a sent one, next to the text and a time.
 */
package de.melsavex.cdate.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat message. Incoming messages set "from", outgoing ones "to", each the other side's gcm id.
 */
@DatabaseTable(tableName = "message")
public class Message {

    /**
     * Filled in by ORMLite when the row is created, so it stays null on a message that has not
     * been stored yet.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "from")
    private String from;

    @DatabaseField(columnName = "to")
    private String to;

    @DatabaseField
    private String text;

    /**
     * Stored as a plain number with no unit of its own; the unit is whatever callers pass to
     * setTime.
     */
    @DatabaseField(columnName = "time")
    private long time;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
