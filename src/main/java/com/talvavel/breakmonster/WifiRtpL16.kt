package com.talvavel.breakmonster

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

/**
 * RTP sender for L16 stereo (payload type 10) to a fixed receiver address.
 *
 * Buffers incoming PCM and emits 220-frame packets. The initial sequence
 * number, timestamp and SSRC are random; the sequence number and
 * timestamp advance with every packet.
 */
internal class WifiRtpL16(
    host: String,
    private val port: Int = 5004,
) : Closeable {
    private val target: InetAddress = InetAddress.getByName(host)
    val audioPriority = WifiAudioPriority()
    private val socket = DatagramSocket().also { audioPriority.mark(it) }
    private val random = SecureRandom()
    private var seq = random.nextInt(0x10000)
    private var timestamp = random.nextInt().toLong() and 0xFFFFFFFFL // uint32
    private val ssrc = random.nextInt()

    /**
     * Peak absolute sample value (either channel) of the most recently
     * sent packet.
     */
    @Volatile
    var peak: Int = 0
        private set

    private val frameBytes = 4 // 2ch * 16bit / 8
    private val framesPerPacket = 220
    private val pending = ByteArray(framesPerPacket * frameBytes) // 880 bytes
    private var used = 0

    val bytesSent = AtomicLong(0L)
    val packetsSent = AtomicLong(0L)

    /**
     * @param pcm 16-bit little-endian stereo PCM.
     * @param count number of bytes of [pcm] to send; must be an exact
     * multiple of [frameBytes].
     */
    @Synchronized
    fun publish(pcm: ByteArray, count: Int) {
        // Only whole 4-byte frames are accepted, so each sample's two bytes always stay together.
        require(count >= 0 && count <= pcm.size && count % frameBytes == 0)
        var offset = 0
        while (offset < count) {
            // Bytes short of a full 880-byte packet stay in pending until a later call fills it.
            val take = minOf(count - offset, pending.size - used)
            System.arraycopy(pcm, offset, pending, used, take)
            used += take
            offset += take
            if (used == pending.size) {
                sendPacket(pending, used)
                used = 0
            }
        }
    }

    private fun sendPacket(pcm: ByteArray, length: Int) {
        val packet = ByteArray(12 + length)
        // V=2, P=0, X=0, CC=0; M=0, PT=10 (L16 stereo)
        packet[0] = 0x80.toByte()
        packet[1] = 10
        packet[2] = (seq ushr 8).toByte()
        packet[3] = (seq and 0xFF).toByte()
        packet[4] = (timestamp ushr 24).toByte()
        packet[5] = (timestamp ushr 16).toByte()
        packet[6] = (timestamp ushr 8).toByte()
        packet[7] = timestamp.toByte()
        packet[8] = (ssrc ushr 24).toByte()
        packet[9] = (ssrc ushr 16).toByte()
        packet[10] = (ssrc ushr 8).toByte()
        packet[11] = ssrc.toByte()
        // Per-sample little-endian -> big-endian (network byte order).
        var packetPeak = 0
        var s = 0
        while (s < length) {
            val lo = pcm[s].toInt() and 0xFF
            val hi = pcm[s + 1].toInt() and 0xFF
            // Sign-extend the 16-bit value, e.g. 0xFFFF becomes -1; -32768 gives magnitude 32768.
            val sample = ((hi shl 8) or lo).let { if (it >= 0x8000) it - 0x10000 else it }
            val magnitude = if (sample < 0) -sample else sample
            if (magnitude > packetPeak) packetPeak = magnitude
            // Swap the two bytes of each sample; length is even, so s + 1 stays in range.
            packet[12 + s] = pcm[s + 1]
            packet[12 + s + 1] = pcm[s]
            s += 2
        }
        // Set before sending: if send throws, peak changes but counters, seq and timestamp do not.
        peak = packetPeak
        socket.send(DatagramPacket(packet, packet.size, target, port))
        bytesSent.addAndGet(packet.size.toLong())
        packetsSent.incrementAndGet()
        // Sequence wraps at 16 bits, e.g. 65535 becomes 0.
        seq = (seq + 1) and 0xFFFF
        // Advances by frames sent, 880 / 4 = 220 per full packet, wrapping at 2^32.
        timestamp = (timestamp + (length / frameBytes)) and 0xFFFFFFFFL
    }

    override fun close() {
        socket.close()
    }

}
