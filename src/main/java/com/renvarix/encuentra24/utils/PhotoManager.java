/*
 * Lets an activity get photos from the gallery (one image through the system picker, or several
 * through Matisse) or from the camera, then scales each picture down, saves it as a JPEG in the
 * app's external pictures folder and hands the saved path to a listener. A request method such as
 * addImageToHolder or getImageFromPicker stores the listener and starts an activity for result.
 * The host activity must then pass its onActivityResult arguments to manageActivityResult, which
 * dispatches on the request code to one of the two fixImage overloads. The working image path
 * lives in m_sFotoLocalPath, which takePhoto, the URI resolution and fixImage each read or
 * overwrite in turn.
 */
package com.renvarix.encuentra24.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.ContentUriUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.R;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

public class PhotoManager {

    /**
     * Subfolder name appended to the app's external Pictures directory in getGaleriaDir.
     */
    private static final String APP_GALERIA_PATH = "/Encuentra24";
    // Request codes for startActivityForResult
    private static final int REQ_SELECT_IMAGE_FROM_GALLERY = 1001;
    private static final int REQ_TAKE_PHOTO = 1002;
    private static final int REQ_SELECT_MULTIIMAGE_FROM_GALLERY = 1016;
    /**
     * Maximum dimension handed to the resize helper; the saved JPEG is the scaled bitmap, not the
     * original.
     */
    private static final int MAX_DIMENSION_IMAGE_ESCALADA = 1024;
    /**
     * JPEG quality on the 0 to 100 scale used by Bitmap.compress.
     */
    private static final int JPEG_COMPRESS_VALUE = 70;
    /**
     * When true, the gallery route opens the system single-image picker instead of Matisse, both
     * from the dialog and from getImageFromPicker.
     */
    private final boolean singlePhoto;
    private final Activity activity;
    /**
     * Dialog labels; index 0 must stay the gallery entry and index 1 the camera entry to match the
     * switch in showPickImageDialog.
     */
    private CharSequence[] m_chPickImageOptions;
    /**
     * Created lazily by getGaleriaDir and reused by every later call.
     */
    private File m_fGaleriaDir;
    /**
     * For camera shots this is the file the camera was told to write, read back after RESULT_OK;
     * for gallery picks it is the local path resolved from the content URI, or null when none
     * could be resolved.
     */
    private String m_sFotoLocalPath;

    /**
     * Replaced by each request method, so results of an earlier request go to whichever listener
     * was set last.
     */
    private IOnImageRetrieved listener;
    /**
     * Passed to the Matisse builder; stays MAX_PHOTOS unless setMaxPhotos is called first.
     */
    private int maxPhotos = StaticResources.MAX_PHOTOS;

    /**
     * Results arrive through one of these callbacks; onGetMultiImageFile carries the item's
     * position and the total count of the Matisse selection.
     */
    public interface IOnImageRetrieved {
        void onGetImageFile(String sPath);

        void onGetImageError();

        void onGetMultiImageFile(String sPath, int index, int size);
    }

    /**
     * Built once in the constructor so the dialog items are ready before showPickImageDialog runs.
     */
    private void init() {
        m_chPickImageOptions = new CharSequence[2];
        m_chPickImageOptions[0] = ResourceUtils.getString(R.string.TR_IMAGEN_DE_GALERIA);
        m_chPickImageOptions[1] = ResourceUtils.getString(R.string.TR_TOMAR_FOTO);
    }

    public PhotoManager(Activity activity, boolean singlePhoto) {
        this.activity = activity;
        this.singlePhoto = singlePhoto;
        init();
    }

    private Activity getContext() {
        return activity;
    }

    /**
     * Shows the gallery or camera choice; the image itself arrives later through
     * manageActivityResult.
     */
    public void addImageToHolder(IOnImageRetrieved listener) {
        this.listener = listener;
        showPickImageDialog();
    }

