/*
 * Implements ServerRecordDao on table swan_record2, mapping columns id, serverIp, successTime and
 * failTime to ServerRecordBean's recordId, serverAddress, connectTime and usedTime. The
 * constructor prepares the adapters once, and each public method runs through
 * DBUtil.performBlocking: the two ranking queries use a read-only connection, while insert and
 * delete run inside a transaction. queryTopSuccess and queryTopFail mirror each other, keeping
 * rows where one counter is positive and exceeds the other and sorting them by the gap between the
 * two.
 */
package db.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.fenrivel.hulovpn.db.model.ServerRecordBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ServerRecordDaoImpl implements ServerRecordDao {
  // Database whose connections all four DAO methods borrow.
  private final RoomDatabase __db;

  // Binds one bean per row into the four-column INSERT; insert uses it.
  private final EntityInsertAdapter __insertAdapterOfServerRecordBean;

  // Deletes by the bean's recordId; a null id binds NULL and matches no row.
  private final EntityDeleteOrUpdateAdapter __deleteAdapterOfServerRecordBean;

  // Rewrites every column of the row whose id equals the bean's recordId.
  private final EntityDeleteOrUpdateAdapter __updateAdapterOfServerRecordBean;

  public ServerRecordDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfServerRecordBean = new EntityInsertAdapter<ServerRecordBean>() {
      @Override
      @NonNull
      protected String createQuery() {
        // On a uniqueness conflict, OR ABORT stops the statement with an error instead of
        // replacing the existing row.
        return "INSERT OR ABORT INTO `swan_record2` (`id`,`serverIp`,`successTime`,`failTime`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final ServerRecordBean entity) {
        // Indexes follow the column list (1 id, 2 serverIp, 3 successTime, 4 failTime); recordId
        // and serverAddress may be null, while the two counts are primitives bound directly.
        if (entity.recordId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.recordId);
        }
        if (entity.serverAddress == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.serverAddress);
        }
        // connectTime is stored as successTime and usedTime as failTime, the two columns the
        // ranking queries compare.
        statement.bindLong(3, entity.connectTime);
        statement.bindLong(4, entity.usedTime);
      }
    };
    this.__deleteAdapterOfServerRecordBean = new EntityDeleteOrUpdateAdapter<ServerRecordBean>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `swan_record2` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final ServerRecordBean entity) {
        if (entity.recordId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.recordId);
        }
      }
    };
    this.__updateAdapterOfServerRecordBean = new EntityDeleteOrUpdateAdapter<ServerRecordBean>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `swan_record2` SET `id` = ?,`serverIp` = ?,`successTime` = ?,`failTime` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          final ServerRecordBean entity) {
        if (entity.recordId == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.recordId);
        }
        if (entity.serverAddress == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.serverAddress);
        }
        statement.bindLong(3, entity.connectTime);
        statement.bindLong(4, entity.usedTime);
        // Index 5 is the WHERE id, taken from the same recordId as index 1, so the row keeps its
        // id.
        if (entity.recordId == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.recordId);
        }
      }
    };
  }

  @Override
  public void deleteByServerIp(final String serverIp) {
    // Asks for a writable connection inside a transaction; the block returns null because the
    // delete has no result.
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM swan_record2 WHERE serverIp = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null serverIp binds NULL, and serverIp = NULL is never true, so no row is removed.
        if (serverIp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverIp);
        }
        // One step deletes every row with that serverIp; the finally closes the statement even if
        // stepping throws.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<ServerRecordBean> queryTopSuccess(final int limit) {
    return DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
      // Example: rows (successTime 5, failTime 2) and (4, 3) both pass, with gaps 3 and 1, so the
      // first ranks higher; rows (0, 0) and (2, 2) fail the strict comparisons and are left out.
      final String _sql = "SELECT * FROM swan_record2 where successTime > failTime and successTime > 0 order by successTime - failTime DESC limit ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // SQLite treats a negative LIMIT as no limit, and a limit of 0 returns an empty list.
        _stmt.bindLong(_argIndex, limit);
        // Column indexes come from the result's column names, so a missing column throws before
        // any row is read.
        final int _columnIndexOfRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverIp");
        final int _columnIndexOfConnectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "successTime");
        final int _columnIndexOfUsedTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failTime");
        final List<ServerRecordBean> _result = new ArrayList<ServerRecordBean>();
        while (_stmt.step()) {
          final ServerRecordBean _item;
          _item = new ServerRecordBean();
          if (_stmt.isNull(_columnIndexOfRecordId)) {
            _item.recordId = null;
          } else {
            _item.recordId = _stmt.getLong(_columnIndexOfRecordId);
          }
          if (_stmt.isNull(_columnIndexOfServerAddress)) {
            _item.serverAddress = null;
          } else {
            _item.serverAddress = _stmt.getText(_columnIndexOfServerAddress);
          }
          // Uses the same column-to-field mapping as the insert adapter, so beans read here can be
          // written back with equal values.
          _item.connectTime = _stmt.getLong(_columnIndexOfConnectTime);
          _item.usedTime = _stmt.getLong(_columnIndexOfUsedTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void insert(final ServerRecordBean... beans) {
    DBUtil.performBlocking(this.__db, false, true, (_connection) -> {
      // The adapter inserts every bean within the single transaction this call opens.
      __insertAdapterOfServerRecordBean.insert(_connection, beans);
      return null;
    });
  }

  @Override
  public List<ServerRecordBean> queryTopFail(final int limit) {
    return DBUtil.performBlocking(this.__db, true, false, (_connection) -> {
      // Mirror of queryTopSuccess: (successTime 1, failTime 6) has a gap of 5 and ranks above (2,
      // 4) with a gap of 2, while rows with failTime 0 or failTime not above successTime are left
      // out.
      final String _sql = "SELECT * FROM swan_record2 where failTime > successTime and failTime > 0 order by failTime - successTime DESC limit ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // LIMIT works as in queryTopSuccess: a negative value means no limit and 0 gives no rows.
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfRecordId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfServerAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverIp");
        final int _columnIndexOfConnectTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "successTime");
        final int _columnIndexOfUsedTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "failTime");
        final List<ServerRecordBean> _result = new ArrayList<ServerRecordBean>();
        while (_stmt.step()) {
          final ServerRecordBean _item;
          _item = new ServerRecordBean();
          if (_stmt.isNull(_columnIndexOfRecordId)) {
            _item.recordId = null;
          } else {
            _item.recordId = _stmt.getLong(_columnIndexOfRecordId);
          }
          if (_stmt.isNull(_columnIndexOfServerAddress)) {
            _item.serverAddress = null;
          } else {
            _item.serverAddress = _stmt.getText(_columnIndexOfServerAddress);
          }
          _item.connectTime = _stmt.getLong(_columnIndexOfConnectTime);
          _item.usedTime = _stmt.getLong(_columnIndexOfUsedTime);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Reports that this DAO needs no type converters.
  public static List<Object> getRequiredConverters() {
    return Collections.emptyList();
  }
}
