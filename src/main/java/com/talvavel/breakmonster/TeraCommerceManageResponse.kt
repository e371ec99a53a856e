/*
 * Posts an empty JSON body to the portal endpoint, returning its reply.
 */
package com.talvavel.breakmonster

import org.json.JSONObject

internal suspend fun TeraCommerce.managePortalResponse(): JSONObject =
    send("portal", JSONObject())
