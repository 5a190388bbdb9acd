/*
 * Confirms that two resource ids resolve to the expected names in the app's resource table. The
 * webView id read through tech.jalvalor.cracklertbsdk.R must name an id in the
 * tech.jalvalor.core_sdk package.
 */
package tech.jalvalor.core_sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun handWrittenIdsMatchTheResourceTable() {
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals("tech.jalvalor.core_sdk:layout/fsn_layout_template", res.getResourceName(R.layout.fsn_layout_template))
        assertEquals("tech.jalvalor.core_sdk:id/webView", res.getResourceName(tech.jalvalor.cracklertbsdk.R.id.webView))
    }
}
