/*
 * Declares the cache table operations: delete or list rows by type, and insert beans.
 */
package db.dao;

import com.fenrivel.hulovpn.db.model.CacheBean;

import java.util.List;

public interface CacheDao {
    void deleteByType(String cacheType);

    List<CacheBean> queryByType(String type);

    void insert(CacheBean... beans);
}
