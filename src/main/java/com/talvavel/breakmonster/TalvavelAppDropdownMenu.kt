package com.talvavel.breakmonster

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class TalvavelAppDropdownMenu(
    private val phoneMenuIconsOnly: Boolean,
    private val proActive: Boolean,
    private val commerce: TeraCommerce,
    private val page: MutableState<String?>,
    private val crossfader: MutableFloatState,
    private val autoMix: MutableState<Boolean>,
    private val crossfadeSeconds: MutableIntState,
    private val context: Context,
    private val showSettingsMenu: MutableState<Boolean>,
    private val openAudiophiles: MutableState<Boolean>,
    private val wifiAudioOpen: MutableState<Boolean>,
    private val showProMenu: MutableState<Boolean>,
    private val backupBusy: MutableState<Boolean>,
    private val importBusy: MutableState<Boolean>,
    private val backupSelection: MutableState<Set<Int>?>,
    private val backupStartImport: MutableState<Boolean>,
    private val backupOpen: MutableState<Boolean>,
    private val playlistMergeSources: MutableState<List<Int>>,
    private val popup: MutableState<String?>,
    private val manualFaderDragging: MutableState<Boolean>,
    private val manualFaderAwaitingRelease: MutableState<Boolean>,
    private val pitchSemitones: MutableIntState,
    private val selectedFx: MutableIntState,
    private val selectedLoop: MutableState<Double?>,
    private val fxStatus: MutableState<String?>,
    private val autoMixBeforeFx: MutableState<Boolean?>,
    private val notice: MutableState<String?>,
) {
    @Composable
    fun DropdownContent(scope: ColumnScope) {
        // Icons-only rows have no text, so the glyph is drawn larger (30dp vs 24dp).
        val iconSize = if (phoneMenuIconsOnly) 30.dp else 24.dp
        menuGlyph(
            phoneMenuIconsOnly,
            showProMenu,
            "Cast",
            "CAST",
            {
                talvavelAppPremium(
                    proActive,
                    commerce,
                    "CAST",
                ) {
                    // Audiophiles is closed before Wi-Fi audio is opened so the two are never both
                    // set by this entry.
                    openAudiophiles.value = false
                    wifiAudioOpen.value = true
                }
            }
        ) { CastIcon(iconSize) }
        menuGlyph(
            phoneMenuIconsOnly,
            showProMenu,
            "Backup and restore",
            "BACKUP / RESTORE",
            {
                // Never (re)open the sheet while a backup or restore is running.
                if (!importBusy.value && !backupBusy.value) {
                    // Clear the previous selection and import flag so the sheet opens in its
                    // default mode, not the state left from its last use.
                    backupSelection.value = null
                    backupStartImport.value = false
                    backupOpen.value = true
                }
            }
        ) { BackupIcon(iconSize) }
        menuGlyph(
            phoneMenuIconsOnly,
            showProMenu,
            "Books",
            "BOOKS",
            {
                page.value = "TERABOOKS"
                talvavelAppChangePopup(
                    playlistMergeSources,
                    popup,
                    manualFaderDragging,
                    manualFaderAwaitingRelease,
                    crossfader,
                    autoMix,
                    crossfadeSeconds,
                    pitchSemitones,
                    selectedFx,
                    selectedLoop,
                    fxStatus,
                    autoMixBeforeFx,
                    null
                )
            }
        ) { BooksIcon(iconSize) }
        menuGlyph(
            phoneMenuIconsOnly,
            showProMenu,
            "Webtoon",
            "TERATOONS",
            {
                // startActivity throws if nothing can handle the view intent; the failure becomes
                // a notice instead of a crash.
                runCatching {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://comics.example/series/list?title_no=0000000")
                        )
                    )
                }.onFailure {
                    notice.value = "Could not open TERATOONS"
                }
            }
        ) { WebtoonIcon(iconSize) }
        menuGlyph(
            phoneMenuIconsOnly,
            showProMenu,
            "YouTube",
            "YOUTUBE",
            {
                // Same guard as the Books-adjacent entry: any throw from startActivity is turned
                // into a notice.
                runCatching {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://videos.example/playlist?list=PLAYLIST_ID")
                        )
                    )
                }.onFailure {
                    notice.value = "Could not open YT CHANNEL"
                }
            }
        ) { YouTubeIcon(iconSize) }
        // Settings passes a null label, so it never shows text; its description is localized here,
        // while the other entries pass their descriptions untranslated.
        val settingsLabel = AppLanguage.text("SETTINGS")
        menuGlyph(
            phoneMenuIconsOnly,
            showProMenu,
            settingsLabel,
            null,
            { showSettingsMenu.value = true }) {
            SettingsIcon(
                iconSize
            )
        }
    }

    @Composable
    private fun CastIcon(size: Dp) = TeraphonCastIcon(TeraText, Modifier.size(size))

    @Composable
    private fun BackupIcon(size: Dp) = menuImage(size, R.drawable.menu_backup_arrows)

    @Composable
    private fun BooksIcon(size: Dp) = menuImage(size, R.drawable.tera_menu_book)

    @Composable
    private fun WebtoonIcon(size: Dp) = menuImage(size, R.drawable.menu_webtoon)

    @Composable
    private fun YouTubeIcon(size: Dp) = menuImage(size, R.drawable.menu_youtube)

    @Composable
    private fun SettingsIcon(size: Dp) = TeraIcon("SETTINGS", TeraText, null, size)

    @Composable
    private fun menuImage(size: Dp, resId: Int, scale: Float = 1f, tint: Color? = null) {
        Image(
            painter = painterResource(resId),
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .graphicsLayer { scaleX = scale; scaleY = scale },
            contentScale = ContentScale.Fit,
            colorFilter = tint?.let { ColorFilter.tint(it) },
        )
    }

    @Composable
    private fun menuGlyph(
        iconsOnly: Boolean,
        menuState: MutableState<Boolean>,
        description: String,
        label: String?,
        onClick: () -> Unit,
        content: @Composable () -> Unit
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable { menuState.value = false; onClick() }
                .semantics(mergeDescendants = false) { contentDescription = description }
                .padding(
                    horizontal = if (iconsOnly) 2.dp else 10.dp,
                    vertical = 6.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = if (iconsOnly) Arrangement.Center else Arrangement.Start
        ) {
            Box(
                Modifier.size(if (iconsOnly) 52.dp else 40.dp, 36.dp),
                contentAlignment = Alignment.Center
            ) { content() }
            // Text appears only in full mode and only with a label; the label is a key run through
            // AppLanguage.text.
            if (!iconsOnly && label != null) {
                Spacer(Modifier.width(7.dp))
                Text(
                    AppLanguage.text(label),
                    color = TeraText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
