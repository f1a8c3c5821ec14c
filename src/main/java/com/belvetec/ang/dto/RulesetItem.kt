package com.belvetec.ang.dto

/**
 * One user routing rule set, as stored (JSON) in the "pref_routing_ruleset" setting.
 */
data class RulesetItem(
    var enabled: Boolean = true,
    var outboundTag: String = "",
    var domain: List<String>? = null
)
