package com.belvetec.ang.handler

import app.prefs.impl.MmkvSettingsStore
import com.belvetec.ang.dto.RulesetItem
import com.fenrivel.hulovpn.SwanApplication
import com.google.gson.Gson

/**
 * The v2ray settings ("pref_*" keys), kept in the app's settings store.
 */
object MmkvManager {

    private val settings by lazy { MmkvSettingsStore(SwanApplication.getAppContext()) }

    fun decodeSettingsBool(key: String): Boolean {
        return decodeSettingsBool(key, false)
    }

    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean {
        return settings.getBoolean(key, defaultValue)
    }

    fun decodeSettingsString(key: String): String? {
        return settings.getString(key)
    }

    /** The user's routing rule sets, stored as a JSON array under "pref_routing_ruleset". */
    fun decodeRoutingRulesets(): List<RulesetItem>? {
        val json = decodeSettingsString("pref_routing_ruleset")
        if (json.isNullOrEmpty()) {
            return null
        }
        return Gson().fromJson(json, Array<RulesetItem>::class.java)?.toList()
    }
}
