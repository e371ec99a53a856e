// Stands in for the public certificates of the app's HTTPS servers: a self-signed key for 127.0.0.1 made with the
// JDK's keytool, served by the server stand-ins on this machine and trusted by a client that calls trustStandIns().
// The same key signs the APKs the update-server stand-in serves (apksigner).
package com.talvavel.breakmonster.stubs

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object StandInTls {
    private const val ALIAS = "stand-in"
    private val password = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    val keyStoreFile: File by lazy {
        val file = File.createTempFile("stand-in", ".p12").apply { delete(); deleteOnExit() }
        run(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", ALIAS,
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", password, "-keypass", password,
        )
        file
    }
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, password.toCharArray()) } }
    }
    val certificate: X509Certificate get() = keyStore.getCertificate(ALIAS) as X509Certificate

    /** An HTTPS server on a free loopback port; start() is left to the caller. */
    fun server(handler: HttpHandler): HttpsServer {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password.toCharArray())
        val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/", handler)
        }
    }

    /** Makes this JVM's HTTPS clients trust the stand-ins' certificate. */
    fun trustStandIns() {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(keyStore)
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
        )
    }

    /** Signs an APK in place with the stand-in key (APK signature schemes v1-v3, apksigner). */
    fun signApk(apk: File) = run(
        "apksigner", "sign", "--v2-signing-enabled", "true", "--v4-signing-enabled", "false", "--ks", keyStoreFile.path, "--ks-key-alias", ALIAS,
        "--ks-pass", "pass:$password", "--key-pass", "pass:$password", apk.path,
    )

    internal fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.first()} failed: $output" }
    }
}
