package com.renvarix.encuentra24.testing;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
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

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private final List<Intent> outside = new ArrayList<>();
    private Activity outsideStarter;

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        stack.push(new Entry(controller, -1));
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
        // Work posted to the main thread (answers of background calls) counts as a change.
        boolean posted = !Shadows.shadowOf(Looper.getMainLooper()).isIdle();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Activity top = top();
        if (top == null) {
            return posted;
        }
        ShadowActivity shadow = Shadows.shadowOf(top);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started != null && started.intent.getComponent() != null
                && started.intent.getComponent().getPackageName().equals(top.getPackageName())) {
            start(started.intent, started.requestCode);
            return true;
        }
        if (started != null) {
            outside.add(started.intent);
            outsideStarter = top;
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
            stack.peek().controller.restart().start().resume();
            return true;
        }
        return posted;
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
            stack.push(new Entry(Robolectric.buildActivity(type, intent).setup(), requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the visible view showing this text (its nearest clickable parent). */
    public void tapText(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no visible \"" + text + "\" on " + top() + ": " + visibleTexts(top()));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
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
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible text views in this view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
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

    /** The intents the app started for other apps (dialer, share sheet, pickers...), oldest first. */
    public List<Intent> outsideIntents() {
        return outside;
    }

    /** Answers the last intent started for another app with RESULT_OK and this data, as a picker does. */
    public void answerOutside(Intent data) {
        Shadows.shadowOf(outsideStarter).receiveResult(outside.get(outside.size() - 1), Activity.RESULT_OK, data);
        settle();
    }

    /** Taps the menu entry with this title on a toolbar shown on screen. */
    public void tapMenu(String title) {
        List<Toolbar> toolbars = new ArrayList<>();
        collectToolbars(top().getWindow().getDecorView(), toolbars);
        for (Toolbar toolbar : toolbars) {
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (title.contentEquals(menu.getItem(i).getTitle()) && menu.getItem(i).isVisible()) {
                    menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu entry \"" + title + "\" on " + top());
    }

    private static void collectToolbars(View view, List<Toolbar> toolbars) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof Toolbar) {
            toolbars.add((Toolbar) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectToolbars(((ViewGroup) view).getChildAt(i), toolbars);
            }
        }
    }

    /** Taps the button with this text on the dialog shown last. */
    public void tapDialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no dialog button \"" + text + "\"");
        }
        view.performClick();
        settle();
    }

    /** Lets this much time pass on the device (delayed work of the app runs). */
    public void passTime(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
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
