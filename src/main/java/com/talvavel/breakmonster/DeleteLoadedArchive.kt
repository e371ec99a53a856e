/*
 * Deletes the file of the archive held in a reference cell, if any.
 */
package com.talvavel.breakmonster

import kotlin.jvm.internal.Ref

internal fun Ref.ObjectRef<PlaylistBackup.Archive?>.deleteLoadedArchive() {
    element?.file?.delete()
}
