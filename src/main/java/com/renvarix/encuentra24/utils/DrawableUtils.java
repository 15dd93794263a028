/*
 * Builds drawables and colours in code. These are a solid rounded shape with a stroke, a
 * state-list selector that swaps in a "pressed" drawable, a colour with a replaced alpha channel,
 * and the theme's selectable-item background. It also tints an EditText cursor through reflection.
 * The methods are static and keep no state.
 */
package com.renvarix.encuentra24.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

public class DrawableUtils {

    private static Drawable generateShape(int fillColor, int strokeColor, int strokeWidth, int cornerRadius) {
        // Both gradient stops share one colour, so the GradientDrawable is effectively a solid
        // fill.
        int[] colors = {fillColor, fillColor};
        Drawable shape = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        ((GradientDrawable) shape).setStroke(strokeWidth, strokeColor);
        ((GradientDrawable) shape).setCornerRadius(cornerRadius);
        return shape;
    }

    public static Drawable generateSelectableItemBackgroundDrawable(Context context) {
        // Resolves the selectableItemBackground attribute from the context's theme. The TypedArray
        // is recycled only after the drawable has been read from it.
        TypedArray attr = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        Drawable backgroundDrawable = attr.getDrawable(0);
        attr.recycle();
        return backgroundDrawable;
    }

    private static Drawable generateSelectorFromDrawables(Drawable pressed, Drawable normal) {
        StateListDrawable listDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry. The normal drawable therefore shows
        // only when the view is not focused, pressed or selected; any one of those states selects
        // the pressed drawable.
        listDrawable.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_pressed, -android.R.attr.state_selected},
                normal);
        listDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        listDrawable.addState(new int[]{android.R.attr.state_focused}, pressed);
        listDrawable.addState(new int[]{android.R.attr.state_selected}, pressed);
        listDrawable.addState(new int[]{-android.R.attr.state_enabled}, pressed);
        return listDrawable;
    }

    private static int generateAlphaColor(int color, int percent) {
        // percent is used directly as the alpha channel (0–255), not scaled. For example, 128 with
        // red gives a roughly half-transparent red.
        return Color.argb(percent, Color.red(color), Color.green(color), Color.blue(color));
    }

    // Tints the cursor by replacing the editor's private cursor drawables via reflection
    private static void setCursorDrawableColor(EditText editText, int color) {
        try {
            Field editorField;
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
            editorField = TextView.class.getDeclaredField("mEditor");
            editorField.setAccessible(true);
            Object editor = editorField.get(editText);
            Field drawableField = editor.getClass().getDeclaredField("mCursorDrawable");
            drawableField.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            // The resource is loaded twice so that each cursor slot holds its own drawable
            // instance, each tinted separately.
            drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            // SRC_IN keeps the drawable's shape but replaces its pixels with the given colour.
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // Any failure along the way, such as a missing private field, is swallowed, and the
            // cursor keeps its default look.
            drawableField.set(editor, drawables);
        } catch (Throwable ignored) {
        }

    }
}
