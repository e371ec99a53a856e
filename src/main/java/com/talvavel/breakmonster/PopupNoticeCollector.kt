/*
 * Wraps a collector of popup notices so it can collect WifiMasterState values, forwarding only
 * each state's popupNotice.
 */
package com.talvavel.breakmonster

import kotlinx.coroutines.flow.FlowCollector

internal class PopupNoticeCollector(
    private val collector: FlowCollector<WifiCastPopupNotice?>
) : FlowCollector<WifiMasterState> {
    override suspend fun emit(value: WifiMasterState) {
        collector.emit(value.popupNotice)
    }
}
