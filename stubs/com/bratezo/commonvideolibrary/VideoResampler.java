/*
 * Stand-in for the video library's MediaCodec resampler, a video renderer that is not rebuilt
 * here: start() writes the clips, unchanged, one after another to the output path. The output
 * resolution is kept but not applied.
 */
package com.bratezo.commonvideolibrary;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class VideoResampler {

    private final List<SamplerClip> mClips = new ArrayList<>();
    private Uri mOutput;
    int mOutputWidth;
    int mOutputHeight;

    public void addSamplerClip(SamplerClip clip) {
        mClips.add(clip);
    }

    public void setOutput(Uri output) {
        mOutput = output;
    }

    public void setOutputResolution(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void start() throws IOException {
        try (OutputStream out = new FileOutputStream(mOutput.getPath())) {
            byte[] buffer = new byte[8192];
            for (SamplerClip clip : mClips) {
                try (InputStream in = new FileInputStream(clip.mUri.getPath())) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        }
    }
}
