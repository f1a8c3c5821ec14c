package com.fenrivel.hulovpn.db.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity(tableName = "swan_record2")
public class ServerRecordBean implements Serializable {
    /**
     * Leave recordId null on insert so that Room generates the key.
     */
    @PrimaryKey(autoGenerate = true)
    public Long recordId;
    public String serverAddress;
    public long connectTime;
    public long usedTime;
}
