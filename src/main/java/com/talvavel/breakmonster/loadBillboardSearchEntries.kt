/*
 * Suspending pass-through that loads Billboard search entries from BillboardHiddenCatalog.
 */
package com.talvavel.breakmonster

import android.content.Context

internal suspend fun loadBillboardSearchEntries(context: Context): List<BillboardHiddenCatalog.SearchEntry> {
    return BillboardHiddenCatalog.searchEntries(context)
}
