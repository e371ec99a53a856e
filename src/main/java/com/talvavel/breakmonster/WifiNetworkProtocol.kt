/*
 * Lists four receiver protocol families as enum constants.
 */
package com.talvavel.breakmonster

enum class WifiNetworkProtocol{LINKPLAY,BLUOS,HEOS,SONOS}
