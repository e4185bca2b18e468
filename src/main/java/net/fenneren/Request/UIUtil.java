/*
 * Static helpers for Android screens, views and fonts: they answer API-level and screen-density
 * questions, convert between dp and pixels, change window flags, wrap bitmaps in rounded
 * drawables, manage focus and list scrolling, and read or write font files. Two pieces of static
 * state are shared across calls: an atomic counter that hands out view ids, and a density value
 * cached from the first context passed to getDensity. saveFontFile and getFontFromFile both build
 * their path through getFontFilePath, so a font saved under a name can later be loaded by the same
 * name, with or without the .ttf suffix.
 */
package net.fenneren.Request;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import net.fenneren.Util.LogUtil;

public class UIUtil {
    private static final String TAG = "UIUtil";
    /**
     * Both flags are computed once, when the class loads. setBackground checks the first and
     * changeGlowEffect the second.
     */
    public static final boolean SUPPORT_JELLYBEAN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    public static final boolean SUPPORT_LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Zero means not read yet. getDensity fills it from the first context it gets and returns that
     * value from then on, even if a later context reports a different density.
     */
    private static float sDensity = 0;

    /**
     * Counter behind generateViewId. It starts at 1, so the first id handed out is 1, never 0.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    private UIUtil() {
    }

    /** View 의 ID 를 생성하여 리턴한다. */
    public static int generateViewId() {
        // Compare-and-set loop: read the current value, compute the next one, and retry if another
        // thread changed the counter in between, so concurrent callers never get the same value
        // from one round of the counter.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            // Ids stay within 1..0xFFFFFF. For example, when the counter holds 0xFFFFFF, that
            // value is returned and the counter is reset to 1, so the following call returns 1
            // again.
            if (newValue > 0xffffff) {
                newValue = 1;
            }
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /** {@link StrictMode} 를 강제로 켜놓는다. (Debug 시에 좀 더 엄격하게) */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void enableStrictMode() {
        // On platforms below Gingerbread nothing is changed. Both policies enable every check they
        // support and only log violations.
        if (hasGingerbread()) {
            StrictMode.ThreadPolicy.Builder threadPolicyBuilder =
                    new StrictMode.ThreadPolicy.Builder()
                            .detectAll()
                            .penaltyLog();
            StrictMode.VmPolicy.Builder vmPolicyBuilder =
                    new StrictMode.VmPolicy.Builder()
                            .detectAll()
                            .penaltyLog();

            // The thread policy applies to the calling thread only, while the VM policy applies to
            // the whole process.
            StrictMode.setThreadPolicy(threadPolicyBuilder.build());
            StrictMode.setVmPolicy(vmPolicyBuilder.build());
        }
    }

    /** xhdpi 화면인지 체크한다. */
    public static boolean hasXHDPI(Context context) {
        // DENSITY_XHIGH is 320 dpi, and any denser bucket, xxhdpi included, also passes.
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }

    /** xxhdpi 화면인지 체크한다. */
    public static boolean hasXXHDPI(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH;
    }

    /** {@link android.os.Build.VERSION_CODES#FROYO} 버전 이상이면 true 를 리턴한다. */
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
    }

