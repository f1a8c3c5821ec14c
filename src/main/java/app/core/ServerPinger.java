/*
 * Pings server lists, tags each server with its past connection outcome, and regroups the results
 * into titled groups plus a smart pool. pingAll and pingServers send the list through pingList,
 * whose finish step marks connection history and then hands control to GroupingCallback, which
 * runs groupAndSortServers on the ping pool. pingTitleServers takes the same route through
 * TitleCallback, which sorts only that title. Results land in shared state on the
 * ServerListManager singleton: titles, current title, selection index and the maxRetries limit
 * that pingList sets before grouping reads it.
 */
package app.core;

import com.fenrivel.hulovpn.SwanApplication;
import com.fenrivel.hulovpn.db.model.ServerRecordBean;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.fenrivel.hulovpn.ui.model.HaloServerTitle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.log.AppLog;
import app.settings.RemoteConfigManager;
import app.settings.ServerListManager;
import app.util.AnalyticsLogger;
import app.util.PingUtils;
import app.util.ServerCache;

/**
 * Coordinates server ping tasks and ordering.
 */
public abstract class ServerPinger {
    /**
     * Orders servers by pingResult2 plus connectRecord, highest first, then by pingResult2, then
     * by vpsWeight. Example: A with ping 1 and record 2 ties B with ping 3 and record 0 at a sum
     * of 3, so the ping values decide and B comes first.
     */
    public static Comparator<HaloServer> serverComparator = new Comparator<HaloServer>() {
        @Override
        public int compare(HaloServer o1, HaloServer o2) {
            int sum1 = o1.pingResult2 + o1.connectRecord;
            int sum2 = o2.pingResult2 + o2.connectRecord;
            if (sum1 == sum2) {
                if (o1.pingResult2 == o2.pingResult2) return o2.vpsWeight - o1.vpsWeight;
                else return o2.pingResult2 - o1.pingResult2;
            } else {
                return (o2.pingResult2 + o2.connectRecord - o1.pingResult2 - o1.connectRecord);
            }
        }
    };


