package com.synoria.android

import android.os.Looper
import com.synoria.android.data.AttestorStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where lifecycleScope resumes, until [done] holds while the IO work finishes. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Base of the tests that talk to the API: a MockWebServer behind the app's baseUrl setting. */
abstract class MockApiTest {
    val app = RuntimeEnvironment.getApplication()
    val store = AttestorStore(app)
    val server = MockWebServer()

    @Before fun pointAppAtServer() { store.baseUrl = server.url("/").toString() }

    @After fun stopServer() = server.shutdown()

    fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!
}
