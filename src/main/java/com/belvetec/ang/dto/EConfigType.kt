/*
 * Lists the three protocol kinds that a server profile's configType can take.
 */
package com.belvetec.ang.dto

enum class EConfigType {
    VLESS,
    VMESS,
    HYSTERIA2
}
