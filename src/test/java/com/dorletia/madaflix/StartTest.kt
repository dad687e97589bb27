package com.dorletia.madaflix

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestSupport.freshStart()

    @Test fun startsWithSplashThenLoginWhenNoSession() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("MadaFlix").assertIsDisplayed()
            compose.waitForText("Se connecter")
        }
    }
}
