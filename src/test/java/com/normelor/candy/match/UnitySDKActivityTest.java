/*
 * Tests UnitySDKActivity under Robolectric from the outside: launching it as the launcher would,
 * forwarding keys to the game, showing toasts, copying to the clipboard off the main thread, and
 * the photo pick, crop and save flow. The static helpers are shared with UnityHostExample.
 * Messages to the game are read back from the "Unity" log tag, where UnityPlayer.UnitySendMessage
 * writes each one as object.method(message).
 */
package com.normelor.candy.match;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UnitySDKActivityTest {

    // Starts the app as Android does, from its package's launcher intent.
    static UnitySDKActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the app's manifest; if the package has no launcher
        // activity it is null and the next line throws.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the class by name rather than naming UnitySDKActivity makes
        // startsFromTheLauncherIntent fail if the manifest's launcher points at another class.
        Class<?> type = Class.forName(start.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so it is ready for calls;
        // the cast throws if the launcher activity is some other Activity.
        return (UnitySDKActivity) Robolectric.buildActivity(type.asSubclass(Activity.class), start).setup().get();
    }

    /**
     * Registers an activity whose filter matches the CROP action with an image type and the
     * default category, so an implicit crop intent resolves to it; until this runs none does.
     */
    static void installCropApp(Activity activity) throws Exception {
        ComponentName crop = new ComponentName("com.example.crop", "com.example.crop.CropActivity");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addActivityIfNotPresent keeps a second call from adding the activity twice.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(crop);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(crop, filter);
    }

    static List<String> unityMessages() {
        // Each entry is one "object.method(message)" string, in the order the messages were sent.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    // Copies from a thread with no Looper, as the game's scripts do, and gives the primary clip's text.
    static String copyFromThreadWithoutLooper(UnitySDKActivity activity, String text) throws Exception {
        FutureTask<Void> copy = new FutureTask<>(() -> {
            activity.copyTextToClipboard(text);
            return null;
        });
        new Thread(copy).start();
        // get() blocks until the copy has run and rethrows any exception from the worker thread
        // wrapped in ExecutionException, so a failure there fails the caller.
        copy.get();
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void startsFromTheLauncherIntent() throws Exception {
        assertEquals(UnitySDKActivity.class, launch().getClass());
    }

    @Test
    public void backKeyGoesToUnityOnlyAfterInit() throws Exception {
        UnitySDKActivity activity = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // This dispatch comes before SDKToolsInit and must produce no message; only the second
        // dispatch shows up, with KEYCODE_BACK's value 4.
        activity.dispatchKeyEvent(back);
        activity.SDKToolsInit("Keys");
        activity.dispatchKeyEvent(back);
        assertEquals(List.of("Keys.onKeyDown(4)"), unityMessages());
    }

    @Test
    public void showToastShowsTheText() throws Exception {
        launch().ShowToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyTextToClipboardFromAThreadWithoutLooper() throws Exception {
        assertEquals("Copied", copyFromThreadWithoutLooper(launch(), "Copied"));
    }

    @Test
    public void photoIsPickedCroppedSavedAndReported() throws Exception {
        UnitySDKActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        activity.UnityInitPhotoActivity("Player", "onPhoto", 80, 60, "Face");
        activity.ChosePhoto();
        IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(UnitySDKActivity.Const_Open_Photo, pick.requestCode);

        // No crop app: Unity gets the empty failure string.
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // Delivering the same pick result once before and once after installing the crop app
        // covers both branches: first the failure message, then a crop request.
        installCropApp(activity);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, picked);
        IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(UnitySDKActivity.Const_Open_Crop, crop.requestCode);
        // The crop intent carries the picked Uri plus the 80 by 60 output size given at init.
        assertEquals(picked.getData(), crop.intent.getData());
        assertEquals(80, crop.intent.getIntExtra("outputX", 0));
        assertEquals(60, crop.intent.getIntExtra("outputY", 0));

        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // A bitmap result is saved as Face.jpg, and Unity gets its path relative to external
        // storage, "Pictures/Face".
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        // A crop app that returns a Uri and no bitmap: Unity gets the empty failure string.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(picked.getData()));
        // A null result Intent sends nothing.
        shadow.receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        // The first failure comes from the missing crop app, the middle message from the saved
        // bitmap, and the last failure from the Uri-only crop result; the canceled null result
        // adds nothing.
        assertEquals(List.of("Player.onPhoto()", "Player.onPhoto(Pictures/Face)", "Player.onPhoto()"), unityMessages());
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Face.jpg");
        // 0xD8 is the second byte of the JPEG start-of-image marker, so this checks the saved file
        // is JPEG-encoded.
        assertEquals((byte) 0xD8, Files.readAllBytes(saved.toPath())[1]);
    }
}
