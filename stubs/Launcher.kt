/*
 * The host's part of the start (a stand-in for a device): runs the server stand-in at the app's server_url
 * setting, launches the launcher activity under Robolectric and writes a screenshot to target/start.png.
 */
package com.elsanor.mobifitnessdemo.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import com.elsanor.mobifitnessdemo.R
import com.elsanor.mobifitnessdemo.application.MobiFitnessApplication
import com.elsanor.mobifitnessdemo.ui.AuthActivity
import com.elsanor.mobifitnessdemo.waitFor
import java.io.File
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val server = StubServer(URL(MobiFitnessApplication.getInstance().getString(R.string.server_url)).port)
        server.setAuthTypes("1", "sms", "email")
        val activity = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        waitFor { activity.text(R.id.phone_prefix).isNotEmpty() }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }
}
