/*
 * Base for the Robolectric tests: before each test it starts a fresh stub server, points ApiManger
 * at it, clears the remote config values and the running-call flag, and presets a device token;
 * after each test it stops the server. waitFor pumps the main looper until a condition holds or
 * ten seconds pass, while signIn, launch and nextStarted drive the app the way its screens do.
 */
package com.lorvolia.covid.comm

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.covid.comm.app.CommAppController
import com.lorvolia.covid.comm.data.repos.DoctorRepository
import com.lorvolia.stubs.ApiStubServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowApplication
import java.time.Duration

/**
 * Each test gets its own API stand-in, freshly seeded, and the app pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: ApiStubServer
    /**
     * A getter, so each use reads the current application instance.
     */
    val app: CommAppController get() = CommAppController.instance
    val shadowApp: ShadowApplication get() = shadowOf(app)

    @Before
    fun startServer() {
        server = ApiStubServer().start()
        // Set before anything in the test makes a request, so all traffic goes to this test's
        // server.
        ApiManger.BASE_URL = server.url
        FirebaseRemoteConfig.setRemoteValues(emptyMap())
        // This static flag would otherwise carry over from an earlier test in the same JVM.
        BaseActivity.IS_VIDEO_CALL_RUNNING = false
        // Registration then goes straight to the server, not through Firebase's own servers.
        app.setPref("DeviceRegistrationToken", "device-token")
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds, while requests run on their threads. */
    fun waitFor(condition: () -> Boolean) {
        // Ten-second limit; when it passes, check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // A step of the clock also runs the frames that lay views out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The condition is checked after each step, so waitFor { true } just runs one 10 ms
            // step of the looper.
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // Gives background request threads time to finish before the next step.
            Thread.sleep(10)
        }
    }

    /** Signs in through the app's own login request, as the login screen does. */
    fun signIn(login: String, password: String) {
        app.setPref("IsCommLangSelected", true)
        // blockingGet waits for the login response; a failed login throws and fails the test.
        app.saveUserSession(DoctorRepository().login(hashMapOf("login" to login, "password" to password)).blockingGet())
    }

    /**
     * setup() takes the activity through create, start, resume and visible.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    /** Waits for the next screen the app starts, and takes it off the list. */
    fun nextStarted(): Intent {
        waitFor { shadowApp.peekNextStartedActivity() != null }
        // Reading nextStartedActivity removes the intent, so successive calls return successive
        // starts.
        return shadowApp.nextStartedActivity
    }
}
