package eu.dalmedex.pretixlead.droid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import eu.dalmedex.pretixlead.droid.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the host's part of starting the app (README). Launches the launcher activity as
 * Android would, follows the screens that it starts, and saves the last one as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        var next: Intent? = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        lateinit var activity: Activity
        while (next != null) {
            // An activity that finishes in onCreate is not started or resumed.
            val controller = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).create()
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            activity = controller.get()
            next = shadowOf(activity).nextStartedActivity
        }
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
