/*
 * Holds the outcome of a config step: a status flag and text content, which is empty by default.
 */
package com.belvetec.ang.dto

data class ConfigResult(var status: Boolean, var content: String = "")
