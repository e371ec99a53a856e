/*
 * Runs a short audio test against the Cast receiver that WifiCastController already holds. It
 * serves a tone from a local sender and turns receiver state into a StateFlow. start launches one
 * IO coroutine that picks a sender by mode: 2 is live HLS, 4 is a prebuilt HLS file, 3 is the
 * bundled m4a, and any other value is the default WifiProbeWav. The coroutine loads the sender's
 * URL, then polls snapshots through update. sawPlaying and maxPosition build up across one run and
 * are reset by start. The finally block closes whichever sender was created and releases the Cast
 * session by URL.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.os.SystemClock
import java.net.InetAddress
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Test-tone sender for a connected Cast receiver; it does not run while the Wi-Fi master is active.
class WifiCastProbe(context: Context): AutoCloseable{
    private val app=context.applicationContext
    /**
     * SupervisorJob keeps one failed run from cancelling the scope, so later start calls can still
     * launch.
     */
    private val scope=CoroutineScope(SupervisorJob()+Dispatchers.Main)
    private var job:Job?=null
    private var sawPlaying=false
    private var maxPosition=0L
    private val mutable=MutableStateFlow(WifiProbeState())
    internal val state:StateFlow<WifiProbeState> =mutable.asStateFlow()
    fun start(mode:Int,address:String?){
        // A second call is ignored while a run is active or while the Wi-Fi master reports active,
        // so test audio never overlaps master output.
        if(job?.isActive==true||WifiMasterService.state.value.active)return
        sawPlaying=false
        maxPosition=0L
        mutable.value=WifiProbeState(true,"Preparing test tone · NOT MASTER")
        job=scope.launch(Dispatchers.IO){
            var wav:WifiProbeWav?=null
            var hls:WifiHlsHub?=null
            var url:String?=null
            try{
                check(WifiCastController.state.value.connected){"Connect a Cast receiver first"}
                val host=InetAddress.getByName(address?:throw IllegalStateException("No Cast LAN address"))
                val localAddress=WifiLanNetwork.choose(app,host)?.address?:throw IllegalStateException("No receiver LAN")
                if(mode==2||mode==4){
                    val raw=app.assets.open("wifi_probe/tone_48k.aac").use{it.readBytes()}
                    val frames=packets(raw)
                    if(mode==4){
                        val hub=WifiHlsHub(localAddress,host,48_000,true)
                        hls=hub
                        // 282 frames of 1024 samples at 48 kHz is about 6.0 s of audio. Timestamps
                        // are in microseconds; for example, frame 47 gets 47·1024·1,000,000/48,000
                        // = 1,002,666 µs.
                        repeat(282){i->
                            hub.frame(frames[i%frames.size],((i*1024L)*1_000_000L/48_000))
                        }
                        if(!hub.ready())throw IllegalStateException("Reference HLS file is incomplete")
                        url=hub.url()
                        WifiCastController.loadProbe(hub.url(),false)
                        // 40 polls 500 ms apart watch the receiver for about 20 s.
                        repeat(40){
                            delay(500)
                            WifiCastController.snapshot()
                            update(mode,hub.mediaBytesSent.get(),hub.segmentRequests.get(),hub.initRequests.get())
                        }
                    }else{
                        val hub=WifiHlsHub(localAddress,host,48_000)
                        hls=hub
                        var castLoaded=false
                        val started=SystemClock.elapsedRealtimeNanos()
                        // 2812 frames come to about 60 s (2812·1024/48,000 ≈ 59.99 s), reusing the
                        // fixture frames in a cycle through i%frames.size.
                        repeat(2812){i->
                            ensureActive()
                            // Pace frames in real time: wait until this frame's nanosecond offset is reached.
                            val offset=((i*1024L)*1_000_000_000L/48_000)
                            // The offset is in nanoseconds and the wait is in milliseconds. When
                            // the loop falls behind, the wait is zero or negative, so the frame is
                            // sent at once to catch up.
                            val wait=(offset+started-SystemClock.elapsedRealtimeNanos())/1_000_000
                            if(wait>0)delay(wait)
                            hub.frame(frames[i%frames.size],((i*1024L)*1_000_000L/48_000))
                            // The receiver is loaded only once, and only after the hub reports
                            // castReady. url is set only here, so finally disconnects only if a
                            // load was attempted.
                            if(!castLoaded&&hub.castReady()){
                                url=hub.url()
                                WifiCastController.loadProbe(hub.url(),true,hub.castStartPositionMs())
                                castLoaded=true
                            }
                            // A poll runs every 24 frames, which is about 512 ms of audio.
                            if(i%24==0){
                                WifiCastController.snapshot()
                                update(mode,hub.mediaBytesSent.get(),hub.segmentRequests.get(),hub.initRequests.get())
                            }
                        }
                    }
                }else{
                    val sender=if(mode==3){
                        val raw=app.assets.open("wifi_probe/tone_48k.m4a").use{it.readBytes()}
                        WifiProbeWav(localAddress,host,raw,"audio/mp4","m4a")
                    }else{
                        WifiProbeWav(localAddress,host)
                    }
                    wav=sender
                    url=sender.url()
                    WifiCastController.loadProbe(sender.url(),false)
                    // 30 polls 500 ms apart watch the receiver for about 15 s.
                    repeat(30){
                        delay(500)
                        WifiCastController.snapshot()
                        update(mode,sender.bytesSent.get(),sender.requests.get())
                    }
                }
                // copy(false, …) marks the run inactive and keeps the last status text, with the
                // note added.
                mutable.value=mutable.value.copy(false,mutable.value.message+"\nTest ended · audible result needs your confirmation")
            }catch(c:CancellationException){
                // The last status is kept and only the active flag is cleared. Rethrowing lets
                // cancellation finish normally.
                mutable.value=mutable.value.copy(false)
                throw c
            }catch(e:Exception){
                // Any other failure replaces the status with its message.
                mutable.value=WifiProbeState(false,e.message?:"Probe failed")
            }finally{
                wav?.close()
                hls?.close()
                url?.let{WifiCastController.disconnectOwned(it)}
            }
        }
    }
    /**
     * init defaults to 0 for the WAV and m4a modes and is shown only for modes 2 and 4.
     */
    private fun update(mode:Int,bytes:Long,requests:Long,init:Long=0){
        val c=WifiCastController.state.value
        if(c.playing)sawPlaying=true
        maxPosition=maxOf(maxPosition,c.positionMs)
        val label=when(mode){
            4->"HLS FILE 880 Hz"
            3->"AAC / MP4 880 Hz"
            2->"LIVE 880 Hz"
            else->"WAV 440 Hz"
        }
        mutable.value=WifiProbeState(true,"$label · TEST, NOT MASTER\n$requests media requests · ${bytes/1024} KiB${if(mode==2||mode==4)" · init $init"else""}\nReceiver: ${c.status} · ${c.positionMs/1000.0} s\nDevice ${c.volume}% · ${if(c.muted)"MUTED"else"unmuted"} · Media ${c.mediaVolume?.let{"$it%"}?:"unknown"} · ${when(c.mediaMuted){true->"MUTED";false->"unmuted";null->"unknown"}}\nPLAYING reported: $sawPlaying · max position ${maxPosition/1000.0} s${c.error?.let{"\n$it"}?:""}")
    }
    // Splits an ADTS stream into raw AAC frames, dropping the 7-byte headers.
    private fun packets(data:ByteArray):List<ByteArray>{
        val result=ArrayList<ByteArray>()
        var i=0
        while(i+7<=data.size){
            if((data[i].toInt()and 0xFF)!=0xFF||(data[i+1].toInt()and 0xF0)!=0xF0){
                throw IllegalStateException("Invalid probe fixture")
            }
            // The 13-bit ADTS frame length spans bytes 3–5 and counts the 7-byte header.
            val length=((data[i+3].toInt()and 0x03)shl 11)or
                    ((data[i+4].toInt()and 0xFF)shl 3)or
                    ((data[i+5].toInt()and 0xE0)shr 5)
            // A length below 7 would stop i from moving forward, so it is rejected here.
            if(length<7||i+length>data.size){
                throw IllegalStateException("Incomplete probe fixture")
            }
            result+=data.copyOfRange(i+7,i+length)
            i+=length
        }
        // Leftover bytes shorter than a header end the loop early, leave i below data.size and are
        // rejected.
        if(result.isEmpty()||i!=data.size){
            throw IllegalStateException("Empty probe fixture")
        }
        return result
    }
    /**
     * Cancelling the job still runs its finally block, so the sender is closed and the session
     * released.
     */
    fun stop(){job?.cancel()}
    /**
     * After close the scope is cancelled, and later start calls launch nothing that runs.
     */
    override fun close(){scope.cancel()}
}
