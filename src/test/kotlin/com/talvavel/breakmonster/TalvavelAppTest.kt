package com.talvavel.breakmonster

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TalvavelAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<TalvavelActivity>()

    @Test
    fun mainScreenShowsTheTopNavigation() {
        compose.onNodeWithTag("top-navigation").assertIsDisplayed()
    }
}
