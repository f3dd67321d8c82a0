/*
 * Holds one user profile both as a row of the ORMLite "profile" table and as a Serializable value
 * that can be put into a Bundle or Intent. BackendService fills it from JSON answers, and the same
 * class stores the own profile and the profiles kept for mail. Each annotated field is a column.
 * The picture bytes in file are not a column, so a profile read back from the table has no picture
 * until one is set again.
 */
package de.melsavex.cdate.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A profile: the own one (unique_id is this installation's user id) and those kept for mail share
 * one table. Distance and match come from the backend's matching; file is the downloaded picture
 * and is not stored.
 */
@DatabaseTable(tableName = "profile")
public class Profile implements Serializable {

    /**
     * Local row key made by the database, separate from unique_id, which is the key BackendService
     * sends to the backend.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "unique_id")
    private String unique_id;

    /**
     * Push registration id; chat messages use it as the address of the other side, in Message's
     * from or to.
     */
    @DatabaseField(columnName = "gcm_id")
    private String gcm_id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String description;

    /**
     * Age, gender, hobbies and the position fields are all text, passed to and read from the
     * backend as query parameters and JSON strings without conversion.
     */
    @DatabaseField
    private String age;

    @DatabaseField
    private String gender;

    @DatabaseField
    private String hobbies;

    @DatabaseField
    private String interested;

    /**
     * Null when the user has no position; executeRequest leaves null values out of the query, so
     * such a profile is stored without position parameters.
     */
    @DatabaseField
    private String position_lat;

    @DatabaseField
    private String position_long;

    @DatabaseField
    private String photo_key;

    /**
     * Distance from the backend's matching. It is an Integer so that null can mark an answer that
     * had no distance field.
     */
    @DatabaseField
    private Integer distance;

    /**
     * Reads as 0 when the backend's answer lacks the field, because toProfile reads it with
     * optInt.
     */
    @DatabaseField
    private int match;

    /**
     * Not annotated, so it is never written to the table. Because it is not transient, it is still
     * carried along when the object is serialized.
     */
    private byte[] file;

    public String getUnique_id() {
        return unique_id;
    }

    public void setUnique_id(String unique_id) {
        this.unique_id = unique_id;
    }

    public String getGcm_id() {
        return gcm_id;
    }

    public void setGcm_id(String gcm_id) {
        this.gcm_id = gcm_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getHobbies() {
        return hobbies;
    }

    public void setHobbies(String hobbies) {
        this.hobbies = hobbies;
    }

    public String getInterested() {
        return interested;
    }

    public void setInterested(String interested) {
        this.interested = interested;
    }

    public String getPosition_lat() {
        return position_lat;
    }

    public void setPosition_lat(String position_lat) {
        this.position_lat = position_lat;
    }

    public String getPosition_long() {
        return position_long;
    }

    public void setPosition_long(String position_long) {
        this.position_long = position_long;
    }

    public String getPhoto_key() {
        return photo_key;
    }

    public void setPhoto_key(String photo_key) {
        this.photo_key = photo_key;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public int getMatch() {
        return match;
    }

    public void setMatch(int match) {
        this.match = match;
    }

    public byte[] getFile() {
        return file;
    }

    public void setFile(byte[] file) {
        this.file = file;
    }
}