    /** {@link android.os.Build.VERSION_CODES#GINGERBREAD} 버전 이상이면 true 를 리턴한다. */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
    }

    /** {@link android.os.Build.VERSION_CODES#HONEYCOMB} 버전 이상이면 true 를 리턴한다. */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /** {@link android.os.Build.VERSION_CODES#HONEYCOMB_MR1} 버전 이상이면 true 를 리턴한다. */
    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /** {@link android.os.Build.VERSION_CODES#ICE_CREAM_SANDWICH} 버전 이상이면 true 를 리턴한다. */
    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /** {@link android.os.Build.VERSION_CODES#JELLY_BEAN} 버전 이상이면 true 를 리턴한다. */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    /** {@link android.os.Build.VERSION_CODES#KITKAT} 버전 이상이면 true 를 리턴한다. */
    public static boolean hasKitKat() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    /** 태블릿 여부를 화면 크기로 판별한다. (smallestScreenWidthDp 600 이상) */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static boolean isTablet(Context context) {
        // Check screen size
        Configuration config = context.getResources().getConfiguration();
        // smallestScreenWidthDp is the shorter screen side in dp, so the answer does not change
        // with rotation. For example, a 600x960 dp screen counts as a tablet in both orientations.
        return config.smallestScreenWidthDp >= 600;
    }

    // 허니콤 이상의 태블릿 여부를 판별한다.
    public static boolean isHoneycombTablet(Context context) {
        // The && short-circuits, so isTablet is reached only on Honeycomb or later.
        return hasHoneycomb() && isTablet(context);
    }

    /** 현재 화면이 Landscape 인지 체크한다. */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * 해당 디바이스의 해상도에 맞게 분기할 수 있도록  <br/>
     * xhdpi 이상은 xhdpi 값을 리턴하고,  <br/>
     * 나머지는 모두 hdpi 값을 리턴한다.
     */
    public static String getResourceParameter(Context context) {
        // Only two buckets exist: a 480 dpi screen gives "xhdpi", while 240 or 160 dpi give
        // "hdpi".
        if (UIUtil.hasXHDPI(context)) {
            return "xhdpi";
        } else {
            return "hdpi";
        }
    }

    /** Shortcut for getting display density (cached after the first call) */
    public static float getDensity(Context context) {
        // After the first call the context argument is not read at all.
        if (sDensity == 0) {
            sDensity = context.getResources().getDisplayMetrics().density;
        }
        return sDensity;
    }

    /** Density-independent pixels to pixels. */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
        // example, 3 dp at density 1.5 is 4.5, which becomes 5.
        return (int) ((dp * density) + 0.5f);
    }

    /** Pixels to density-independent pixels. */
    public static int pxToDp(Context context, int px) {
        // The cast truncates instead of rounding: 5 px at density 1.5 is 3.33 and gives 3.
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * RoundedDrawable 을 리턴한다. (좌하우상 모두 같은 radius 값을 가진다.)
     * cornerRadius 가 100 이상이면 원형으로 만들고, BitmapDrawable 이 아니면 그대로 리턴한다.
     */
    public static Drawable getRoundedImageDrawable(ImageView imageView,
            Drawable src, int cornerRadius) {
        RoundedBitmapDrawable dst = null;

        // A drawable that is already rounded is modified in place, so the caller's own object gets
        // the new radius.
        if (src instanceof RoundedBitmapDrawable) { // 새로운 Drawable 을 만들지 않도록 한다.
            dst = (RoundedBitmapDrawable) src;
        } else if (src instanceof BitmapDrawable) {
            dst = RoundedBitmapDrawableFactory.create(imageView.getResources(),
                    ((BitmapDrawable) src).getBitmap());
        } else {
            // Any other drawable type, and null (instanceof is false for it), is returned
            // unchanged with no rounding.
            return src;
        }

        // A radius of 100 or more is replaced by half the shorter side. For example, a 120x80
        // bitmap gets radius 40, which is a full circle only when width equals height.
        if (cornerRadius >= 100) {
            int width = dst.getMinimumWidth();
            int height = dst.getMinimumHeight();
            cornerRadius = (Math.min(width, height) / 2);
        }

        // With a zero or negative radius, the drawable is returned without rounding and the
        // ImageView's bounds setting is left untouched.
        if (cornerRadius > 0) {
            dst.setCornerRadius(cornerRadius);
            dst.setAntiAlias(true);
            imageView.setAdjustViewBounds(true);
        }
        return dst;
    }

    /** 레이아웃이 상태바 영역까지 화면 전체를 사용하도록 설정한다. */
    public static void setLayoutEntireScreen(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The flags are ORed onto the current attributes so other flags stay set, and
        // setAttributes is needed for the changed copy to take effect.
        lp.flags 	|= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        lp.flags 	|= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        window.setAttributes(lp);
    }

    public static void setScreenMode(Activity activity, boolean isFullScreen) {
        Window window = activity.getWindow();

        // Each branch adds one flag and clears the opposite one, so this method never leaves both
        // FULLSCREEN and FORCE_NOT_FULLSCREEN set.
        if (isFullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Returns a fixed pixel height per density bucket instead of measuring the window. Densities
     * not listed, for example 640 dpi, fall to the default of 38, the same value as hdpi.
     */
    public static int getDefinedStatusBarHeight(Context context) {
        int result = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_XXHIGH:
                result = 76;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                result = 50;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                result = 38;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                result = 25;
                break;
            case DisplayMetrics.DENSITY_LOW:
                result = 19;
                break;
            default:
                result = 38;
                break;
        }
        return result;
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect statusBarHeightRect = new Rect();
        // The top edge of the window's visible display frame is taken as the status bar height.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarHeightRect);
        return statusBarHeightRect.top;
    }

    public static int getTitleBarHeight(Activity activity) {

        Window window = activity.getWindow();
        View contentView = window.findViewById(Window.ID_ANDROID_CONTENT);

        // The content view's top minus the status bar height leaves the height of whatever bar
        // sits above the content. Before layout the content view's top is 0, so the result is zero
        // or negative.
        return contentView.getTop() - getStatusBarHeight(activity);

    }

    /** Parse a color string, adding a leading '#' if it is missing. Returns 0 for null or too short strings. */
    @SuppressWarnings("deprecation")
    public static int parseColor(String string) {
        // For example, "ff0000" becomes "#ff0000", while null or a one-character string gives 0. A
        // string of two or more characters that Color.parseColor cannot read makes it throw, and
        // nothing here catches that.
        return (string != null && string.length() > 1) ?
                Color.parseColor((string.startsWith("#")) ? string : "#" + string)
                : 0;

    }

    /**
     * API 16 버전부터 setBackground 를 사용하고, 이전 버전에서는 setBackgroundDrawable 을 사용한다.
     **/
    @SuppressLint("NewApi")
    public static void setBackground(View view, Drawable background) {
        // The API level is checked through the flag computed at class load.
        if (SUPPORT_JELLYBEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    /** Remove view from its parent's children list if any. */
    public static void removeFromParent(View view) {
        if (view != null) {
            ViewParent parent = view.getParent();
            // With no parent, or a parent that is not a ViewGroup, the view is left where it is.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }

    /** Remove all sub component views from ViewGroup. */
    public static void removeChildComponentViews(ViewGroup parent) {
        // Walks from the last index down to 0, so removing a child never shifts the indexes still
        // to be visited.
        for (int i = parent.getChildCount() - 1; i >= 0; --i) {
            parent.removeView(parent.getChildAt(i));
        }
    }

    /**
     * Set focusable for both view.setFocusable(true) and view.setFocusableInTouchMode(true).
     */
    public static void enableFocus(final View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
    }

    /** It sets the given view to have focus, and requests focus again on touch. */
    @SuppressLint("ClickableViewAccessibility")
    public static void forceFocus(final View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // FOCUS_DOWN is passed as the direction hint for this first focus request.
        view.requestFocus(View.FOCUS_DOWN);
        // This replaces any touch listener already set on the view.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling,
                // such as clicks, still runs after focus is requested.
                return false;
            }
        });
    }

    /** 스크롤 끝에서 보이는 효과를 변경한다. */
    @SuppressLint("NewApi")
    public static void changeGlowEffect(Context context, int color) {
        try
        {
            @SuppressWarnings("deprecation")
            Resources res = context.getResources();
            // Looks up the framework's own drawable by name. An id of 0 means the platform has no
            // such resource, and that case is only logged.
            int glowDrawableId = res.getIdentifier("overscroll_glow", "drawable", "android");
            if (glowDrawableId != 0)
            {
                @SuppressWarnings("ConstantConditions")
                Drawable androidGlow;

                if(SUPPORT_LOLLIPOP) {
                    // Lollipop and later use the getDrawable overload that takes a theme, here
                    // null. Older platforms use the one-argument form.
                    androidGlow = res.getDrawable(glowDrawableId, null);
                } else {
                    androidGlow = res.getDrawable(glowDrawableId);
                }

                if (androidGlow != null) {
                    // MULTIPLY multiplies the drawable's colors by the given color, so white areas
                    // take that color and transparent areas stay transparent.
                    androidGlow.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            } else {
                LogUtil.w(TAG, "Can't change over scroll glow.");
            }

            int edgeDrawableId = res.getIdentifier("overscroll_edge", "drawable", "android");
            if (edgeDrawableId != 0) {
                @SuppressWarnings("ConstantConditions")
                Drawable androidEdge;

                if(SUPPORT_LOLLIPOP) {
                    androidEdge = res.getDrawable(edgeDrawableId, null);
                } else {
                    androidEdge = res.getDrawable(edgeDrawableId);
                }

                if (androidEdge != null) {
                    androidEdge.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            } else {
                LogUtil.w(TAG, "Can't change over scroll edge.");
            }
        }
        catch (Throwable ex)
        {
            // Any failure is logged and the method returns, including one thrown while handling
            // the first drawable, which then skips the second.
            LogUtil.e(TAG, "Error on change glow effect", ex);
        }
    }

    /** 배경 이미지를 반복하여 그리도록 설정한다. */
    public static void fixBackgroundRepeat(View view) {
        // Views with no background, or with a background that is not a bitmap, are left unchanged.
        Drawable bg = view.getBackground();
        if (bg != null) {
            if (bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    /**
     * Reads the default display's metrics through the window service. widthPixels and heightPixels
     * swap when the device rotates.
     */
    public static int getDeviceWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        return metrics.heightPixels;
    }

    /** Return Activity's root view. */
    public static ViewGroup getRootView(Activity activity) {
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Returns the android.R.id.content container itself, or null when that view is missing or
        // is not a ViewGroup.
        return (view instanceof ViewGroup) ? (ViewGroup) view : null;
    }

    /** Return Activity's content view. */
    public static ViewGroup getContentView(Activity activity) {
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (view instanceof ViewGroup) {
            // Goes one level further down than getRootView, to the container's first child. The
            // result is null when the container is empty or that child is not a ViewGroup.
            view = ((ViewGroup) view).getChildAt(0);
            return (view instanceof ViewGroup) ? (ViewGroup) view : null;
        }
        return null;
    }

    /** Scroll to the top of ListView or GridView. */
    public static void scrollToTop(AbsListView listView) {
        if (listView != null) {
            // The fling is ended first, so a running fling cannot keep moving the list after
            // setSelection(0).
            stopScroll(listView);
            listView.setSelection(0);
        }
    }

    public static void stopScroll(AbsListView listView) {
        // try to stop scroller
        try {
            // Reaches the private fling runnable by reflection and calls its endFling. Any
            // reflection failure, such as members named differently on some platform, is swallowed
            // and the list keeps scrolling.
            Field field = AbsListView.class.getDeclaredField("mFlingRunnable");
            field.setAccessible(true);
            Object flingRunnable = field.get(listView);
            if (flingRunnable != null) {
                Method m = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredMethod("endFling");
                m.setAccessible(true);
                m.invoke(flingRunnable);
            }
        } catch (Throwable t) {

        }
    }

    // scroll 이동이 부자연스러운 Row 만 값을 보정한다.
    public static int getFixedRowListViewScrollY(AbsListView listView, int fixValue) {
        // The estimate assumes every row has the height of the first visible one.
        View c = listView.getChildAt(0); // this is the first visible row
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int top = c.getTop();
        // For example, at first visible position 3 with row height 100, top -40 and fixValue 10,
        // the result is 40 + 300 + 10 = 350. At position 0 no fixValue is added, so top -40 gives
        // 40.
        int offset = firstVisiblePosition < 1 ? 0 : fixValue;

        return -top + firstVisiblePosition * c.getHeight() + offset;
    }

    /** assets 디렉토리에서 font 파일을 Typeface 로 만들어서 리턴한다. */
    public static Typeface getFontFromAsset(Context context, String fontName) {
        Typeface typeface = null;
        try {
            // The path is relative to the assets root, and no extension is added here: "a.ttf"
            // reads "fonts/a.ttf". The result is null when creation throws.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
        } catch (Throwable t) {
            LogUtil.e(TAG, "Error on get font from asset with name " + fontName, t);
        }
        return typeface;
    }

    /** external 디렉토리에서 font 파일을 Typeface 로 만들어서 리턴한다. */
    public static Typeface getFontFromFile(Context context, String fontFileName) {
        Typeface typeface = null;
        try {
            // The path comes from getFontFilePath, so "x" and "x.ttf" load the same file. The
            // result is null when creation throws.
            typeface = Typeface.createFromFile(getFontFilePath(fontFileName));
        } catch (Throwable t) {
            LogUtil.e(TAG, "Error on get font from asset with name " + fontFileName, t);
        }
        return typeface;
    }

    /** external 디렉토리에 font 파일을 저장한다. */
    public static boolean saveFontFile(Context context, String fontFileName, byte[] fontBytes) {
        FileOutputStream fileOutputStream = null;
        boolean result = true;

        try {
            // This directory must match the one getFontFilePath builds, the external storage root
            // plus "/fonts".
            File dir = new File(Environment.getExternalStorageDirectory() + "/" + "fonts");
            File file = new File(getFontFilePath(fontFileName));

            if (!dir.exists()) {
                // The result of mkdir is not checked. If the directory cannot be made, the write
                // below throws and the method returns false.
                dir.mkdir();
            }

            // createNewFile returns false for an existing file, and opening the stream then
            // truncates it, so saving under the same name overwrites the old font.
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(fontBytes);
        } catch (Exception e) {
            LogUtil.e(TAG, "Error on save font file.", e);

            // Any exception reaches this point, a null fontBytes among them, since write throws on
            // it.
            result = false;
        } finally {
            // The stream is closed after both success and failure. An error while closing is
            // printed and does not change the result.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        return result;
    }

    public static String getFontFilePath(String fontFileName) {
        String result;
        // The match is case-sensitive. "Nanum" becomes "Nanum.ttf", "Nanum.ttf" stays as it is,
        // and "Nanum.TTF" becomes "Nanum.TTF.ttf". A null name throws.
        if (!fontFileName.endsWith(".ttf")) {
            result = fontFileName + ".ttf";
        } else {
            result = fontFileName;
        }

        return Environment.getExternalStorageDirectory() + "/" + "fonts" + "/" + result;
    }

    public static void setSelectionFromTop(ListView listView, int position, int y) {
        if (listView != null) {
            // A null list is ignored. y is the pixel gap between the list's top edge and the
            // item's top.
            listView.setSelectionFromTop(position, y);
        }
    }

    public static int getGlobalVisibleX(View view) {
        Rect rect = new Rect();
        // Covers only the visible part in window coordinates, so a view clipped on its left side
        // reports the clipped edge, not its own left.
        view.getGlobalVisibleRect(rect);
        return rect.left;
    }

    public static int getGlobalVisibleY(View view) {
        Rect rect = new Rect();
        // The same applies to the top edge: clipping from above moves the reported value down.
        view.getGlobalVisibleRect(rect);
        return rect.top;
    }

    /**
     * Uses the same rounding as the Context overload, with a density the caller supplies, for
     * example one from getDensity.
     */
    public static int dpToPx(float density, float dp) {
        return (int) ((dp * density) + 0.5f);
    }

    /** Pixels to density-independent pixels. */
    public static int pxToDp(float density, int px) {
        // Truncates like the Context overload: 5 px at density 2.0 gives 2.
        return (int) (px / density);
    }
}
