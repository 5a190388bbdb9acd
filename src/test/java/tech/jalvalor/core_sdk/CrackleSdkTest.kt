/*
 * Runs CrackleSdk.initialize against a LocalAdServer whose replies come from CoreRoutes. On
 * success, the served config must be stored in AdRequest and ConfigStore, each registered adapter
 * must be started, and every callback must fire exactly once. Failing replies must keep the stored
 * config and be logged to the server. setUp resets the SDK and points baseUrl at this test's
 * server; tearDown stops the server, drops adapters the test added and clears the mute setting.
 */
package tech.jalvalor.core_sdk

import adserver.CoreRoutes
import adserver.LocalAdServer
import android.os.Looper
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.ConfigStore
import tech.jalvalor.core_sdk.core.InitializedSsps
import tech.jalvalor.core_sdk.ssp.SSP

@RunWith(RobolectricTestRunner::class)
class CrackleSdkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val routes = CoreRoutes()
    /**
     * JUnit builds a new instance per test method, so each test gets its own started server.
     */
    private val server = routes.install(LocalAdServer()).start()
    /**
     * A snapshot of the adapters registered before the test, so tearDown's retainAll removes only
     * those the test added.
     */
    private val registered = CrackleSdk.adapters.toList()

    @Before
    fun setUp() {
        CrackleSdk.reset()
        CrackleSdk.baseUrl = server.baseUrl()
    }

    @After
    fun tearDown() {
        server.stop()
        CrackleSdk.adapters.retainAll(registered)
        CrackleSettings.isVideoMuted = null
    }

    private fun awaitCalls(calls: AtomicInteger, expected: Int) {
        val end = System.currentTimeMillis() + 15_000
        while (calls.get() < expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Once the count is reached, a further 200 ms and one more idle give any surplus callback
        // time to land, so an extra call shows up in the count.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** An SSP named "t" that reports its init at once and records what the core asks of it. */
    private fun fakeSsp(events: MutableList<String>): SSP =
        Proxy.newProxyInstance(SSP::class.java.classLoader, arrayOf(SSP::class.java)) { _, method, args ->
            if (method.name == "getName") return@newProxyInstance "t"
            when (method.name) {
                "init" -> {
                    // Records args[1] and args[4], e.g. "init::crackle-local" for an empty first
                    // value and "crackle-local" as the second, then calls args[5] at once as the
                    // completion callback.
                    events.add("init:${args[1]}:${args[4]}")
                    @Suppress("UNCHECKED_CAST")
                    (args[5] as () -> Unit)()
                }
                "setAppVolume" -> events.add("volume:${args[1]}")
            }
            null
        } as SSP

    @Test
    fun initializeStoresTheServerConfigStartsTheSspsAndCallsEachCallbackOnce() {
        val events = mutableListOf<String>()
        CrackleSdk.adapters.add { fakeSsp(events) }
        CrackleSettings.isVideoMuted = true
        val calls = AtomicInteger()

        // Two calls are made back to back before the first finishes, then a third after both
        // callbacks ran. Each callback must fire once, while /core/config is fetched only once.
        CrackleSdk.initialize(context) { calls.incrementAndGet() }
        CrackleSdk.initialize(context) { calls.incrementAndGet() }
        awaitCalls(calls, 2)
        CrackleSdk.initialize(context) { calls.incrementAndGet() }
        awaitCalls(calls, 3)

        assertEquals(3, calls.get())
        assertEquals(1, server.requestsContaining("/core/config").size)
        val interstitial = AdRequest.getAdUnitInfo(AdFormat.I, null)
        assertEquals("INT_0050_DEFAULT", interstitial.id)
        assertEquals(0.5, interstitial.floorPrice, 0.0)
        assertEquals("INT_0050_DEFAULT", runBlocking { ConfigStore(context).getAdUnits() }
            .entries.items.first { it.name == AdFormat.I.key }.id)
        assertEquals("I", AdRequest.SERVER_INFO.ads.items.single().formatKey)
        // With isVideoMuted set, the adapter is started and then given volume 0.0.
        assertEquals(listOf("init::crackle-local", "volume:0.0"), events)
        assertTrue("t" in InitializedSsps.get(context, AdFormat.I).second)
    }

    @Test
    fun anEmptyOrUndecryptableReplyKeepsTheStoredConfigAndIsReported() {
        val stored = runBlocking { ConfigStore(context).getAdUnits() }
        for ((mode, tag) in listOf(
            CoreRoutes.Mode.EMPTY to "GET_API_SAVE_ERROR_API_KEYS",
            CoreRoutes.Mode.BAD_TAG to "RESPONSE_DECRYPT_ERROR"
        )) {
            CrackleSdk.reset()
            // Switches the server's reply for the next config request; each mode must report its
            // own tag through /core/log.
            routes.mode = mode
            val calls = AtomicInteger()

            CrackleSdk.initialize(context) { calls.incrementAndGet() }
            awaitCalls(calls, 1)

            assertEquals(1, calls.get())
            assertEquals(stored.entries, AdRequest.sdkConfig.entries)
            assertTrue(server.requestsContaining("/core/log?tag=$tag").isNotEmpty())
        }
    }
}
