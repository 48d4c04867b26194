package com.elsanor.mobifitnessdemo

import android.os.Looper
import com.elsanor.mobifitnessdemo.application.MobiFitnessApplication
import com.elsanor.mobifitnessdemo.stubs.StubServer
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as it starts, pointed at a server stand-in on a free port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = StubServer()
    val app: MobiFitnessApplication get() = MobiFitnessApplication.getInstance()

    @Before
    fun pointAppAtStub() {
        app.serverApi.baseUrl = server.url
    }

    @After
    fun stopStub() {
        server.stop()
        DateTimeUtils.setCurrentMillisSystem()
    }
}

/** Runs the main looper until the condition holds; io threads are real. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