    /**
     * Expects pingList's finish step to have run, since it reads maxRetries and the connectRecord
     * and pingResult2 values that step writes. It ends by replacing serverTitles with the
     * reordered map.
     */
    public static void groupAndSortServers(boolean isAllPing) {
        Map<String, HaloServerTitle> map = new LinkedHashMap<>();
        HaloServerTitle smartTitle = null;

        // 先将smart剔除出去、先将群组排好顺序
        for (String key : ServerListManager.getInstance().serverTitles.keySet()) {
            HaloServerTitle serverTitle = ServerListManager.getInstance().serverTitles.get(key);
            if (null != serverTitle) {
                // A title with connectType 0 is the smart group and is set aside unsorted; if
                // several exist, the last one seen wins. The map keeps every key in its original
                // order, including keys with null titles.
                if (serverTitle.connectType == 0) smartTitle = serverTitle;
                else sortTitleServers(serverTitle);
            }
            map.put(key, serverTitle);
        }


        List<HaloServer> vipPingList = new ArrayList<>();
        List<HaloServer> allPingList = new ArrayList<>();
        List<HaloServer> forcePingList = new ArrayList<>();
        List<HaloServer> allOtherList = new ArrayList<>();
        List<HaloServer> newForceList = new ArrayList<>();
        List<HaloServer> newAllOtherList = new ArrayList<>();
        List<HaloServer> failPingList = new ArrayList<>();

        int vipServerCount = 0;
        int normalServerCount = 0;
        // 遍历出有用的ping列表
        for (String key : ServerListManager.getInstance().serverTitles.keySet()) {
            HaloServerTitle serverTitle = ServerListManager.getInstance().serverTitles.get(key);
            // Only titles with connectType 1 feed the buckets; for free users, VIP servers are
            // skipped entirely, so they are neither counted nor pooled.
            if (null != serverTitle && serverTitle.connectType == 1) {
                for (HaloServer server : serverTitle.haloServers) {
                    // 如果是非vip用户过滤掉vip服务器
                    if (!ServerListManager.getInstance().isPaidPlan() && server.isVipServer()) continue;
                    if (server.isVipServer()) vipServerCount++;
                    else normalServerCount++;

                    // A successful ping with positive weight goes to forcePingList when
                    // connectRecord is 1, otherwise to allPingList (and also to vipPingList for
                    // VIP servers). Zero or negative weight goes to allOtherList, a -1 result goes
                    // to failPingList, and any other result goes to newForceList or
                    // newAllOtherList by connectRecord.
                    if (server.pingResult2 == HaloServer.PING_SUCCESS) {
                        if (server.vpsWeight > 0) {
                            if (server.connectRecord == 1) {
                                forcePingList.add(server);
                            } else {
                                if (server.isVipServer()) {
                                    vipPingList.add(server);
                                }
                                allPingList.add(server);
                            }
                        } else {
                            allOtherList.add(server);
                        }
                    } else if (server.pingResult2 == -1) {
                        failPingList.add(server);
                    } else {
                        if (server.connectRecord == 1) {
                            newForceList.add(server);
                        } else {
                            newAllOtherList.add(server);
                        }
                    }
                }
            }
        }

        AppLog.log(ServerListManager.class.getSimpleName(), "vip ping成功的数量：" + vipPingList.size());

        if (ServerListManager.getInstance().isPaidPlan()) {
            AppLog.log("PingHandlerHelper", "vip用户, vip服务器有" + vipServerCount + ", 普通服务器有" + normalServerCount);
        } else {
            AppLog.log("PingHandlerHelper", "非vip用户, vip服务器有" + vipServerCount + ", 普通服务器有" + normalServerCount);
        }

        // 顺序打乱并加入到计算队列中
        Random rand = new Random(new Random().nextInt(1000));
        Collections.shuffle(forcePingList, rand);
        Collections.shuffle(allOtherList, rand);
        Collections.shuffle(newAllOtherList, rand);

        // 将群组服务器排序
        Comparator<Map.Entry<String, HaloServerTitle>> cmp = new Comparator<Map.Entry<String, HaloServerTitle>>() {// 降序
            @Override
            public int compare(final Map.Entry<String, HaloServerTitle> o1,
                               final Map.Entry<String, HaloServerTitle> o2) {
                // Sorts descending by pingSuccessCount, which sortTitleServers filled in for the
                // non-smart titles; Collections.sort is stable, so equal counts keep their map
                // order.
                return o2.getValue().pingSuccessCount - o1.getValue().pingSuccessCount;
            }
        };
        List<Map.Entry<String, HaloServerTitle>> result = new ArrayList<>(map.entrySet());
        Collections.sort(result, cmp);
        map.clear();
        // The smart title is put first; re-putting an existing key in a LinkedHashMap keeps its
        // first position, so the entry under "smart" stays at the front.
        map.put("smart", smartTitle);
        for (Map.Entry<String, HaloServerTitle> entry : result) {
            map.put(entry.getKey(), entry.getValue());
        }

        List<HaloServer> smartPool = new ArrayList<>();

        // maxRetries is at most 3 after pingList, so at most three history servers go in as high
        // priority. Example: smart count 10 and maxRetries 3 give 3.
        int allSmartCount = Math.min((int) RemoteConfigManager.getInstance().getSmartServerCount(), ServerListManager.getInstance().maxRetries);
        // 优先添加历史成功的节点
        // 先重置所有的历史纪录节点标记
        for (int i = 0; i < forcePingList.size(); i++) forcePingList.get(i).queueStatus = HaloServer.QUEUE_NORMAL;
        // Example: five force servers with a limit of 3 put the first three into the pool as
        // QUEUE_HIGH, while the other two keep QUEUE_NORMAL from the reset above and join
        // allPingList.
        if (forcePingList.size() > allSmartCount) {
            for (int i = 0; i < allSmartCount; i++) {
                forcePingList.get(i).queueStatus = HaloServer.QUEUE_HIGH;
            }
            List<HaloServer> subList = forcePingList.subList(0, allSmartCount);
            allPingList.addAll(forcePingList.subList(allSmartCount, forcePingList.size()));
            smartPool.addAll(subList);
        } else {
            for (int i = 0; i < forcePingList.size(); i++) {
                forcePingList.get(i).queueStatus = HaloServer.QUEUE_HIGH;
            }
            smartPool.addAll(forcePingList);
        }

        // Shuffled after the overflow is added, so those history servers get no place ahead of
        // other successes.
        Collections.shuffle(allPingList, rand);

        // Paid users are filled from VIP ping successes before general ones. Those VIP servers are
        // also in allPingList, so they are taken out of it.
        if (ServerListManager.getInstance().isPaidPlan() && smartPool.size() < RemoteConfigManager.getInstance().getSmartServerCount()) {
            // addCount is the gap to the configured smart count, capped by how many VIP successes
            // exist; the servers are taken from the head of vipPingList in traversal order.
            int addCount = Math.min((int) (RemoteConfigManager.getInstance().getSmartServerCount() - smartPool.size()), vipPingList.size());
            if (addCount > 0) {
                smartPool.addAll(vipPingList.subList(0, addCount));
                allPingList.removeAll(vipPingList.subList(0, addCount));
            }
        }

        if (smartPool.size() < RemoteConfigManager.getInstance().getSmartServerCount()) {
            // Takes servers from the head of the shuffled allPingList until the configured smart
            // count is reached or the list runs out.
            int addCount = Math.min((int) (RemoteConfigManager.getInstance().getSmartServerCount() - smartPool.size()), allPingList.size());
            if (addCount > 0) {
                smartPool.addAll(allPingList.subList(0, addCount));
            }
        }

        if(SwanApplication.getInstance().isTestMode() && !ServerListManager.getInstance().usePingSuccesses) {
            // In test mode with usePingSuccesses off, everything gathered so far is discarded, so
            // only the fallback buckets below can fill the pool.
            smartPool.clear();
        }

        // 打散
        Collections.shuffle(smartPool, rand);

        // 实在无法取足数量再将次优和未ping过的节点加入
        if (smartPool.size() < RemoteConfigManager.getInstance().getSmartServerCount()) {
            int addCount = Math.min((int) (RemoteConfigManager.getInstance().getSmartServerCount() - smartPool.size()), allOtherList.size());
            if (addCount > 0) {
                List<HaloServer> subList = allOtherList.subList(0, addCount);
                if(SwanApplication.getInstance().isTestMode() && !ServerListManager.getInstance().useAllOtherServers) {
                    // Clearing the subList view also removes those servers from allOtherList, so
                    // nothing from that bucket is added.
                    subList.clear();
                }
                smartPool.addAll(subList);
            }
        }

        // From here the target is a fixed floor of 5, independent of the configured smart count.
        // Example: with smart count 3 and three servers pooled, two more come from newForceList,
        // so the pool can exceed the configured count.
        if (smartPool.size() < 5) {
            int addCount = Math.min(5 - smartPool.size(), newForceList.size());
            if (addCount > 0) {
                List<HaloServer> subList = newForceList.subList(0, addCount);
                if(SwanApplication.getInstance().isTestMode() && !ServerListManager.getInstance().useNewForceServers) {
                    subList.clear();
                }
                smartPool.addAll(subList);
            }
        }

        if (smartPool.size() < 5) {
            int addCount = Math.min(5 - smartPool.size(), newAllOtherList.size());
            if (addCount > 0) {
                List<HaloServer> subList = newAllOtherList.subList(0, addCount);
                if(SwanApplication.getInstance().isTestMode() && !ServerListManager.getInstance().useNewAllOtherServers) {
                    subList.clear();
                }
                smartPool.addAll(subList);
            }
        }

        if (smartPool.size() < 5) {
            int addCount = Math.min(5 - smartPool.size(), failPingList.size());
            if (addCount > 0) {
                // Servers with a -1 ping result are used only as the last resort to reach the
                // floor.
                smartPool.addAll(failPingList.subList(0, addCount));
            }
        }

        if (null != smartTitle) {
            // Paid users see the whole server list under the smart title, while free users see
            // only servers whose serverType is "free"; either way, the pool becomes the smart
            // title's usable list.
            if (ServerListManager.getInstance().isPaidPlan()) {
                smartTitle.haloServers = ServerListManager.getInstance().serverList;
                smartTitle.usefulHaloServers = smartPool;
            } else {
                List<HaloServer> tmpList = new ArrayList<>();
                for (HaloServer server : ServerListManager.getInstance().serverList) {
                    if ("free".equals(server.serverType)) {
                        tmpList.add(server);
                    }
                }
                smartTitle.haloServers = tmpList;
                smartTitle.usefulHaloServers = smartPool;
            }
        }

        for (String key : map.keySet()) {
            HaloServerTitle newTitle = map.get(key);
            if (null != newTitle) {
                // Rebinds currentTitle to the map's title with the same key, so the selection
                // refers to the object kept in the new map.
                if (null != ServerListManager.getInstance().currentTitle && newTitle.getKey().equals(ServerListManager.getInstance().currentTitle.getKey())) {
                    ServerListManager.getInstance().currentTitle = newTitle;
                }
            }
        }


        if (null != ServerListManager.getInstance().currentTitle) {
            // Falls back to the smart title when no title was selected; isAllPing is passed on
            // unchanged.
            ServerListManager.getInstance().selectTitleAndReset(ServerListManager.getInstance().currentTitle, isAllPing);
        } else {
            ServerListManager.getInstance().selectTitleAndReset(smartTitle, isAllPing);
        }

        // Clearing the old map first empties it for any code still holding a reference to it,
        // before the new ordered map takes its place.
        ServerListManager.getInstance().serverTitles.clear();
        ServerListManager.getInstance().serverTitles = map;

        AppLog.log(ServerListManager.class.getSimpleName(), "ping分组完成");
    }

