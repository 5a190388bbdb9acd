/*
 * Lets tests give each media path its own embedded picture. setDataSource remembers the path
 * before delegating, and getEmbeddedPicture looks that path up in a map shared by all retriever
 * instances. The resetter empties the map together with the parent shadow's metadata between
 * tests.
 */
package com.rallerio.filebrowser

import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Robolectric's media shadow stands in for the device's decoder but has no embedded picture;
 * this adds one per path (use with `@Config(shadows = [ShadowRetrieverWithArtwork::class])`).
 */
@Implements(MediaMetadataRetriever::class)
class ShadowRetrieverWithArtwork : ShadowMediaMetadataRetriever() {
    /**
     * Stays null until setDataSource runs, so getEmbeddedPicture finds nothing before then.
     */
    private var path: String? = null

    @Implementation
    override fun setDataSource(path: String) {
        this.path = path
        super.setDataSource(path)
    }

    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? = artwork[path]

    companion object {
        @JvmField val artwork = HashMap<String, ByteArray>()

        @Resetter
        @JvmStatic
        fun resetArtwork() {
            artwork.clear()
            reset()
        }
    }
}
