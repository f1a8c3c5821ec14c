/*
 * Builds the JSON configuration for a V2Ray core from a bundled template, a HaloServer entry and
 * stored settings. createConfig or createRayConfig first turns a HaloServer into a ServerConfig
 * whose proxy outbound carries vnext, transport, TLS or REALITY and mux settings. getV2rayConfig
 * then parses the asset template and passes one V2rayConfig object through the inbound, outbound,
 * routing and DNS helpers, each of which edits it in place. The order of these helpers matters:
 * getDns replaces the whole dns block, so getCustomLocalDns must run after it to add its entries,
 * and rules inserted at index 0 outrank rules appended earlier. Local settings are read from
 * MmkvManager and SettingsManager, and remote values come from RemoteConfigManager.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.text.TextUtils
import app.log.AppLog
import app.settings.RemoteConfigManager
import app.settings.ServerListManager
import com.google.gson.Gson
import com.fenrivel.hulovpn.SwanApplication
import com.fenrivel.hulovpn.ui.model.HaloServer
import com.belvetec.ang.dto.ConfigResult
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ERoutingMode
import com.belvetec.ang.dto.ServerConfig
import com.belvetec.ang.dto.V2rayConfig
import com.belvetec.ang.dto.V2rayConfig.OutboundBean
import com.belvetec.ang.dto.V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean
import com.belvetec.ang.dto.V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean
import com.belvetec.ang.dto.V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.Utils
import app.net.DnsPresets

/**
 * Holds no state of its own; every helper receives the V2rayConfig it edits.
 */
object V2rayConfigManager {

    // region get config function

    /**
     * 检索自定义DNS信息
     */
    private fun getCustomLocalDns(v2rayConfig: V2rayConfig): Boolean {
        // Any exception is logged and turns into false, including NoSuchElementException from
        // first() when no remote DNS server is set. Changes made before the failure stay in the
        // config.
        try {
            // With FakeDNS on, a fakedns server goes to the front of the server list and answers
            // for geosite:cn plus the user's proxy and direct domains from getUserRule2Domain. The
            // ?. calls skip this when the config has no dns block or no server list.
            if (MmkvManager.decodeSettingsBool("pref_fake_dns_enabled")) {
                // 添加fakedns的解决方法
                val domainList = arrayListOf("geosite:cn")
                val proxyDomain=getUserRule2Domain("proxy")
                val directDomain=getUserRule2Domain("direct")
                v2rayConfig.dns?.servers?.add(0, V2rayConfig.DnsBean.ServersBean(address = "fakedns",domains = domainList+proxyDomain+directDomain))
            }

            val remoteDns = SettingsManager.getRemoteDnsServers()

            // 添加dns入站
            if (!v2rayConfig.inbounds.any { e -> e.protocol == "dokodemo-door" && e.tag=="dns-in" }) {
                val dnsInbound = V2rayConfig.InboundBean(
                    tag = "dns-in",
                    port = Utils.parseInt(MmkvManager.decodeSettingsString("pref_local_dns_port"),"10853".toInt()),
                    protocol = "dokodemo-door",
                    listen = "127.0.0.1",
                    settings = V2rayConfig.InboundBean.InSettingsBean(
                        address = if (Utils.isPureIpAddress(remoteDns.first())) remoteDns.first() else "1.1.1.1",
                        port = 53,
                        network = "tcp,udp"
                    ),
                    sniffing = null
                )
                v2rayConfig.inbounds.add(dnsInbound)
            }

            // The dns-out outbound is added once, matched by both protocol and tag.
            if (!v2rayConfig.outbounds.any { it.protocol == "dns" && it.tag=="dns-out" }) {
                val dnsOutbound = OutboundBean(
                    tag = "dns-out",
                    protocol = "dns",
                    settings = null,
                    mux = null
                )
                v2rayConfig.outbounds.add(dnsOutbound)
            }

            // Inserted at index 0 so that port-53 traffic arriving on dns-in reaches dns-out
            // before any user or geo rule can claim it.
            val routingRule = V2rayConfig.RoutingBean.RulesBean(
                outboundTag = "dns-out",
                port = "53",
                network = "tcp,udp",
                inboundTag = arrayListOf("dns-in")
            )
            v2rayConfig.routing.rules.add(0, routingRule)

            return true
        } catch (e: Exception) {
            AppLog.log("com.fenrivel.hulovpn", "Failed to configure custom local DNS" + e.message)
            return false
        }
    }