    /**
     * Servers whose serverIp is in failedIps are marked -1 and left out of
     * usefulHaloServers. As a result they never count toward pingSuccessCount.
     */
    public static void sortTitleServers(HaloServerTitle title) {
        List<HaloServer> serverList = title.haloServers;

        List<HaloServer> newList = new ArrayList<>();

        int successCount = 0;
        for (HaloServer server : serverList) {
            //过滤掉禁止使用的IP列表
            if (ServerListManager.getInstance().failedIps.contains(server.serverIp)) {
                server.pingResult2 = -1;
            } else {
                newList.add(server);
            }

            if (server.pingResult2 == HaloServer.PING_SUCCESS) {
                successCount++;
            }
        }

        // newList is assigned before it is sorted, and because it is the same object,
        // usefulHaloServers ends up sorted too.
        title.usefulHaloServers = newList;
        title.pingSuccessCount = successCount;

        //排序
        Collections.sort(newList, serverComparator);

        if(SwanApplication.getInstance().isTestMode()) {
            // In test mode, the full haloServers list is also reordered in place with the same
            // comparator.
            Collections.sort(serverList, serverComparator);
        }
    }

    public static void pingServers(final List<HaloServer> servers, final boolean isAllPing, final ServerListManager.ServerListCallback callback) {
        // Wraps the caller's callback so that grouping runs after the ping finishes and before the
        // caller hears of success.
        pingList(servers, new GroupingCallback(isAllPing, callback, servers));
    }

