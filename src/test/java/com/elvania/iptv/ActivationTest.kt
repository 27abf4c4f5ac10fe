package com.elvania.iptv

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elvania.iptv.data.repository.DeviceCodeRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun activationCodeLogsInAndOpensTheCatalog() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        Stubs.panel
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Esperando activación...")
            val code = runBlocking { DeviceCodeRepository(ApplicationProvider.getApplicationContext()).getOrCreate() }
            assertTrue(code.matches(Regex("[A-Z2-9]{4}-[A-Z2-9]{4}")))
            compose.waitForText(code)
            Stubs.operator("activate", code, Stubs.xtream.url, "demo", "demo123")
            compose.waitForText("Eventos Deportivos", timeoutMs = 60_000)
        }
    }
}
