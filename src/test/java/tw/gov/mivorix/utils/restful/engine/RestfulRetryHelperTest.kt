/*
 * Drives RestfulRetryHelper and RetryableCallback against a MockWebServer under Robolectric. Tests
 * advance the paused main looper's clock in one-second steps through runUntil while OkHttp's real
 * threads serve the requests, and Outcome records whichever callback finally fires.
 */
package tw.gov.mivorix.utils.restful.engine

import android.os.Looper.getMainLooper
import android.os.SystemClock
import java.io.IOException
import java.time.Duration
import okhttp3.ResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class RestfulRetryHelperTest {
    private val server = MockWebServer()
    private val api by lazy { RestfulFactory.getService(server.url("/").toString(), false, Api::class.java) }

    @After fun tearDown() = server.shutdown()

    private class Outcome : Callback<ResponseBody> {
        // Volatile so values written by the callback are seen by the polling loops.
        @Volatile var response: Response<ResponseBody>? = null
        @Volatile var failure: Throwable? = null
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) { this.response = response }
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) { failure = t }
    }

    /** Moves the main looper's clock on a second at a time, running the delayed retries, until [done]. */
    private fun runUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            // Wall-clock deadline, since the looper clock is simulated and would never time out on
            // its own.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
            // A short real sleep gives OkHttp's network threads time to answer before the next
            // step.
            Thread.sleep(5)
        }
    }

    @Test fun retriesFailingAnswersWithBackoffUntilSuccess() {
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("done"))
        val outcome = Outcome()
        val start = SystemClock.uptimeMillis()

        RestfulRetryHelper.enqueueWithRetry(api.hello(), outcome)

        runUntil { server.requestCount == 2 }
        // Each loop step adds one simulated second, so at least 40 steps passed before the second
        // request: the first retry waits 40 seconds or more.
        assertTrue(SystemClock.uptimeMillis() - start >= 40_000)
        runUntil { outcome.response != null }
        assertEquals(200, outcome.response!!.code())
        assertEquals("done", outcome.response!!.body()!!.string())
        assertEquals(3, server.requestCount)
    }

    @Test fun lastFailingAnswerIsHandedOnOnceRetriesAreSpent() {
        // Answers 500 to 505 are queued; with 2 passed, five requests go out and the fifth, 504,
        // arrives through onResponse rather than onFailure, leaving 505 unused.
        repeat(6) { server.enqueue(MockResponse().setResponseCode(500 + it)) }
        val outcome = Outcome()

        RestfulRetryHelper.enqueueWithRetry(api.hello(), 2, outcome)

        runUntil { outcome.response != null }
        assertEquals(504, outcome.response!!.code())
        assertEquals(5, server.requestCount)
        assertNull(outcome.failure)
    }

    @Test fun transportFailureIsRetriedAtOnceThenHandedOn() {
        // Every request is cut off after being read, so each attempt ends in an IOException.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        }
        val outcome = Outcome()

        RestfulRetryHelper.enqueueWithRetry(api.hello(), 0, 4, outcome)

        val deadline = System.currentTimeMillis() + 30_000
        // No looper time is advanced here, so these retries must run without main-looper delays.
        while (outcome.failure == null) { assertTrue(System.currentTimeMillis() < deadline); Thread.sleep(5) }
        assertTrue(outcome.failure is IOException)
        assertTrue(server.requestCount >= 5)
        assertNull(outcome.response)
    }

    @Test fun ownSubclassGetsFinalResponse() {
        server.enqueue(MockResponse().setBody("mine"))
        var body: String? = null
        val call = api.hello()

        // Subclassing RetryableCallback with the call directly, without the helper, still delivers
        // the final response to onFinalResponse.
        call.enqueue(object : RetryableCallback<ResponseBody>(call) {
            override fun onFinalResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                body = response!!.body()!!.string()
            }
        })

        runUntil { body != null }
        assertEquals("mine", body)
    }

    @Test fun redirectsCountAsSuccessButClientErrorsDoNot() {
        server.enqueue(MockResponse().setResponseCode(204))
        server.enqueue(MockResponse().setResponseCode(304))
        server.enqueue(MockResponse().setResponseCode(404))

        // 304 lies outside the 200 to 299 range of Response.isSuccessful yet counts as success;
        // 404 does not.
        assertTrue(RestfulRetryHelper.isCallSuccess(api.hello().execute()))
        assertTrue(RestfulRetryHelper.isCallSuccess(api.hello().execute()))
        assertFalse(RestfulRetryHelper.isCallSuccess(api.hello().execute()))
    }
}
