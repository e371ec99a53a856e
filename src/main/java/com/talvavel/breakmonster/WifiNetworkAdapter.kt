/*
 * Defines the contract for a network receiver adapter: start playback of a URL with its MIME type
 * and title, poll status, and stop, each of which may throw I/O, TLS setup or JSON errors.
 */
package com.talvavel.breakmonster

import java.io.IOException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import org.json.JSONException

internal interface WifiNetworkAdapter {
    val protocol:String
    val device:WifiUpnp.Device
    /**
     * By default ownership is exact string equality, so "a" and "a/" differ; implementers can
     * override this.
     */
    fun owns(observed:String,sent:String):Boolean=observed==sent
    @Throws(IOException::class,KeyManagementException::class,NoSuchAlgorithmException::class,JSONException::class)
    fun start(url:String,mime:String,title:String)
    @Throws(IOException::class,KeyManagementException::class,NoSuchAlgorithmException::class,JSONException::class)
    fun status():NetworkPlayback?
    @Throws(IOException::class,KeyManagementException::class,NoSuchAlgorithmException::class,JSONException::class)
    fun stop()
}
