/*
 * The host's part of a start: runs the real Application and MainActivity under Robolectric for a
 * few seconds, prints the native views' texts and writes a PNG of the screen to target/screen.png.
 * Started by the README's command (mvn test -Dtest=Launcher); plain test runs leave it out.
 * -Dlauncher.login=user:password logs in through the page's bridge, as the web login form does.
 */
package ru.privarel.map.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.privarel.map.MainActivity
import ru.privarel.map.R

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    @Test
    fun launch() {
        AndroidKeyStoreStub.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.getProperty("launcher.login")?.let { login ->
            val bridge = shadowOf(activity.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("PrivaRelNative")
            bridge.javaClass.getMethod("captureExistingLogin", String::class.java, String::class.java)
                .invoke(bridge, login.substringBefore(':'), login.substringAfter(':'))
        }
        repeat(Integer.getInteger("launcher.seconds", 4) * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("privarel.project.dir", "."), "target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $png")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) {
            val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else view.javaClass.simpleName
            println("$name: ${view.text}")
        }
        if (view is ViewGroup) for (index in 0 until view.childCount) printTexts(view.getChildAt(index))
    }
}
