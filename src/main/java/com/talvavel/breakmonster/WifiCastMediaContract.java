/*
 * Builds Cast media descriptions for a stream URL and rewrites the title of a queue item. media
 * picks the content type from the URL path suffix and the stream type from the live flag. metadata
 * passes the item through its JSON form so that only the metadata title changes.
 */
package com.talvavel.breakmonster;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiCastMediaContract {

    private WifiCastMediaContract() {}

    public static MediaInfo media(String url, boolean live, MediaMetadata meta) {
        // The query string is dropped so the suffix checks see only the path: "x/a.m3u8?t=1" still
        // counts as HLS, while the builder still gets the full url.
        String clean = url.split("\\?", 2)[0];
        boolean hls = clean.endsWith(".m3u8");
        boolean aac = clean.endsWith(".m4a");
        MediaInfo.Builder builder = new MediaInfo.Builder(url)
                .setContentType(hls ? "application/x-mpegURL"
                        : aac ? "audio/mp4" : "audio/wav")
                .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE
                        : MediaInfo.STREAM_TYPE_BUFFERED);
        if (meta != null) builder.setMetadata(meta);
        if (hls) {
            builder.setHlsSegmentFormat("fmp4");
        } else if (!live)
            builder.setStreamDuration(aac ? 2027L : 3000L);
        return builder.build();
    }

    public static MediaQueueItem metadata(MediaQueueItem item, String title)
            throws JSONException {
        // Parsing the serialized JSON gives a fresh tree, so edits here leave item untouched. A
        // missing metadata object is replaced by a music-track one before the title is set.
        JSONObject root = new JSONObject(item.toJson().toString());
        JSONObject media = root.getJSONObject("media");
        JSONObject meta = media.optJSONObject("metadata");
        if (meta == null)
            meta = new JSONObject().put("metadataType", MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        meta.put("title", title);
        media.put("metadata", meta);
        return new MediaQueueItem.Builder(root).build();
    }
}
