/*
 * Static helpers used across the app: HTML and string formatting, soft-keyboard control, a
 * location-services check with a settings prompt, bitmap downscaling with EXIF rotation, URL span
 * creation, image URL rewriting, relative and reformatted dates, and a cached package lookup. The
 * methods do not call each other; the only shared state is the static URL pattern and the static
 * cached package name. The date and dialog helpers read app-wide singletons (AppPreferences for
 * the language, ResourceUtils for localized text), so those must be ready before these helpers are
 * called.
 */
package com.renvarix.encuentra24.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;

import java.io.InputStream;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatterBuilder;

public class GenericUtils {
    /**
     * Matches one of three schemes followed by "://" and every non-whitespace character after it,
     * so a match runs to the next space, line end or text end and includes any trailing
     * punctuation.
     */
    private final static Pattern URL_PATTERN = Pattern.compile("((http|https|rstp):\\/\\/\\S*)");

    /**
     * Package name found by getWhatsAppInstalled; it stays null until one of the two checked
     * packages is found, so a missing package is looked up again on each call.
     */
    private static String whatsappInstalled;

    /**
     * On API 24 and later the flagged overload is required, and legacy mode keeps the same block
     * spacing as the single-argument call used below that level.
     */
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Joins elements with "," and leaves no trailing separator, e.g. ["a","b"] gives "a,b"; an
     * empty list gives "" because the trim is skipped when nothing was appended.
     */
    public static String fromListToCommaString(List<String> listString) {
        StringBuilder commaListString = new StringBuilder();
        for (String element : listString) {
            commaListString.append(element);
            commaListString.append(",");
        }
        // Drops the single trailing comma left by the loop.
        if (commaListString.length() > 0) {
            commaListString = new StringBuilder(commaListString.substring(0,
                commaListString.length() - 1));
        }
        return commaListString.toString();
    }

    /**
     * Same as the comma join but with ", " between elements, so the trim removes two characters;
     * ["a","b"] gives "a, b".
     */
    public static String fromListToCommaSpaceString(List<String> listString) {
        StringBuilder commaListString = new StringBuilder();
        for (String element : listString) {
            commaListString.append(element);
            commaListString.append(", ");
        }
        if (commaListString.length() > 0) {
            commaListString = new StringBuilder(commaListString.substring(0,
                commaListString.length() - 2));
        }
        return commaListString.toString();
    }

    /**
     * NFD splits accented letters into a base letter plus a combining mark, and the regex then
     * deletes every non-ASCII character, so "Panamá" becomes "Panama"; characters with no ASCII
     * base are removed entirely.
     */
    public static String stripDiacritics(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Title-cases text: a character is upper-cased when the previous output character is a space,
     * apostrophe, dash or slash, and lower-cased otherwise. prev starts as a space, so the first
     * character is always capitalized; e.g. "SAN JOSÉ-norte" becomes "San José-Norte".
     */
    public static String changeStringCase(String text) {
        final StringBuilder result = new StringBuilder();

        char prev = ' ';
        for (char c : text.toCharArray()) {
            char processed = ' ';
            if (" '-/".indexOf(prev) >= 0) { // Capitalize after a space, apostrophe, dash or slash
                processed = Character.toUpperCase(c);
            } else {
                processed = Character.toLowerCase(c);
            }
            result.append(processed);
            // The separators are not changed by case conversion, so comparing against the
            // processed character gives the same result as comparing against the input.
            prev = processed;
        }

        return result.toString();
    }

    public static void forceKeyboardClose(Activity activity, View view) {
        InputMethodManager inputManager = (InputMethodManager)activity
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide request is only sent while the input method manager reports itself active.
        if(inputManager.isActive()){
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void forceKeyboardOpen(Activity activity, View view) {
        InputMethodManager inputManager = (InputMethodManager)activity
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard state, so if the keyboard is already visible this
        // call hides it instead of showing it.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    /**
     * Returns true when either the GPS or the network provider is enabled. Otherwise it shows a
     * dialog whose positive button opens the system location settings, and it returns false at
     * once without waiting for the user's choice, so a caller must check again later to see a
     * change. The context must be able to host an AlertDialog.
     */
    public static boolean checkLocationEnabled(final Context activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context
            .LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // A provider lookup that throws counts as disabled, so the check still relies on the other
        // provider.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
        }

        if (!gpsEnabled && !networkEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
            builder.setMessage(ResourceUtils.getString(R.string.TR_LOCATION_NOT_ENABLED_MESSAGE));
            builder.setPositiveButton(ResourceUtils.getString(R.string.TR_ACEPTAR),
                    (paramDialogInterface, paramInt) -> activity.startActivity(new Intent(Settings
                            .ACTION_LOCATION_SOURCE_SETTINGS)));
            builder.setNegativeButton(ResourceUtils.getString(R.string.TR_CANCELAR), null);
            builder.show();
            return false;

        }
        return true;
    }

    /**
     * Loads an image from a content Uri, scales it so its longer side is at most
     * maxSquaredDimension while keeping the aspect ratio, and rotates it by its EXIF orientation.
     * Scale and rotation are combined into one matrix so at most one new bitmap is created; if
     * neither applies, the decoded bitmap is returned as is.
     */
    public static Bitmap resizeBitmapDependingOnRatioByMaxDimension(final Context context,
                                                                    final Uri inFile,
            final int maxSquaredDimension) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;

        // Decodes the image at full resolution; EXIF data is read from a second stream on the same
        // Uri below.
        Bitmap bmpImageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), inFile);

        float angle = 0;
        int orientation;
        // try-with-resources closes the second stream even when EXIF parsing throws; the exception
        // then propagates to the caller.
        try (InputStream exifStream = context.getContentResolver().openInputStream(inFile)) {
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(
                exifStream);
            orientation = exif.getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_UNDEFINED);
        }

