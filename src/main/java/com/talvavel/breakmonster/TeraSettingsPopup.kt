/*
 * Shows a settings dialog that is either a language picker or a panel with license, help and about
 * sections, switched by a saved flag. When a license object is passed, the panel loads its device
 * usage, shows its summary and actions, and adds a plans footer button; with null, those parts are
 * left out. The help, contact and system-settings buttons all launch intents through a local
 * helper that records whether the launch failed, and the panel shows that result at its bottom.
 */
package com.talvavel.breakmonster

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext

@Composable
fun TeraSettingsPopup(
    license: TeraCommerce?,
    onDismiss: () -> Unit,
    onUpdates: () -> Unit
) {
    val context = LocalContext.current
    // Saved across configuration changes, so an open picker stays open after rotation.
    var languageOpen by rememberSaveable { mutableStateOf(false) }
    // Not saved, so the error message clears on recreation; otherwise it changes only when a later
    // launch succeeds or fails.
    var helpFailed by remember { mutableStateOf(false) }

    // Starts the intent and remembers whether it could not be handled.
    fun openLink(action: String, data: String) {
        // Any throw from startActivity, such as no app handling the intent, is caught here and
        // turned into the flag instead of crashing.
        runCatching {
            context.startActivity(Intent(action, Uri.parse(data)))
            helpFailed = false
        }.onFailure {
            helpFailed = true
        }
    }

    // The early return swaps the whole license dialog for the picker; closing the picker or
    // choosing a language returns to the panel rather than calling onDismiss.
    if (languageOpen) {
        TeraPopup("LANGUAGE", { languageOpen = false }, TeraPopupSize.SETTINGS) {
            AppLanguage.choices().forEach { (code, label) ->
                TeraPopupButton(if (code == AppLanguage.selectedChoice()) "✓ $label" else label, {
                    AppLanguage.select(context, code)
                    languageOpen = false
                })
            }
        }
        return
    }

    // Null without a license, so the dialog then gets no footer.
    val footer: (@Composable () -> Unit)? = license?.let {
        {
            TeraPopupButton("BUY / PLANS", license::choosePlan)
        }
    }

    TeraPopup("LICENSE", onDismiss, TeraPopupSize.SETTINGS, footer = footer) {
        license?.let {
            // Keyed on the plan, so usage reloads when the plan changes, not on every
            // recomposition.
            LaunchedEffect(it.plan) {
                it.loadDeviceUsage()
            }
            TeraLicenseSummary(it)
            // Refresh is disabled while a refresh runs, and manage is disabled while an action is
            // pending.
            TeraPopupActions(
                TeraPopupAction("ACTIVATE CODE", it::showActivation),
                TeraPopupAction("REFRESH STATUS", it::refreshFromUi, enabled = !it.refreshing),
                TeraPopupAction("MANAGE SUBSCRIPTION", it::manage, enabled = !it.actionPending)
            )
            if (it.refreshing) {
                Text(AppLanguage.text("WAIT..."))
            }
        }

        TeraPopupSection("HELP")
        TeraPopupActions(
            TeraPopupAction("HELP", {
                openLink(Intent.ACTION_VIEW, "https://studio.example/docs/help/")
            }, subtitle = "TERABOOKS"),
            TeraPopupAction("CONTACT", {
                openLink(Intent.ACTION_SENDTO, "mailto:support@studio.example")
            }),
            TeraPopupAction("studio.example", {
                openLink(Intent.ACTION_VIEW, "https://studio.example/")
            })
        )

        TeraPopupSection("ABOUT")
        Text(
            AppLanguage.text(
                "Version: %s".replace(
                    "%s",
                    "0.2.249"
                )
            )
        )
        TeraPopupActions(
            TeraPopupAction("CHECK FOR UPDATES", onUpdates),
            TeraPopupAction("LANGUAGE", { languageOpen = true }),
            TeraPopupAction("ANDROID", {
                openLink(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${context.packageName}")
            })
        )

        if (helpFailed) {
            Text(AppLanguage.text("This link could not be opened on this device."))
        }
    }
}
