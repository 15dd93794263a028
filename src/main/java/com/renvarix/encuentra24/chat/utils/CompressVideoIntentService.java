/*
 * Compresses a video chosen for a chat room to a smaller H.264 video with AAC audio, uploads it to
 * Firebase Storage and posts a chat message holding its download URL. startCompression puts the
 * URI, room id and token into an intent. prepareCompression stores them, probes the source's
 * tracks and starts a MediaComposer set up only for the tracks it found. transcodeListener reports
 * progress and the result; on success the file is uploaded, its download URL is fetched and the
 * video message is sent through CachedCallService. probeMediaInfo has to run before the composer
 * is configured, because it decides which tracks get an output format.
 */
package com.renvarix.encuentra24.chat.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenmeren.commons.errors.ServiceError;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.renvarix.encuentra24.model.ChatMessage;
import com.renvarix.encuentra24.chat.api.ChatResponseParser;
import com.renvarix.encuentra24.chat.api.PutChatMessageRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.FileUtils;
import com.renvarix.encuentra24.utils.StaticResources;

import java.io.File;
import java.io.IOException;

import org.m4m.android.VideoFormatAndroid;
import org.m4m.MediaFileInfo;
import org.m4m.VideoFormat;

/**
 * As an IntentService, onHandleIntent runs on a worker thread, one intent at a time. The fields
 * are reused across intents and overwritten by prepareCompression, so an upload, whose listeners
 * run later on the main thread, carries its own video's values. Results go out as local intents:
 * progress, upload done, compression failed and send failed.
 */
public class CompressVideoIntentService extends IntentService {

    /**
     * Created in runTranscode before configureTracks, because configureVideoTrack reads its EGL
     * helper for the rotation effect.
     */
    private org.m4m.android.AndroidMediaObjectFactory transcodeContext;

    private String outputPath = null;
    private String videoUri;
    private String roomId;
    private String userId;

    private org.m4m.Uri source;

    /**
     * Transcode progress in percent for the current video. It is reset to 0 for each intent so the
     * first progress event is broadcast. Upload progress uses a separate counter.
     */
    private int uploadProgress = 0;


    /**
     * Set by probeMediaInfo. Null means the track wasn't found or probing failed, and
     * configureTracks then sets no output format for that track.
     */
    private org.m4m.AudioFormat audioFormat = null;
    private VideoFormat videoFormat = null;
    private MediaFileInfo mediaInfoExtractor = null;

    private org.m4m.MediaComposer transcoder;

    private static final String ACTION_COMPRESSION = "com.renvarix.encuentra24.action.COMPRESSION";
    private static final String ACTION_UPDATE_PROGRESSBAR = "com.renvarix.encuentra24.ACTION_UPDATE_PROGRESSBAR";
    private static final String ACTION_COMPRESSION_FAILED = "com.renvarix.encuentra24.ACTION_COMPRESSION_FAILED";
    private static final String ACTION_UPLOAD_DONE = "com.renvarix.encuentra24.ACTION_UPLOAD_DONE";
    private static final String ACTION_SEND_MSG_FAILED = "com.renvarix.encuentra24.ACTION_SEND_MSG_FAILED";

    /**
     * Extras in order: video URI, room id, and the chat token (kept as userId) that the video's
     * message is sent with.
     */
    private static final String EXTRA_PARAM1 = "com.renvarix.encuentra24.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.renvarix.encuentra24.extra.PARAM2";
    private static final String EXTRA_PARAM3 = "com.renvarix.encuentra24.extra.PARAM3";

    /**
     * Output size in landscape; configureVideoTrack swaps it for sources rotated 90 or 270
     * degrees.
     */
    private final int targetWidth = 640;
    private final int targetHeight= 360;
    private final String videoMimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    private final int videoBitrate = 1990;
    private final int frameRate = 30;
    private final int keyFrameInterval = 1;
    private final String audioMimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * 96 × 1024 = 98,304, passed to setAudioBitrateInBytes.
     */
    private final int audioBitrate = 96 * 1024;
    private final boolean verbose = false;


