package com.belvetec.ang.handler

import com.belvetec.ang.util.Utils

/**
 * DNS servers and local proxy ports of the v2ray config, from the settings or their defaults.
 */
object SettingsManager {

    fun getRemoteDnsServers(): List<String> {
        return splitServers(MmkvManager.decodeSettingsString("pref_remote_dns"), "1.1.1.1")
    }

    fun getDomesticDnsServers(): List<String> {
        return splitServers(MmkvManager.decodeSettingsString("pref_domestic_dns"), "223.5.5.5")
    }

    fun getSocksPort(): Int {
        return Utils.parseInt(MmkvManager.decodeSettingsString("pref_socks_port"), 10808)
    }

    /** The local HTTP inbound sits on the port after the socks one. */
    fun getHttpPort(): Int {
        return getSocksPort() + 1
    }

    private fun splitServers(setting: String?, defaultServer: String): List<String> {
        val servers = setting.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        return servers.ifEmpty { listOf(defaultServer) }
    }
}
