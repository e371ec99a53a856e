package com.talvavel.breakmonster

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The repeat modes of TeraRepeatPolicy in the order a tap steps through them: off, the list, its last song, one song. */
private val repeatIcons = listOf("REPEAT", "REPEAT_ALL", "REPEAT_LAST", "REPEAT")
private val repeatLabels = listOf("REPEAT OFF", "REPEAT LIST", "REPEAT LAST SONG", "REPEAT ONE SONG")

/**
 * What plays ([shown]: the live snapshot, or the saved resume point while no session runs) with
 * pause/play and next while a session runs, and the play modes: random on/off and the repeat mode, which the
 * running session takes at once and the next start carries.
 */
@Composable
internal fun TalvavelNowPlayingBar(shown: BreakPlaybackService.Snapshot, model: BreakMonsterModel) {
    val repeatMode = when {
        model.repeatOne -> 3
        model.repeat -> if (model.repeatLast) 2 else 1
        else -> 0
    }
    Row(Modifier.fillMaxWidth().background(TeraChromeHeader).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(shown.currentName.orEmpty(), Modifier.weight(1f).testTag("now-playing"), color = TeraText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (shown.sessionActive) {
            IconButton({ if (shown.playing) BreakPlaybackService.pause() else BreakPlaybackService.resume() }) {
                TeraIcon(if (shown.playing) "PAUSE" else "PLAY", TeraText, AppLanguage.text(if (shown.playing) "PAUSE" else "PLAY"))
            }
            IconButton({ BreakPlaybackService.next() }, enabled = shown.canSkipNext) {
                TeraIcon("NEXT", if (shown.canSkipNext) TeraText else TeraRailOffText.copy(alpha = .38f), AppLanguage.text("NEXT"))
            }
        }
        IconButton({
            model.random = !model.random
            applyPlayModes(model)
        }) {
            TeraIcon(if (model.random) "SHUFFLE" else "SHUFFLE_OFF", if (model.random) TeraRailOnText else TeraRailOffText, AppLanguage.text(if (model.random) "RANDOM ON" else "RANDOM OFF"))
        }
        IconButton({
            val next = (repeatMode + 1) % repeatIcons.size
            model.repeat = next == 1 || next == 2
            model.repeatLast = next == 2
            model.repeatOne = next == 3
            applyPlayModes(model)
        }) {
            TeraIcon(repeatIcons[repeatMode], if (repeatMode == 0) TeraRailOffText else TeraRailOnText, AppLanguage.text(repeatLabels[repeatMode]))
        }
    }
}

private fun applyPlayModes(model: BreakMonsterModel) =
    BreakPlaybackService.setPlayModes(model.random, model.repeat, model.repeatOne, model.repeatLast)
