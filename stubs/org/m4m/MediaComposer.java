/*
 * Stand-in for org.m4m.MediaComposer (Media for Mobile video transcoder, published only on a
 * repository not reachable here). Its "transcoding" copies the source file to the target file as
 * it is, telling the listener of the start, the progress and the end (or the error), on the
 * calling thread; the target formats and effects are accepted and not applied.
 */
package org.m4m;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaComposer {
    private final IProgressListener listener;
    private Uri source;
    private String target;

    public MediaComposer(IAndroidMediaObjectFactory factory, IProgressListener listener) {
        this.listener = listener;
    }

    public void addSourceFile(Uri uri) throws IOException {
        source = uri;
    }

    public void setTargetFile(String path) throws IOException {
        target = path;
    }

    public void setTargetVideoFormat(VideoFormat format) {
    }

    public void setTargetAudioFormat(AudioFormat format) {
    }

    public void addVideoEffect(IVideoEffect effect) {
    }

    public void start() {
        listener.onMediaStart();
        File in = new File(source.getString());
        try (InputStream input = new FileInputStream(in); OutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[256 * 1024];
            long done = 0;
            for (int n; (n = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
                done += n;
                listener.onMediaProgress((float) done / in.length());
            }
        } catch (IOException e) {
            listener.onError(e);
            return;
        }
        listener.onMediaDone();
    }
}
