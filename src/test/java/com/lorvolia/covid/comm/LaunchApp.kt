/*
 * Starts the stub server and points the app at it, then resolves the launcher activity from the
 * package manager, sets it up and idles the looper. It prints the visible view tree with ids and
 * text, renders the window's decor view into a bitmap, centres any showing dialog on the same
 * canvas, and writes the PNG.
 */
package com.lorvolia.covid.comm

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.stubs.ApiStubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: runs the API stand-in on 127.0.0.1, points the app at it, launches the launcher
 * activity as the system would, prints the screen it reaches and writes target/screenshot.png.
 * Not a test: `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {

    @Test
    fun launch() {
        val server = ApiStubServer().start()
        ApiManger.BASE_URL = server.url
        val app = RuntimeEnvironment.getApplication()
        // The !! throws if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Runs queued main-thread work so that the printed and drawn screen includes it.
        shadowOf(Looper.getMainLooper()).idle()

        println("API stand-in: ${server.url}")
        println("Screen: ${activity.javaClass.name}")
        val root = activity.window.decorView
        print(root, "  ")
        // The bitmap takes the laid-out size of the decor view; createBitmap throws if either side
        // is zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            println("Dialog:")
            print(dialog, "  ")
            // Centres the dialog; a 1080-wide root with an 800-wide dialog shifts it 140 px.
            canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
        server.stop()
    }

    private fun print(view: View, indent: String) {
        // Views that are not visible are skipped, together with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Views without an id are skipped, and runCatching drops ids that have no resource entry
        // name.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        // Only non-empty TextView text is printed, in quotes.
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        // Each level of children is indented two more spaces.
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
