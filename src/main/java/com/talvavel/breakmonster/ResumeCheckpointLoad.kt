/*
 * Loads the saved playback checkpoint from the given resume store, if any.
 */
package com.talvavel.breakmonster

internal suspend fun loadResumeCheckpoint(resumeStore: TeraPlaybackResumeStore): TeraPlaybackCheckpoint? =
    resumeStore.load()