    /**
     * Each call queues one intent; the service handles them in arrival order.
     */
    public static void startCompression(Context context, String videoUri, String roomId, String userId) {
        Intent intent = new Intent(context, CompressVideoIntentService.class);
        intent.setAction(ACTION_COMPRESSION);
        intent.putExtra(EXTRA_PARAM1, videoUri);
        intent.putExtra(EXTRA_PARAM2, roomId);
        intent.putExtra(EXTRA_PARAM3, userId);
        context.startService(intent);
    }

    public CompressVideoIntentService() {
        super("CompressVideoIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A null intent or any other action is ignored and nothing is broadcast.
            if (ACTION_COMPRESSION.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                final String param3 = intent.getStringExtra(EXTRA_PARAM3);
                prepareCompression(param1, param2, param3);
            }
        }
    }

    /**
     * The fields are set first because probeMediaInfo, startTranscode and the listeners read
     * source, outputPath and videoUri.
     */
    private void prepareCompression(String videoUri, String roomId, String userId){
        this.videoUri = videoUri;
        this.roomId = roomId;
        this.userId = userId;
        uploadProgress = 0;
        // FileUtils turns the content URI into a file path; configureVideoTrack resolves the same
        // URI again for the rotation.
        source = new org.m4m.Uri(FileUtils.getPath(this, Uri.parse(videoUri)));
        outputPath = FileUtils.getVideoFilename().toString();
        probeMediaInfo();
        startTranscode();
    }

    private void probeMediaInfo(){
        // Errors are only logged, and audioFormat and videoFormat stay null unless found.
        audioFormat = null;
        videoFormat = null;
        try {
            mediaInfoExtractor = new MediaFileInfo(new org.m4m.android.AndroidMediaObjectFactory(this));
            mediaInfoExtractor.setUri(source);

            audioFormat = (org.m4m.AudioFormat) mediaInfoExtractor.getAudioFormat();
            if (audioFormat == null) {
                Log.e("getFileInfo", "Audio format info unavailable");
            }
            videoFormat = (VideoFormat) mediaInfoExtractor.getVideoFormat();
            if (videoFormat == null) {
                Log.e("getFileInfo", "Video format info unavailable");
            }
        } catch (Exception e) {
            Log.e("getFileInfo", (e.getMessage() != null)?e.getMessage():e.toString());
        }
    }

    private void configureVideoTrack(org.m4m.MediaComposer transcoder, int targetWidth, int targetHeight){
        /*
        WORKAROUND PARA CORREJIR LOS VOIDEOS ROTADOS DE LOS MOVILES
         */
        MediaMetadataRetriever mr = new MediaMetadataRetriever();
        int videoRotation;
        // release runs in finally, so the retriever is freed even if setDataSource or parseInt
        // throws; that exception then reaches the catch in startTranscode.
        try {
            mr.setDataSource(FileUtils.getPath(this, Uri.parse(videoUri)));
            // The rotation is in degrees from the source's metadata, and 0 when the key is absent.
            String rotation = mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            videoRotation = rotation != null ? Integer.parseInt(rotation) : 0;
        } finally {
            try {
                mr.release();
            } catch (Exception e) {
                Log.e("configureVideoTrack", e.toString());
            }
        }
        // The effect uses transcodeContext's EGL helper, so runTranscode has to create
        // transcodeContext before configuring tracks.
        transcoder.addVideoEffect(new org.m4m.effects.RotateEffect(videoRotation, transcodeContext.getEglUtil()));

        int videoWidth = targetWidth;
        int videoHeight = targetHeight;
        // For example, rotation 90 gives a 360×640 output, while 0 or 180 keep 640×360.
        if(Math.abs(videoRotation) == 90 || Math.abs(videoRotation) == 270){
            videoWidth = targetHeight;
            videoHeight = targetWidth;
        }

        VideoFormatAndroid videoOutputFormat = new VideoFormatAndroid(videoMimeType, videoWidth, videoHeight);
        videoOutputFormat.setVideoBitRateInKBytes(videoBitrate);
        videoOutputFormat.setVideoFrameRate(frameRate);
        videoOutputFormat.setVideoIFrameInterval(keyFrameInterval);
        transcoder.setTargetVideoFormat(videoOutputFormat);
    }

