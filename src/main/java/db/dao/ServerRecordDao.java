/*
 * Declares server record operations: rank servers by success or failure, delete by server IP, and
 * insert beans.
 */
package db.dao;

import com.fenrivel.hulovpn.db.model.ServerRecordBean;

import java.util.List;

public interface ServerRecordDao {
    List<ServerRecordBean> queryTopSuccess(int limit);

    List<ServerRecordBean> queryTopFail(int limit);

    void deleteByServerIp(String serverIp);

    void insert(ServerRecordBean... beans);
}
