package com.dalrador.ordercare.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * Loads remote images into views. The download runs on the shared client's worker threads and the
 * image is set on the main thread when it arrives.
 */
public class DrawableManager {

    public void fetchDrawableOnThread(final String url, final ImageView imageView) {
        Request.getRemoteImage(url, new FileAsyncHttpResponseHandler(imageView.getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                file.delete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The view keeps its layout default.
            }
        });
    }
}
