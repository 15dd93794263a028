package com.renvarix.encuentra24.testing;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Plays the device's part for tests and the start command: runs the main looper while the app's
 * background calls come back, launches the activities the app starts (Robolectric only records
 * them), finishes them and hands their results back, runs the services the app starts, as the
 * system would.
 */
public class AppHost {

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private boolean left;
    private final Map<String, Function<Intent, Intent>> apps = new HashMap<>();

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        if (!stack.isEmpty() && !left) {
            stack.peek().controller.pause().stop();
        }
        left = false;
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        stack.push(new Entry(controller, -1));
        settle();
        return controller.get();
    }

    /**
     * Plays an outside app (sign-in, picker, camera): an activity started for a result with this
     * action gets the intent the function makes as RESULT_OK, or RESULT_CANCELED when it makes none.
     */
    public void answer(String action, Function<Intent, Intent> app) {
        apps.put(action, app);
    }

    /** The user leaves the app (Home): the activity on top stops. */
    public void leaveApp() {
        stack.peek().controller.pause().stop();
        left = true;
        settle();
    }

    /** The user comes back to the app: the activity on top starts again. */
    public void returnToApp() {
        stack.peek().controller.restart().resume();
        left = false;
        settle();
    }

    /** The process ends: every activity still there stops and is destroyed. */
    public void closeAll() {
        if (!stack.isEmpty() && !left) {
            stack.peek().controller.pause().stop();
        }
        while (!stack.isEmpty()) {
            stack.pop().controller.destroy();
        }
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

    @SuppressWarnings("unchecked")
    private boolean step() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            try {
                Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
        Activity top = top();
        if (top == null) {
            return false;
        }
        ShadowActivity shadow = Shadows.shadowOf(top);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started != null && started.intent.getComponent() != null
                && started.intent.getComponent().getPackageName().equals(top.getPackageName())) {
            start(started.intent, started.requestCode);
            return true;
        }
        if (started != null && started.intent.getComponent() == null && apps.containsKey(started.intent.getAction())) {
            Intent result = apps.get(started.intent.getAction()).apply(started.intent);
            Shadows.shadowOf(top).receiveResult(started.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            return true;
        }
        if (top.isFinishing() && stack.size() > 1) {
            Entry finished = stack.pop();
            Activity below = top();
            ShadowActivity finishedShadow = Shadows.shadowOf(finished.controller.get());
            finished.controller.pause().stop().destroy();
            if (finished.requestCode >= 0) {
                Shadows.shadowOf(below).receiveResult(finished.controller.getIntent(),
                        finishedShadow.getResultCode(), finishedShadow.getResultIntent());
            }
            stack.peek().controller.restart().resume();
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            boolean replaces = top() != null && top().isFinishing();
            if (!stack.isEmpty()) {
                stack.peek().controller.pause().stop();
            }
            if (replaces) {
                stack.pop().controller.destroy();
            }
            // a new task: the old task's activities go
            while ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !stack.isEmpty()) {
                stack.pop().controller.destroy();
            }
            stack.push(new Entry(Robolectric.buildActivity(type, intent).setup(), requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the visible view showing this text (its nearest clickable parent), once it shows. */
    public void tapText(String text) {
        waitFor("\"" + text + "\" on screen", () -> find(window(), text) != null);
        View view = find(window(), text);
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    /** Touches the middle of the view (a tap on a map, a picture). */
    public void touch(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    /** The window on top: the latest dialog while it shows, else the top activity's. */
    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The visible view on top showing this text. */
    public View viewWithText(String text) {
        View view = find(window(), text);
        if (view == null) {
            throw new AssertionError("no visible \"" + text + "\" on " + top() + ": " + visibleTexts(top()));
        }
        return view;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible text views (hints of empty fields), in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "[" + ((EditText) view).getHint() + "]";
            }
            if (text.length() > 0) {
                texts.add(text.toString());
            }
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
}