    /**
     * Skips the dialog: single=true goes straight to the camera, otherwise the gallery route is
     * chosen by the singlePhoto flag exactly as dialog option 0 does.
     */
    public void getImageFromPicker(IOnImageRetrieved listener, boolean single) {
        this.listener = listener;
        if (single)
            takePhoto();
        else {
            if (singlePhoto) {
                getImage();
            } else {
                // restrictOrientation(-1) leaves the picker's orientation unlocked; the selected
                // URIs come back in manageActivityResult under REQ_SELECT_MULTIIMAGE_FROM_GALLERY.
                Matisse.from(activity)
                        .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                        .countable(true)
                        .maxSelectable(maxPhotos)
                        .restrictOrientation(-1)
                        .thumbnailScale(0.85f)
                        .imageEngine(new MatisseGlideEngine())
                        .theme(R.style.Matisse_Dracula)
                        .forResult(REQ_SELECT_MULTIIMAGE_FROM_GALLERY);
            }

        }
    }

    /**
     * Only affects Matisse pickers launched after the call.
     */
    public void setMaxPhotos(int p_maxPhotos) {
        maxPhotos = p_maxPhotos;
    }

    private void showPickImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(ResourceUtils.getString(R.string.TR_SELECCIONAR_IMAGEN_DE));
        // -1 means no item starts checked; tapping an item acts immediately and then dismisses the
        // dialog.
        builder.setSingleChoiceItems(m_chPickImageOptions, -1, (dialogInterface, i) -> {
            switch (i) {
                case 0:
                    if (singlePhoto) {
                        getImage();
                    } else {
                        Matisse.from(activity)
                                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
                                .countable(true)
                                .maxSelectable(maxPhotos)
                                .restrictOrientation(-1)
                                .thumbnailScale(0.85f)
                                .imageEngine(new MatisseGlideEngine())
                                .theme(R.style.Matisse_Dracula)
                                .forResult(REQ_SELECT_MULTIIMAGE_FROM_GALLERY);
                    }
                    break;
                case 1:
                    takePhoto();
                    break;
            }
            dialogInterface.dismiss();
        });
        builder.show();
    }

    /**
     * Wraps ACTION_PICK on external images in a chooser; the picked content URI returns under
     * REQ_SELECT_IMAGE_FROM_GALLERY.
     */
    private void getImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(Intent.createChooser(intent, ResourceUtils.getString(R.string.TR_SELECCIONAR_IMAGEN_DE)), REQ_SELECT_IMAGE_FROM_GALLERY);
    }

    /**
     * On first call it builds the folder path and tries to create it; if mkdirs fails it only logs
     * and still caches and returns the File object.
     */
    public File getGaleriaDir() {
        if (m_fGaleriaDir == null) {
            m_fGaleriaDir = new File(Encuentra24Application.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES), APP_GALERIA_PATH);
            if (!m_fGaleriaDir.exists()) {
                if (!m_fGaleriaDir.mkdirs()) {
                    Log.e("FileUtils", "Directory not created");
                }
            }
        }

        return m_fGaleriaDir;
    }

    /**
     * Reserves a timestamped path in the gallery folder and asks the camera app to write its
     * output there; the path is stored in m_sFotoLocalPath because the result handler reads it
     * from that field, not from the result intent.
     */
    private void takePhoto() {
        File galeriaDir = getGaleriaDir();
        if (galeriaDir != null) {
            File fInput = new File(galeriaDir, generateImageFilename());
            m_sFotoLocalPath = fInput.getAbsolutePath();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The authority string must match the FileProvider authority declared for the app,
            // otherwise getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(getContext(),
                    "com.renvarix.encuentra24.fileprovider",
                    fInput);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            activity.startActivityForResult(intent, REQ_TAKE_PHOTO);
        } else
            DialogUtils.showErrorDialog(getContext(), null, ResourceUtils.getString(R.string.TR_ERROR_CREAR_GALERIA));
    }

    /**
     * Returns true when the request code belongs to this class and was handled: single gallery
     * picks return true for any result code, camera results only on RESULT_OK, and multi-picks
     * only on RESULT_OK with a non-null Matisse list; every other case returns false.
     */
    public boolean manageActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_SELECT_IMAGE_FROM_GALLERY) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                m_sFotoLocalPath = ContentUriUtils.getPath(getContext(), uri);
                // A null path means the URI did not resolve to a local file, so it goes through
                // FileUtils.getCopyCloud and the work resumes in onGetFile with the path of the
                // URI it supplies.
                if (m_sFotoLocalPath == null) {
                    FileUtils fileUtils = new FileUtils(getContext());
                    fileUtils.getCopyCloud(getContext(), uri, null, new FileUtils.IOnFileRetrieved() {
                        @Override
                        public void onGetFile(Uri uri) {
                            m_sFotoLocalPath = FileUtils.getPath(getContext(), uri);
                            // existe=false makes fixImage write a new file in the gallery folder
                            // rather than overwrite the picked image.
                            fixImage(false, false, 0, 0, getContext(), uri);
                        }

                        @Override
                        public void onGetFileError() {
                            DialogUtils.showErrorDialog(getContext(), ResourceUtils.getString(R.string.TR_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_ARCHIVO));
                        }
                    });
                } else
                    fixImage(false, false, 0, 0, getContext(), uri);

            }
            return true;
        } else if (requestCode == REQ_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (!StringUtils.isEmpty(m_sFotoLocalPath)) {
                    // existe=true makes fixImage rewrite the camera's own file in place with the
                    // scaled JPEG.
                    fixImage(true, false, 0, 0);
                }
                return true;
            }
        } else if (requestCode == REQ_SELECT_MULTIIMAGE_FROM_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                List<Uri> photos = Matisse.obtainResult(data);
                if (photos == null) {
                    return false;
                }

                // Decoding and writing each photo run off the main thread; fixImage posts
                // multi-image callbacks back with runOnUiThread.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        // A one-element array lets the anonymous callback advance the position; it
                        // counts successful hand-offs, so three picks reach the listener as
                        // positions 0, 1 and 2, each with size 3, while an item whose copy fails
                        // does not advance it.
                        int[] pos = {0};
                        for (Uri photo : photos) {
                            // Overwritten for each photo in turn; only its null check matters
                            // here, because the URI overload of fixImage decodes from the URI.
                            m_sFotoLocalPath = ContentUriUtils.getPath(getContext(), photo);
                            if (m_sFotoLocalPath == null) {
                                FileUtils fileUtils = new FileUtils(getContext());
                                fileUtils.getCopyCloud(getContext(), photo, null, new FileUtils.IOnFileRetrieved() {
                                    @Override
                                    public void onGetFile(Uri uri) {
                                        m_sFotoLocalPath = FileUtils.getPath(getContext(), uri);
                                        fixImage(false, true, pos[0], photos.size(), getContext(), photo);
                                        pos[0]++;
                                    }

                                    @Override
                                    public void onGetFileError() {
                                        DialogUtils.showErrorDialog(getContext(), ResourceUtils.getString(R.string.TR_ERROR), ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_ARCHIVO));
                                    }
                                });
                            } else {
                                fixImage(false, true, pos[0], photos.size(), getContext(), photo);
                                pos[0]++;
                            }
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean bool) {

                    }
                }.execute(null, null, null);

                return true;
            }
        }
        return false;
    }

    /**
     * Concatenates image_ with unpadded year, month, day, hour, minute, second and millisecond,
     * then .jpg; months are zero-based in Calendar, hence the +1, and HOUR is the 12-hour field
     * from 0 to 11.
     */
    public String generateImageFilename() {
        StringBuilder builder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        builder.append("image_")
                .append(calendar.get(Calendar.YEAR))
                .append(calendar.get(Calendar.MONTH) + 1)
                .append(calendar.get(Calendar.DAY_OF_MONTH))
                .append(calendar.get(Calendar.HOUR))
                .append(calendar.get(Calendar.MINUTE))
                .append(calendar.get(Calendar.SECOND))
                .append(calendar.get(Calendar.MILLISECOND))
                .append(".jpg");

        return builder.toString();
    }

    // Scales the image down and stores it as JPEG, then notifies the listener
    private void fixImage(boolean existe, boolean multiple, int posicion, int size, Context c, Uri uri) {
        // Reads from the URI rather than from m_sFotoLocalPath; a null uri does nothing, and any
        // exception, including a null scaled bitmap, reaches the listener as onGetImageError on
        // the UI thread.
        if (uri != null) {
            try {
                Bitmap bitmap = GenericUtils.resizeBitmapDependingOnRatioByMaxDimension(c, uri, MAX_DIMENSION_IMAGE_ESCALADA);
                if (bitmap != null) {
                    FileOutputStream fOut;
                    String sFileLocalPath = null;

                    // existe selects the target: the current m_sFotoLocalPath is overwritten, or
                    // else a fresh timestamped file is created in the gallery folder.
                    if (existe) {
                        sFileLocalPath = m_sFotoLocalPath;
                    } else {
                        File galeriaDir = getGaleriaDir();
                        if (galeriaDir != null) {
                            File fOutput = new File(galeriaDir, generateImageFilename());
                            sFileLocalPath = fOutput.getAbsolutePath();
                        }
                    }

                    if (sFileLocalPath != null) {
                        fOut = new FileOutputStream(sFileLocalPath);
                        BufferedOutputStream bos = new BufferedOutputStream(fOut);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESS_VALUE, bos);
                        bos.flush();
                        bos.close();
                        // Multi-image results are posted to the UI thread because this can run
                        // inside the AsyncTask; single results are delivered on the calling
                        // thread.
                        if (listener != null) {
                            if (multiple) {
                                String finalSFileLocalPath = sFileLocalPath;
                                activity.runOnUiThread(() -> {
                                    listener.onGetMultiImageFile(finalSFileLocalPath, posicion, size);
                                });
                            } else {
                                listener.onGetImageFile(sFileLocalPath);
                            }
                        }
                    } else {
                        // Shows the gallery error on the UI thread and reports onGetImageError
                        // from the dialog's click handler.
                        activity.runOnUiThread(() -> {
                            DialogUtils.showErrorDialog(getContext(), null, ResourceUtils.getString(R.string.TR_ERROR_CREAR_GALERIA), true, (dialogInterface, i) -> {
                                listener.onGetImageError();
                            });
                        });
                    }
                } else throw new Exception("Bitmap resized is null");
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    activity.runOnUiThread(() -> {
                        listener.onGetImageError();
                    });
                }
            }
        }
    }

    /**
     * File-path variant used after the camera returns: scales m_sFotoLocalPath itself and does
     * nothing when that path is empty; otherwise it writes and reports exactly like the URI
     * overload.
     */
    private void fixImage(boolean existe, boolean multiple, int posicion, int size) {
        if (!StringUtils.isEmpty(m_sFotoLocalPath)) {
            try {
                Bitmap bitmap = GenericUtils.resizeBitmapDependingOnRatioByMaxDimension(m_sFotoLocalPath, MAX_DIMENSION_IMAGE_ESCALADA);
                if (bitmap != null) {
                    FileOutputStream fOut = null;
                    String sFileLocalPath = null;

                    if (existe) {
                        sFileLocalPath = m_sFotoLocalPath;
                    } else {
                        File galeriaDir = getGaleriaDir();
                        if (galeriaDir != null) {
                            File fOutput = new File(galeriaDir, generateImageFilename());
                            sFileLocalPath = fOutput.getAbsolutePath();
                        }
                    }

                    if (sFileLocalPath != null) {
                        fOut = new FileOutputStream(sFileLocalPath);
                        BufferedOutputStream bos = new BufferedOutputStream(fOut);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESS_VALUE, bos);
                        bos.flush();
                        bos.close();

                        if (listener != null) {
                            if (multiple) {
                                String finalSFileLocalPath = sFileLocalPath;
                                activity.runOnUiThread(() -> {
                                    listener.onGetMultiImageFile(finalSFileLocalPath, posicion, size);
                                });
                            } else {
                                listener.onGetImageFile(sFileLocalPath);
                            }
                        }

                    } else {
                        activity.runOnUiThread(() -> {
                            DialogUtils.showErrorDialog(getContext(), null, ResourceUtils.getString(R.string.TR_ERROR_CREAR_GALERIA), true, (dialogInterface, i) -> {
                                listener.onGetImageError();
                            });
                        });
                    }
                } else throw new Exception("Bitmap resized is null");
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    activity.runOnUiThread(() -> {
                        listener.onGetImageError();
                    });
                }
            }
        }
    }

}
