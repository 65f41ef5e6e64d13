/*
 * Bridges a Unity game to Android features: toasts, clipboard copy, forwarding key presses, and a
 * gallery-pick, square-crop and save-as-JPEG flow whose outcome is sent to a Unity GameObject with
 * UnitySendMessage. The photo flow needs UnityInitPhotoActivity first to set the static receiver,
 * method, crop size and file name, then ChosePhoto. onActivityResult sends the picker result
 * (request 1) to startCrop and the crop result (request 2) to SaveBitmap, which reports through
 * ResultCallUnity. SDKToolsInit writes the same static receiver name, so the key callbacks and
 * photo callbacks go to whichever object was set last.
 */
package com.normelor.candy.match;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UnitySDKActivity extends UnityPlayerActivity {

    //打开相册的常量
    public static final int Const_Open_Photo = 1;
    //裁剪图片的请求码
    public static final int Const_Open_Crop = 2;
    String unitySDKToolsObjName;

    /**
     * Static, so it is shared across instances and overwritten by both SDKToolsInit and
     * UnityInitPhotoActivity.
     */
    public static String unityReceiveObjName = "Main Camera";
    public static String unityReceiveFuncName = "message";
    //裁剪图片的尺寸
    public static int Const_Photo_Height = 100;
    public static int Const_Photo_Width = 100;

    // 照片文件名字
    public static String FILE_NAME = "HeadIcon";

    Context mContext = null; // activity 上下文资源

    public ClipboardManager clipboard;

    // 图片的MIME类型
    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Stays false until SDKToolsInit runs, so key events are not sent to Unity before a receiver
     * is named.
     */
    Boolean unitySDKToolsIsInit = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mContext = this; // 给上下文资源赋值
    }

    // 初始化 传入 游戏对象 名字
    public void SDKToolsInit(String unityReceiveObjName) {
        UnitySDKActivity.unityReceiveObjName = unityReceiveObjName;
        unitySDKToolsIsInit = true;
    }

    // 显示 toast 提示
    public void ShowToast(final String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // 获取返回键，并且回调
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (unitySDKToolsIsInit) {
            // The key code is sent as a decimal string, e.g. the back key (KEYCODE_BACK, 4)
            // arrives as "4". The event still reaches the default handling below.
            UnityPlayer.UnitySendMessage(unityReceiveObjName, "onKeyDown", String.valueOf(keyCode) );
        }
        return super.onKeyDown(keyCode, event);
    }

    // 复制文本到剪贴板
    public void copyTextToClipboard(final String inText) throws Exception{
        // Gives a thread without a Looper one before the clipboard service is used. The check
        // matters because Looper.prepare throws if the thread already has a Looper.
        if(Looper.myLooper() == null) {
            Looper.prepare();
        }
        clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("data", inText);
        clipboard.setPrimaryClip(clip);
    }

    // 在选择图片完成后 接受的回调 用来裁剪图片
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result, such as a cancelled picker, returns without notifying Unity and without
        // calling super. resultCode is never checked.
        if (data == null) {
            return;
        }
        if (requestCode == Const_Open_Photo) {
            startCrop(data.getData());
        } else if (requestCode == Const_Open_Crop) {
            // The crop intent asks for return-data, so the cropped image is expected as a Bitmap
            // extra named "data".
            Bitmap bitmap = data.getParcelableExtra("data");
            try {
                SaveBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                ResultCallUnity(false);
            }
        } else {
            return;
        }
        // Only requests 1 and 2 reach super, and only when data is non-null.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置相册裁剪的回调对象和参数
     * @param receiveObjName unity 里的 GameObject 名字
     * @param receiveFuncName GameObject里的方法名, 参数是一个 String, 内部不带括号
     * @param height 剪切图片宽
     * @param width 剪切图片高
     * @param fileName 图片 save 的 name
     */
    public void UnityInitPhotoActivity(String receiveObjName, String receiveFuncName, int height, int width, String fileName) {
        unityReceiveObjName = receiveObjName;
        unityReceiveFuncName = receiveFuncName;

        Const_Photo_Height = height;
        Const_Photo_Width = width;
        FILE_NAME = fileName;
    }

    // 选择照片
    public void ChosePhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        startActivityForResult(intent,Const_Open_Photo);
    }

    // 将结果存放进并回传 unity
    public void ResultCallUnity(boolean isSuc) {
        String result = "";
        if (isSuc) {
            // On success Unity receives the Pictures directory name joined with FILE_NAME, with no
            // extension and no absolute path, e.g. "Pictures/HeadIcon". On failure it receives an
            // empty string.
            result = Environment.DIRECTORY_PICTURES + "/" + FILE_NAME;
        }
        UnityPlayer.UnitySendMessage(unityReceiveObjName, unityReceiveFuncName, result);
    }

    // 开始裁剪
    public void startCrop(Uri fileUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(fileUri, IMAGE_UNSPECIFIED);
        // 同意裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", Const_Photo_Height);
        intent.putExtra("outputY", Const_Photo_Width);
        intent.putExtra("circleCrop", true);

        intent.putExtra("return-data", true);
        // If no app handles the crop action, Unity gets an empty-string failure and no result
        // comes back.
        if(intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, Const_Open_Crop);
        } else {
            ResultCallUnity(false);
        }
    }

    // 将裁剪后的图片保存为 jpg 并通知 unity
    public void SaveBitmap(Bitmap b) throws IOException {
        // A crop app that returns no "data" bitmap (a Uri instead) counts as a failure.
        if (b == null) {
            ResultCallUnity(false);
            return;
        }
        // Uses the app-specific Pictures directory. With FILE_NAME "HeadIcon" this is
        // .../Pictures/HeadIcon.jpg, and any earlier file with that name is replaced.
        String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + FILE_NAME + ".jpg";
        Log.d("UnitySDK", path);
        File file = new File(path);

        // If the file cannot be opened, the IOException goes to onActivityResult, which reports
        // failure.
        FileOutputStream fos = new FileOutputStream(file);
        boolean isSuc = b.compress(Bitmap.CompressFormat.JPEG, 100, fos);

        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
            // Unity is told of success only if compress wrote the file and close succeeds; a failed
            // flush is just logged.
            ResultCallUnity(isSuc);
        } catch (IOException e) {
            e.printStackTrace();
            ResultCallUnity(false);
        }
    }
}
