/*
 * Drives UnitySDKActivity through one session and prints what each step produced instead of
 * asserting it. The session covers launch, init and the back key, a toast, a clipboard copy, and
 * then a photo pick, crop and save. At the end it prints every message the game received under the
 * "Unity" log tag. It reuses the static helpers of UnitySDKActivityTest.
 */
package com.normelor.candy.match;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// Plays the host's part: Android starts the app, the game's scripts call it, the device answers.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        UnitySDKActivity activity = UnitySDKActivityTest.launch();
        ShadowActivity shadow = shadowOf(activity);
        // Init has to come before the back key so the key is forwarded to "Main Camera"; before
        // init the key sends nothing to the game.
        activity.SDKToolsInit("Main Camera");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.ShowToast("Level complete");
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("clipboard: " + UnitySDKActivityTest.copyFromThreadWithoutLooper(activity, "CANDY-2026"));

        // The crop app has to be registered before the pick result arrives, or the activity
        // reports the empty failure string instead of starting a crop.
        UnitySDKActivityTest.installCropApp(activity);
        activity.UnityInitPhotoActivity("Main Camera", "message", 128, 128, "HeadIcon");
        activity.ChosePhoto();
        IntentForResult pick = shadow.getNextStartedActivityForResult();
        System.out.println("pick: " + pick.intent.toUri(0) + " request " + pick.requestCode);
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/42"));
        // Delivering the pick result makes the activity start the crop request that is read next.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, picked);
        IntentForResult crop = shadow.getNextStartedActivityForResult();
        System.out.println("crop: " + crop.intent.toUri(0) + " request " + crop.requestCode);
        Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, cropped);

        // The crop result's bitmap lands here, named after the "HeadIcon" given at init plus
        // ".jpg".
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "HeadIcon.jpg");
        System.out.println("saved: " + saved + " (" + saved.length() + " bytes)");
        UnitySDKActivityTest.unityMessages().forEach(message -> System.out.println("Unity got: " + message));
    }
}
