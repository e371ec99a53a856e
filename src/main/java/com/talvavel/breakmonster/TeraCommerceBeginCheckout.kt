/*
 * Posts the chosen plan to the checkout endpoint, returning its JSON reply.
 */
package com.talvavel.breakmonster

import org.json.JSONObject

internal suspend fun TeraCommerce.beginCheckoutResult(requested: String): JSONObject =
    send("checkout", JSONObject().put("plan", requested))
