package net.fenneren.MediaCodec;

import android.view.Surface;

/**
 * Encoder that keeps the last seconds of video; callers are told through Callback.
 */
public class CircularEncoder {

    public interface Callback {
        void fileSaveComplete(int status);

        void bufferStatus(long totalTimeMsec);
    }

    private Surface mInputSurface;

    public Surface getInputSurface() {
        return mInputSurface;
    }
}
