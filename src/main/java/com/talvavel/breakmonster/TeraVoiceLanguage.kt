/*
 * Wraps the ML Kit language identifier to turn text into a Locale and a status string. identify is
 * asynchronous: the callback runs from the task's success or failure listener. The locale is null
 * whenever the result is undetermined or the model fails. close releases the client, so identify
 * must not be used afterwards.
 */
package com.talvavel.breakmonster

import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import java.util.Locale

class TeraVoiceLanguage {

    private val detector: LanguageIdentifier = LanguageIdentification.getClient()

    fun identify(
        text: String,
        result: (Locale?, String) -> Unit
    ) {

        detector.identifyLanguage(text)
            .addOnSuccessListener {

                // ML Kit returns "und" when it cannot decide.
                if (
                    it.isNullOrBlank() ||
                    it == "und"
                ) {

                    result(
                        null,
                        "LANGUAGE UNCERTAIN"
                    )

                } else {

                    val locale =
                        Locale.forLanguageTag(it)

                    // A tag that parses to no language is treated as uncertain too.
                    if (
                        locale.language.isNullOrBlank() ||
                        locale.language == "und"
                    ) {

                        result(
                            null,
                            "LANGUAGE UNCERTAIN"
                        )

                    } else {

                        result(
                            locale,
                            "DETECTED ${locale.displayLanguage.uppercase()}"
                        )
                    }
                }
            }
            .addOnFailureListener {

                result(
                    null,
                    "LANGUAGE MODEL UNAVAILABLE"
                )
            }
    }

    fun close() {
        detector.close()
    }
}
