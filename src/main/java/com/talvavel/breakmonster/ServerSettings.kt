package com.talvavel.breakmonster

/**
 * Server addresses the app names. The system property "breakmonster.server.<address>" points one
 * elsewhere (a stand-in on this machine); without it the named address is used.
 */
internal object ServerSettings {
    fun address(named: String): String = System.getProperty("breakmonster.server.$named") ?: named
}
