/*
 * Stand-in for the video library's clip: one input video, by its uri (a file path here).
 */
package com.bratezo.commonvideolibrary;

import android.net.Uri;

public class SamplerClip {

    final Uri mUri;

    public SamplerClip(Uri uri) {
        mUri = uri;
    }
}