    public static void pingList(final List<HaloServer> servers, final ServerListManager.ServerListCallback callback) {
        AppLog.log(ServerListManager.class.getSimpleName(), "总共ping: " + servers.size());
        PingUtils.pingAllAsync(servers, new PingUtils.PingCallback() {
            @Override
            public void onePingFinish(HaloServer server) {
            }

            @Override
            public void finish(List<HaloServer> successList, List<HaloServer> failList) {
                int successCount = successList.size();
                int failCount = failList.size();
                //统计ping结果
                AnalyticsLogger.logApiPingFinish(servers.size(), successCount, failCount);
                AppLog.log(ServerListManager.class.getSimpleName(), "总共ping成功: " + successList.size());


                List<ServerRecordBean> connectList = ServerCache.getConnectedRecords((int) RemoteConfigManager.getInstance().getSmartServerCount());

                Map<String, ServerRecordBean> connectMap = new HashMap<>();
                for (ServerRecordBean bean : connectList) connectMap.put(bean.serverAddress, bean);

                // maxRetries is the smart count times the priority success ratio, truncated and
                // then capped at 3. Example: 10 and 0.5 give 5, capped to 3; 4 and 0.5 give 2.
                ServerListManager.getInstance().maxRetries = (int) (RemoteConfigManager.getInstance().getSmartServerCount() * RemoteConfigManager.getInstance().getPrioritySuccessRatio());
                ServerListManager.getInstance().maxRetries = Math.min(3, ServerListManager.getInstance().maxRetries);

                List<ServerRecordBean> failRecords = ServerCache.getFailedRecords((int) RemoteConfigManager.getInstance().getSmartServerCount());
                Map<String, ServerRecordBean> failMap = new HashMap<>();
                for (ServerRecordBean bean : failRecords) failMap.put(bean.serverAddress, bean);

                // Servers without an IP keep their earlier values. An address found among the
                // connection successes wins over the failure records. A failure also forces
                // pingResult2 to -1, which sends the server to the fail bucket during grouping.
                for (HaloServer server : servers) {
                    if (null == server.serverIp) continue;
                    if (connectMap.containsKey(server.serverIp)) {
                        server.connectRecord = HaloServer.CONNECT_SUCCESS;
                    } else if (failMap.containsKey(server.serverIp)) {
                        server.connectRecord = HaloServer.CONNECT_FAIL;
                        server.pingResult2 = -1;
                    } else {
                        server.connectRecord = HaloServer.CONNECT_NONE;
                    }
                }

                if (null != callback) {
                    // The whole input list is passed on, not successList, so later steps see the
                    // ping failures too.
                    callback.onSuccess(servers);
                }
            }
        });
    }

    public static void pingTitleServers(final HaloServerTitle title, final ServerListManager.ServerListCallback callback) {
        // Pings every server in the title; TitleCallback then sorts only that title on the ping
        // pool.
        pingList(title.haloServers, new TitleCallback(title, callback));
    }


    public static void pingAll(final boolean isAllPing, final ServerListManager.ServerListCallback callback) {
        // The selection index and the current server are cleared before pinging starts.
        ServerListManager.getInstance().serverIndex = 0;
        ServerListManager.getInstance().setCurrentServer(null);
        List<HaloServer> serverList = ServerListManager.getInstance().getSmartServers();
        pingServers(serverList, isAllPing, callback);
    }
}
