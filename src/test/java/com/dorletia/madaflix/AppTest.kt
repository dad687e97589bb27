package com.dorletia.madaflix

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.dorletia.madaflix.data.AppPreferences
import com.dorletia.madaflix.data.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 to 4 and 8, from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestSupport.freshStart()

    private fun login(user: String, password: String) {
        compose.waitForText("Se connecter")
        compose.onNodeWithText("Nom d'utilisateur").performTextInput(user)
        compose.onNodeWithText("Mot de passe").performTextInput(password)
        compose.onNodeWithText("Se connecter").performClick()
    }

    @Test fun loginRefusedShowsServerMessageAndEmptyFieldsAreCaught() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("MadaFlix").assertExists()
            compose.waitForText("Se connecter")
            compose.onNodeWithText("Se connecter").performClick()
            compose.onNodeWithText("Veuillez remplir tous les champs").assertExists()
            login("demo", "faux")
            compose.waitForText("Nom d'utilisateur ou mot de passe incorrect")
            assertFalse(AppSession.isLoggedIn())
        }
    }

    @Test fun loginThenBrowseCategoriesAndVideosThenOpenPlayer() {
        ActivityScenario.launch(MainActivity::class.java).use {
            login("demo", "madaflix123")
            compose.waitForText("Films malgaches")
            assertEquals("demo", AppSession.user()?.username)
            assertEquals(android.os.Build.MODEL, AppSession.user()?.linkedDevice?.model)
            compose.onNodeWithText("Rechercher une série").performTextInput("docu")
            compose.onNodeWithText("Films malgaches").assertDoesNotExist()
            compose.onNodeWithText("Documentaires").performClick()
            compose.waitForText("Vanille, l'or noir")
            compose.onNodeWithText("Rechercher une vidéo").performTextInput("lému")
            compose.onNodeWithText("Vanille, l'or noir").assertDoesNotExist()
            compose.onNodeWithText("Lire").performClick()
            compose.waitForText("Les Lémuriens de l'Andasibe")
            compose.onNodeWithContentDescription("Retour").performClick()
            compose.waitForText("Rechercher une vidéo")
            compose.onNodeWithContentDescription("Retour").performClick()
            compose.waitForText("Rechercher une série")
        }
    }

    @Test fun darkThemeIsKeptAndLogoutReturnsToLogin() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            login("demo", "madaflix123")
            compose.waitForText("Films malgaches")
            compose.onNodeWithText("Paramètres").performClick()
            compose.onNodeWithText("Compte Démo").assertExists()
            compose.onNodeWithTag("darkThemeSwitch").performClick()
            assertTrue(AppPreferences.darkTheme())
            scenario.recreate()
            compose.waitForText("Paramètres")
            compose.onNodeWithText("Paramètres").performClick()
            compose.onNodeWithTag("darkThemeSwitch").assertIsOn()
            compose.onNodeWithText("Se déconnecter").performClick()
            compose.waitForText("Se connecter")
            assertFalse(AppSession.isLoggedIn())
        }
    }
}
