/*
 * Downscales a video file by resampling it into a new temporary file whose size comes from the
 * dimensions of one frame read from the source. A lazily created shared instance exposes the
 * compression. The class also receives encoder callbacks for finished saves and buffer status.
 */
package net.fenneren.MediaCodec;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.bratezo.commonvideolibrary.SamplerClip;
import com.bratezo.commonvideolibrary.VideoResampler;

import java.io.File;

import net.fenneren.FileUtil.FileUtil;
import net.fenneren.Util.CameraUtil;
import net.fenneren.Util.LogUtil;

public class VideoCompressor implements CircularEncoder.Callback{

    CircularEncoder encoder;


    /**
     * 帧频
     */
    private static final int FRAME_RATE = 15;
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int BIT_RATE = 2000000;
    /**
     * 关键一帧间
     */
    private static final int IFRAME_INTERVAL = 10;
    private static final String MIME_TYPE = "video/avc";

    private final String TAG = "VideoCompressor";

    public static VideoCompressor instance;
    /**
     * The instance is built on the first call and the same object is returned after that.
     */
    public static VideoCompressor getInstance(){
        if(instance == null){
            instance = new VideoCompressor();
        }
        return instance;
    }

    /**
     * Shrinks a video to 30% of its frame size. Returns null if anything fails.
     */
    public File compress(File file){
        File outputFile = null;
        try{
            LogUtil.e(TAG,"origin file Size = " + FileUtil.fileSize(file));
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(file.getAbsolutePath());
            // Width and height come from a decoded frame rather than from stored metadata.
            Bitmap bitmap = retr.getFrameAtTime();
            int videoH = bitmap.getHeight();
            int videoW = bitmap.getWidth();
            // The retriever is released once the dimensions are known, before resampling begins.
            retr.release();
            outputFile = CameraUtil.generateTempVideoFile();
            Uri inputUri = Uri.parse(file.getAbsolutePath());
            Uri outputUri = Uri.parse(outputFile.getAbsolutePath());
            VideoResampler mVideoResampler = new VideoResampler();
            mVideoResampler.addSamplerClip(new SamplerClip(inputUri));
            mVideoResampler.setOutput(outputUri);
            // Each side is scaled by 0.3 and truncated by the int cast, so a 1280x720 source gives
            // a 384x216 output.
            mVideoResampler.setOutputResolution((int)(videoW * 0.3f),(int)(videoH * 0.3f));
            mVideoResampler.start();
            LogUtil.e(TAG,"origin file Size = " + FileUtil.fileSize(outputFile));
        }catch (Throwable e){
            e.printStackTrace();
            // A failed resampling leaves no partial file behind and returns null.
            if (outputFile != null) {
                outputFile.delete();
                outputFile = null;
            }
        }
        return outputFile;
    }

    @Override
    public void fileSaveComplete(int status) {
        // When a save completes, the encoder is asked for its input surface, and the result is not
        // kept.
        encoder.getInputSurface();
    }

    @Override
    public void bufferStatus(long totalTimeMsec) {

    }
}
