package com.talvavel.breakmonster

/**
 * Display text per plan key; looking up an unlisted key yields null.
 */
val TeraPlanLabels = mapOf(
    "monthly" to "MONTHLY  ·  3,50 € / month",
    "yearly" to "YEARLY  ·  30 € / year",
    "lifetime" to "LIFETIME  ·  60 € one-time",
)
