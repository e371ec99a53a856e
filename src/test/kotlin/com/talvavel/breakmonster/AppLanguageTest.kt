/*
 * Robolectric tests for AppLanguage: choosing a language changes what text returns for plain
 * labels, for labels with numbers and for HTTP status suffixes; an unknown code keeps the previous
 * choice, which initialize reads back; and "auto" follows the device locale.
 */
package com.talvavel.breakmonster

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLanguageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun selectedLanguageTranslatesLabelsTemplatesAndHttpSuffixes() {
        AppLanguage.initialize(context)
        assertEquals("CANCEL", AppLanguage.text("CANCEL"))
        AppLanguage.select(context, "de")
        assertEquals("ABBRECHEN", AppLanguage.text("CANCEL"))
        // The numbers in the English text are carried into the German sentence.
        assertEquals("Aktive Geräte: 2 von 3", AppLanguage.text("Active devices: 2 of 3"))
        assertEquals("NETZWERKFEHLER (HTTP 500)", AppLanguage.text("NETWORK ERROR (HTTP 500)"))
        // Unknown codes are ignored; the choice survives a new start.
        AppLanguage.select(context, "xx")
        // Calling initialize again reads the stored choice back, as a new start would.
        AppLanguage.initialize(context)
        assertEquals("de", AppLanguage.current)
    }

    @Test
    fun automaticFollowsTheDeviceLocale() {
        RuntimeEnvironment.setQualifiers("fr")
        AppLanguage.initialize(context)
        AppLanguage.select(context, "auto")
        assertEquals("fr", AppLanguage.current)
        assertEquals("ANNULER", AppLanguage.text("CANCEL"))
        // The qualifiers change the device locale without a new initialize; select with "auto"
        // reads it again.
        RuntimeEnvironment.setQualifiers("sr")
        AppLanguage.select(context, "auto")
        // A Serbian device locale resolves to the "cnr" code.
        assertEquals("cnr", AppLanguage.current)
    }
}
