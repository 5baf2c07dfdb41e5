package com.luck.picture.lib;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.luck.picture.lib.PictureSelector (not served): opens the system's picture
 * picker or camera for result, and reads back what it returned as LocalMedia, each copied into
 * a file of the app's cache dir.
 */
public final class PictureSelector {
    private static Context appContext;
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    /**
     * mimeType is ignored here and in openGallery, so only images are offered, unlike the real
     * library, which offers video or audio when mimeType asks for them.
     */
    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(activity, true);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(activity, false);
    }

    /** The pictures in a picker's or camera's result: content URIs, or the camera's thumbnail. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> list = new ArrayList<>();
        // Gives an empty list until create() has run in this process, since appContext is set only
        // there; the real method reads the list from the Intent alone.
        if (data == null || appContext == null) {
            return list;
        }
        File dir = new File(appContext.getCacheDir(), "picture");
        dir.mkdirs();
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ContentResolver resolver = appContext.getContentResolver();
        for (Uri uri : uris) {
            String type = resolver.getType(uri);
            String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            File file = new File(dir, "IMG_" + System.currentTimeMillis() + "_" + list.size() + "." + (ext == null ? "jpg" : ext));
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            list.add(new LocalMedia(file.getAbsolutePath()));
        }
        Object thumb = data.getExtras() == null ? null : data.getExtras().get("data");
        if (uris.isEmpty() && thumb instanceof Bitmap) {
            File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                ((Bitmap) thumb).compress(Bitmap.CompressFormat.JPEG, 90, out);
                list.add(new LocalMedia(file.getAbsolutePath()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
