/*
 * Phases whose names sync sends to the receiver, such as "1 CALL_START".
 */
package com.talvavel.breakmonster

enum class TeraReceiverPhase {
    CALL_START,
    CALL_END,
    STREAM_READY
}
