/*
 * Seeds Robolectric's media metadata shadow and a custom artwork shadow for one song path, then
 * calls `ExtendedActivity`'s static helpers on that path and prints each result. It then starts
 * `SignatureVerifier`, gives its own package a fake signing certificate through the package
 * manager shadow, and prints the hash the verifier derives with two digest names.
 */
package com.rallerio.example

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import com.rallerio.filebrowser.ExtendedActivity
import com.rallerio.filebrowser.ShadowRetrieverWithArtwork
import com.rallerio.security.apk.SignatureVerifier
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File

/** The Unity game's part: starts both activities and calls their public methods. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRetrieverWithArtwork::class])
class UnityExample {
    @Test
    fun run() {
        // An audio file with a title, artist and artwork; Robolectric's media shadow stands in for the decoder.
        val song = "/sdcard/Music/evening.mp3"
        // Metadata is keyed by the file path, so only calls that use this same path see the title
        // and artist.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Song")
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Band")
        val cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // The artwork is stored as PNG bytes under the same path key. The shadow named in
        // `@Config` replaces the media retriever for the whole test.
        ShadowRetrieverWithArtwork.artwork[song] = ByteArrayOutputStream().also { cover.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

        // `setup` runs the activity's lifecycle before any of its static helpers are called.
        Robolectric.buildActivity(ExtendedActivity::class.java).setup()
        val art = ExtendedActivity.extracArtwork(song)
        // `File.length()` returns 0 for a path that does not exist, so "0 bytes" also covers the
        // case where nothing was written.
        println("extracArtwork: $art (written: ${File(art).length()} bytes)")
        println("getArtist: ${ExtendedActivity.getArtist(song)}")
        println("getTitle: ${ExtendedActivity.getTitle(song)}")
        println("getStoragePaths: ${ExtendedActivity.getStoragePaths().toList()}")

        val verifier = Robolectric.buildActivity(SignatureVerifier::class.java).setup().get()
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        // The certificate is just a fixed hex string here.
        shadowOf(signingInfo).setSignatures(arrayOf(Signature("308201a2300d06092a864886f70d01010105000382018f00")))
        // The signing info has to be on the package info before `extractHashKey` reads it.
        shadowOf(verifier.packageManager).getInternalMutablePackageInfo(verifier.packageName).signingInfo = signingInfo
        println("extractHashKey(SHA-1): ${verifier.extractHashKey("SHA-1", verifier.packageName)}")
        // Same certificate, different digest: only the algorithm name changes between the two
        // calls.
        println("extractHashKey(SHA-256): ${verifier.extractHashKey("SHA-256", verifier.packageName)}")
    }
}
