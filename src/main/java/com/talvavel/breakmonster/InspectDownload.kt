/*
 * Inspects a downloaded file as an archive; a null receiver throws NullPointerException.
 */
package com.talvavel.breakmonster

import java.io.File

internal fun File?.inspectDownload(): PlaylistBackup.Archive = PlaylistBackup.inspectArchive(this!!)
