package com.talvavel.breakmonster

import android.content.Context

/** Renvoie false si la vérification du catalogue échoue. */
internal suspend fun checkBillboardInstalled(context: Context): Boolean =
    runCatching { BillboardHiddenCatalog.isInstalled(context) }
        .getOrDefault(false)
