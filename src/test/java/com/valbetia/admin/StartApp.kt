/*
 * Launches one activity under Robolectric with native graphics so a real bitmap can be drawn.
 * Commissions named on the command line are added to the static list and saved before launch; the
 * activity class and its string or int extras also come from system properties. After the main
 * looper is idle, texts walks the decor view, switching to the Compose semantics tree where it
 * meets a Compose root, and the decor view is then drawn into a PNG.
 */
package com.valbetia.admin

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.valbetia.admin.store.CommissionDataStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.UUID

/**
 * The start command (README): launches the launcher, or -Dactivity=Name with -Dextras=key=value,...
 * (key:int=5 for an int extra), after saving the commissions named in -Dcommissions=A,B; prints the
 * texts on the screen and saves target/screen-Name.png. Excluded from the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Blank parts are dropped, so an unset property or a trailing comma adds no commission.
        val names = System.getProperty("commissions").orEmpty().split(',').filter { it.isNotBlank() }
        if (names.isNotEmpty()) {
            // Each name gets a random id and a rate of "10"; the whole static list is saved so the
            // launched screen can read it back.
            CommissionActivity.staticCommissionList.addAll(names.map { Commission(UUID.randomUUID().toString(), it, commissionRate = "10") })
            CommissionDataStore.save(CommissionActivity.staticCommissionList)
        }
        val name = System.getProperty("activity") ?: "CommissionActivity"
        // The name is resolved inside the app package; an unknown name throws
        // ClassNotFoundException.
        val intent = Intent(ApplicationProvider.getApplicationContext(), Class.forName("com.valbetia.admin.$name"))
        System.getProperty("extras").orEmpty().split(',').filter { it.contains('=') }.forEach {
            // limit = 2 keeps later '=' signs in the value, so "note=a=b" gives key "note" and
            // value "a=b".
            val (key, value) = it.split('=', limit = 2)
            // A ":int" key is stored as an Int under the key without the suffix; a non-numeric
            // value makes toInt throw.
            if (key.endsWith(":int")) intent.putExtra(key.removeSuffix(":int"), value.toInt()) else intent.putExtra(key, value)
        }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(intent.component!!.className.let { Class.forName(it) } as Class<Activity>, intent).setup().get()
        // Runs work posted during startup, such as a first composition, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("== $name: texts on the screen ==")
        texts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved ${file.absolutePath} ==")
    }

    /**
     * The Compose case comes first, so a Compose root that is also a ViewGroup is read through its
     * semantics rather than its child views.
     */
    private fun texts(view: View): List<String> = when {
        view is ViewRootForTest -> semanticsTexts(view.semanticsOwner.unmergedRootSemanticsNode)
        // Blank or hidden text views add nothing.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() && view.isShown })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth first: a node's own text pieces come before those of its children.
     */
    private fun semanticsTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { semanticsTexts(it) }
}
