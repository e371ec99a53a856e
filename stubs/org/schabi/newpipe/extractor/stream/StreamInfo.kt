// Stand-in for NewPipe Extractor's org.schabi.newpipe.extractor.stream (StreamInfo, AudioStream, StreamInfoItem,
// StreamType): only the members the app calls; StreamInfo.getInfo asks the YouTube stand-in server through the
// app's Downloader.
package org.schabi.newpipe.extractor.stream

import org.json.JSONObject
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException
import org.schabi.newpipe.extractor.exceptions.ExtractionException

enum class StreamType { VIDEO_STREAM, AUDIO_STREAM, LIVE_STREAM, AUDIO_LIVE_STREAM }

class StreamInfoItem(val name: String, val url: String, val streamType: StreamType, val duration: Long)

class AudioStream(val content: String, val isUrl: Boolean, val format: MediaFormat?, val averageBitrate: Int, val bitrate: Int)

class StreamInfo(val name: String, val audioStreams: List<AudioStream>) {
    companion object {
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            // Only a v= query parameter is read, so youtu.be and other short links that NewPipe
            // Extractor's YouTube link handler accepts end in ExtractionException here.
            val id = Regex("[?&]v=([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)
                ?: throw ExtractionException("Not a stream URL: $url")
            val response = NewPipe.getDownloader().get("${StreamingService.baseUrl}/stream?v=$id")
            when (response.responseCode()) {
                200 -> Unit
                404 -> throw ContentNotAvailableException(response.responseBody().ifBlank { "This video is unavailable" })
                else -> throw ExtractionException("Stream info failed: HTTP ${response.responseCode()}")
            }
            val json = JSONObject(response.responseBody())
            val audio = json.getJSONArray("audio")
            return StreamInfo(json.getString("title"), (0 until audio.length()).map {
                val stream = audio.getJSONObject(it)
                val bitrate = stream.optInt("bitrate", -1)
                AudioStream(stream.getString("url"), true, MediaFormat.ofSuffix(stream.optString("format")), bitrate, bitrate)
            })
        }
    }
}
