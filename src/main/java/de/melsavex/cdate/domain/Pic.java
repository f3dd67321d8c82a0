/*
 * Maps a downloaded picture onto the ORMLite "pic" table, so its bytes can be found again by the
 * backend key they were fetched under.
 */
package de.melsavex.cdate.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A cached picture under its backend key.
 */
@DatabaseTable(tableName = "pic")
public class Pic {

    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "key")
    private String key;

    /**
     * The encoded picture bytes, kept whole in one BLOB column.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] image;

    public void setKey(String key) {
        this.key = key;
    }

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
