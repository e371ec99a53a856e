/*
 * Deletes the file held in a reference cell, if one is set.
 */
package com.talvavel.breakmonster

import java.io.File
import kotlin.jvm.internal.Ref

internal fun Ref.ObjectRef<File?>.deleteBackupFile() {
    element?.delete()
}
