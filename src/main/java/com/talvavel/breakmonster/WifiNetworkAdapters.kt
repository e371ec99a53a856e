/*
 * Provides LAN-only HTTP helpers: localIpv4 accepts only dotted-quad strings naming private or
 * link-local IPv4 addresses, and get performs a bounded GET against such an address through the
 * given LAN network, optionally applying TLS settings.
 */
package com.talvavel.breakmonster

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection

@Throws(UnknownHostException::class)
internal fun localIpv4(value:String):Inet4Address{
    require(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}").matches(value)&&value.split('.').all{it.toInt() in 0..255})
    val address=InetAddress.getByName(value) as Inet4Address
    require(address.isSiteLocalAddress||address.isLinkLocalAddress)
    return address
}
private fun networkEncode(value:String)=URLEncoder.encode(value,"UTF-8").replace("+","%20")
internal fun get(lan:WifiLanNetwork.Lan,address:InetAddress,scheme:String,port:Int,path:String,tls:WifiLinkPlayTls?=null):String{
    // The address must also lie inside lan, so requests cannot leave that network.
    require(address is Inet4Address&&(address.isSiteLocalAddress||address.isLinkLocalAddress)&&lan.contains(address))
    val connection=lan.network.openConnection(URL(scheme,address.hostAddress,port,path)) as HttpURLConnection
    // Redirects are disabled and each connect and read waits at most 2.2 seconds.
    connection.instanceFollowRedirects=false; connection.useCaches=false; connection.connectTimeout=2200; connection.readTimeout=2200
    try {
        if(tls!=null) tls.configure(connection as HttpsURLConnection)
        check(connection.responseCode in 200..299){"Receiver HTTP ${connection.responseCode}"}
        // Reads 4096-byte chunks and throws before the body would pass 131072 bytes.
        return connection.inputStream.use{input->ByteArrayOutputStream().also{out->val buffer=ByteArray(4096);while(true){val size=input.read(buffer);if(size<0)break;check(out.size()+size<=131072){"Receiver response too large"};out.write(buffer,0,size)}}.toString("UTF-8")}
    } finally { connection.disconnect() }
}
