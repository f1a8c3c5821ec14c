package com.fenrivel.hulovpn.ui.model;

import java.io.Serializable;
import java.util.HashMap;

public class HaloServerRemote implements Serializable {

    /**
     * Holds remote configuration values. Most string fields start as empty strings. bProxyC2 and
     * nCountry start as null, so readers must check those two for null.
     */
    public String serverDomain = "";                                                  // 连接远程Server域名
    public String vlCountry = "";                                                     // Vless节点名称
    public String tCountry = "";                                                      // 详细列表数据
    public String geoCountry = "";                                                    // 国家列表数据
    public String dServer2 = "";                                                      // 远程配置域名
    public String preServer2 = "";                                                    // 预连接域名
    public String vDns = "";                                                          // Vless的DNS
    /**
     * No initial value is assigned, so this map is null until something fills it.
     */
    public HashMap<String, String> domainToIp;
    public int dp = 0;                                                               // 只chacha加密
    public String bProxyC2 = null;                                                    // 跳转目标国家
    public String nCountry = null;                                                    // 跳转国家
    public int cType = 0;                                                            // VPN连接方式
    public int tunnel = 0;                                                           // 隧道配置
    /**
     * Starts at 0 like the other integer settings in this class.
     */
    public int ikWait = 0;
}
