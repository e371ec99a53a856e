/*
 * Holds one immutable snapshot of the Wi-Fi output state, with defaults that describe an inactive
 * session: local playback, no receiver, zero counters, unknown volume and mute, and no cast
 * target.
 */
package com.talvavel.breakmonster

/**
 * As a data class, copy() can derive a changed snapshot, and equals compares every property listed
 * here.
 */
internal data class WifiMasterState(
    val active:Boolean=false,
    val receiver: WifiUpnp.Device?=null,
    val status:String="Disconnected · local playback",
    val format:String="",
    val bytes:Long=0,
    val peak:Int=0,
    val clients:Int=0,
    val volume:Int?=null,
    val muted:Boolean?=null,
    val paused:Boolean=false,
    val streamUrl:String="",
    val protocol:String="DLNA",
    val receiverName:String="",
    val canPause:Boolean=false,
    val canVolume:Boolean=false,
    val canMute:Boolean=false,
    val transportDetails:String="",
    val popupNotice: WifiCastPopupNotice?=null,
    val nativeMaster:Boolean=false,
    val nativeOutputs: Map<String, WifiNativeOutputs.Target> =emptyMap(),
    val castTarget: WifiCastRoute?=null,
    val recovering:Boolean=false,
    val cambridgePreset: WifiCambridgePresets.Result?=null,
    val networkPlaying:Boolean=false
)