    private void configureAudioTrack(org.m4m.MediaComposer transcoder){
        // Sample rate and channel count are copied from the source, so only the codec and the
        // bitrate change. configureTracks calls this only when audioFormat is not null.
        org.m4m.android.AudioFormatAndroid audioOutputFormat = new org.m4m.android.AudioFormatAndroid(audioMimeType, audioFormat.getAudioSampleRateInHz(), audioFormat.getAudioChannelCount());
        audioOutputFormat.setAudioBitrateInBytes(audioBitrate);
        audioOutputFormat.setAudioProfile(2);
        transcoder.setTargetAudioFormat(audioOutputFormat);
    }

    private void configureTracks(org.m4m.MediaComposer transcoder) throws IOException {
        // Source and target are given before any track format is set.
        transcoder.addSourceFile(source);
        transcoder.setTargetFile(outputPath);
        if(videoFormat!=null){
            configureVideoTrack(transcoder, targetWidth, targetHeight);
        }
        if(audioFormat!=null){
            configureAudioTrack(transcoder);
        }
    }


    /**
     * The result arrives through transcodeListener, not through a return value or an exception
     * from start().
     */
    private void runTranscode() throws Exception{
        transcodeContext = new org.m4m.android.AndroidMediaObjectFactory(this);
        transcoder = new org.m4m.MediaComposer(transcodeContext,transcodeListener);
        configureTracks(transcoder);

        transcoder.start();
    }

