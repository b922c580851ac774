/*
 * Lets a screen get a picture from either the camera or the gallery, shrinks it into the external
 * cache and hands back a file URI. A dialog offers the two sources. Once the matching permission
 * preset is obtained, it starts an external activity with a request code that packs the source
 * kind and the picture type together. The hosting activity must pass its result to
 * getUriFromActivityResult, which decodes that code and resizes the image. The camera path keeps
 * its target URI in temporaryImageUri between launch and result, so saveState and loadFromBundle
 * must be wired into the activity's state handling for that URI to survive recreation.
 */
package com.tellalio.android.argus.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.ImageResizer;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PictureProvider {
    private static final String LOG_TAG = "PictureProvider";

    /**
     * Request codes for the two sources. Their low hex digit is zero, so a picture type can be
     * ORed in and both halves recovered with the masks below.
     */
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_FROM_GALLERY = 0x6470;
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_FROM_CAMERA = 0x7470;
    private static final String SAVED_INSTANCE_TEMPORARY_IMAGE_URI = "TEMPORARY URI";

    /**
     * The kind mask keeps everything above the low nibble and the type mask keeps only the low
     * nibble. Example: gallery plus avatar gives 0x6470 | 0x1 = 0x6471, and then 0x6471 & 0xFFFF0
     * = 0x6470 and 0x6471 & 0xF = 0x1.
     */
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_KIND_MASK = 0xFFFF0;
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_TYPE_MASK = 0x0000F;

    /**
     * Picture types. Only the avatar type changes resizing, because it sets the last flag of
     * resizeBitmapFile. Any type above 0xF loses its upper bits when packed into a request code.
     */
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_TYPE_AVATAR = 0x0001;
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_TYPE_BACKGROUND = 0x0002;
    public static final int ACTIVITY_REQUEST_CODE_PHOTO_TYPE_GENERIC_PHOTO = 0x0004;

    /**
     * Content URI of the file the camera app is asked to write. It is set in takePhoto and read
     * and cleared when the camera result arrives.
     */
    private Uri temporaryImageUri;
    private ImageResizer imageResizer = new ImageResizer();
    boolean deletePhoto = false;

    /**
     * Builds the localized labels and shows the source dialog. onCancel, if given, runs when the
     * user backs out instead of choosing a source.
     */
    public void showTakePhotoDialog(final Activity activity, final CharSequence title, final int type, @Nullable final Runnable onCancel) {
        final CharSequence optionTakePhotoFromCamera = activity.getText(R.string.activity_settings_dialog_take_photo_from_camera);
        final CharSequence optionTakePhotoFromGallery = activity.getText(R.string.activity_settings_dialog_take_photo_from_gallery);
        final CharSequence optionCancel = activity.getText(R.string.action_cancel);
        // Order matters: index 0 is the camera and index 1 the gallery, matching the switch in
        // showDialog.
        final CharSequence[] items = {optionTakePhotoFromCamera, optionTakePhotoFromGallery};
        showDialog(activity, title, type, onCancel, optionCancel, items);
    }

    private void showDialog(Activity activity, CharSequence title, int type, @Nullable Runnable onCancel, CharSequence optionCancel, CharSequence[] items) {
        // The Cancel button, backing out of the dialog and an unexpected item index all route to
        // cancelRequest, so the caller learns that no picture will come.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, (dialog, item) -> {
                    final Permissions permissions;
                    final IfGrantedThen ifGranted;
                    // Each source needs its own permission preset before its intent is launched.
                    // If the permissions are refused, nothing happens and onCancel is not run.
                    switch (item) {
                        case 0:
                            permissions = Permissions.Preset.SETTING_PICTURES;
                            ifGranted = () -> takePhoto(activity, title, type);
                            break;
                        case 1:
                            permissions = Permissions.Preset.EXTERNAL_STORAGE;
                            ifGranted = () -> chooseFromGallery(activity, title, type);
                            break;
                        default:
                            dialog.dismiss();
                            cancelRequest(onCancel);
                            return;
                    }
                    PermissionsHandler
                            .withContextOf(activity)
                            .tryToObtain(permissions, ifGranted, IfNotGrantedThen.DO_NOTHING);
                })
                .setNegativeButton(optionCancel, (dialog, which) -> cancelRequest(onCancel))
                .setOnCancelListener(dialog -> cancelRequest(onCancel))
                .show();
    }

    /**
     * Null-tolerant wrapper, so callers without a cancel callback can pass null.
     */
    private void cancelRequest(Runnable onCancel) {
        if (onCancel != null) {
            onCancel.run();
        }
    }

    /**
     * Opens the system picker over MediaStore external images; the chosen item comes back as the
     * result's data URI.
     */
    private void chooseFromGallery(final Activity activity, final CharSequence title, final int type) {
        final Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        setupUriPermissionForCamera(pickPhoto, activity, temporaryImageUri);
        pickPhoto.setType("image/*");
        // The result arrives under the gallery kind with the type in its low nibble; for example,
        // background gives 0x6470 | 0x2 = 0x6472.
        activity.startActivityForResult(Intent.createChooser(pickPhoto, title), ACTIVITY_REQUEST_CODE_PHOTO_FROM_GALLERY | (type & ACTIVITY_REQUEST_CODE_PHOTO_TYPE_MASK));
    }

    private void takePhoto(final Activity activity, final CharSequence title, final int type) {
        // The photo goes into the shared Pictures directory under a timestamp name. Locale.US
        // keeps the digits ASCII whatever the device language.
        final File photosDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final SimpleDateFormat timestampDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        final File photo = new File(photosDir, timestampDateFormat.format(new Date()) + ".jpg");
        // The package name serves as the FileProvider authority, so the manifest must declare a
        // provider with exactly that authority covering this directory, or getUriForFile throws
        // IllegalArgumentException.
        temporaryImageUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName(), photo);

        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        setupUriPermissionForCamera(takePictureIntent, activity, temporaryImageUri);
        // EXTRA_OUTPUT tells the camera app to write the full-size picture to this URI rather than
        // returning a thumbnail in the result.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, temporaryImageUri);
        // Camera kind plus type; for example, avatar gives 0x7470 | 0x1 = 0x7471.
        activity.startActivityForResult(Intent.createChooser(takePictureIntent, title), ACTIVITY_REQUEST_CODE_PHOTO_FROM_CAMERA | (type & ACTIVITY_REQUEST_CODE_PHOTO_TYPE_MASK));
    }

    /**
     * Prepares intent for taking photos (the API is different in pre-Lollipop way).
     *
     * @param cameraIntent The intent to prepare.
     * @param activity     current Activity.
     * @param uri          The URI of the preferred destination path.
     */
    private void setupUriPermissionForCamera(Intent cameraIntent, Activity activity, Uri uri) {
        // From Lollipop on, the grant travels as an intent flag. Before that, every activity able
        // to handle the intent is explicitly granted read and write access to the URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            final List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    /**
     * Shows the same dialog without a cancel callback.
     */
    public void showPicturePicker(Activity activity, CharSequence title, int type) {
        showTakePhotoDialog(activity, title, type, null);
    }

    /**
     * Call from the activity's onActivityResult with its arguments unchanged. Returns a file URI
     * to a 640 by 640 resize-and-crop copy in the external cache. Returns null when the result was
     * not OK, the code belongs to neither source, no path was found or resizing failed.
     */
    public Uri getUriFromActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        Uri uri = null;
        // Splits the packed request code back into source kind and picture type; unrelated request
        // codes match neither kind and yield null.
        int kindRequestCode = requestCode & ACTIVITY_REQUEST_CODE_PHOTO_KIND_MASK;
        int type = requestCode & ACTIVITY_REQUEST_CODE_PHOTO_TYPE_MASK;

        if (kindRequestCode == ACTIVITY_REQUEST_CODE_PHOTO_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            // A null URI here means no shot is pending in this instance and none was restored, so
            // nothing is returned.
            if (temporaryImageUri != null) {
                final String imagePath = FileUtils.getImagePath(activity, temporaryImageUri);
                final File originalFile = new File(imagePath);
                final File cacheDir = activity.getExternalCacheDir();
                // The copy keeps the original file name, so a later picture with the same name
                // overwrites it in the cache.
                final File cacheDirFile = new File(cacheDir, originalFile.getName());
                // Avatar requests pass true as the last flag. The pending URI is cleared on both
                // outcomes, so a second delivery of the same camera result returns null.
                if (imageResizer.resizeBitmapFile(originalFile, cacheDirFile, 640, 640, ImageResizer.ScaleType.RESIZE_AND_CROP, type == ACTIVITY_REQUEST_CODE_PHOTO_TYPE_AVATAR)) {
                    final Uri imageUri = Uri.fromFile(cacheDirFile);
                    uri = imageUri;
                    temporaryImageUri = null;
                } else {
                    temporaryImageUri = null;
                }
            }
        } else if (kindRequestCode == ACTIVITY_REQUEST_CODE_PHOTO_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            // The gallery path ignores temporaryImageUri and resolves the selected item's URI to a
            // file path through MediaStore.
            final Uri selectedImageUri = data.getData();
            final String tempPath = getImagePath(activity, selectedImageUri);
            // A null path means the lookup failed and was logged; null is returned without a
            // toast.
            if (tempPath != null) {
                File originalFile = new File(tempPath);
                final File cacheDir = activity.getExternalCacheDir();
                final File cacheDirFile = new File(cacheDir, originalFile.getName());
                if (imageResizer.resizeBitmapFile(originalFile, cacheDirFile, 640, 640, ImageResizer.ScaleType.RESIZE_AND_CROP, type == ACTIVITY_REQUEST_CODE_PHOTO_TYPE_AVATAR)) {
                    uri = Uri.fromFile(cacheDirFile);
                } else {
                    // Unlike the camera path, a failed resize here is reported to the user.
                    ToastUtils.makeErrorToast(activity, "Could not copy desired file!", Toast.LENGTH_LONG).show();
                }
            }
        }

        return uri;
    }

    /**
     * Reads the DATA column of the first row for the URI. Any failure, including a missing row or
     * column, is logged and gives null, and the cursor is closed in every case.
     */
    private String getImagePath(Activity activity, Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.MediaColumns.DATA};
            cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not get picture uri path!", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Call from onSaveInstanceState; nothing is written while no camera shot is pending.
     */
    public void saveState(final Bundle outState) {
        if (temporaryImageUri != null) {
            outState.putParcelable(SAVED_INSTANCE_TEMPORARY_IMAGE_URI, temporaryImageUri);
        }
    }

    /**
     * Replaces the pending URI with the saved one, or with null when there is no bundle or no
     * saved entry, so call it before any result is handled.
     */
    public void loadFromBundle(final Bundle savedInstanceState) {
        temporaryImageUri = savedInstanceState != null ? (Uri) savedInstanceState.getParcelable(SAVED_INSTANCE_TEMPORARY_IMAGE_URI) : null;
    }

}
