/*
 * Stand-in for com.google.firebase.storage.UploadTask (Firebase Storage SDK, not served here):
 * copies the bytes into the object's file on a background thread, telling progress listeners as
 * it goes, then completes. Listeners run on the main thread; one added late hears the last
 * progress told.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    /**
     * This snapshot carries only the byte counts, while the SDK's snapshot also gives the metadata
     * and the reference.
     */
    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        /** -1 while the size of the source is unknown. */
        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    private static final ExecutorService UPLOADS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "storage-upload");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    /** The last snapshot the progress listeners were told. */
    private volatile TaskSnapshot told;

    UploadTask(File target, Callable<InputStream> open) {
        UPLOADS.execute(() -> {
            try (InputStream in = open.call()) {
                long total = in.available() > 0 ? in.available() : -1;
                target.getParentFile().mkdirs();
                long done = 0;
                try (OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        progress(new TaskSnapshot(done, total));
                    }
                }
                TaskSnapshot result = new TaskSnapshot(done, done);
                mainThread.post(() -> source.setResult(result));
            } catch (Exception e) {
                // The failure is the exception as thrown, such as an IOException, while the SDK
                // wraps upload failures in a StorageException.
                mainThread.post(() -> source.setException(e));
            }
        });
    }

    private void progress(TaskSnapshot snapshot) {
        mainThread.post(() -> {
            told = snapshot;
            for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) listener.onProgress(snapshot);
        });
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        TaskSnapshot snapshot = told;
        if (snapshot != null) mainThread.post(() -> listener.onProgress(snapshot));
        return this;
    }

    private Task<TaskSnapshot> task() {
        return source.getTask();
    }

    @Override
    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task().addOnFailureListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        task().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        task().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        task().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public UploadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        task().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        return task().getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return task().getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return task().getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        // This is always false here, as this task has no way to be cancelled, while the SDK's
        // UploadTask offers cancel().
        return task().isCanceled();
    }

    @Override
    public boolean isComplete() {
        return task().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task().isSuccessful();
    }
}