        // Only the three pure rotations set an angle; undefined, normal, flipped and transposed
        // orientations all leave the image unrotated.
        switch (orientation) {
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
        }

        // -1 on both sides means no scaling; the two sizes are set together only when the longer
        // side exceeds the limit.
        int newWidth = -1;
        int newHeight = -1;

        // Portrait images are limited by height, while landscape and square ones are limited by
        // width. E.g. 3000x4000 with a limit of 1024 gives a height of 1024 and a width of
        // (3000/4000)*1024 = 768.
        if(bmpImageBitmap.getWidth() < bmpImageBitmap.getHeight()) {
            if(bmpImageBitmap.getHeight() > maxSquaredDimension) {

                newHeight = maxSquaredDimension;
                newWidth = (int) ( ((bmpImageBitmap.getWidth() * 1.0 / bmpImageBitmap.getHeight()) *
                        1.0) * maxSquaredDimension);
            }
        } else {
            if(bmpImageBitmap.getWidth() > maxSquaredDimension) {

                newWidth = maxSquaredDimension;
                newHeight = (int) ( ((bmpImageBitmap.getHeight() * 1.0 / bmpImageBitmap.getWidth()) *
                        1.0) * maxSquaredDimension);
            }
        }

        Matrix matrix = new Matrix();
        boolean matrix_need_update = false;

        if(newWidth != -1 && newHeight != -1) {
            float floatNewWidth = newWidth;
            float floatNewHeight = newHeight;

            // Scale factors are taken per axis from the truncated target sizes, so the aspect
            // ratio can shift by less than one pixel.
            matrix.postScale(floatNewWidth / bmpImageBitmap.getWidth(), floatNewHeight / bmpImageBitmap.getHeight());
            matrix_need_update = true;
        }

        if(angle != 0) {
            // The rotation is post-concatenated after the scale, so the image is scaled first and
            // then turned; at 90 or 270 degrees the output's sides swap, e.g. 1024x768 becomes
            // 768x1024.
            matrix.postRotate(angle);
            matrix_need_update = true;
        }

