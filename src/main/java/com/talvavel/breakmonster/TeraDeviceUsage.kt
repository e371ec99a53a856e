/*
 * Parses a JSON reply into a used and limit device count, giving null unless the limit is positive
 * and usage lies within it.
 */
package com.talvavel.breakmonster

import org.json.JSONObject

data class TeraDeviceUsage(val used: Int, val limit: Int) {
    companion object {
        fun from(reply: JSONObject): TeraDeviceUsage? {
            val used = reply.optInt("used", -1)
            val limit = reply.optInt("deviceLimit", -1)
            return if (limit > 0 && used in 0..limit) TeraDeviceUsage(used, limit) else null
        }
    }
}
