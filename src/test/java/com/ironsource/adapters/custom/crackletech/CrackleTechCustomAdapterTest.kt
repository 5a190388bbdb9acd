package com.ironsource.adapters.custom.crackletech

import adserver.CoreRoutes
import adserver.LocalAdServer
import android.os.Looper
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.core.MediationType

@RunWith(RobolectricTestRunner::class)
class CrackleTechCustomAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = CoreRoutes().install(LocalAdServer()).start()

    @Before
    fun setUp() {
        CrackleSdk.reset()
        CrackleSdk.baseUrl = server.baseUrl()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun initStartsTheCoreReportsSuccessToTheHostAndHandsTheMediationDataToTheCore() {
        val adapter = Class.forName("com.ironsource.adapters.custom.crackletech.CrackleTechCustomAdapter")
            .getDeclaredConstructor().newInstance() as CrackleTechCustomAdapter
        var successes = 0

        adapter.init(AdData(mapOf()), context) { successes++ }
        awaitUntil { successes > 0 }

        assertEquals(1, successes)
        assertEquals(1, server.requestsContaining("/core/config").size)
        assertEquals("2", ErrorReporter.b)
        val mintegral = ErrorReporter.getMediationInfo("5")!!
        assertEquals(MediationType.IS, mintegral.type)
        assertEquals("Y+H6DFttYrPQYcIb+F2F+F5/Hv==", mintegral.mediationName)
        assertEquals("ironsource~~~8.7.0~~~4.3.59", ErrorReporter.getMediationInfo("4")!!.mediationName)
    }
}
