/*
 * Starts the camera, gallery and crop screens for photos and videos, and turns their results into
 * a bitmap plus file, or a video file, for a PictureChooserListener. A photo goes from the camera
 * or album pick into startImageCropActivity; only the crop result is decoded, shrunk if needed,
 * and handed to onChoosePicture. Between launching a screen and handling its result, the path of
 * the image file is kept in private SharedPreferences, so the launching BaseActivity must pass its
 * onActivityResult arguments into handleCameraActivityResult. Videos skip cropping and go to
 * onChooseVideo. The decoding helpers downsample by powers of two and rotate by the EXIF
 * orientation.
 */
package net.fenneren.Util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.fenneren.Activity.BaseActivity;

public class CameraUtil {

	public static final String TAG = "CameraUtil";

	/**
	 * handleCameraActivityResult switches on these codes, and each launch method uses its own
	 * code, so the five values must stay distinct.
	 */
	public static final int REQUEST_CODE_PICK_FROM_CAMERA = 1001;
	public static final int REQUEST_CODE_PICK_FROM_ALBUM = 1002;
	public static final int REQUEST_CODE_CROP_FROM_IMAGE = 1003;
	public static final int REQUEST_CODE_PICK_FROM_TAKE_VIDEO = 1004;
	public static final int REQUEST_CODE_PICK_FROM_BRING_VIDEO = 1005;

	public static final String PREF_NAME = "pref";
	/**
	 * Holds the path of the file that the camera or crop screen writes to, so the result handler
	 * can find it after the other activity returns.
	 */
	public static final String PREF_IMAGE_CAPTURE_PATH = "imageCapturePath";
	public static final String PREF_VIDEO_PATH = "video";

	/**
	 * The default CameraOptions.maxLength, so it caps the longer side of a cropped image.
	 * startImageCropActivity also uses it as the size threshold when no output size is set.
	 */
	public static final int MAX_LENGTH = 1600;
	public static final int PROFILE_PICTURE_WIDTH = 320;
	public static final int PROFILE_PICTURE_HEIGHT = 320;

	public static CameraUtil instance;
	public static HashMap<String, File> fileMap = new HashMap<String, File>();
	public static HashMap<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();

	public static CameraUtil getInstance() {
		if (instance == null)
			instance = new CameraUtil();
		return instance;
	}

	// **************************************************************
	// 카메라 옵션 설정.
	// 여기에 원하는 카메라옵션이나 용량변경.
	// **************************************************************
	public static CameraOptions getProfileCameraOptions() {
		// Produces a square 1:1 crop with a fixed 320x320 output. maxLength keeps its default of
		// 1600.
		CameraOptions options = new CameraOptions();
		options.aspectX = 1;
		options.aspectY = 1;
		options.outputX = PROFILE_PICTURE_WIDTH;
		options.outputY = PROFILE_PICTURE_HEIGHT;
		return options;
	}