    private void startTranscode() {

        final String TAG = "startTranscode";
        try {
            // Exceptions during setup are logged and send ACTION_COMPRESSION_FAILED, as do
            // failures reported through transcodeListener.
            runTranscode();
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null)?e.getMessage():e.toString());
            broadcastAction(ACTION_COMPRESSION_FAILED);
        }
    }


    private void onTranscodeFinished() {
        // onTranscodeFailed also parses outputPath, and Uri.parse(...).getPath() gives back the
        // path whether or not this prefix is present.
        outputPath = "file://" + outputPath;
        uploadCompressedVideo();
    }

    private void onTranscodeFailed() {
        broadcastAction(ACTION_COMPRESSION_FAILED);
        // Deletes the partial output file after the failure is broadcast.
        File file = new File(Uri.parse(outputPath).getPath());
        file.delete();
    }

    private void broadcastAction(String action){
        Intent intent = new Intent();
        intent.setAction(action);
        LocalBroadcastManager.getInstance(CompressVideoIntentService.this).sendBroadcast(intent);
    }

    private void uploadCompressedVideo(){
        // The next intent may replace the fields before this upload ends, so the upload keeps
        // this video's values and its own progress counter, which starts at 0.
        String videoUri = this.videoUri;
        String roomId = this.roomId;
        String userId = this.userId;
        int[] uploadProgress = {0};
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
        Uri file = Uri.parse(outputPath);

        // The path is chat_videos, then the room id, then the output file name; for example room
        // r1 and file out.mp4 give chat_videos/r1/out.mp4.
        StorageReference mVideoRef = firebaseStorage.getReference().child("chat_videos").child(roomId).child(file.getLastPathSegment());

        // Register observers to listen for when the upload is done or if it fails
        mVideoRef.putFile(file).addOnFailureListener(e-> onUploadFailed(e))
        .addOnProgressListener((UploadTask.TaskSnapshot snapshot) -> onUploadProgress(snapshot, uploadProgress, videoUri))
        .addOnSuccessListener((UploadTask.TaskSnapshot taskSnapshot) -> onUploadTaskCompleted(mVideoRef, taskSnapshot, videoUri, roomId, userId));
    }

    private void onUploadFailed(Exception exception) {
        broadcastAction(ACTION_COMPRESSION_FAILED);
    }

    private void onUploadProgress(UploadTask.TaskSnapshot taskSnapshot, int[] uploadProgress, String videoUri) {
        // Percent as a double; for example, 3,000 of 10,000 bytes gives 30.0.
        Double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
        // A new value is broadcast only when it is more than 2 points above the last one sent, so
        // after 30 the next broadcast comes above 32. The upload extra lets receivers tell these
        // broadcasts apart from transcode progress.
        if (progress > (uploadProgress[0] + 2)) {
            uploadProgress[0] = progress.intValue();

            Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_PROGRESSBAR);
            intent.putExtra("progress", uploadProgress[0]);
            intent.putExtra("videoUri", videoUri);
            intent.putExtra("upload", true);
            LocalBroadcastManager.getInstance(CompressVideoIntentService.this).sendBroadcast(intent);
        }
    }

    private void onUploadTaskCompleted(StorageReference videoRef, UploadTask.TaskSnapshot taskSnapshot, String videoUri, String roomId, String userId) {
        // Success here means the bytes are stored; getting the download URL is a second
        // asynchronous request.
        videoRef.getDownloadUrl().addOnCompleteListener((Task<Uri> task)->onUploadComplete(task, videoUri, roomId, userId));
    }

    private void onUploadComplete(Task<Uri> task, String videoUri, String roomId, String userId) {
        // When task.isSuccessful() is false, ACTION_COMPRESSION_FAILED is sent and no message goes out.
        if (task.isSuccessful()) {
            Intent intent = new Intent();
            intent.setAction(ACTION_UPLOAD_DONE);
            intent.putExtra("videoUri", videoUri);
            LocalBroadcastManager.getInstance(CompressVideoIntentService.this).sendBroadcast(intent);

            Uri downloadUri = task.getResult();
            // The message content is the download URL as a string, sent as a video message to the
            // room.
            sendVideoMessage(downloadUri.toString(), StaticResources.Firebase.MSG_TYPE_VIDEO, roomId, userId);
        } else {
            broadcastAction(ACTION_COMPRESSION_FAILED);
        }
    }

    private void sendVideoMessage(String msgContent, int msgType, String roomId, String userId) {
        PutChatMessageRequest chatRequest = new PutChatMessageRequest(roomId, msgType , msgContent, userId);
        CachedCallService<ChatMessage> mChatPreAdaptation = new CachedCallService<>(new ChatResponseParser());
        mChatPreAdaptation.executeAsync(chatRequest, new CallListener() {
            @Override
            public void onCallObtained(String callId, ServiceResponse callResult) {
                // On a failed response, the broadcast carries msgContent, the download URL, so the
                // receiver knows which video's message failed. Call errors go through onError and
                // broadcast ACTION_COMPRESSION_FAILED instead.
                if (!callResult.isSuccess()) {
                    Intent intent = new Intent();
                    intent.setAction(ACTION_SEND_MSG_FAILED);
                    intent.putExtra("msgContent", msgContent);
                    LocalBroadcastManager.getInstance(CompressVideoIntentService.this).sendBroadcast(intent);
                }
            }

            @Override
            public void onError(ServiceError serviceError) {
                broadcastAction(ACTION_COMPRESSION_FAILED);
            }
        });
    }

    /**
     * A field initializer, so it already exists when runTranscode hands it to MediaComposer. The
     * start, pause and stop callbacks do nothing.
     */
    private org.m4m.IProgressListener transcodeListener = new org.m4m.IProgressListener() {
        @Override
        public void onMediaStart() {

        }

        @Override
        public void onMediaProgress(float progress) {
            // Progress arrives as a fraction from 0 to 1, so 0.456 gives 45. Only increases are
            // broadcast, at most once per whole percent.
            int progressPercent = (int)(progress * 100);
            if (progressPercent > uploadProgress) {
                uploadProgress = progressPercent;

                Intent intent = new Intent();
                intent.setAction(ACTION_UPDATE_PROGRESSBAR);
                intent.putExtra("progress", uploadProgress);
                intent.putExtra("videoUri", videoUri);
                LocalBroadcastManager.getInstance(CompressVideoIntentService.this).sendBroadcast(intent);
            }
        }

        @Override
        public void onMediaDone() {
            onTranscodeFinished();
        }

        @Override
        public void onMediaPause() {

        }

        @Override
        public void onMediaStop() {

        }

        @Override
        public void onError(Exception exception) {
            // Broadcasts the failure and deletes the partial output before logging the exception.
            onTranscodeFailed();
            Log.e("onError", exception.getMessage() != null ? exception.getMessage() : exception.toString());
        }
    };

}
