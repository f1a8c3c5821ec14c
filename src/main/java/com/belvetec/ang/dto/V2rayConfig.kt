/*
 * Models the client config as nested data classes that Gson maps field by field. Property names,
 * or their SerializedName where the JSON key differs, must match the keys the core expects.
 * Routing rules send traffic to an outbound or inbound by its tag, so the tags link the routing
 * section to the inbounds and outbounds.
 */
package com.belvetec.ang.dto

import com.google.gson.annotations.SerializedName

/**
 * A v2ray/xray client config, read from the v2ray_config.json template with Gson and written back
 * as the JSON the core reads. Nulls are left out when written.
 */
data class V2rayConfig(
    var remarks: String? = null,
    var stats: Any? = null,
    val log: LogBean,
    var policy: Any? = null,
    val inbounds: ArrayList<InboundBean>,
    var outbounds: ArrayList<OutboundBean>,
    var dns: DnsBean? = null,
    val routing: RoutingBean,
    var fakedns: List<FakednsBean>? = null
) {

    data class LogBean(var loglevel: String? = null)

    /**
     * tag is the name a routing rule's inboundTag list matches.
     */
    data class InboundBean(
        var tag: String,
        var port: Int,
        var protocol: String,
        var listen: String? = null,
        val settings: InSettingsBean? = null,
        val sniffing: SniffingBean?
    ) {

        /**
         * All inbound options are nullable, so one class covers protocols that each use a
         * different subset of them.
         */
        data class InSettingsBean(
            val auth: String? = null,
            val udp: Boolean? = null,
            val userLevel: Int? = null,
            val address: String? = null,
            val port: Int? = null,
            val network: String? = null
        )

        /**
         * destOverride lists the protocols, such as "http" or "tls", whose sniffed destination
         * replaces the connection's target when enabled is true.
         */
        data class SniffingBean(
            var enabled: Boolean,
            val destOverride: ArrayList<String>?
        )
    }

    /**
     * tag defaults to "proxy". settings holds vnext entries, which carry users, or servers
     * entries, which carry only an address and a port.
     */
    data class OutboundBean(
        val tag: String = "proxy",
        var protocol: String,
        var settings: OutSettingsBean?,
        var streamSettings: StreamSettingsBean? = null,
        val mux: MuxBean?
    ) {

        /** "address:port" of the server this outbound dials (an IPv6 address in brackets), "" if none. */
        val serverAddressAndPort: String
            get() {
                // Only the first vnext entry and the first servers entry are looked at, and vnext
                // wins when both exist.
                val vnext = settings?.vnext?.firstOrNull()
                val server = settings?.servers?.firstOrNull()
                // If neither list gives an address, the getter returns "" right away.
                val address = vnext?.address ?: server?.address ?: return ""
                // vnext's port is a non-null Int, so it is used whenever vnext exists; otherwise
                // the servers entry gives the port.
                val port = vnext?.port ?: server?.port
                return (if (address.contains(":")) "[$address]" else address) + ":" + port
            }

        data class OutSettingsBean(
            var vnext: List<VnextBean>? = null,
            var servers: List<ServersBean>? = null
        ) {

            data class VnextBean(
                var address: String,
                var port: Int,
                val users: MutableList<UsersBean>
            ) {

                /**
                 * The defaults apply when code builds a user. Gson reads into a class with no
                 * no-arg constructor without calling its constructor, so a field that is missing
                 * from the JSON is not given the default.
                 */
                data class UsersBean(
                    var id: String,
                    var security: String = "auto",
                    var level: Int = 8,
                    var encryption: String = "none",
                    var flow: String = ""
                )
            }

            data class ServersBean(
                var address: String,
                var port: Int
            )
        }

        /**
         * network chooses the transport and security chooses the TLS layer. realitySettings reuses
         * TlsSettingsBean, so publicKey and shortId are filled there.
         */
        data class StreamSettingsBean(
            var network: String,
            var security: String?,
            var wsSettings: WsSettingsBean? = null,
            var tlsSettings: TlsSettingsBean? = null,
            var realitySettings: TlsSettingsBean? = null,
            var tcpSettings: TcpSettingsBean? = null
        ) {

            /**
             * With the default header type "none" the stream stays plain TCP; a request block
             * holds the HTTP path and headers used for disguise.
             */
            data class TcpSettingsBean(val header: HeaderBean) {

                data class HeaderBean(
                    val type: String = "none",
                    var request: RequestBean? = null
                ) {

                    data class RequestBean(
                        var path: List<String> = listOf("/"),
                        val headers: HeadersBean = HeadersBean()
                    ) {

                        data class HeadersBean(
                            @SerializedName("Host") var host: List<String>? = null,
                            @SerializedName("User-Agent") val userAgent: List<String>? = null,
                            @SerializedName("Accept-Encoding") val acceptEncoding: List<String>? = null,
                            @SerializedName("Connection") val connection: List<String>? = null,
                            @SerializedName("Pragma") val pragma: String? = null
                        )
                    }
                }
            }

            /**
             * path is the WebSocket request path, and the Host header is written under the key
             * "Host".
             */
            data class WsSettingsBean(
                val path: String,
                val headers: HeadersBean
            ) {

                data class HeadersBean(@SerializedName("Host") val host: String?)
            }

            /**
             * sni is read and written under the JSON key "serverName"; the other fields default to
             * null, so they stay out of the JSON unless set.
             */
            data class TlsSettingsBean(
                val enabled: Boolean = false,
                @SerializedName("serverName") val sni: String?,
                val alpn: List<String>? = null,
                val fingerprint: String? = null,
                val publicKey: String? = null,
                val shortId: String? = null,
                val echServerKeys: String? = null
            )
        }

        /**
         * concurrency is 8 when a mux is built in code without one.
         */
        data class MuxBean(
            var enabled: Boolean,
            var concurrency: Int = 8
        )
    }

    /**
     * hosts maps a domain name to a fixed address, so the name is not looked up through the
     * servers.
     */
    data class DnsBean(
        var servers: MutableList<ServersBean>? = null,
        var hosts: Map<String, String>? = null
    ) {

        /**
         * domains and expectIPs tie this server to particular queries and answers, and
         * skipFallback keeps it out of the fallback lookups.
         */
        data class ServersBean(
            var address: String,
            var port: Int? = null,
            var domains: List<String>? = null,
            var expectIPs: List<String>? = null,
            var skipFallback: Boolean? = null,
            var tag: String? = null
        )
    }

    /**
     * The core tries the rules in list order and the first match wins; domainStrategy controls
     * whether domains are resolved so that ip rules can match them.
     */
    data class RoutingBean(
        var domainStrategy: String,
        var domainMatcher: String? = null,
        val rules: ArrayList<RulesBean>
    ) {

        /**
         * outboundTag must equal an OutboundBean tag, such as "proxy", for matched traffic to go
         * through that outbound.
         */
        data class RulesBean(
            var ip: ArrayList<String>? = null,
            var domain: ArrayList<String>? = null,
            var outboundTag: String = "",
            var port: String? = null,
            var network: String? = null,
            var inboundTag: ArrayList<String>? = null
        )
    }

    /**
     * A /15 pool holds 2^17 = 131072 addresses, which is more than the default poolSize of 65535,
     * so every fake address fits inside the range.
     */
    data class FakednsBean(
        var ipPool: String = "198.18.0.0/15",
        var poolSize: Int = 65535
    )
}
