/*
 * Small parsing helpers: integer parsing with a fallback, IP-literal checks by regex, and reading
 * an asset file as text.
 */
package com.belvetec.ang.util

import android.content.Context

object Utils {

    private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
    private val IPV6 = Regex("^[0-9a-fA-F:.]*:[0-9a-fA-F:.]*$")

    /**
     * Trims before parsing, so " 10808 " gives 10808; null, blank or non-numeric text gives the
     * default.
     */
    fun parseInt(str: String?, default: Int): Int {
        return str?.trim()?.toIntOrNull() ?: default
    }

    /** An IPv4 or IPv6 literal, nothing else. */
    fun isPureIpAddress(value: String): Boolean {
        return IPV4.matches(value) || IPV6.matches(value)
    }

    /** An IP literal, optionally with a "/prefix" (e.g. 10.0.0.0/8). */
    fun isIpAddress(value: String): Boolean {
        // Only the text before the first '/' is tested, so what follows the slash does not change
        // the result.
        return isPureIpAddress(value.substringBefore('/'))
    }

    /**
     * Returns null on any exception, such as a missing asset; use closes the reader.
     */
    fun readTextFromAssets(context: Context, fileName: String): String? {
        return try {
            context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        }
    }
}