	// 2. CameraUtil 카메라 메서드 > 2-1. 사진 찍기 / 앨범 선택 다이얼로그
	public static void showPictureSelectDialog(Context context) {
		// The context must be a BaseActivity, or the cast throws ClassCastException before any
		// dialog is shown.
		final BaseActivity activity = (BaseActivity) context;
		final CameraOptions cameraOptions = getProfileCameraOptions();

		ArrayList<String> items = new ArrayList<String>();
		// 아이템 추가
		items.add("사진 찍기");
		items.add("앨범에서 불러오기");

		// Both buttons launch with startActivityForResult on the activity, so the choice comes
		// back through its onActivityResult with the matching request code.
		new AlertDialog.Builder(activity)
				.setTitle("카메라")
				.setCancelable(true)
				.setMessage("선택해주세요")
				.setPositiveButton("사진 찍기", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startCameraActivity(activity, cameraOptions);
					}
				})
				.setNegativeButton("앨범에서 불러오기", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startAlbumActivity(activity, cameraOptions);
					}
				}).show();
	}
	// 동영상 찍기 / 앨범 선택 다이얼로그
	public static void showVideoSelectDialog(Context context) {
		// Same flow as the picture dialog, using the video request codes, whose results skip
		// cropping.
		final BaseActivity activity = (BaseActivity) context;
		final CameraOptions cameraOptions = getProfileCameraOptions();

		ArrayList<String> items = new ArrayList<String>();
		// 아이템 추가
		items.add("동영상 찍기");
		items.add("앨범에서 불러오기");

		new AlertDialog.Builder(activity)
				.setTitle("카메라")
				.setCancelable(true)
				.setMessage("선택해주세요")
				.setPositiveButton("동영상 찍기", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startCameraActivityVideo(activity, cameraOptions);
					}
				})
				.setNegativeButton("앨범에서 불러오기", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startAlbumActivityVideo(activity, cameraOptions);
					}
				}).show();
	}
	// 2. CameraUtil 카메라 메서드 > 2-2. 앨범에서 이미지 가져오기
	public static void startAlbumActivity(BaseActivity activity, CameraOptions cameraOptions) {

		// The picked image's content uri comes back as the result data, and
		// handleCameraActivityResult passes it straight to the crop step.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		activity.startActivityForResult(intent,
				REQUEST_CODE_PICK_FROM_ALBUM);
	}

	// 2. CameraUtil 카메라 메서드 > 2-3. 카메라로 이미지 갖고오기.
	public static void startCameraActivity(BaseActivity activity, CameraOptions cameraOptions) {
		try {
			// The target file is created and its path saved before the camera starts, because the
			// result intent may carry no uri and the handler then falls back to this saved path.
			File tempFile = generateTempFile(activity);
			Uri tempFileUri = Uri.fromFile(tempFile);

			setTempImagePath(activity, tempFileUri.getPath());

			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera gets the file through the app's FileProvider: a file:// uri in an intent
			// is refused from Android 7 on.
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", tempFile));
			captureIntent.putExtra("return-data", false);
			activity.startActivityForResult(captureIntent, REQUEST_CODE_PICK_FROM_CAMERA);

		} catch (Throwable e) {
			// Any throwable here is only logged and no activity is started, so the caller never
			// gets a result for this request.
			LogUtil.e(TAG, "Error on start camera.", e);
		}
	}
	// 앨범에서 동영상 가져오기
	public static void startAlbumActivityVideo(BaseActivity activity, CameraOptions cameraOptions) {

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Video.Media.CONTENT_TYPE);
		activity.startActivityForResult(intent,
				REQUEST_CODE_PICK_FROM_BRING_VIDEO);
	}

	// 카메라로 동영상 촬영하기.
	public static void startCameraActivityVideo(BaseActivity activity, CameraOptions cameraOptions) {
		try {
			// No EXTRA_OUTPUT is given, so the camera app picks where to store the video and
			// reports its uri in the result data, which the handler resolves through PathUtil.
			Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);		// 0 = 저화질, 1 = 고화질
			captureIntent.putExtra("return-data", false);
			activity.startActivityForResult(captureIntent, REQUEST_CODE_PICK_FROM_TAKE_VIDEO);

		} catch (Throwable e) {
			LogUtil.e(TAG, "Error on start camera.", e);
		}
	}

	// 2. CameraUtil 카메라 메서드 > 2-4. 이미지, 사이즈 잘라내기.
	@SuppressWarnings("SuspiciousNameCombination")
	public static void startImageCropActivity(BaseActivity activity, Uri imageUri,
			CameraOptions cameraOptions) {
		try {
			// A bounds-only decode reads the width and height without allocating pixels; these are
			// needed only for the size check below.
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inJustDecodeBounds = true;
			InputStream imageStream = activity.getContentResolver().openInputStream(imageUri);
			BitmapFactory.decodeStream(imageStream, null, bitmapOptions);
			imageStream.close();
			
			// 이미지크기 저장
			int imageWidth = bitmapOptions.outWidth;
			int imageHeight = bitmapOptions.outHeight;

			
			// 잘라내기 사용
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(imageUri, "image/*");		// 이미지만 가져올수 있음
			// Lets the crop app read the source uri, which can be a content uri from the gallery
			// or from the app's FileProvider.
			cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			cropIntent.putExtra("return-data", false);
			cropIntent.putExtra("scale", true);

			// 1 : 1, 1 : 1 형태로 이미지 사이즈를 지정시
			if (cameraOptions != null) {
				// Aspect extras are sent only when positive, so options left at zero put no limit
				// on the crop shape.
				if (cameraOptions.aspectX > 0)
					cropIntent.putExtra("aspectX", cameraOptions.aspectX);
				if (cameraOptions.aspectY > 0)
					cropIntent.putExtra("aspectY", cameraOptions.aspectY);
			}

			// A fixed output size takes priority. Otherwise an image over 1600 on either side gets
			// ratio = 1600 / longer side: 3200x2400 gives 1600 / 3200 = 0.5, which is sent as both
			// aspectX and aspectY.
			if (cameraOptions != null && cameraOptions.outputX > 0
					&& cameraOptions.outputY > 0) {
				cropIntent.putExtra("outputX", cameraOptions.outputX);
				cropIntent.putExtra("outputY", cameraOptions.outputY);

			} else if (imageWidth > MAX_LENGTH || imageHeight > MAX_LENGTH) {

				float ratio = MAX_LENGTH
						/ (float) (imageWidth > imageHeight ? imageWidth : imageHeight);

				cropIntent.putExtra("aspectX", ratio);
				cropIntent.putExtra("aspectY", ratio);
			}

			// The crop writes to a new temp file, and saving its path replaces the camera file's
			// path, so the crop result handler reads the cropped image.
			Uri tempFileUri = Uri.fromFile(generateTempFile(activity));
			setTempImagePath(activity, tempFileUri.getPath());
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);

			activity.startActivityForResult(cropIntent,
					REQUEST_CODE_CROP_FROM_IMAGE);
		} catch (Throwable e) {
			LogUtil.e(TAG, "Error on start crop activity.", e);
		}
	}

	// 3. CameraUtil 이미지 사진(생성하기) 메서드 > 3-1. 이미지 사진파일 (생성하기)
	public static File generateTempFile(Context context) throws IOException {

		// The name has one-second resolution; createTempFile adds its own random part to the name,
		// so two calls in the same second still get different files.
		String name = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)).format(new Date());

		File mediaStorageDir = null;
		File mediaFile = null;
		// The public Pictures folder is tried first, and any failure falls back to the app's
		// external cache folder. An IOException from the fallback reaches the caller.
		try {
			mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			mediaFile = File.createTempFile(name, ".jpg", mediaStorageDir);
		} catch (Throwable e) {
			LogUtil.e(TAG, "Can't create temp file from " + mediaStorageDir);
			mediaFile = File.createTempFile(name, ".jpg", context.getExternalCacheDir());
		}
		return mediaFile;
	}
	public static File generateTempVideoFile() throws IOException {

		String name = (new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)).format(new Date());

		File mediaStorageDir = null;
		File mediaFile = null;
		// Unlike the image version there is no fallback folder: on failure this logs and returns
		// null.
		try {
			mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			mediaFile = File.createTempFile(name,".mp4",mediaStorageDir);

		} catch (Throwable e) {
			LogUtil.e(TAG, "Can't create temp file from " + mediaStorageDir);

		}
		return mediaFile;
	}

	// 3. CameraUtil 이미지 사진(생성하기) 메서드 > 3-1. 이미지 사진파일 생성 이후 위치 설정
	public static void setTempImagePath(Context context, String path) {

		// apply() writes to disk in the background, but the new value is visible at once to
		// getTempImagePath in the same process.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PREF_IMAGE_CAPTURE_PATH, path);
		editor.apply();
	}
	public static void setTempVideoPath(Context context, String path) {

		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PREF_VIDEO_PATH, path);
		editor.apply();
	}

	/**
	 * Removes only the stored key and leaves the file on disk; removeTempImage does the opposite.
	 */
	public static void removeTempImagePath(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.remove(PREF_IMAGE_CAPTURE_PATH);
		editor.apply();
	}

	// 4. CameraUtil > 4-1. 위에서 설정한 이미지 위치값을 가져옴.
	public static String getTempImagePath(Context context) {

		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Returns null when no path has been saved or it was removed.
		String path = sp.getString(PREF_IMAGE_CAPTURE_PATH, null);
		return path;
	}
	public static String getTempVideoPath(Context context) {

		SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String videoPath = sp.getString(PREF_VIDEO_PATH, null);
		return videoPath;
	}

	// 7. CameraUtil > 7-1. onActivityResult 결과 로그 출력.
	public static void onActivityResult(int requestCode, int reesultCode, Intent data){

		// Only logs the result; it takes no other action.
		Log.e(TAG,"onActivityResult requestCode = "+requestCode+" reesultCode = "+ reesultCode + " data = "+ (data == null ? null : data.getData()));
	}
	/**
	 * Any result other than RESULT_OK, including a cancel, returns without calling the listener.
	 * The album and camera steps each chain into cropping, so a photo reaches the listener only
	 * after the crop request returns.
	 */
	public static void handleCameraActivityResult(
			BaseActivity activity,
			int requestCode,
			int resultCode,
			Intent data,
			PictureChooserListener listener) {
		File mediaFile = null;
		if (resultCode != Activity.RESULT_OK)
			return;

		CameraOptions options = getProfileCameraOptions();

		switch (requestCode) {
			case REQUEST_CODE_PICK_FROM_ALBUM:
				// 인텐츠 데이터 바로 전달.
				if (data != null) {
					// With no result data the album pick ends here and nothing else happens.
					startImageCropActivity(activity, data.getData(), options);
				}
				break;
			case REQUEST_CODE_PICK_FROM_CAMERA:
				// With EXTRA_OUTPUT set, the camera may return no data uri, so the path saved
				// before launch is handed on through the app's FileProvider.
				Uri imageUri = data == null ? null : data.getData();
				if (imageUri == null)
					imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider",
							new File(getTempImagePath(activity)));
				startImageCropActivity(activity, imageUri, options);
				break;
			// case 이미지 잘라내기시
			case REQUEST_CODE_CROP_FROM_IMAGE:
				// This is the path saved by startImageCropActivity, i.e. the file the crop screen
				// wrote.
				String imagePath = getTempImagePath(activity);
				CameraOptions cameraOptions = getProfileCameraOptions();
				try {

					File imageFile = new File(imagePath);
					LogUtil.i(TAG, "Get cropped image length: " + imageFile.length());
					// Sampling keeps memory low; for 4000x3000 and a limit of 1600 it decodes at
					// 2000x1500, and the exact resize below brings it under the limit.
					Bitmap bitmap = decodeSampledBitmap(imageFile,
							cameraOptions != null ? cameraOptions.maxLength : MAX_LENGTH);
					LogUtil.i(TAG, "Cropped image width: " + bitmap.getWidth() + " height: " + bitmap.getHeight());

					if (cameraOptions != null && cameraOptions.maxLength > 0) {
						int maxLength;
						int bitmapWidth = bitmap.getWidth();
						int bitmapHeight = bitmap.getHeight();

						// The longer side is scaled to maxLength, keeping the ratio: 2000x1500
						// becomes 1600x(int)(1500 * 0.8) = 1600x1200. The result is saved as JPEG
						// at quality 100 in a new temp file, the crop file is deleted, and the new
						// file is what the listener receives.
						if (bitmapWidth > bitmapHeight) {
							if (bitmapWidth > cameraOptions.maxLength) {
								maxLength = cameraOptions.maxLength;
								int newHeight = (int) (bitmapHeight * (maxLength / (double) bitmapWidth));
								Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, maxLength, newHeight, false);
								// The original is recycled only after the scaled copy exists,
								// since createScaledBitmap reads from it.
								bitmap.recycle();
								File resizedFile = generateTempFile(activity);
								LogUtil.i(TAG, "Save resized image width: " + resizedBitmap.getWidth() + " height: " + resizedBitmap.getHeight());
								FileOutputStream resizedStream = new FileOutputStream(resizedFile);
								resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, resizedStream);
								resizedStream.close();
								imageFile.delete();
								imageFile = resizedFile;
								bitmap = resizedBitmap;
							}
						} else {
							// Portrait or square images use the same rule on the height: 1200x2000
							// becomes (int)(1200 * 0.8)x1600 = 960x1600.
							if (bitmapHeight > cameraOptions.maxLength) {
								maxLength = cameraOptions.maxLength;
								int newWidth = (int) (bitmapWidth * (maxLength / (double) bitmapHeight));
								Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, maxLength, false);
								bitmap.recycle();
								File resizedFile = generateTempFile(activity);
								LogUtil.i(TAG, "Save resized image width: " + resizedBitmap.getWidth() + " height: " + resizedBitmap.getHeight());
								FileOutputStream resizedStream = new FileOutputStream(resizedFile);
								resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, resizedStream);
								resizedStream.close();
								imageFile.delete();
								imageFile = resizedFile;
								bitmap = resizedBitmap;
							}
						}
					}

					LogUtil.i(TAG, "Finish to resize cropped image");

					// The break inside try leaves the switch after a success, so the error log
					// below runs only when a step throws.
					if (listener != null)
						listener.onChoosePicture(bitmap, imageFile);

					break;
				} catch (Throwable e) {
					// Any failure, such as a missing file or a null bitmap from a decode that
					// fails, is only logged, and the listener is not called.
					LogUtil.e(TAG, "Failed to get image from path " + imagePath);
				}
				break;
			case REQUEST_CODE_PICK_FROM_TAKE_VIDEO:
				// 동영상 촬영 결과

				if (data != null) {
					try{
						// The uri returned by the camera is turned into a file path by PathUtil;
						// any throwable is printed and the listener is not called.
						mediaFile = new File(PathUtil.getRealPath(activity, data.getData()));
						if( listener != null) {
							listener.onChooseVideo(mediaFile);
						}
					}catch (Throwable e){
						e.printStackTrace();
					}
				}

				break;

			case REQUEST_CODE_PICK_FROM_BRING_VIDEO:
				// 앨범에서 동영상 불러오기

				if (data != null) {
					try{
						// Same resolution as for a captured video, this time for a video picked
						// from the album.
						mediaFile = new File(PathUtil.getRealPath(activity, data.getData()));
						if( listener != null) {
							listener.onChooseVideo(mediaFile);
						}
					}catch (Throwable e){
						e.printStackTrace();
					}
				}
				break;
		}
	}

	// 이미지 삭제
	public static void removeTempImage(Context context) {
		// Deletes the file but keeps the stored path, so a later getTempImagePath still returns
		// it.
		String imagePath = getTempImagePath(context);
		if (imagePath != null) {
			File file = new File(imagePath);
			if (file.exists()) file.delete();
		}
	}

	// 비트맵 줄이기
	public static Bitmap decodeSampledBitmap(File file, int reqSize)
			throws IOException {
		// The first decode only fills outWidth and outHeight; the second decodes pixels using the
		// sample size worked out from them.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = calculateInSampleSize(options, reqSize);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public static Bitmap decodeSampledBitmap(File file, int reqWidth,
			int reqHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	/**
	 * Keeps doubling while either half-side divided by the sample size is over reqSize, so the
	 * result is a power of two. For 4000x3000 and 1600: halves 2000 and 1500, 2000 > 1600 gives 2,
	 * then 1000 and 750 both fit, so 2. An image no larger than reqSize on both sides gets 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqSize) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqSize || width > reqSize) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqSize
					|| (halfWidth / inSampleSize) > reqSize) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Here doubling goes on only while both half-sides exceed their limits, so it stops once
	 * either fits. For 4000x3000 with 1000x1000: halves 2000 and 1500 give 2, then 1000 is not
	 * over 1000, so 2 and a 2000x1500 decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	// Rotate 되어 있는 사진을 원래대로 돌려놓기 위해 추가
	public static int getDegreesToRotate(String path) {
		// Any error, such as an unreadable file, is only printed and yields 0, so the image is
		// left unrotated.
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			rotate = getExifOrientationDegrees(orientation);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return rotate;
	}

	public static Bitmap decodeBitmap(String path, int minWidth, int minHeight,
			int maxWidth, int maxHeight) {
		return decodeBitmap(new File(path), getDegreesToRotate(path),
				minWidth, minHeight, maxWidth, maxHeight);
	}

	/**
	 * Decodes within the max size, then works out one scale for the image as it looks after
	 * rotation: up to reach the minimums, down to fit the maximums. For a 600x400 decode rotated
	 * 90, min 800x800 and max 2000x2000: rotated size 400x600, ratios 2.0 and 1.33, the larger
	 * wins, giving 800x1200.
	 */
	public static Bitmap decodeBitmap(File file, int rotate, int minWidth,
			int minHeight, int maxWidth, int maxHeight) {
		Bitmap bitmap = null;
		try {
			bitmap = decodeSampledBitmap(file, maxWidth, maxHeight);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// 회전 후 기준의 가로, 세로
			int bitmapWidth = width;
			int bitmapHeight = height;
			if (rotate == 90 || rotate == 270) {
				bitmapWidth = bitmap.getHeight();
				bitmapHeight = bitmap.getWidth();
			}
			// Each branch below sets both ratios to the same value, so the scale is uniform and it
			// does not matter that it is applied before the rotation.
			float wRatio = 1.0f;
			float hRatio = 1.0f;
			if (bitmapWidth < minWidth || bitmapHeight < minHeight) {
				hRatio = minHeight / (float) bitmapHeight;
				wRatio = minWidth / (float) bitmapWidth;
				if (hRatio > wRatio) {
					wRatio = hRatio;
					minWidth = (int) (bitmapWidth * hRatio + 0.5f);
				} else {
					hRatio = wRatio;
					minHeight = (int) (bitmapHeight * wRatio + 0.5f);
				}
			} else {
				minWidth = bitmapWidth;
				minHeight = bitmapHeight;
			}
			if (bitmapWidth > maxWidth || bitmapHeight > maxHeight) {
				hRatio = maxHeight / (float) minHeight;
				wRatio = maxWidth / (float) minWidth;
				if (hRatio < wRatio) {
					wRatio = hRatio;
				} else {
					hRatio = wRatio;
				}
			}

			// A new bitmap is made only when there is rotation or scaling; otherwise the sampled
			// bitmap is returned as is. Any throwable gives null.
			if (rotate != 0 || hRatio != 1.0f || wRatio != 1.0f) {
				Matrix matrix = new Matrix();
				if (hRatio != 1.0f || wRatio != 1.0f)
					matrix.setScale(wRatio, hRatio);
				if (rotate != 0)
					matrix.postRotate(rotate);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Maps an EXIF orientation code to clockwise degrees. Normal, unknown and horizontal-flip
	 * codes all give 0.
	 */
	public static int getExifOrientationDegrees(int orientation) {
		int rotate;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
		// The transpose, vertical flip and transverse orientations are mirrored. Only their
		// rotation is applied here; the mirroring is not undone.
		case ExifInterface.ORIENTATION_TRANSPOSE:
			rotate = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			rotate = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
		case ExifInterface.ORIENTATION_TRANSVERSE:
			rotate = 270;
			break;
		default:
			rotate = 0;
			break;
		}
		return rotate;
	}

	/**
	 * onChoosePicture receives the final cropped and possibly shrunk bitmap with the file holding
	 * it; onChooseVideo receives the resolved video file.
	 */
	public static interface PictureChooserListener {
		/**
		 * 파일로 선택 저장한파일
		 */
		public void onChoosePicture(Bitmap bitmap, File file);
		/**
		 * 파일로 선택 하기
		 */
		public void onChooseVideo(File file);
	}

	/**
	 * Zero aspect or output values mean not set, because startImageCropActivity sends only
	 * positive ones. A maxLength of 0 or less skips the resize after cropping.
	 */
	public static class CameraOptions {
		// 이미지 ratio

		public int maxLength = MAX_LENGTH;

		public int aspectX;
		public int aspectY;

		public int outputX;
		public int outputY;
	}
}
