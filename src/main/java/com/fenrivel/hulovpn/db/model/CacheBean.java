package com.fenrivel.hulovpn.db.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * Room assigns cacheId on insert while it is null, which is why the key is a boxed Long.
 */
@Entity(tableName = "swan_cache2")
public class CacheBean implements Serializable {
    private static final long serialVersionUID = -8834359168885826693L;
    @PrimaryKey(autoGenerate = true)
    public Long cacheId;
    public long expireTime;
    public String cacheKey;
    public String cacheTag;
    public String cacheData;
}
