package com.lanveria.app.image;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.lanveria.enginejnqp.vivo.GameActivity;
import com.lanveria.util.PermissionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Lets the player choose a picture and uploads it: a head image (Game 813, cropped square) or a
 * feedback picture (Game 1246). The Bundle is UploadFeedbackImage's, without imagePath:
 * uploadUrl and callLuaEvent. The player picks the camera (permission request 1300, then
 * doTakePhoto for result 4097) or the album (4098); the picture is cropped (4099), saved under
 * the engine's image folder and uploaded.
 */
public class ChooseImageHandler {
    public static final int REQUEST_TAKE_PHOTO = 4097;
    public static final int REQUEST_PICK_PHOTO = 4098;
    public static final int REQUEST_CROP_PHOTO = 4099;
    private static final int HEAD_IMAGE_SIZE = 200;

    private static ChooseImageHandler instance;

    private Activity mActivity;
    private Bundle mData;
    private boolean mHeadImage;

    public static ChooseImageHandler getInstance(Activity activity) {
        if (instance == null) {
            instance = new ChooseImageHandler();
        }
        instance.mActivity = activity;
        return instance;
    }

    public void startUploadHeadImage(Bundle data) {
        choose(data, true);
    }

    public void startUploadFeedbackImage(Bundle data) {
        choose(data, false);
    }

    private void choose(Bundle data, boolean headImage) {
        mData = data;
        mHeadImage = headImage;
        new AlertDialog.Builder(mActivity).setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (PermissionUtil.checkPrimission(Manifest.permission.CAMERA, new String[]{Manifest.permission.CAMERA}, 1300)) {
                        doTakePhoto();
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    mActivity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
                }
            }
        }).show();
    }

    private File photoFile() {
        return new File(GameActivity.mActivity.getImagePath(), "photo.jpg");
    }

    private Uri shared(File file) {
        return FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
    }

    public void doTakePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, shared(photoFile()));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        mActivity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    public void onTakePhotoFinish(Intent data) {
        crop(shared(photoFile()));
    }

    public void onPickPhotoFromGalleryFinish(Intent data) {
        crop(data.getData());
    }

    private void crop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        if (mHeadImage) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", HEAD_IMAGE_SIZE);
            intent.putExtra("outputY", HEAD_IMAGE_SIZE);
        }
        intent.putExtra("return-data", true);
        mActivity.startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    /** Saves the cropped picture and uploads it; a missing picture is reported to Lua as a failure. */
    public void onSaveBitmap(Intent data) {
        Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        File file = new File(GameActivity.mActivity.getImagePath(), "upload_" + System.currentTimeMillis() + ".png");
        if (bitmap != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Bundle upload = new Bundle(mData);
        upload.putString("imagePath", file.getAbsolutePath());
        new UploadFeedbackImage(mActivity, upload).doUploadPhotoAction();
    }
}
