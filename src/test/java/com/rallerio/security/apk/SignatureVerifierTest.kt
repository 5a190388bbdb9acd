/*
 * Checks that SignatureVerifier.extractHashKey returns the hex digest, under the named algorithm,
 * of the app's signing certificate. One signature is planted through the shadow package manager's
 * package info, and the expected value is a SHA-1 digest computed here over the same bytes.
 */
package com.rallerio.security.apk

import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class SignatureVerifierTest {
    @Test
    fun hashKeyIsTheDigestOfTheSigningCertificate() {
        val activity = Robolectric.buildActivity(SignatureVerifier::class.java).setup().get()
        val certificate = byteArrayOf(0x30, 0x82.toByte(), 0x01, 0x0a, 0x7f, 0x00, 0x55)
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signingInfo).setSignatures(arrayOf(Signature(certificate)))
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = signingInfo

        // Each byte becomes two lowercase hex digits joined with no separator, so byte 0x0a gives
        // "0a" and a 20-byte SHA-1 digest gives 40 characters.
        val expected = MessageDigest.getInstance("SHA-1").digest(certificate).joinToString("") { "%02x".format(it) }
        assertEquals(expected, activity.extractHashKey("SHA-1", activity.packageName))
    }
}
