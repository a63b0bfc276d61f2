/*
 * Lets the user replace the connected device's avatar with a photo from the gallery or the camera.
 * Either source leads through onActivityResult to startPhotoZoom, which launches a square crop.
 * The crop writes to an avatar file chosen by the connected device address, and its result shows
 * the image, stores the path in the connected SeatInfo and posts ChangeAvatarEvent. pictureUri and
 * mImageUri carry the camera and crop targets from launch to result and are saved with the
 * instance state. Camera and storage permissions are requested with code 145 on creation and again
 * before each camera launch.
 */
package com.drasavia.etzy.globalKids;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.drasavia.etzy.R;
import com.drasavia.etzy.application.MyApplication;
import com.drasavia.etzy.eventbus.ChangeAvatarEvent;
import com.drasavia.etzy.eventbus.ChangeSkinEvent;
import com.drasavia.etzy.models.SeatInfo;
import com.drasavia.etzy.utils.ImageUtil;
import com.drasavia.etzy.utils.LanguageUtil;
import com.drasavia.etzy.utils.SystemUtil;
import com.drasavia.etzy.widget.CircleImageView;
import com.drasavia.etzy.zxing.camera.CameraManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlobalKidsChangePhotoActivity extends GlobalBaseActivity {

    /** 头像 */
    private CircleImageView vUserPhoto;

    private TextView vSelectPhoto;
    private TextView vSelectCamera;

    /**
     * Where the camera writes its photo; kept for the REQUEST_CAMERA result, which carries no uri
     * of its own, and saved with the instance state in case the screen is made anew meanwhile.
     */
    private Uri pictureUri;

    // 裁剪图片uri
    private Uri mImageUri;

    /* 请求识别码 */
    private static final int REQUEST_CAMERA = 0;
    private static final int REQUEST_ALBUM = 1;
    private static final int REQUEST_CROP = 2;

    /**
     * Target file for the next camera shot; below Android N its file uri goes to the camera, while
     * from N on only its name is used for a new media-store entry.
     */
    private static File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtil.initLanguage(this);
        setContentView(R.layout.globalkids_activity_change_photo);
        // mImageUri is restored too, because the REQUEST_CROP branch reads only this field to find
        // the cropped file.
        if (savedInstanceState != null) {
            pictureUri = savedInstanceState.getParcelable("pictureUri");
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }
        // Views must be found before setViewListener and initData, which both dereference them.
        findViews();
        setViewListener();
        initData();

        EventBus.getDefault().register(this);

        // Code 145 is matched in onRequestPermissionsResult, which initialises CameraManager when
        // the permissions are granted.
        SystemUtil.requestPermission(this, 145, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void findViews() {
        vBack = findViewById(R.id.action_back);
        vActionTitle = findViewById(R.id.action_title);
        vActionRootView = findViewById(R.id.action_root);

        vUserPhoto = findViewById(R.id.civ_user_photo);

        vSelectPhoto = findViewById(R.id.select_photo);
        vSelectCamera = findViewById(R.id.select_camera);
    }

    @Override
    protected void setViewListener() {
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        vSelectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum();
            }
        });

        vSelectCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
    }

    @Override
    protected void initData() {
        vActionTitle.setText(getResources().getText(R.string.menu_change_photo));

        // Fills the avatar view for the connected device before any new image is chosen.
        DeviceHistoryManager.showBleAvatar(this, vUserPhoto);

        showSkin();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pictureUri", pictureUri);
        outState.putParcelable("mImageUri", mImageUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    // 换肤事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChangeSkinEvent event) {
        showSkin();
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // The pick result carries the chosen image's uri in its data, which the REQUEST_ALBUM
        // branch reads.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    private void openCamera() {
        mPhotoFile = getEmptyImageFile();
        if (mPhotoFile == null) {
            return;
        }

        SystemUtil.requestPermission(this, 145, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without mounted external storage the camera is not launched and nothing is shown to the
        // user.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            Intent intent;
            // From Android N a content uri from a new MediaStore row is used, since file uris
            // cannot be passed to other apps there; older versions take the file uri directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, mPhotoFile.getName());
                pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                pictureUri = Uri.fromFile(mPhotoFile);
            }
            // insert may return null, in which case the camera is not started.
            if (pictureUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);

                startActivityForResult(intent, REQUEST_CAMERA);
            }
        }
    }

    /**
     * Starts the system crop activity on the picked or shot image with a 1:1 ratio and an output
     * of screen width squared, for example 1080 by 1080 on a 1080-pixel-wide screen; return-data
     * is false so the image is written to EXTRA_OUTPUT instead of coming back in the result
     * intent.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", MyApplication.SCREEN_W);
        intent.putExtra("outputY", MyApplication.SCREEN_W);
        intent.putExtra("return-data", false);

        // The crop output goes to the avatar path for the connected device's address; when none is
        // returned, no crop starts and mImageUri keeps any earlier value.
        File file = ImageUtil.getAvatarPath(DeviceHistoryManager.getConnectedDeviceAddress());
        if (file == null) {
            return;
        }
        mImageUri = Uri.fromFile(file);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // A cancelled shot returns a result other than RESULT_OK and leaves the crop
                // unstarted.
                if (pictureUri != null && resultCode == RESULT_OK) {
                    startPhotoZoom(pictureUri);
                }
                break;
            case REQUEST_ALBUM:
                // data is null when the picker returns nothing, so the crop starts only for a real
                // pick.
                if (data != null && resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    startPhotoZoom(uri);
                }
                break;
            case REQUEST_CROP:
                // mImageUri is a file uri, so getPath gives the file-system path, which is both
                // decoded for display and stored as the seat's image url.
                if (mImageUri != null && resultCode == RESULT_OK) {
                    String path = mImageUri.getPath();
                    vUserPhoto.setImageBitmap(ImageUtil.getBitmapFromPath(path));

                    // 存储用户的选取
                    SeatInfo seatInfo = DeviceHistoryManager.getConnectedSeatInfo(this);
                    seatInfo.setImageUrl(path);
                    DeviceHistoryManager.replaceDevice(this, seatInfo);

                    // Posting lets other subscribed screens refresh the avatar from the updated
                    // record.
                    EventBus.getDefault().post(new ChangeAvatarEvent());
                }
            // The REQUEST_CROP case falls through into default, which only breaks.
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取一个文件
     * @return 返回获取到的图片文件
     */
    public static File getEmptyImageFile() {
        File rootDir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
        // Each call names the file after the current milliseconds, as in <millis>.jpg, so calls in
        // different milliseconds give distinct files; the file itself is not created here.
        String photoName = System.currentTimeMillis() + ".jpg";
        return new File(rootDir, photoName);
    }

    /**
     * Writes the bitmap as JPEG at quality 15 into a new timestamp-named file. On an I/O error the
     * trace is printed and null is returned.
     */
    public static File saveImage(Bitmap bitmap) {
        File rootDir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!rootDir.exists()) {
            rootDir.mkdir();
        }
        String photoName = System.currentTimeMillis() + ".jpg";
        File file = new File(rootDir, photoName);
        // try-with-resources closes the stream both after writing and when either exception is
        // caught.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 15, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Returns the DATA column of the first row the query yields for uri and selection, or null
     * when the query gives no cursor or no rows; the cursor is closed in both cases.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }

        return path;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 145 comes from the requests in onCreate and openCamera; 148 only shows the storage
        // dialog on refusal.
        if (requestCode == 145) {
            if (SystemUtil.verifyNecessaryPermissions(permissions, grantResults)) {
                CameraManager.init(this);
            } else {
                SystemUtil.showSetPermissionDialog(this, getResources().getString(R.string.open_camera_permission), false, true);
            }
        } else if (requestCode == 148) {
            if (!SystemUtil.verifyNecessaryPermissions(permissions, grantResults)) {
                SystemUtil.showSetPermissionDialog(this, getResources().getString(R.string.open_storage_permission), false, true);
            }
        }
    }

}
