/*
 * Checks ExtendedActivity's static helpers under Robolectric: artwork extraction, artist and title
 * lookup, and the storage path list. Tags go into Robolectric's media shadow through addMetadata,
 * and picture bytes go into ShadowRetrieverWithArtwork, which the class-level Config installs. A
 * fresh activity is built before each test. Its external files directory is where artwork is
 * expected, and the storage tests reshape its shadowed StorageManager's volume list before calling
 * getStoragePaths.
 */
package com.rallerio.filebrowser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRetrieverWithArtwork::class])
class ExtendedActivityTest {
    private lateinit var activity: ExtendedActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(ExtendedActivity::class.java).setup().get()
    }

    @Test
    fun taggedFileGivesArtworkArtistAndTitle() {
        val song = "/music/song.mp3"
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist")
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "The Title")
        val png = ByteArrayOutputStream()
        // The 8 by 6 size lets the decoded file be matched against exactly these dimensions.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        ShadowRetrieverWithArtwork.artwork[song] = png.toByteArray()

        val art = ExtendedActivity.extracArtwork(song)

        // The returned path must name a file directly inside the activity's external files
        // directory.
        assertEquals(activity.getExternalFilesDir(null), File(art).parentFile)
        val bitmap = BitmapFactory.decodeFile(art)
        assertEquals(8, bitmap.width)
        assertEquals(6, bitmap.height)
        assertEquals("The Artist", ExtendedActivity.getArtist(song))
        assertEquals("The Title", ExtendedActivity.getTitle(song))
    }

    @Test
    fun untaggedFileGivesAPathWithNoFileAndNoTags() {
        val art = ExtendedActivity.extracArtwork("/music/plain.wav")

        // Without a picture, a path under that directory is still returned but no file is written
        // there, and both tags come back null.
        assertTrue(art.startsWith(activity.getExternalFilesDir(null).toString() + "/"))
        assertFalse(File(art).exists())
        assertNull(ExtendedActivity.getArtist("/music/plain.wav"))
        assertNull(ExtendedActivity.getTitle("/music/plain.wav"))
    }

    @Test
    fun storagePathsListTheVolumes() {
        val card = StorageVolume.Builder("sd", File("/storage/1A2B-3C4D"), "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build()
        shadowOf(activity.getSystemService(StorageManager::class.java)).addStorageVolume(card)

        assertArrayEquals(arrayOf("/storage/1A2B-3C4D"), ExtendedActivity.getStoragePaths())
    }

    @Test
    fun storagePathsFallBackToExternalStorageWithoutVolumes() {
        // With no volumes the helper is expected to fall back to external storage, whose directory
        // is created first so the expected path exists on disk.
        shadowOf(activity.getSystemService(StorageManager::class.java)).resetStorageVolumeList()
        Environment.getExternalStorageDirectory().mkdirs()

        assertArrayEquals(arrayOf(Environment.getExternalStorageDirectory().absolutePath), ExtendedActivity.getStoragePaths())
    }
}
