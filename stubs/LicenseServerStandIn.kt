// Stands in for the licence server (https://license-service.example/v1) over HTTPS (StandInTls). It holds no keys
// and never answers paid: every device reads as free, a trial start is refused as an ended trial, checkout is
// refused, the portal and activation code find no purchase, and every activation code is refused. Each answer is
// made from the request (path, method, bearer token, trial header, plan, code) in the forms the app parses.
// By hand, from the project root after a build:
//   java -cp target/classes:<kotlin-stdlib.jar>:<json.jar> com.talvavel.breakmonster.stubs.LicenseServerStandInKt
package com.talvavel.breakmonster.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

class LicenseServerStandIn : AutoCloseable {
    private val server = StandInTls.server(::answer).apply { start() }
    /** The base address, in the form of https://license-service.example/v1. */
    val address: String get() = "https://127.0.0.1:${server.address.port}/v1"

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange): Unit = exchange.use {
        val path = exchange.requestURI.path.removePrefix("/v1/")
        val query = exchange.requestURI.query.orEmpty()
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            .let { runCatching { JSONObject(it) }.getOrNull() }
        val post = exchange.requestMethod == "POST"
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, reply) = when {
            token == null || !token.matches(Regex("[a-f0-9]{64}")) -> 401 to error("Missing device token")
            path == "license" && !post -> {
                val trialDevice = exchange.requestHeaders.getFirst("X-Tera-Trial-Device")
                when (query) {
                    "trial=read" -> 200 to free("Free")
                    // A trial needs the hashed device id; this server grants none, so the trial reads as ended.
                    "trial=start" -> if (trialDevice?.matches(Regex("[a-f0-9]{64}")) == true) 200 to free("7-day trial ended")
                        else 400 to error("Trial device id missing")
                    else -> 400 to error("Unknown trial mode")
                }
            }
            path == "checkout" && post -> if (body?.optString("plan") in setOf("monthly", "yearly", "lifetime"))
                403 to error("Checkout is not available") else 400 to error("Unknown plan")
            path == "portal" -> 404 to error("No verified TERAPHON purchase for this installation")
            path == "activation-code" -> 404 to error("No active paid TERAPHON license on this device")
            path in setOf("activate", "devices", "release") && post -> {
                val code = body?.optString("code").orEmpty().replace(Regex("[\\s-]"), "")
                if (code.matches(Regex("TP1[0-9A-HJKMNP-TV-Z]{26}"))) 403 to error("Activation code not valid")
                else 400 to error("Malformed activation code")
            }
            else -> 404 to error("Not found")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders["Content-Type"] = "application/json"
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun free(status: String) = JSONObject()
        .put("active", false).put("plan", "free").put("entitlementType", "free").put("validUntil", 0).put("status", status)

    private fun error(text: String) = JSONObject().put("error", text)
}

fun main() {
    val standIn = LicenseServerStandIn()
    println("licence-server stand-in: ${standIn.address} (keystore ${StandInTls.keyStoreFile})")
}
