package com.renvarix.encuentra24.testing;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMimeTypeMap;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * Plays the device's part for tests and the start command: runs the main looper while the app's
 * background calls come back, launches the activities the app starts (Robolectric only records
 * them) in the order it starts them, finishes them and hands their results back, runs the services
 * the app starts, grants the permissions it asks for, fires due alarms and plays the outside apps a
 * test answers for, as the system would.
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
    private final Map<String, Function<Intent, Intent>> apps = new HashMap<>();
    private final List<Intent> outside = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStarts = new HashMap<>();
    private int starts;
    private Activity outsideStarter;
    private ShadowActivity.PermissionsRequest answered;
    private Gallery gallery;
    private long clock;
    private boolean left;

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        Entry below = stack.isEmpty() || left ? null : stack.peek();
        if (below != null) {
            below.controller.pause();
        }
        left = false;
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        stack.push(new Entry(controller, -1, null));
        if (below != null) {
            below.controller.stop();
        }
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

    /** Puts an image file into the device's gallery, the MediaStore that pickers read; returns its URI. */
    public Uri addToGallery(File image) {
        if (gallery == null) {
            gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
            ShadowMimeTypeMap mimeTypes = Shadows.shadowOf(MimeTypeMap.getSingleton());
            mimeTypes.addExtensionMimeTypeMapping("png", "image/png");
            mimeTypes.addExtensionMimeTypeMapping("jpg", "image/jpeg");
        }
        return gallery.add(image);
    }

    /** Puts a picture (a small PNG of one colour) into the device's gallery; returns its URI. */
    public Uri addPicture(String name, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        ImageIO.write(image, "png", file);
        return addToGallery(file);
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

    /** Runs the app until nothing changes for a while (0.5 s), at most 30 s. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 500) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            sleep();
        }
    }

    /** Runs the app until the condition holds, at most 30 s; fails otherwise. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (top: " + top() + (top() == null ? "" : " " + windowTexts()) + ")");
            }
            step();
            sleep();
        }
    }

    /** Lets this much time pass on the device (delayed work of the app runs, and the jobs it scheduled that come due). */
    public void passTime(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            if (job.getMinLatencyMillis() <= millis) {
                jobs.cancel(job.getId());
                try {
                    // the app's jobs read nothing of their parameters; Robolectric's JobService takes their end
                    ((JobService) Robolectric.buildService(Class.forName(job.getService().getClassName())
                            .asSubclass(Service.class)).create().get()).onStartJob(null);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        settle();
    }

    @SuppressWarnings("unchecked")
    private boolean step() {
        // Work posted to the main thread (answers of background calls) counts as a change.
        boolean posted = !Shadows.shadowOf(Looper.getMainLooper()).isIdle();
        // the main looper's clock follows the real one, so delayed work comes due
        long now = System.currentTimeMillis();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clock == 0 ? 0 : now - clock));
        clock = now;
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm != null && alarm.operation != null && alarm.triggerAtTime <= System.currentTimeMillis()) {
            alarms.getNextScheduledAlarm();
            try {
                alarm.operation.send();
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
        // the services the app started run; one that hasn't stopped itself since its last start
        // gets the new start itself, as on a device
        Intent service = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null && service.getComponent() != null) {
            String name = service.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            try {
                if (running == null || Shadows.shadowOf(running.get()).getStopSelfId() == lastStarts.get(name)) {
                    running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), service).create();
                    services.put(name, running);
                }
                lastStarts.put(name, ++starts);
                running.withIntent(service).startCommand(0, starts);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
        Activity top = top();
        if (top == null) {
            return posted;
        }
        ShadowActivity shadow = Shadows.shadowOf(top);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        if (asked != null && asked != answered) {
            // the user allows what the app asks for
            answered = asked;
            Shadows.shadowOf(top.getApplication()).grantPermissions(asked.requestedPermissions);
            top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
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
            changed = true;
            if (started.intent.getComponent() != null
                    && started.intent.getComponent().getPackageName().equals(top.getPackageName())) {
                start(started.intent, started.requestCode);
                continue;
            }
            // from a chooser the user takes the app that answers the wrapped intent
            Intent wanted = !Intent.ACTION_CHOOSER.equals(started.intent.getAction()) ? started.intent
                    : started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (wanted != null && wanted.getComponent() == null && apps.containsKey(wanted.getAction())) {
                Intent result = apps.get(wanted.getAction()).apply(wanted);
                Shadows.shadowOf(top).receiveResult(started.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            } else {
                outside.add(started.intent);
                outsideStarter = top;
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
            // as on a device: the finishing one pauses, the one below starts, gets the result and
            // resumes, then the finishing one stops and goes
            Entry finished = stack.pop();
            ShadowActivity finishedShadow = Shadows.shadowOf(finished.controller.get());
            finished.controller.pause();
            stack.peek().controller.restart();
            if (finished.requestCode >= 0 && finished.caller != null && !finished.caller.isDestroyed()) {
                Shadows.shadowOf(finished.caller).receiveResult(finished.controller.getIntent(),
                        finishedShadow.getResultCode(), finishedShadow.getResultIntent());
            }
            stack.peek().controller.resume();
            finished.controller.stop().destroy();
            return true;
        }
        return posted;
    }

    /**
     * Starts an activity over the one on top (replacing it when that one is finishing). With
     * FLAG_ACTIVITY_CLEAR_TOP an instance already in the stack comes back to the top, the ones over
     * it closed: it gets the intent itself with FLAG_ACTIVITY_SINGLE_TOP, else a new one replaces it.
     * FLAG_ACTIVITY_CLEAR_TASK starts a new task: the old task's activities go.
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
            boolean reused = singleTop && existing != null && (clearTop || existing == stack.peek());
            // as on a device: the one on top pauses, the started one comes up, then the one that
            // was on top stops (and goes when it finished or was cleared)
            Entry leaving = reused && existing == stack.peek() ? null : stack.peek();
            if (leaving != null) {
                leaving.controller.pause();
            }
            List<Entry> gone = new ArrayList<>();
            if (clearTop || reused) {
                while (stack.peek() != existing) {
                    gone.add(stack.pop());
                }
                if (!reused) {
                    gone.add(stack.pop());
                }
            } else if (leaving != null && leaving.controller.get().isFinishing()) {
                gone.add(stack.pop());
            }
            if (reused) {
                existing.controller.newIntent(intent);
                if (leaving != null) {
                    existing.controller.restart().resume();
                }
            } else {
                while ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !stack.isEmpty()) {
                    gone.add(stack.pop());
                }
                stack.push(new Entry(Robolectric.buildActivity(type, intent).setup(), requestCode, caller));
            }
            if (leaving != null) {
                leaving.controller.stop();
            }
            for (Entry entry : gone) {
                entry.controller.destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Taps the visible view showing this text (its nearest clickable parent, or its row in a list)
     * once it shows, in the dialog on top if one is showing, else in the activity on top; or the
     * item of an open popup menu with this title.
     */
    public void tapText(String text) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && Shadows.shadowOf(popup).isShowing()) {
            for (int i = 0; i < popup.getMenu().size(); i++) {
                MenuItem item = popup.getMenu().getItem(i);
                if (item.isVisible() && text.contentEquals(item.getTitle())) {
                    popup.dismiss();
                    Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                    settle();
                    return;
                }
            }
        }
        waitFor("\"" + text + "\" on screen", () -> find(window(), text) != null);
        tapText(text, 1);
    }

    /** Taps the nth (from 1) visible view showing this text, as tapText does. */
    public void tapText(String text, int nth) {
        View root = window();
        List<View> found = new ArrayList<>();
        findAll(root, text, found);
        View view = found.size() < nth ? null : found.get(nth - 1);
        if (view == null) {
            throw new AssertionError("no visible \"" + text + "\" on " + top() + ": " + visibleTexts(root));
        }
        // a row of a list: the list is told which row was tapped
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AbsListView || (row.getParent() instanceof AdapterView && !row.isClickable())) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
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

    /** The visible view on top showing this text. */
    public View viewWithText(String text) {
        View view = find(window(), text);
        if (view == null) {
            throw new AssertionError("no visible \"" + text + "\" on " + top() + ": " + visibleTexts(top()));
        }
        return view;
    }

    /**
     * Types the text into a field of the dialog or activity on top, in place of what it holds (see
     * field).
     */
    public void type(String shown, String text) {
        waitFor("a field \"" + shown + "\"", () -> fieldOrNull(shown) != null);
        EditText field = fieldOrNull(shown);
        field.requestFocus();
        field.setText(text);
        settle();
    }

    /**
     * A field of the dialog or activity on top: the field with this hint, the field showing this
     * text, else the field next to the label showing this text.
     */
    public EditText field(String shown) {
        EditText field = fieldOrNull(shown);
        if (field == null) {
            throw new AssertionError("no field \"" + shown + "\" on " + top() + ": " + windowTexts());
        }
        return field;
    }

    private EditText fieldOrNull(String shown) {
        View root = window();
        View field = withHint(root, shown);
        View label = field == null ? find(root, shown) : null;
        if (label instanceof EditText) {
            field = label;
        }
        while (field == null && label != null && label.getParent() instanceof View) {
            label = (View) label.getParent();
            field = label instanceof ViewGroup ? firstField((ViewGroup) label) : null;
        }
        return (EditText) field;
    }

    private static EditText withHint(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof EditText && ((EditText) view).getHint() != null && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = withHint(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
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

    /** Picks the item with this text in the visible drop-down (spinner) that offers it. */
    public void select(String item) {
        waitFor("a choice \"" + item + "\"", () -> spinnerWith(window(), item) != null);
        AbsSpinner spinner = spinnerWith(window(), item);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
            }
        }
        settle();
    }

    private static AbsSpinner spinnerWith(View view, String item) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        for (int i = 0; view instanceof AbsSpinner && i < ((AbsSpinner) view).getCount(); i++) {
            if (item.equals(String.valueOf(((AbsSpinner) view).getItemAtPosition(i)))) {
                return (AbsSpinner) view;
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AbsSpinner found = spinnerWith(((ViewGroup) view).getChildAt(i), item);
            if (found != null) {
                return found;
            }
        }
        return null;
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

    /** The dialog showing over the activity on top, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context context = shown.get(i).getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (shown.get(i).isShowing() && (context == top() || !(context instanceof Activity))) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The window on top: a dialog showing over the activity on top, else that activity's. */
    private View window() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The texts of the window on top (a showing dialog, else the top activity), as visibleTexts. */
    public List<String> windowTexts() {
        return visibleTexts(window());
    }

    /** The texts of the dialog on top (none without one). */
    public List<String> dialogTexts() {
        Dialog dialog = dialog();
        return dialog == null ? new ArrayList<>() : visibleTexts(dialog.getWindow().getDecorView());
    }

    /** The text of the last toast shown, or null. */
    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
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
}
