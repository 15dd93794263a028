/*
 * Lets Glide load a VideoUrl as an image. buildLoadData pairs a cache key made from the VideoUrl
 * with a ThumbnailFetcher, which reads one frame of the video with MediaMetadataRetriever,
 * re-encodes it as JPEG and hands Glide an in-memory stream to decode like any picture. Factory
 * returns a new, stateless loader on each build, and nothing is shared between loaders or
 * fetchers.
 */
package com.renvarix.encuentra24.chat.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads a VideoUrl as a JPEG stream of the video's first frame, which Glide then decodes like
 * any image. VideoUrlThumbnailModule registers it through Factory.
 */
public class VideoUrlModelLoader implements ModelLoader<VideoUrl, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull VideoUrl videoUrl, int width, int height, @NonNull Options options) {
        // ObjectKey compares through VideoUrl.equals and hashCode, which look only at the address,
        // so one address maps to one cache key whatever width and height are asked for.
        return new LoadData<>(new ObjectKey(videoUrl), new ThumbnailFetcher(videoUrl));
    }

    @Override
    public boolean handles(@NonNull VideoUrl videoUrl) {
        // Every VideoUrl is accepted; a bad address shows up later as a failure in loadData.
        return true;
    }

    private static class ThumbnailFetcher implements DataFetcher<InputStream> {

        private final VideoUrl videoUrl;

        ThumbnailFetcher(VideoUrl videoUrl) {
            this.videoUrl = videoUrl;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            Bitmap frame;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Any exception from setDataSource or getFrameAtTime is reported to the callback and
            // ends the load.
            try {
                // Glide runs fetchers off the main thread, so the video can be read here.
                retriever.setDataSource(videoUrl.getUrl(), new HashMap<>());
                frame = retriever.getFrameAtTime();
            } catch (Exception e) {
                callback.onLoadFailed(e);
                return;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            // A null frame is reported as an IOException instead of handing Glide an empty stream.
            if (frame == null) {
                callback.onLoadFailed(new IOException("No frame in " + videoUrl));
                return;
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The whole JPEG is held in memory, so the stream needs no closing and cleanup has
            // nothing to free.
            frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            callback.onDataReady(new ByteArrayInputStream(jpeg.toByteArray()));
        }

        @Override
        public void cleanup() {
        }

        /**
         * The read is one blocking call with nothing to interrupt, so a cancelled load still runs
         * to its end.
         */
        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // REMOTE tells Glide the bytes were fetched over the network.
            return DataSource.REMOTE;
        }
    }

    public static class Factory implements ModelLoaderFactory<VideoUrl, InputStream> {

        @NonNull
        @Override
        public ModelLoader<VideoUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new VideoUrlModelLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