        if(matrix_need_update) {
            // Filtering is enabled for smoother resampling while the matrix is applied to the
            // whole source bitmap.
            bmpImageBitmap = Bitmap.createBitmap(bmpImageBitmap, 0, 0, bmpImageBitmap.getWidth(),
                    bmpImageBitmap.getHeight(), matrix, true);
        }
        return bmpImageBitmap;
    }

    /**
     * File-path variant of the Uri method. It uses the same scaling and rotation steps, but
     * decodes with inSampleSize 2 and reads EXIF straight from the path with the platform
     * ExifInterface.
     */
    public static Bitmap resizeBitmapDependingOnRatioByMaxDimension(final String inFile,
                                                                    final int maxSquaredDimension)
            throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;

        // inSampleSize 2 halves each side while decoding, so a 4000x3000 file arrives as
        // 2000x1500, and the limit is compared against the halved sizes.
        Bitmap bmpImageBitmap = BitmapFactory.decodeFile(inFile, options);

        float angle = 0;

        ExifInterface ei = new ExifInterface(inFile);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface
                .ORIENTATION_UNDEFINED);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
        }

        int newWidth = -1;
        int newHeight = -1;

        // As in the Uri variant, portrait images are limited by height and all others by width.
        if(bmpImageBitmap.getWidth() < bmpImageBitmap.getHeight()) {
            if(bmpImageBitmap.getHeight() > maxSquaredDimension) {

                newHeight = maxSquaredDimension;
                newWidth = (int) ( ((bmpImageBitmap.getWidth() * 1.0 / bmpImageBitmap.getHeight()) *
                        1.0) * maxSquaredDimension);
            }
        } else {
            if(bmpImageBitmap.getWidth() > maxSquaredDimension) {

                newWidth = maxSquaredDimension;
                newHeight = (int) ( ((bmpImageBitmap.getHeight() * 1.0 / bmpImageBitmap.getWidth()) *
                        1.0) * maxSquaredDimension);
            }
        }

        Matrix matrix = new Matrix();
        boolean matrix_need_update = false;

        if(newWidth != -1 && newHeight != -1) {
            float floatNewWidth = newWidth;
            float floatNewHeight = newHeight;

            matrix.postScale(floatNewWidth / bmpImageBitmap.getWidth(), floatNewHeight / bmpImageBitmap.getHeight());
            matrix_need_update = true;
        }

        if(angle != 0) {
            matrix.postRotate(angle);
            matrix_need_update = true;
        }

        // When no scale or rotation is needed, the decoded bitmap is returned untouched.
        if(matrix_need_update) {
            bmpImageBitmap = Bitmap.createBitmap(bmpImageBitmap, 0, 0, bmpImageBitmap.getWidth(),
                bmpImageBitmap.getHeight(), matrix, true);
        }
        return bmpImageBitmap;
    }

    /**
     * Attaches a clickable span to every URL match in the text, and each span carries its matched
     * URL and the shared listener. The text is changed in place.
     */
    public static void linkifyUrl(final Spannable p_text, final CustomClickURLSpan.OnClickListener
            listener) {
        Matcher m_matcher = URL_PATTERN.matcher(p_text);

        while (m_matcher.find()) {
            final String url_to_fill = p_text.toString().substring(m_matcher.start(), m_matcher.end
                ());

            CustomClickURLSpan span = new CustomClickURLSpan(url_to_fill);
            span.setOnClickListener(listener);

            // Exclusive-exclusive bounds stop text inserted right next to a link from joining the
            // span.
            p_text.setSpan(span, m_matcher.start(), m_matcher.end(), Spannable
                    .SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Rewrites each URL by replacing the first occurrence of each of two size tokens; URLs without
     * the tokens pass through unchanged. Null or empty input is returned as the same reference,
     * and otherwise a new list is built.
     */
    public static ArrayList<String> getLargeImages(ArrayList<String> smallImages) {
        if(smallImages == null || smallImages.isEmpty()) {
            return smallImages;
        }

        ArrayList<String> largeImages = new ArrayList<>();
        for (String image : smallImages) {
            String replaced = image.replaceFirst("normal", "large").replaceFirst("or_fh_m", "or_fh_l");
            largeImages.add(replaced);
        }

        return largeImages;
    }

    /**
     * Describes how long ago a "yyyy-MM-dd" date was, measured from its midnight to now, in
     * localized words. It uses only the two largest relevant units: years and months, months and
     * days, or days and hours. When fewer than two days have passed, it returns the fixed "moment"
     * text. Spanish puts the "ago" word before the figures and English puts it after; any other
     * language gets neither. An unparseable date returns "".
     */
    public static String getTimestampDiff(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d1 = format.parse(date);
            long diff = d1.getTime();
            // yearMonthDayTime leaves out weeks, so 10 days are reported as 10 days rather than as
            // 1 week and 3 days.
            Period period = new Period(diff, System.currentTimeMillis(), PeriodType.yearMonthDayTime());
            PeriodFormatterBuilder formatter = new PeriodFormatterBuilder();

            if (AppPreferences.getInstance().getLanguage().equals("es")) {
                formatter.appendPrefix(ResourceUtils.getString(R.string.TR_HACE_AGO)+" ");
            }

            if (period.getYears() > 0){
                formatter.appendYears().appendSuffix(" "+ResourceUtils.getString(R.string.TR_ANYO)
                                .toLowerCase(),
                        " "+ResourceUtils.getString(R.string.TR_ANYOS)).appendSeparator(" "
                        +ResourceUtils.getString(R.string.TR_Y)+" ").appendMonths().appendSuffix
                        (" "+ResourceUtils.getString(R.string.TR_MES).toLowerCase(),
                                " "+ResourceUtils.getString(R.string.TR_MESES));
                if (AppPreferences.getInstance().getLanguage().equals("en")) {
                    formatter.appendSuffix(" "+ResourceUtils.getString(R.string.TR_HACE_AGO));
                }
            } else {
                if (period.getMonths() > 0){
                    formatter.appendMonths().appendSuffix(" "+ResourceUtils.getString(R.string.TR_MES)
                                    .toLowerCase(),
                            " "+ResourceUtils.getString(R.string.TR_MESES)).appendSeparator(" "+ResourceUtils
                                    .getString(R.string.TR_Y)+" ")
                            .appendDays().appendSuffix(" "+ResourceUtils.getString(R.string.TR_DIA),
                                    " "+ResourceUtils.getString(R.string.TR_DIAS));
                    if (AppPreferences.getInstance().getLanguage().equals("en")) {
                        formatter.appendSuffix(" "+ResourceUtils.getString(R.string.TR_HACE_AGO));
                    }
                } else {
                    // A gap of exactly one day also falls to the "moment" text, because only more
                    // than one day takes this branch.
                    if (period.getDays() > 1){
                        formatter.appendDays().appendSuffix(" "+ResourceUtils.getString(R.string.TR_DIA),
                        " "+ResourceUtils.getString(R.string.TR_DIAS))
                                .appendSeparator(" "+ResourceUtils.getString(R.string.TR_Y)+" ")
                                .appendHours()
                                .appendSuffix(" "+ResourceUtils.getString(R.string.TR_HORA),
                                        " "+ResourceUtils.getString(R.string.TR_HORAS));
                        if (AppPreferences.getInstance().getLanguage().equals("en")) {
                            formatter.appendSuffix(" "+ResourceUtils.getString(R.string.TR_HACE_AGO));
                        }
                    } else {
                        return ResourceUtils.getString(R.string.TR_HACE_UN_MOMENTO);
                    }
                }
            }

            // Fields the builder did not append are not printed, e.g. hours in the years branch.
            return period.toString(formatter.toFormatter());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the first of two package names that is installed, checking the first name before the
     * second, and caches a hit in a static field. If neither is installed it returns null, and the
     * lookup runs again on the next call.
     */
    public static String getWhatsAppInstalled(Context c) {
        if (whatsappInstalled != null) {
            return whatsappInstalled;
        }

        PackageManager pm = c.getPackageManager();

        try {
            pm.getPackageInfo("com.whatsapp", PackageManager
                    .GET_ACTIVITIES);
            whatsappInstalled = "com.whatsapp";
        } catch (PackageManager.NameNotFoundException e) {
            try {
                pm.getPackageInfo("com.whatsapp.w4b", PackageManager
                        .GET_ACTIVITIES);
                whatsappInstalled = "com.whatsapp.w4b";
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        return whatsappInstalled;
    }

    /**
     * Reparses a date string from one pattern into another, both using the default locale; any
     * failure returns "". E.g. going from "yyyy-MM-dd" to "dd/MM/yyyy" reorders the day, month and
     * year fields.
     */
    public static String transformDateFormat(String originalDateTime, String originalDateFormat,
            String finalDateFormat) {
        SimpleDateFormat source = new SimpleDateFormat(originalDateFormat, Locale.getDefault());
        SimpleDateFormat destination = new SimpleDateFormat(finalDateFormat, Locale.getDefault());
        try {
            return destination.format(source.parse(originalDateTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
