/*
 * Implements CacheDao with Room on table swan_cache2, whose columns id, time, type, data and key
 * map to CacheBean's cacheId, expireTime, cacheKey, cacheData and cacheTag. The constructor builds
 * the statement adapters once, and each public method then runs its SQL through
 * DBUtil.performBlocking: reads use a read-only connection and writes run inside a transaction.
 * Because cacheKey is stored in the type column, deleteByType and queryByType select rows by the
 * value that was in cacheKey at insert time, and queryByType maps that column back into cacheKey.
 */
package db.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.fenrivel.hulovpn.db.model.CacheBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CacheDaoImpl implements CacheDao {
  // Database whose connections are borrowed by deleteByType, queryByType and insert.
  private final RoomDatabase __db;

  // Binds one CacheBean per row into the INSERT statement built below; insert uses it.
  private final EntityInsertAdapter __insertAdapterOfCacheBean;

  // Deletes the row matching the bean's cacheId; a null id binds NULL, which matches no row under
  // SQL equality.
  private final EntityDeleteOrUpdateAdapter __deleteAdapterOfCacheBean;

  // Rewrites all five columns of the row whose id equals the bean's cacheId.
  private final EntityDeleteOrUpdateAdapter __updateAdapterOfCacheBean;

  public CacheDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCacheBean = new EntityInsertAdapter<CacheBean>() {
      @Override
      @NonNull
      protected String createQuery() {
        // On a uniqueness conflict, OR ABORT stops the statement with an error instead of
        // replacing or ignoring the row.
        return "INSERT OR ABORT INTO `swan_cache2` (`id`,`time`,`type`,`data`,`key`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final CacheBean entity) {
        // Parameter indexes follow the column list above (1 id, 2 time, 3 type, 4 data, 5 key),
        // and each nullable field binds SQL NULL when absent.
        if (entity.cacheId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.cacheId);
        }
        statement.bindLong(2, entity.expireTime);
        if (entity.cacheKey == null) {
          statement.bindNull(3);
        } else {
          // cacheKey goes into the type column, which is the column deleteByType and queryByType
          // filter on.
          statement.bindText(3, entity.cacheKey);
        }
        if (entity.cacheData == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.cacheData);
        }
        if (entity.cacheTag == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.cacheTag);
        }
      }
    };
    this.__deleteAdapterOfCacheBean = new EntityDeleteOrUpdateAdapter<CacheBean>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `swan_cache2` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final CacheBean entity) {
        if (entity.cacheId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.cacheId);
        }
      }
    };
    this.__updateAdapterOfCacheBean = new EntityDeleteOrUpdateAdapter<CacheBean>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `swan_cache2` SET `id` = ?,`time` = ?,`type` = ?,`data` = ?,`key` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final CacheBean entity) {
        if (entity.cacheId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.cacheId);
        }
        statement.bindLong(2, entity.expireTime);
        if (entity.cacheKey == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.cacheKey);
        }
        if (entity.cacheData == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.cacheData);
        }
        if (entity.cacheTag == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.cacheTag);
        }
        // Index 6 is the WHERE id, bound from the same cacheId as the new value at index 1, so the
        // update keeps the row's id.
        if (entity.cacheId == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.cacheId);
        }
      }
    };
  }

  @Override
  public void deleteByType(final String cacheType) {
    // Asks for a writable connection inside a transaction; the block returns null because a delete
    // yields no value.
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM swan_cache2 WHERE type = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null cacheType binds NULL, and type = NULL is never true in SQL, so nothing is
        // deleted.
        if (cacheType == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, cacheType);
        }
        // One step runs the DELETE for every matching row; the finally closes the statement even
        // if binding or stepping throws.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<CacheBean> queryByType(final String type) {
    // Read-only and outside a transaction; the list the block returns becomes the method's result.
    return DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM swan_cache2 WHERE type = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // As in deleteByType, a null type matches no rows and gives an empty list.
        if (type == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, type);
        }
        // Indexes are looked up by column name, so a missing column throws before any row is read.
        final int _columnIndexOfCacheId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfExpireTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfCacheData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data");
        final int _columnIndexOfKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "key");
        final List<CacheBean> _result = new ArrayList<CacheBean>();
        // Each step advances one row; when nothing matches, the loop ends at once and the list
        // stays empty.
        while (_stmt.step()) {
          final CacheBean _item;
          _item = new CacheBean();
          if (_stmt.isNull(_columnIndexOfCacheId)) {
            _item.cacheId = null;
          } else {
            _item.cacheId = _stmt.getLong(_columnIndexOfCacheId);
          }
          _item.expireTime = _stmt.getLong(_columnIndexOfExpireTime);
          if (_stmt.isNull(_columnIndexOfType)) {
            _item.cacheKey = null;
          } else {
            // Reading type back into cacheKey mirrors the insert binding, so all five fields of a
            // bean come back as they were written.
            _item.cacheKey = _stmt.getText(_columnIndexOfType);
          }
          if (_stmt.isNull(_columnIndexOfCacheData)) {
            _item.cacheData = null;
          } else {
            _item.cacheData = _stmt.getText(_columnIndexOfCacheData);
          }
          if (_stmt.isNull(_columnIndexOfKey)) {
            _item.cacheTag = null;
          } else {
            // Column `key` fills cacheTag.
            _item.cacheTag = _stmt.getText(_columnIndexOfKey);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void insert(final CacheBean... beans) {
    // The adapter inserts every bean within the single transaction this call opens.
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      __insertAdapterOfCacheBean.insert(_connection, beans);
      return null;
    });
  }

  // Reports that this DAO needs no type converters.
  public static List<Object> getRequiredConverters() {
    return Collections.emptyList();
  }
}
