/*
 * Recursively deletes the directory of a prepared backup held in a reference cell.
 */
package com.talvavel.breakmonster

import kotlin.jvm.internal.Ref

internal fun Ref.ObjectRef<PlaylistBackup.Prepared?>.deletePreparedDirectory() {
    element?.directory?.deleteRecursively()
}
