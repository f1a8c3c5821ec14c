package com.belvetec.ang.util

import com.google.gson.GsonBuilder

object JsonUtil {

    /** Indented JSON of the value, nulls left out; null for a null value. */
    fun toJsonPretty(src: Any?): String? {
        if (src == null) {
            return null
        }
        return GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(src)
    }
}
