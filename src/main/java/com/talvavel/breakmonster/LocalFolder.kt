/*
 * Holds a local folder's content Uri together with its display name.
 */
package com.talvavel.breakmonster

import android.net.Uri

data class LocalFolder(val uri: Uri, val name: String)
