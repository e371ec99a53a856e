/*
 * Renders the update popup for TeraUpdateManager, choosing the title, footer and body from the
 * manager's popup state. Each button hands control back to the manager through download,
 * cancelDownload, install, check or dismiss. This composable holds no state of its own and changes
 * nothing itself. It only reads the manager's fields and reports clicks.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
fun TeraUpdatePopup(manager: TeraUpdateManager) {
    // Returning before TeraPopup means no popup, title or notice is composed at all while the
    // state is NONE.
    if (manager.popup == TeraUpdatePopupState.NONE) return
    TeraPopup(
        title = when (manager.popup) {
            TeraUpdatePopupState.CHECKING -> "CHECKING FOR UPDATES"
            TeraUpdatePopupState.AVAILABLE -> "TERAPHON UPDATE"
            TeraUpdatePopupState.DOWNLOADING -> "DOWNLOADING UPDATE"
            TeraUpdatePopupState.READY -> "READY TO INSTALL"
            TeraUpdatePopupState.CURRENT -> "TERAPHON IS UP TO DATE"
            TeraUpdatePopupState.ERROR -> "UPDATE NOT AVAILABLE"
            TeraUpdatePopupState.INSTALLED_NOTES -> "WHAT'S NEW:"
            // The when is used as a value, so every state needs a branch; NONE cannot reach here
            // after the check above, and return would leave the composable.
            TeraUpdatePopupState.NONE -> return
        },
        onDismiss = manager::dismiss,
        footer = if (manager.popup == TeraUpdatePopupState.AVAILABLE) {
            {
                Column {
                    TeraPopupButton("DOWNLOAD UPDATE", onClick = manager::download)
                    TeraPopupButton("LATER", onClick = manager::dismiss)
                }
            }
        } else if (manager.popup == TeraUpdatePopupState.INSTALLED_NOTES) {
            { TeraPopupButton("CLOSE", onClick = manager::dismiss) }
        } else {
            // Only AVAILABLE and INSTALLED_NOTES get footer buttons; every other state passes null
            // and puts its buttons in the body instead.
            null
        }
    ) {
        // A non-blank notice is passed through AppLanguage.text and shown above whatever content
        // the current state adds.
        if (manager.notice.isNotBlank()) Text(AppLanguage.text(manager.notice))
        when (manager.popup) {
            TeraUpdatePopupState.CHECKING -> LinearProgressIndicator(Modifier.fillMaxWidth())
            TeraUpdatePopupState.AVAILABLE -> {
                Text(AppLanguage.text("TERAPHON.APK will be checked for a newer version, matching signature and SHA-256 before installation."))
                Text(manager.availableVersionLabel, fontWeight = FontWeight.Bold)
                Text(AppLanguage.text("WHAT'S NEW:"), fontWeight = FontWeight.Bold)
                // With no notes the body shows a fallback line, while the footer's DOWNLOAD UPDATE
                // button is still offered.
                if (manager.availableNotes.isEmpty()) {
                    Text(AppLanguage.text("Release notes unavailable. You can still download the update."))
                } else {
                    manager.availableNotes.forEach { release ->
                        Text("v${TeraReleaseHistory.label(release.code)}", fontWeight = FontWeight.Bold)
                        release.lines(AppLanguage.current).forEach { Text("• $it") }
                    }
                }
            }
            TeraUpdatePopupState.DOWNLOADING -> {
                // progress is treated as a whole percentage, so a value of 45 gives 45 / 100f =
                // 0.45 of the bar filled and the label below reads 45%.
                LinearProgressIndicator(progress = { manager.progress / 100f }, modifier = Modifier.fillMaxWidth())
                Text("${manager.progress}%")
                TeraPopupButton("CANCEL", onClick = manager::cancelDownload)
            }
            TeraUpdatePopupState.READY -> {
                // Unlike AVAILABLE, READY shows no fallback text when there are no notes; the
                // section is simply skipped.
                if (manager.availableNotes.isNotEmpty()) {
                    Text(AppLanguage.text("WHAT'S NEW:"), fontWeight = FontWeight.Bold)
                    manager.availableNotes.forEach { release ->
                        Text("v${TeraReleaseHistory.label(release.code)}", fontWeight = FontWeight.Bold)
                        release.lines(AppLanguage.current).forEach { Text("• $it") }
                    }
                }
                TeraPopupButton("START INSTALLATION", onClick = manager::install)
                TeraPopupButton("LATER", onClick = manager::dismiss)
            }
            TeraUpdatePopupState.ERROR -> {
                // The retry calls check with manual = true.
                TeraPopupButton("TRY AGAIN", onClick = { manager.check(manual = true) })
                TeraPopupButton("CLOSE", onClick = manager::dismiss)
            }
            TeraUpdatePopupState.CURRENT -> TeraPopupButton("CLOSE", onClick = manager::dismiss)
            TeraUpdatePopupState.INSTALLED_NOTES -> {
                Text(manager.installedVersionLabel, fontWeight = FontWeight.Bold)
                // installedNotes are listed the same way as available notes: one bold v-prefixed
                // label per release, followed by its lines for the current language as bullets.
                manager.installedNotes.forEach { release ->
                    Text("v${TeraReleaseHistory.label(release.code)}", fontWeight = FontWeight.Bold)
                    release.lines(AppLanguage.current).forEach { Text("• $it") }
                }
            }
            // NONE adds nothing; it is listed only so the when covers every state.
            TeraUpdatePopupState.NONE -> Unit
        }
    }
}
