package com.renvatec.nomedia;

import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

/**
 * Video frames for Glide's thumbnails (robolectric.properties). Robolectric decodes no video and gives every
 * MediaDataSource, the way Glide hands a file's bytes to the retriever, one data source; this one tells them apart by
 * their bytes, so that a frame added for a file's content with {@link #addFrame} is read for that file alone.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowVideoFrames extends ShadowMediaMetadataRetriever {
    static void addFrame(byte[] content, android.graphics.Bitmap frame) {
        // Glide asks for its default frame, time -1.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(key(content)), -1, frame);
    }

    private static String key(byte[] content) {
        return "content:" + content.length + ":" + Arrays.hashCode(content);
    }

    @Implementation
    @Override
    protected void setDataSource(MediaDataSource source) {
        try {
            byte[] content = new byte[(int) source.getSize()];
            source.readAt(0, content, 0, content.length);
            setDataSource(DataSource.toDataSource(key(content)));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
