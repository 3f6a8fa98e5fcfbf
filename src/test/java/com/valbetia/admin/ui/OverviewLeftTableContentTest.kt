/*
 * Renders OverviewLeftTableContent in a bare activity and checks its total, its commission line
 * and its profit or loss line as the winning number changes, then tests its HTML copy and share
 * buttons. The winning number lives in a Compose state read inside setContent, so setting it
 * recomposes the table before the next assertions run.
 */
package com.valbetia.admin.ui

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.ledger.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverviewLeftTableContentTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun commissionAndProfitOrLossBranchesAndHtmlActions() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // A 10 percent commission and a payout of 80 times the stake on the winning number drive
        // the sums asserted below.
        val appState = AppState().apply { settings = AppState.Settings(commissionRate = 10, compensationRate = 80.0) }
        val winning = mutableStateOf("")
        val rows = listOf("12" to 1000, "34" to 255)
        // A bare host activity, known to the package manager only here.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent { OverviewLeftTableContent(rows, appState, winning.value, LocalContext.current) }
        }

        // 1255 at 10%: commission 125 (remainder dropped), 1130 left.
        compose.onNodeWithText("1255").assertExists()
        compose.onNodeWithText("ကော်နုတ်").assertExists()
        // No winning number: nothing is paid out, so the whole amount after commission is profit.
        compose.onNodeWithText("အမြတ်").assertExists()
        compose.onAllNodesWithText("1130").assertCountEquals(2)

        // A winning number nobody bet on: the amount after commission is profit.
        winning.value = "99"
        compose.onNodeWithText("အမြတ်").assertExists()
        compose.onAllNodesWithText("1130").assertCountEquals(2)

        // 34 wins: 255 x 80 = 20400 paid out, 19270 more than was kept.
        winning.value = "34"
        compose.onNodeWithText("အရှုံး").assertExists()
        compose.onNodeWithText("19270").assertExists()

        // Copy puts an HTML clip on the clipboard whose table has one row per number, with the
        // amount right-aligned, plus the total.
        compose.onNodeWithText("HTML ကော်ပီ").performClick()
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0)
        assertTrue(clip.htmlText.contains("<td>12</td><td align=\"right\">1000</td>"))
        assertTrue(clip.htmlText.contains("1255"))

        // Share starts a chooser wrapping a text/html send intent that carries the same table.
        compose.onNodeWithText("HTML မျှဝေ").performClick()
        // Robolectric records started activities on the application, so the chooser is read from
        // there.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/html", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_HTML_TEXT)!!.contains("<td>34</td>"))
    }
}
