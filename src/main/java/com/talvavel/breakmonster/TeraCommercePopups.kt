/*
 * Draws the commerce dialog that matches the popup state held by a TeraCommerce object, or nothing
 * when no popup is set. The popup kind picks the title, the dialog size and a body made of text,
 * payment card marks and buttons. The buttons do nothing themselves: each one calls back into
 * TeraCommerce (choosePlan, beginCheckout, showActivation, refreshFromUi and others). TeraCommerce
 * then changes its popup or its pending flags, which recomposes this dialog. TeraLicenseSummary
 * turns the license fields into status lines and is shared by the STATUS and LIFETIME bodies.
 */
package com.talvavel.breakmonster

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TeraCommercePopups(commerce: TeraCommerce) {
    // A null popup returns before any dialog is composed, so closing a popup comes down to
    // TeraCommerce clearing this field.
    val popup = commerce.popup ?: return
    val heading = when (popup) {
        TeraCommercePopup.TRIAL -> "7 DAYS FREE"
        TeraCommercePopup.PLANS, TeraCommercePopup.CONFIRM_PLAN -> "TERAPHON PLANS"
        TeraCommercePopup.STATUS -> "TERAPHON \u00B7 LICENSE"
        TeraCommercePopup.ACTIVATION -> "ACTIVATION CODE"
        TeraCommercePopup.LIFETIME -> "LIFETIME LICENSE"
        // MESSAGE is the only kind with a dynamic title: the first part of the message pair, while
        // the second part becomes the body below.
        TeraCommercePopup.MESSAGE -> commerce.message.first
    }
    // ACTIVATION and MESSAGE use the STANDARD dialog size; all other kinds use SETTINGS.
    val dialogSize = when (popup) {
        TeraCommercePopup.TRIAL, TeraCommercePopup.PLANS,
        TeraCommercePopup.CONFIRM_PLAN, TeraCommercePopup.STATUS,
        TeraCommercePopup.LIFETIME -> TeraPopupSize.SETTINGS
        TeraCommercePopup.ACTIVATION, TeraCommercePopup.MESSAGE -> TeraPopupSize.STANDARD
    }
    // Keyed on the popup so each popup kind gets its own composition group.
    key(popup) { TeraPopup(
        title = heading,
        onDismiss = commerce::dismiss,
        size = dialogSize
    ) {
        when (popup) {
            TeraCommercePopup.TRIAL -> {
                // The day count replaces %s before AppLanguage.text receives the string, so with 5
                // trial days the lookup gets "Remaining: 5 days".
                Text(AppLanguage.text(
                    "Your free trial is active. Remaining: %s days. You can continue for free or choose a TERAPHON plan."
                        .replace("%s", commerce.trialDays().toString())))
                TeraPlanCardMarks()
                TeraPopupActions(*arrayOf(
                    TeraPopupAction("BUY / PLANS", commerce::choosePlan),
                    TeraPopupAction("CONTINUE FREE", commerce::dismiss)
                ))
            }
            TeraCommercePopup.PLANS -> {
                Text(AppLanguage.text(
                    "Seven days free, no card required. Then choose a monthly plan for \u20AC3.50, yearly for \u20AC30 or lifetime for \u20AC60. One license supports up to three Android devices."
                ))
                TeraPlanCardMarks()
                // Adds one purchase button for each entry in teraPlanLabels; the entry's plan key
                // is captured in that button's lambda.
                teraPlanLabels.forEach { (plan, label) ->
                    TeraPopupButton(label, { commerce.confirmWebsitePurchase(plan) })
                }
                TeraPopupButton("ACTIVATE CODE", commerce::showActivation)
            }
            TeraCommercePopup.CONFIRM_PLAN -> {
                // getValue throws NoSuchElementException if selectedPlan is not a key of
                // teraPlanLabels, so a plan must be selected before this popup is shown.
                Text(AppLanguage.text(teraPlanLabels.getValue(commerce.selectedPlan)))
                TeraPlanCardMarks()
                // Both buttons are disabled while actionPending is true, which stops a second
                // checkout from starting while one is running.
                TeraPopupButton(
                    "BUY TERAPHON",
                    commerce::beginCheckout,
                    enabled = !commerce.actionPending
                )
                TeraPopupButton(
                    "PLANS",
                    commerce::choosePlan,
                    enabled = !commerce.actionPending
                )
            }
            TeraCommercePopup.STATUS -> {
                val status = commerce.plan
                // Keyed on commerce.plan, so device usage loads when the STATUS body first appears
                // and again whenever the plan value changes while it stays open.
                LaunchedEffect(status) {
                    commerce.loadDeviceUsage()
                }
                TeraLicenseSummary(commerce)
                // A trial can only be started from here when there is no active license and no
                // expired one; an expired state shows a red notice and no button.
                if (!commerce.active) {
                    if (commerce.expired) {
                        Text("TRIAL EXPIRED", color = Color(0xFFFF8888))
                    } else {
                        TeraPopupButton(
                            "START 7-DAY FREE TRIAL",
                            commerce::startTrial,
                            enabled = !commerce.refreshing
                        )
                    }
                }
                TeraPlanCardMarks()
                // The three purchase and management actions follow actionPending, while REFRESH
                // STATUS follows refreshing alone, so a refresh can still be requested during a
                // pending purchase action.
                TeraPopupActions(
                    *arrayOf(
                        TeraPopupAction(
                            "BUY / PLANS",
                            commerce::choosePlan,
                            enabled = !commerce.actionPending
                        ),
                        TeraPopupAction(
                            "ACTIVATE CODE",
                            commerce::showActivation,
                            enabled = !commerce.actionPending
                        ),
                        TeraPopupAction(
                            "MANAGE SUBSCRIPTION",
                            commerce::manage,
                            enabled = !commerce.actionPending
                        ),
                        TeraPopupAction(
                            "REFRESH STATUS",
                            commerce::refreshFromUi,
                            enabled = !commerce.refreshing
                        )
                    )
                )
            }
            TeraCommercePopup.ACTIVATION -> {
                TeraLicenseDevicesDialog(commerce)
            }
            TeraCommercePopup.LIFETIME -> {
                Text(AppLanguage.text("Your lifetime TERAPHON license is active on this device."))
                TeraLicenseSummary(commerce)
                TeraPlanCardMarks()
                TeraPopupButton("MY DEVICES", commerce::showActivation)
            }
            TeraCommercePopup.MESSAGE -> {
                // The untranslated body is kept for the checks below, which compare it to exact
                // English texts; any other body shows only the text.
                Text(AppLanguage.text(commerce.message.second))
                val body = commerce.message.second
                // The no-purchase text and the connection-problem text both offer the plan and
                // activation buttons.
                if (body ==
                    "There is no confirmed purchase on this device yet. You can choose a plan or enter an activation code." ||
                    body ==
                    "TERAPHON cannot check the license status right now. Check your internet connection and try again."
                ) {
                    TeraPopupButton("BUY / PLANS", commerce::choosePlan)
                    TeraPopupButton("ACTIVATE CODE", commerce::showActivation)
                }
                // Only the connection-problem text also adds a refresh button.
                if (body ==
                    "TERAPHON cannot check the license status right now. Check your internet connection and try again."
                ) {
                    TeraPopupButton(
                        "REFRESH STATUS",
                        {
                            // showStatus is called before refreshFromUi, in that order, in the
                            // same click.
                            commerce.showStatus()
                            commerce.refreshFromUi()
                        },
                        enabled = !commerce.refreshing
                    )
                }
            }
        }
        // Placed after the when, so the progress bar appears under every popup kind whenever an
        // action or a refresh is pending.
        if (commerce.actionPending || commerce.refreshing) {
            // Progress is announced politely to accessibility services.
            Box(Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
    } }
}

@Composable
internal fun TeraLicenseSummary(commerce: TeraCommerce) {
    // A development entitlement is checked first, so it takes precedence over the active, canceled
    // and expired flags.
    val development = commerce.entitlementType == "development"
    val state = when {
        development -> "Development preview"
        // Active and canceled must be tested before plain active, or a canceled subscription would
        // read as "Active".
        commerce.active && commerce.canceled ->
            "Canceled. Access continues until the paid period ends."
        commerce.active -> "Active"
        commerce.expired -> "Expired"
        else -> "Free"
    }
    // The state is translated first and then put into the template, and the filled string is
    // passed to AppLanguage.text again.
    Text(AppLanguage.text("License status: %s".replace("%s", AppLanguage.text(state))))
    // Plan codes not in this list give null, and the Plan line is then omitted.
    val planName = when (commerce.plan) {
        "trial" -> "7-day trial"
        "monthly" -> "Monthly"
        "yearly" -> "Yearly"
        "lifetime" -> "Lifetime"
        "free" -> "Free"
        else -> null
    }
    planName?.let {
        Text(AppLanguage.text("Plan: %s".replace("%s", AppLanguage.text(it))))
    }
    // The remaining-days line requires both an active license and a trial entitlement.
    if (commerce.active && commerce.entitlementType == "trial") {
        Text(
            AppLanguage.text("Trial days remaining: %s"
                .replace("%s", commerce.trialDays().toString()))
        )
    }
    // replaceFirst fills the two placeholders in order, so used 2 and limit 3 gives "Active
    // devices: 2 of 3"; nothing is shown until deviceUsage is loaded.
    commerce.deviceUsage?.let { usage ->
        Text(
            AppLanguage.text("Active devices: %s of %s"
                .replaceFirst("%s", usage.used.toString())
                .replaceFirst("%s", usage.limit.toString()))
        )
    }
    if (commerce.connectionProblem) {
        Text(AppLanguage.text(
            "TERAPHON cannot check the license status right now. Check your internet connection and try again."
        ))
    }
}

@Composable
private fun TeraPlanCardMarks() {
    // The marks sit in a centered row with an 8 dp gap between them.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top
    ) {
        // Card logos are drawn from text and shapes, not images.
        PaymentCardMark("Visa") { Text("VISA", fontWeight = FontWeight.Black, color = Color(0xFF1434CB)) }
        PaymentCardMark("Mastercard") {
            // The Spacer reserves a 28 by 18 dp area for drawBehind to paint in, and clipToBounds
            // keeps the 10 sp circles from drawing past it.
            Spacer(
                Modifier
                    .size(width = 28.dp, height = 18.dp)
                    .clipToBounds()
                    .drawBehind {
                        // With no center given, the first circle sits in the middle of the area;
                        // the second is centered 18 sp from the left on the top edge.
                        drawCircle(Color(0xFFEB001B), radius = 10.sp.toPx())
                        drawCircle(
                            Color(0xFFF79E1B),
                            radius = 10.sp.toPx(),
                            center = Offset(18.sp.toPx(), 0f)
                        )
                    }
            )
        }
    }
}

@Composable
private fun PaymentCardMark(label: String, content: @Composable () -> Unit) {
    Surface(
        Modifier.clearAndSetSemantics {
            contentDescription = label
            role = Role.Image
        },
        shape = RoundedCornerShape(4.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFE4E9E7))
    ) {
        // The minimum size keeps both marks at least 54 by 29 dp, so they look about the same size
        // even though their contents differ.
        Box(
            Modifier
                .defaultMinSize(
                    minWidth = 54.dp,
                    minHeight = 29.dp
                )
                .padding(horizontal = 6.dp, vertical = 3.dp),
            contentAlignment = Alignment.Center
        ) { content() }
    }
}
