/*
 * Robolectric tests that drive CameraUtil's picture and video choosers end to end: dialog buttons
 * must start the matching camera or gallery intent, results for those request codes must lead on
 * to a crop or to the listener, and the decode helpers must sample, scale and rotate bitmaps. Each
 * test gets a fresh activity from setUp, and jpeg() writes real JPEG files that the helpers can
 * read. Camera and crop results are fed in only after setTempImagePath has pointed CameraUtil at
 * the file to read. The listener records its calls, in order, in the chosen list.
 */
package net.fenneren.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import com.fenralio.android.allways.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fenneren.Activity.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilTest {

    /** Media store stand-in that answers every query with one file path. */
    public static class VideoProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every argument is ignored, so any uri under this provider's authority yields one row
         * whose DATA column holds the clip.mp4 path; the video test relies on this to see a
         * content uri resolved to a file path.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{"/storage/emulated/0/DCIM/clip.mp4"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private BaseActivity activity;
    /**
     * Listener calls in arrival order: a picture adds two entries (bitmap, then file) and a video
     * adds one, so the indexes depend on which results a test has handed over.
     */
    private final List<Object> chosen = new ArrayList<>();
    private final CameraUtil.PictureChooserListener listener = new CameraUtil.PictureChooserListener() {
        public void onChoosePicture(Bitmap bitmap, File file) {
            chosen.add(bitmap);
            chosen.add(file);
        }

        public void onChooseVideo(File file) {
            chosen.add(file);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestServer.useDeviceStorage();
        // The Pictures folder must exist before jpeg() opens a FileOutputStream in it; otherwise
        // that constructor throws FileNotFoundException.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // setup() takes the activity through create, start and resume, so it can show dialogs and
        // record started activities.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /**
     * Writes a blank bitmap of the given size as a quality-90 JPEG into the public Pictures
     * folder; the stream is closed before returning, so readers see a complete file with those
     * pixel dimensions.
     */
    private File jpeg(String name, int width, int height) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Opens the picture dialog when picture is true and the video one otherwise, then clicks the
     * given button; the first test shows that positive means the camera and negative the gallery.
     */
    private ShadowActivity.IntentForResult choose(boolean picture, int button) {
        if (picture) {
            CameraUtil.showPictureSelectDialog(activity);
        } else {
            CameraUtil.showVideoSelectDialog(activity);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs any work the click queued on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reading a recorded start also removes it, so successive calls don't see the intents of
        // earlier clicks.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void eachDialogChoiceStartsItsIntent() {
        ShadowActivity.IntentForResult camera = choose(true, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(CameraUtil.REQUEST_CODE_PICK_FROM_CAMERA, camera.requestCode);
        // The capture output must be a content uri rather than a file: uri, its last segment must
        // end the temp path, and the temp file it names must already exist.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertTrue(new File(CameraUtil.getTempImagePath(activity)).exists());
        assertTrue(CameraUtil.getTempImagePath(activity).endsWith(output.getLastPathSegment()));

        ShadowActivity.IntentForResult album = choose(true, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals(MediaStore.Images.Media.CONTENT_TYPE, album.intent.getType());
        assertEquals(CameraUtil.REQUEST_CODE_PICK_FROM_ALBUM, album.requestCode);

        ShadowActivity.IntentForResult video = choose(false, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        assertEquals(CameraUtil.REQUEST_CODE_PICK_FROM_TAKE_VIDEO, video.requestCode);

        ShadowActivity.IntentForResult videoAlbum = choose(false, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MediaStore.Video.Media.CONTENT_TYPE, videoAlbum.intent.getType());
        assertEquals(CameraUtil.REQUEST_CODE_PICK_FROM_BRING_VIDEO, videoAlbum.requestCode);
    }

    @Test
    public void albumAndCameraResultsStartTheCrop() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/3");
        // The shadow resolver gets an empty stream for the picked uri so that opening it succeeds;
        // the content itself is empty.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[0]));
        CameraUtil.handleCameraActivityResult(activity, CameraUtil.REQUEST_CODE_PICK_FROM_ALBUM, Activity.RESULT_OK,
                new Intent().setData(picked), listener);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        assertEquals(CameraUtil.REQUEST_CODE_CROP_FROM_IMAGE, crop.requestCode);
        // Gallery picks go straight to the system crop action with the same uri, and the crop
        // width is expected to be 320.
        assertEquals(320, crop.intent.getIntExtra("outputX", 0));

        File photo = jpeg("photo.jpg", 40, 30);
        CameraUtil.setTempImagePath(activity, photo.getPath());
        // As a device does for apps that target Android 7 or later.
        StrictMode.enableDeathOnFileUriExposure();
        // With file uri exposure made fatal, sending the photo to the crop as a file: uri would
        // throw, so the camera branch must pass a content uri; the finally block turns the check
        // off again so later tests are unaffected.
        try {
            CameraUtil.handleCameraActivityResult(activity, CameraUtil.REQUEST_CODE_PICK_FROM_CAMERA, Activity.RESULT_OK, null, listener);
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
        crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraUtil.REQUEST_CODE_CROP_FROM_IMAGE, crop.requestCode);
        assertEquals("content", crop.intent.getData().getScheme());
        assertTrue(photo.getPath().endsWith(crop.intent.getData().getLastPathSegment()));
        // The read-grant flag must be set so the crop activity may open that content uri.
        assertTrue((crop.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        CameraUtil.handleCameraActivityResult(activity, CameraUtil.REQUEST_CODE_PICK_FROM_ALBUM, Activity.RESULT_CANCELED,
                new Intent().setData(picked), listener);
        // A cancelled result must start nothing and leave the listener uncalled.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(chosen.isEmpty());
        // No assertion follows: the call passes as long as a cancelled camera result with null
        // data doesn't throw.
        CameraUtil.onActivityResult(CameraUtil.REQUEST_CODE_PICK_FROM_CAMERA, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void largeCropReachesTheListenerResized() throws Exception {
        File cropped = jpeg("crop.jpg", 2000, 1000);
        CameraUtil.setTempImagePath(activity, cropped.getPath());

        // The crop result is read from the temp path set just above.
        CameraUtil.handleCameraActivityResult(activity, CameraUtil.REQUEST_CODE_CROP_FROM_IMAGE, Activity.RESULT_OK, null, listener);

        Bitmap bitmap = (Bitmap) chosen.get(0);
        assertEquals(1600, bitmap.getWidth());
        // A 2000 x 1000 crop must arrive as 1600 x 800: the longer side is brought down to 1600
        // and the 2:1 ratio is kept.
        assertEquals(800, bitmap.getHeight());
        File file = (File) chosen.get(1);
        assertEquals(1600, BitmapFactory.decodeFile(file.getPath()).getWidth());
        // The saved file must hold the resized image, and the original crop file must be deleted.
        assertFalse(cropped.exists());
    }

    @Test
    public void videoResultsReachTheListenerWithTheirRealPath() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media.test";
        // Registers VideoProvider under the media.test authority, so the resolver routes the
        // content uri below to it.
        Robolectric.buildContentProvider(VideoProvider.class).create(info);

        // A captured video's file: uri is expected to map straight to its path, while the
        // gallery's content uri goes through the provider's DATA column to clip.mp4; chosen keeps
        // this call order.
        CameraUtil.handleCameraActivityResult(activity, CameraUtil.REQUEST_CODE_PICK_FROM_TAKE_VIDEO, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///storage/emulated/0/DCIM/taken.mp4")), listener);
        CameraUtil.handleCameraActivityResult(activity, CameraUtil.REQUEST_CODE_PICK_FROM_BRING_VIDEO, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media.test/video/1")), listener);

        assertEquals(new File("/storage/emulated/0/DCIM/taken.mp4"), chosen.get(0));
        assertEquals(new File("/storage/emulated/0/DCIM/clip.mp4"), chosen.get(1));
    }

    @Test
    public void decodeSampleAndRotationHelpers() throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000 x 3000 against 1600 gives 2, matching the 2000 width that decodeSampledBitmap must
        // return below; with the height at 1000, under 1600, the two-size form expects 1, meaning
        // no reduction.
        assertEquals(2, CameraUtil.calculateInSampleSize(options, 1600));
        options.outHeight = 1000;
        assertEquals(1, CameraUtil.calculateInSampleSize(options, 1600, 1600));
        assertEquals(180, CameraUtil.getExifOrientationDegrees(ExifInterface.ORIENTATION_ROTATE_180));

        File photo = jpeg("turned.jpg", 400, 200);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Tags the file as turned 90 degrees and writes the tag back, so getDegreesToRotate must
        // read 90 from it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, CameraUtil.getDegreesToRotate(photo.getPath()));
        assertEquals(2000, CameraUtil.decodeSampledBitmap(jpeg("big.jpg", 4000, 3000), 1600).getWidth());

        // Scaled to fit 100 x 100, then turned upright.
        Bitmap upright = CameraUtil.decodeBitmap(photo.getPath(), 0, 0, 100, 100);
        // 400 x 200 fitted into 100 x 100 becomes 100 x 50, and turning it 90 degrees swaps the
        // sides to 50 wide and 100 tall.
        assertEquals(50, upright.getWidth());
        assertEquals(100, upright.getHeight());
    }
}
