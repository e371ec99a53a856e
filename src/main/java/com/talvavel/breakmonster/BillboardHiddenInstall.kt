package com.talvavel.breakmonster

import android.content.Context

/**
 * Проверяет и при необходимости ставит hidden-каталог; при ошибке пишет в BlackBox и возвращает false.
 */
internal class BillboardHiddenInstall(private val context: Context) {
    /**
     * runCatching turns any exception from ensureInstalled into a logged message and a false
     * result, so callers never see it thrown; success passes its own Boolean through.
     */
    fun install(): Boolean = runCatching { BillboardHiddenCatalog.ensureInstalled(context) }
        .onFailure { error -> BlackBox.log("BILLBOARD HIDDEN INSTALL: ${error.message}") }
        .getOrDefault(false)
}
