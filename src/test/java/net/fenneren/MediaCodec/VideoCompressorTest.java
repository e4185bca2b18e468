/*
 * Compresses a small clip in public DCIM storage and checks the three outcomes. A readable clip
 * with a registered frame comes back as a written file. A missing file gives null. A file that has
 * a frame but no bytes on disk also gives null. The frame comes from Robolectric's media retriever
 * shadow, which answers for the clip's path before the resampler opens the file.
 */
package net.fenneren.MediaCodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Environment;

import com.fenralio.android.allways.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressorTest {

    @Test
    public void compressWritesTheResampledVideoOrGivesNull() throws Exception {
        TestServer.useDeviceStorage();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        File clip = new File(dcim, "clip.mp4");
        // The output is compared with these exact bytes, so under the shadow the compressor writes
        // the input through unchanged.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Files.write(clip.toPath(), video);
        // The shadow answers getFrameAtTime() with the frame at 1 us.
        ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 1, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));

        File out = VideoCompressor.getInstance().compress(clip);

        assertArrayEquals(video, Files.readAllBytes(out.toPath()));
        // No frame is registered and no file exists here, so compress() returns null rather than
        // throwing.
        assertNull(VideoCompressor.getInstance().compress(new File(dcim, "missing.mp4")));
        // Readable for its frame, but gone before the resampler reads it.
        File gone = new File(dcim, "gone.mp4");
        ShadowMediaMetadataRetriever.addFrame(gone.getAbsolutePath(), 1, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
        assertNull(VideoCompressor.getInstance().compress(gone));
    }
}
