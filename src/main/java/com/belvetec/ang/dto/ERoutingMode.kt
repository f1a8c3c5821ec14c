package com.belvetec.ang.dto

/**
 * Routing modes; value is what the "pref_routing_mode" setting stores.
 */
enum class ERoutingMode(val value: String) {
    GLOBAL_PROXY("0"),
    BYPASS_LAN("1"),
    BYPASS_MAINLAND("2"),
    BYPASS_LAN_MAINLAND("3"),
    GLOBAL_DIRECT("4")
}
