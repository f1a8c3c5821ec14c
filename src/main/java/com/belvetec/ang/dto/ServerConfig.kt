package com.belvetec.ang.dto

/**
 * One server profile: either a single outbound or a full config whose first outbound is the proxy.
 */
data class ServerConfig(
    val configVersion: Int,
    val configType: EConfigType,
    var subscriptionId: String,
    val addedTime: Long,
    var remarks: String,
    val outboundBean: V2rayConfig.OutboundBean?,
    var fullConfig: V2rayConfig?
) {
    val proxyOutbound: V2rayConfig.OutboundBean?
        get() = outboundBean ?: fullConfig?.outbounds?.firstOrNull()
}
