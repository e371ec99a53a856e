/*
 * Shows the TERAPHON logo drawable, scaled to fit and labelled "TERAPHON" for accessibility, both
 * as a Compose image and as a classic ImageView for View-based layouts.
 */
package com.talvavel.breakmonster

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

@Composable
fun LiveTitleLogo(modifier: Modifier = Modifier, compact: Boolean = false) =
    Image(
        painterResource(R.drawable.teraphon_logo), "TERAPHON", modifier,
        contentScale = ContentScale.Fit
    )

/**
 * FIT_CENTER keeps the whole logo in proportion and centred, matching the Compose version's
 * ContentScale.Fit.
 */
fun liveTitleNativeView(context: Context): View =
    ImageView(context).apply {
        setImageResource(R.drawable.teraphon_logo)
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = "TERAPHON"
    }