    /**
     * 检索DNS条目
     */
    private fun getDns(halo: HaloServer,v2rayConfig: V2rayConfig):Boolean {
        // Rebuilds the dns block from remote-config values and returns false if anything throws. A
        // null from any of the three !! checks below throws before v2rayConfig.dns is assigned, so
        // the template's dns block is left as it was.
        try {
            SettingsManager.getRemoteDnsServers()
            val hosts = mutableMapOf<String, String>()
            val dnsServers = ArrayList<V2rayConfig.DnsBean.ServersBean>()
            //基础DNS
            getUserRule2Domain("proxy")
            // Read once here; only a count of exactly 1 allows the hosts entry further down.
            val nodeCount = RemoteConfigManager.getInstance().getServerCount()

            //本地dns
            val localdns = ArrayList<String>()
            // Websocket domains, if there are any, are resolved by the first DnsPresets entry on
            // the remote DNS port; when there are no presets they get no dedicated server.
            ServerListManager.getInstance().websocketDomains?.forEach {
                localdns.add(it)
            }

            // Prepare DNS hosts
            if (localdns.isNotEmpty()) {
                //添加dns地址
                val dnsHosts = DnsPresets.getDnsList()
                if(dnsHosts.size > 0){
                    val dnsHost =dnsHosts[0]
                    val dnsPort = RemoteConfigManager.getInstance().getDnsPort()
                    dnsServers.add(V2rayConfig.DnsBean.ServersBean(address = dnsHost, port = dnsPort, domains = localdns))
                }

            }
            //随机域名dns
            val allDomains =ArrayList<String>()
            // regexp:[\s\S]* matches any domain, so every server given allDomains accepts every
            // query.
            val regexp = "regexp:[\\s\\S]*"
            allDomains.add(regexp)
            val dnsServerAddresses=ArrayList<String>()
            val randomHost = RemoteConfigManager.getInstance().getRandomHost()
            // The random host, or the node's own IP when it is empty, becomes a catch-all server
            // on the DNS port. It is also recorded in dnsServerAddresses for the proxy rule at the
            // end.
            if(randomHost!!.isNotEmpty()){
                //添加dns地址
                val dnsPort=RemoteConfigManager.getInstance().getDnsPort()
                dnsServers.add(V2rayConfig.DnsBean.ServersBean(address = randomHost, port = dnsPort, domains = allDomains))
                dnsServerAddresses.add(randomHost)
            } else {
                //添加dns地址
                val dnsPort=RemoteConfigManager.getInstance().getDnsPort()
                dnsServers.add(V2rayConfig.DnsBean.ServersBean(address = halo.serverIp, port = dnsPort, domains = allDomains))
                dnsServerAddresses.add(halo.serverIp)
            }

            //随机dns
            val randomDns =RemoteConfigManager.getInstance().getRandomDnsHost()
            // Each random DNS address is added on fixed port 53 and is not put in
            // dnsServerAddresses. Instead it gets its own port-53 proxy rule after the dns block
            // is set.
            if (randomDns!!.isNotEmpty()) {
                randomDns.forEach { s ->
                    AppLog.log("V2rayConfig","随机dns:"+s)
                    dnsServers.add(V2rayConfig.DnsBean.ServersBean(address = s, port = 53, domains = allDomains))
                }
            }
            //私有dns
            val privdns = RemoteConfigManager.getInstance().getRandomServerIp()
            // Adds another catch-all server on the DNS port: the remote random server IP, or the
            // fixed fallbackDnsIp when that is empty.
            if (privdns!!.isNotEmpty()) {
                //添加dns地址
                val dnsPort = RemoteConfigManager.getInstance().getDnsPort()
                dnsServers.add(V2rayConfig.DnsBean.ServersBean(address = privdns, port = dnsPort, domains = allDomains))
                dnsServerAddresses.add(privdns)
            } else {
                val dnsPort = RemoteConfigManager.getInstance().getDnsPort()
                val fallbackDnsIp ="203.0.113.10"
                dnsServers.add(V2rayConfig.DnsBean.ServersBean(address = fallbackDnsIp, port = dnsPort, domains = allDomains))
                dnsServerAddresses.add(fallbackDnsIp)
            }
            //国内dns
            val domesticDns = SettingsManager.getDomesticDnsServers()

            //直连规则中的域名
            val directDomain=getUserRule2Domain("direct")
            // When the direct rules include geosite:cn, the domestic server's answers are accepted
            // only for geoip:cn addresses; otherwise expectIPs stays null.
            val hasCnGeosite=directDomain.contains("geosite:cn")

            val expectIps = if (hasCnGeosite) {
                arrayListOf("geoip:cn")
            } else {
                null
            }
            // Built only when the user has direct geosite: or domain: rules. It uses the first
            // domestic server, skips fallback and is tagged domestic-dns. first() throws on an
            // empty list, and the catch turns that into false.
            if(directDomain.isNotEmpty()){
                dnsServers.add(V2rayConfig.DnsBean.ServersBean(address = domesticDns.first(), domains = directDomain, expectIPs = expectIps, skipFallback = true,tag="domestic-dns"))
            }
            //只有单节点的普通线路才为服务器域名添加hosts解析
            if (halo.serverProtocol=="IK2" || halo.serverProtocol=="IKEv1/IKEv2" || halo.serverProtocol=="IK3" || halo.rayNet=="ws" || halo.openFixCache > 0 || nodeCount != 1) {

            } else {
                //dns地址增加解析
                hosts[halo.serverDomain] = halo.serverIp
            }
            // hosts is filled only for a single-node line that is not IK2, IKEv1/IKEv2 or IK3,
            // does not use ws transport and has openFixCache 0. For example, protocol VL over tcp
            // with getServerCount() == 1 maps serverDomain to serverIp. In every case the previous
            // dns block is replaced outright.
            if (hosts.isNotEmpty()) v2rayConfig.dns= V2rayConfig.DnsBean(servers = dnsServers, hosts = hosts)else v2rayConfig.dns= V2rayConfig.DnsBean(servers = dnsServers)

            // These rules are appended after the rules from getRouting, so an earlier matching
            // rule there still wins.
            if (randomDns.isNotEmpty()) {
                randomDns.forEach { dnsIp ->
                    val dnsIps=ArrayList<String>()
                    dnsIps.add(dnsIp)
                    AppLog.log("V2rayConfig","随机dns:"+dnsIp)
                    v2rayConfig.routing.rules.add(
                        V2rayConfig.RoutingBean.RulesBean(
                            ip = dnsIps,
                            port = "53",
                            outboundTag ="proxy",
                        )
                    )
                }
            }
            // Every DNS server address collected in dnsServerAddresses has its traffic on the DNS port
            // routed through "proxy", so these lookups leave through the tunnel.
            v2rayConfig.routing.rules.add(
            V2rayConfig.RoutingBean.RulesBean(
            ip = dnsServerAddresses,
            port = RemoteConfigManager.getInstance().getDnsPort().toString(),
            outboundTag ="proxy",
            )
            )

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    // 假dns
    private fun getFakeDns(v2rayConfig: V2rayConfig) {
        // 启用本地 DNS
        if (!MmkvManager.decodeSettingsBool("pref_local_dns_enabled")) {
            // Returning here leaves v2rayConfig.fakedns as the template had it; it is set only
            // when both local DNS and FakeDNS are enabled.
            return
        }

        // 是否启用 FakeDNS
        if (!MmkvManager.decodeSettingsBool("pref_fake_dns_enabled")) {
            return
        }

        // 配置 FakeDNS 设置
        v2rayConfig.fakedns = listOf(
            V2rayConfig.FakednsBean()
        )
    }

    /**
     * 检索入站配置
     */
    private fun getInbounds(v2rayConfig: V2rayConfig): Boolean {
        // Assumes the template lists at least two inbounds, socks first and HTTP second. A shorter
        // list throws IndexOutOfBoundsException, which is caught into false after the listen
        // addresses may already have changed.
        try {
            val socksPort = SettingsManager.getSocksPort()
            val httpPort = SettingsManager.getHttpPort()

            // Without LAN sharing, every template inbound is bound to 127.0.0.1. With sharing on,
            // the template's listen values stay.
            v2rayConfig.inbounds.forEach { curInbound ->
                // 是否允许来自局域网的连接
                if (!MmkvManager.decodeSettingsBool("pref_proxy_sharing_enabled")) {
                    curInbound.listen = "127.0.0.1"
                }
            }

            // 第一个入站 Socks 设置
            v2rayConfig.inbounds[0].port = socksPort
            // 启动 FakeDNS
            val enableFakeDns=MmkvManager.decodeSettingsBool("pref_fake_dns_enabled")
            // 开启流量嗅探
            val enableSniffing = MmkvManager.decodeSettingsBool("pref_sniffing_enabled", true)
            // Sniffing stays on whenever FakeDNS is on, even if the sniffing setting is off.
            // Example: sniffing off and FakeDNS on gives enabled true, with destOverride cleared
            // and then set to just fakedns.
            v2rayConfig.inbounds[0].sniffing?.enabled = enableFakeDns || enableSniffing
            // 未开启嗅探时清空destOverride
            if(!enableSniffing) {
                v2rayConfig.inbounds[0].sniffing?.destOverride?.clear()
            }
            if(enableFakeDns) {
                v2rayConfig.inbounds[0].sniffing?.destOverride?.add("fakedns")
            }

            // 第二个本地HTTP 设置
            v2rayConfig.inbounds[1].port = httpPort

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * 加载路由配置
     */
    private fun getRouting(v2rayConfig: V2rayConfig): Boolean {
        // User rules are appended first, so they take precedence over the geo rules each mode adds
        // after them. Only the Google rule inserted at index 0 goes ahead of them.
        try {
            // 用户自定义的代理和直连规则
            val proxyRules = MmkvManager.decodeSettingsString("pref_v2ray_routing_agent")
            // A missing preference becomes an empty string, which routingUserRule ignores.
            routingUserRule(proxyRules ?: "", "proxy", v2rayConfig)

            val directRules = MmkvManager.decodeSettingsString("pref_v2ray_routing_direct")
            routingUserRule(directRules ?: "", "direct", v2rayConfig)

            v2rayConfig.routing.domainStrategy = "AsIs"
            v2rayConfig.routing.domainMatcher = "mph"

            // 获取路由模式
            val routingMode = MmkvManager.decodeSettingsString("pref_routing_mode") ?: ERoutingMode.GLOBAL_PROXY.value
            val googlerule=V2rayConfig.RoutingBean.RulesBean(
                domain = arrayListOf("domain:googleapis.cn"),
                outboundTag = "proxy"
            )
            // There is no branch for GLOBAL_PROXY, the default, so that mode keeps only the user
            // rules. Traffic that no rule matches goes to the first outbound, which outbounds()
            // sets to the proxy.
            when (routingMode) {
                ERoutingMode.BYPASS_LAN.value -> {
                    routingGeo("ip", "private", "direct", v2rayConfig)
                }
                ERoutingMode.BYPASS_MAINLAND.value -> {
                    // An empty ipOrDomain adds both a geoip:cn rule and a geosite:cn rule pointing
                    // to direct.
                    routingGeo("", "cn", "direct", v2rayConfig)
                    v2rayConfig.routing.rules.add(0,googlerule)
                }
                ERoutingMode.BYPASS_LAN_MAINLAND.value -> {
                    routingGeo("ip", "private", "direct", v2rayConfig)
                    routingGeo("", "cn", "direct", v2rayConfig)
                    v2rayConfig.routing.rules.add(0,googlerule)
                }
                // This rule matches every port, so after the user rules every remaining connection
                // goes direct.
                ERoutingMode.GLOBAL_DIRECT.value -> {
                    v2rayConfig.routing.rules.add(V2rayConfig.RoutingBean.RulesBean(
                        outboundTag = "direct",
                        port= "0-65535"
                    ))
                }
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Collects the domain entries of enabled routing rulesets whose outboundTag equals tag. It
     * keeps only geosite: and domain: values, drops geosite:private, and skips other forms such as
     * full: or regexp:. Example: [geosite:private, geosite:cn, full:a.com, domain:b.com] yields
     * [geosite:cn, domain:b.com]. It returns an empty list when no rulesets are stored, and it
     * keeps duplicates that appear across rulesets.
     */
    private fun getUserRule2Domain(tag: String):ArrayList<String> {
        val result=ArrayList<String>()
        val routingUserRules = MmkvManager.decodeRoutingRulesets()
        if (routingUserRules != null) {
            for (item in routingUserRules) {
                if (!item.enabled) continue
                if (item.outboundTag==tag && !item.domain.isNullOrEmpty()) {
                    item.domain?.forEach {
                        if(it!="geosite:private" && (it.startsWith("geosite:") || it.startsWith("domain:"))){
                            result.add(it)
                        }
                    }
                }
            }
        }

        return result
    }
    //endregion get config function


    /**
     * 获取v2ray完整配置
     */
    private fun getV2rayNormalConfig(context: Context,halo: HaloServer,config: ServerConfig): ConfigResult {
        // Starts as a failure; status is set to true only after every step below has run.
        val result = ConfigResult(false)
        //配置模板的加载
        val assets=Utils.readTextFromAssets(context, "v2ray_config.json")
        // A missing or empty v2ray_config.json, or JSON that Gson maps to null, ends the build
        // with status false.
        if(TextUtils.isEmpty(assets)) {
            return result
        }
        //配置模板转实体
        val v2rayConfig = Gson().fromJson(assets, V2rayConfig::class.java)?:return result
        //日志
        v2rayConfig.log.loglevel = "error"
        // Debug builds log warnings as well as errors.
        if (SwanApplication.isDebug) {
            v2rayConfig.log.loglevel = "warning"
        }
        //备注
        v2rayConfig.remarks = config.remarks
        //入站
        getInbounds(v2rayConfig)
        //是否是Hysteria2
        val isPlugin = config.configType == EConfigType.HYSTERIA2
        //出站
        outbounds(v2rayConfig, config,isPlugin) ?: return result
        // From here on the order matters. getRouting's rules come before the DNS rules that getDns
        // appends. getCustomLocalDns runs last so that its fakedns server and index-0 rule land in
        // the dns block getDns has just created.
        moreOutbounds(v2rayConfig, "",isPlugin)
        //路由
        getRouting(v2rayConfig)
        //dns设置
        getDns(halo,v2rayConfig)
        //自定义的本地dns
        getCustomLocalDns(v2rayConfig)
        //速度测试
        if (!MmkvManager.decodeSettingsBool("pref_speed_enabled")) {
            // With speed stats off, stats and policy are set to null before serialization.
            v2rayConfig.stats = null
            v2rayConfig.policy = null
        }
        result.status = true
        // A null from JsonUtil.toJsonPretty yields empty content, but status still stays true.
        result.content = JsonUtil.toJsonPretty(v2rayConfig) ?: ""
        return result
    }

    /**
     * Populate the HTTP request header of TCP settings
     */
    private fun httpRequestObject(outbound: OutboundBean): Boolean {
        // Only tcp outbounds with an http header are changed. The request is replaced by the fixed
        // template in requestString, and then the previous path (or ["/"] when it was empty) and
        // host are written back. A null host makes host!! throw after the request has already been
        // replaced, and the catch turns that into false.
        try {
            if (outbound.streamSettings?.network == "tcp") {
                if (outbound.streamSettings?.tcpSettings?.header?.type == "http") {
                    val path = outbound.streamSettings?.tcpSettings?.header?.request?.path

                    val host = outbound.streamSettings?.tcpSettings?.header?.request?.headers?.host
                    val requestString by lazy {
                        "{\"version\":\"1.1\",\"method\":\"GET\",\"headers\":{\"User-Agent\":[\"Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36\",\"Mozilla/5.0 (iPhone; CPU iPhone OS 10_0_2 like Mac OS X) AppleWebKit/601.1 (KHTML, like Gecko) CriOS/53.0.2785.109 Mobile/14A456 Safari/601.1.46\"],\"Accept-Encoding\":[\"gzip, deflate\"],\"Connection\":[\"keep-alive\"],\"Pragma\":\"no-cache\"}}"
                    }
                    outbound.streamSettings?.tcpSettings?.header?.request = Gson().fromJson(
                        requestString,
                        V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean.HeaderBean.RequestBean::class.java
                    )
                    outbound.streamSettings?.tcpSettings?.header?.request?.path =
                        if (path.isNullOrEmpty()) listOf("/") else path
                    outbound.streamSettings?.tcpSettings?.header?.request?.headers?.host = host!!
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * More outbound
     */
    private fun moreOutbounds(v2rayConfig: V2rayConfig, subscriptionId: String,isPlugin: Boolean): Pair<Boolean, String> {
        return Pair(false,"")
    }

    /**
     * 向v2ray配置添加出站
     */
    private fun outbounds(
        v2rayConfig: V2rayConfig,
        serverConfig: ServerConfig,
        isPlugin: Boolean
    ): Pair<Boolean, String>? {

        if (isPlugin) {
            //在10808端口的基础上加100
            val socksPort = "10808".toInt() + 100
            //127.0.0.1
            val address = "127.0.0.1"
            val hy2=OutboundBean(
                protocol = "SOCKS".lowercase(),
                settings = V2rayConfig.OutboundBean.OutSettingsBean(
                    servers = listOf(
                        V2rayConfig.OutboundBean.OutSettingsBean.ServersBean(
                            address = address,
                            port = socksPort
                        )
                    )
                ),
                mux = null
            )

            //第一个索引
            if(!v2rayConfig.outbounds.isEmpty()) {
                v2rayConfig.outbounds[0] = hy2
            }else{
                v2rayConfig.outbounds.add(hy2)
            }

            return Pair(true,hy2.serverAddressAndPort)
        }
        // Without a proxyOutbound this returns null, which makes getV2rayNormalConfig return a
        // failed result.
        val outbound = serverConfig.proxyOutbound ?: return null
        //第一个索引
        if(!v2rayConfig.outbounds.isEmpty()) {
            // Index 0 is replaced rather than inserted, so the template's first outbound is
            // dropped and the others keep their positions.
            v2rayConfig.outbounds[0] = outbound
        }else{
            v2rayConfig.outbounds.add(outbound)
        }

        return Pair(true,outbound.serverAddressAndPort)
    }

    /**
     * 加载geo规则
     */
    private fun routingGeo(ipOrDomain: String, code: String, tag: String, v2rayConfig: V2rayConfig) {
        // ipOrDomain selects the rule kinds: "ip" adds geoip:code, "domain" adds geosite:code, and
        // an empty string adds both, ip first. An empty code adds nothing. Each rule is appended,
        // so it ranks below the rules already present.
        try {
            if (!TextUtils.isEmpty(code)) {
                if (ipOrDomain == "ip" || ipOrDomain == "") {
                    val rulesBean = V2rayConfig.RoutingBean.RulesBean(outboundTag = tag)
                    rulesBean.ip = ArrayList()
                    rulesBean.ip?.add("geoip:${code}")
                    v2rayConfig.routing.rules.add(rulesBean)
                }
                if (ipOrDomain == "domain" || ipOrDomain == "") {
                    val rulesBean = V2rayConfig.RoutingBean.RulesBean(outboundTag = tag)
                    rulesBean.domain = ArrayList()

                    rulesBean.domain?.add("geosite:${code}")
                    v2rayConfig.routing.rules.add(rulesBean)
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 加载用户规则
     */
    private fun routingUserRule(userRule: String, tag: String, v2rayConfig: V2rayConfig) {
        try {
            if (!TextUtils.isEmpty(userRule)) {
                val domainRule = V2rayConfig.RoutingBean.RulesBean(outboundTag = tag)
                domainRule.domain = ArrayList()

                val ipRule = V2rayConfig.RoutingBean.RulesBean(outboundTag = tag)
                ipRule.ip = ArrayList()

                userRule.split(",").map { it.trim() }
                    .forEach {
                        if (Utils.isIpAddress(it) || it.startsWith("geoip:")) {
                            ipRule.ip?.add(it)
                        } else if (it.isNotEmpty()) {
                            domainRule.domain?.add(it)
                        }
                    }
                if (domainRule.domain?.size!! > 0) {
                    v2rayConfig.routing.rules.add(domainRule)
                }
                if (ipRule.ip?.size!! > 0) {
                    v2rayConfig.routing.rules.add(ipRule)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    /**
     * Sends the four protocol codes VL, VM, VL-X and VL-R to createRayConfig, and returns null for
     * any other serverProtocol, including null.
     */
    fun createConfig(halo: HaloServer): ServerConfig? {
        if("VL"==halo.serverProtocol) {
             return createRayConfig(halo)
        } else if("VM"==halo.serverProtocol){
            return createRayConfig(halo)
        } else if("VL-X"==halo.serverProtocol){
            return createRayConfig(halo)
        } else if("VL-R"==halo.serverProtocol){
            return createRayConfig(halo)
        }
        return null
    }

    /**
     * vless
     */

    fun createRayConfig(halo: HaloServer): ServerConfig {
        val port=halo.serverPort
        //dns
        val host = halo.serverDomain
        val address = halo.serverIp
        val configuredSni=halo.serverSni
        // The REALITY sni prefers serverSni and falls back to the server domain; the TLS and ws
        // settings below always use the domain.
        var serverSni=host
        if(!configuredSni.isNullOrEmpty()) {
            serverSni=configuredSni
        }
        val remarks = halo.showName
        //uuid即客户端的密码
        val id = halo.decryptPassword!!
        val shortId = halo.decryptShortId
        var sslType=halo.raySslSecurity
        val wspath=halo.rayPath ?: ""
        val pubkey=halo.rayPubkey
        val muxcount=halo.rayMuxCount
        val transferType=halo.rayNet ?: ""
        val protocol=halo.serverProtocol
        // Mux is enabled only for a positive rayMuxCount, and that count is passed as concurrency
        // whatever its value.
        val muxEnabled: Boolean =muxcount>0
        // Any nonzero rayUseIp makes tcp connections dial serverIp instead of the domain.
        val useIp: Boolean =if(halo.rayUseIp!=0) true else false
        //区分vmess或vless,以及flow
        var flow= ""
        var protocol_name= "vless"
        var configType: EConfigType = EConfigType.VLESS
        // VL gives vless without flow, and VM gives vmess. VL-R gives vless with xtls-rprx-vision,
        // or xtls-rprx-vision-udp443 when serverFlow is udp443. Any other code, such as VL-X,
        // gives vless without flow and forces security to tls.
        if(protocol=="VL"){
            configType= EConfigType.VLESS
        } else if(protocol=="VM"){
            configType= EConfigType.VMESS
            protocol_name="vmess"
        } else if(protocol=="VL-R"){
            configType= EConfigType.VLESS
            flow="xtls-rprx-vision"
            if(halo.serverFlow!=null && halo.serverFlow!="vision") {
                if(halo.serverFlow=="udp443"){
                    flow = "xtls-rprx-vision-udp443"
                }
            }
        } else {
            configType= EConfigType.VLESS
            flow=""
            sslType="tls"
        }
        // One user per vnext, with the decrypted password as id. decryptPassword!! above throws if
        // the password is null, and nothing in this method catches that.
        val user = V2rayConfig.OutboundBean.OutSettingsBean.VnextBean.UsersBean(id, security = "auto", level = 8, encryption = "none", flow = flow)
        // vnext starts at the server domain; only the tcp branch may swap in the IP.
        val vnext = V2rayConfig.OutboundBean.OutSettingsBean.VnextBean(host, port, users = ArrayList())
        vnext.users.add(user)
        //以及网络传输模式
        var wsSettings: WsSettingsBean? = null
        val wsHeaders = V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean.HeadersBean(host = host)
        var tlsSettings: TlsSettingsBean? = null
        var realitySettings: TlsSettingsBean? = null
        var tcpSettings: TcpSettingsBean? = null
        // ws sets the path, a Host header equal to the domain, and TLS settings. tcp sets a none
        // header with alpn h2 and http/1.1, plus TLS or REALITY settings chosen by raySslSecurity.
        // Any other transferType leaves all transport settings null.
        if(transferType =="ws") {
            wsSettings = V2rayConfig.OutboundBean.StreamSettingsBean.WsSettingsBean(path = wspath, headers = wsHeaders)
            if("".length>0){
                vnext.address = ""
            }
            tlsSettings = V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(enabled=false, sni=host, fingerprint="chrome", echServerKeys ="")
        } else if(transferType =="tcp"){
            val header = V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean.HeaderBean(type = "none")
            tcpSettings = V2rayConfig.OutboundBean.StreamSettingsBean.TcpSettingsBean(header = header)
            val alpnlist=ArrayList<String>()
            alpnlist.add("h2")
            alpnlist.add("http/1.1")
            //ip模式
            if(useIp) {
                vnext.address = address
            }
            // This reads halo.raySslSecurity, not sslType, so the tls forced for VL-X creates no
            // tlsSettings unless the server itself says tls or xtls.
            if("xtls" == halo.raySslSecurity || "tls" == halo.raySslSecurity) {
                tlsSettings = V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(enabled=false, sni=host, alpn=alpnlist, fingerprint="chrome", publicKey="", shortId="", echServerKeys="")
            } else if("reality" == halo.raySslSecurity) {
                //reality是ip模式
                if(useIp) {
                    vnext.address = address
                }
                // REALITY uses the configured SNI, the server's public key and the decrypted short
                // id.
                realitySettings = V2rayConfig.OutboundBean.StreamSettingsBean.TlsSettingsBean(enabled =false,sni= serverSni, alpn=alpnlist, fingerprint="chrome", publicKey = pubkey, shortId = shortId, echServerKeys="")
            }
        }
        //TLS
        val streamSettings = V2rayConfig.OutboundBean.StreamSettingsBean(network=transferType,security=sslType,wsSettings=wsSettings,tlsSettings=tlsSettings,realitySettings=realitySettings,tcpSettings=tcpSettings)
        //服务器配置
        val vnextArray = ArrayList<V2rayConfig.OutboundBean.OutSettingsBean.VnextBean>()
        vnextArray.add(vnext)
        val outSettings = V2rayConfig.OutboundBean.OutSettingsBean(vnext = vnextArray)
        //复用
        val mux = V2rayConfig.OutboundBean.MuxBean(enabled=muxEnabled,concurrency= muxcount)
        // Tagged proxy, which matches the outboundTag used by the routing rules above.
        val outbound = V2rayConfig.OutboundBean(tag = "proxy", protocol =protocol_name, settings = outSettings, streamSettings = streamSettings,mux=mux)

        val time = System.currentTimeMillis()

        return ServerConfig(3, configType, "", time, remarks, outbound, null)
    }

    //endregion create config function

    fun getV2rayConfig(context: Context,halo: HaloServer,config: ServerConfig): ConfigResult {
        // Public entry point; any exception that escapes getV2rayNormalConfig becomes
        // ConfigResult(false) instead of propagating to the caller.
        try {
            return getV2rayNormalConfig(context,halo,config)
        } catch (e: Exception) {
            e.printStackTrace()
            return ConfigResult(false)
        }
    }



}
