package com.renvarix.encuentra24.testing;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for tests and the start command: runs the main looper while the app's
 * background calls come back, launches the activities the app starts (Robolectric only records
 * them), finishes them and hands their results back, as the system would.
 */
public class AppHost {

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Activity caller;

        Entry(ActivityController<? extends Activity> controller, int requestCode, Activity caller) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private ShadowActivity.PermissionsRequest answered;

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        stack.push(new Entry(controller, -1, null));
        settle();
        return controller.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Runs the app until nothing changes for a while (0.5 s), at most 10 s. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            sleep();
        }
    }

    /** Runs the app until the condition holds, at most 10 s; fails otherwise. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (top: " + top() + ")");
            }
            step();
            sleep();
        }
    }

    private boolean step() {
        // the device's clock moves on with the host's
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Activity top = top();
        if (top == null) {
            return false;
        }
        ShadowActivity shadow = Shadows.shadowOf(top);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked != null && asked != answered) {
            // the user allows what the app asks for
            answered = asked;
            Shadows.shadowOf(top.getApplication()).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            return true;
        }
        // the services the app started run
        Intent service = Shadows.shadowOf(top.getApplication()).getNextStartedService();
        if (service != null && service.getComponent() != null) {
            startService(service);
            return true;
        }
        // what the app started, in the order it started them
        Deque<ShadowActivity.IntentForResult> startedNow = new ArrayDeque<>();
        for (ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult(); next != null;
                next = shadow.getNextStartedActivityForResult()) {
            startedNow.push(next);
        }
        boolean changed = false;
        for (ShadowActivity.IntentForResult started : startedNow) {
            if (started.intent.getComponent() != null
                    && started.intent.getComponent().getPackageName().equals(top.getPackageName())) {
                start(started.intent, started.requestCode);
                changed = true;
            }
        }
        for (Entry entry : new ArrayList<>(stack)) {
            if (entry != stack.peek() && entry.controller.get().isFinishing()) {
                stack.remove(entry);
                entry.controller.destroy();
                changed = true;
            }
        }
        if (changed) {
            return true;
        }
        if (top.isFinishing() && stack.size() > 1) {
            Entry finished = stack.pop();
            ShadowActivity finishedShadow = Shadows.shadowOf(finished.controller.get());
            finished.controller.pause().stop().destroy();
            if (finished.requestCode >= 0 && finished.caller != null && !finished.caller.isDestroyed()) {
                Shadows.shadowOf(finished.caller).receiveResult(finished.controller.getIntent(),
                        finishedShadow.getResultCode(), finishedShadow.getResultIntent());
            }
            stack.peek().controller.restart().start().resume();
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts an activity over the one on top (replacing it when that one is finishing). With
     * FLAG_ACTIVITY_CLEAR_TOP an instance already in the stack comes back to the top, the ones over
     * it closed: it gets the intent itself with FLAG_ACTIVITY_SINGLE_TOP, else a new one replaces it.
     */
    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        Activity caller = top();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            Entry existing = null;
            for (Entry entry : stack) {
                if (existing == null && entry.controller.get().getClass() == type) {
                    existing = entry;
                }
            }
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && existing != null;
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            if (clearTop || (singleTop && existing != null && existing == stack.peek())) {
                boolean onTop = existing == stack.peek();
                if (!onTop) {
                    stack.pop().controller.pause().stop().destroy();
                }
                while (stack.peek() != existing) {
                    stack.pop().controller.destroy();
                }
                if (singleTop) {
                    existing.controller.newIntent(intent);
                    if (!onTop) {
                        existing.controller.restart().start().resume();
                    }
                    return;
                }
                if (onTop) {
                    existing.controller.pause().stop();
                }
                stack.pop().controller.destroy();
            } else {
                boolean replaces = top() != null && top().isFinishing();
                if (!stack.isEmpty()) {
                    stack.peek().controller.pause().stop();
                }
                if (replaces) {
                    stack.pop().controller.destroy();
                }
            }
            stack.push(new Entry(Robolectric.buildActivity(type, intent).setup(), requestCode, caller));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Taps the visible view showing this text (its nearest clickable parent, or its row in a list),
     * in the dialog on top if one is showing, else in the activity on top.
     */
    public void tapText(String text) {
        tapText(text, 1);
    }

    /** Taps the nth (from 1) visible view showing this text, as tapText does. */
    public void tapText(String text, int nth) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        List<View> found = new ArrayList<>();
        findAll(root, text, found);
        View view = found.size() < nth ? null : found.get(nth - 1);
        if (view == null) {
            throw new AssertionError("no visible \"" + text + "\" on " + (dialog != null ? dialog : top()) + ": " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Touches the view at its middle (down, then up), as a finger would. */
    public void touch(View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Types the text into a field of the dialog or activity on top, in place of what it holds (see
     * field).
     */
    public void type(String shown, String text) {
        EditText field = field(shown);
        field.requestFocus();
        field.setText(text);
        settle();
    }

    /**
     * A field of the dialog or activity on top: the empty field showing this hint, the field
     * showing this text, else the field next to the label showing this text.
     */
    public EditText field(String shown) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View field = find(root, "[" + shown + "]");
        View label = field == null ? find(root, shown) : null;
        if (label instanceof EditText) {
            field = label;
        }
        while (field == null && label != null && label.getParent() instanceof View) {
            label = (View) label.getParent();
            field = label instanceof ViewGroup ? firstField((ViewGroup) label) : null;
        }
        if (field == null) {
            throw new AssertionError("no field \"" + shown + "\" on " + top() + ": " + texts(root));
        }
        return (EditText) field;
    }

    private static EditText firstField(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child
                    : child instanceof ViewGroup ? firstField((ViewGroup) child) : null;
            if (found != null && found.getVisibility() == View.VISIBLE) {
                return found;
            }
        }
        return null;
    }

    /** The dialog showing over the activity on top, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (shown.get(i).isShowing() && context == top()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The texts of the dialog on top (none without one). */
    public List<String> dialogTexts() {
        Dialog dialog = dialog();
        return dialog == null ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** The text of the last toast shown, or null. */
    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static View find(View view, String text) {
        List<View> found = new ArrayList<>();
        findAll(view, text, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void findAll(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && text.equals(shown((TextView) view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The text a view shows: an empty field shows its hint, as "[hint]". */
    private static String shown(TextView view) {
        CharSequence text = view.getText();
        if (text.length() == 0 && view instanceof EditText && view.getHint() != null) {
            text = "[" + view.getHint() + "]";
        }
        return text.toString();
    }

    /** The texts of the visible text views (hints of empty fields), in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !shown((TextView) view).isEmpty()) {
            texts.add(shown((TextView) view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Puts an image file into the device's gallery, the MediaStore that pickers read. */
    public static void addToGallery(File image) {
        if (Gallery.images.isEmpty()) {
            Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        }
        Gallery.images.add(image);
    }

    /** The device's gallery: its images, newest first, as MediaStore rows and files. */
    public static class Gallery extends ContentProvider {
        static final List<File> images = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.MediaColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i = images.size() - 1; i >= 0; i--) {
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals(String.valueOf(i + 1))) {
                    String name = images.get(i).getName();
                    cursor.addRow(new Object[]{i + 1, name.endsWith(".png") ? "image/png" : "image/jpeg", images.get(i).getPath()});
                }
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(images.get(Integer.parseInt(uri.getLastPathSegment()) - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
