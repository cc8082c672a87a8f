/*
 * Loads typefaces from the app's assets and applies them to views. A property value is mapped by
 * substring to one of four font files. Each Typeface is created once per asset path and then
 * reused from a static cache. applyFont sets the typeface on each given id that resolves to a
 * TextView and skips the others.
 */
package ru.welrizo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import ru.welrizo.core.Application;

public class FontLoader {
    private static final HashMap typefaceCache = new HashMap();

    public static synchronized Typeface getMediumTypeface(Context ctx){
        return loadTypeface(ctx.getApplicationContext(),  "fonts/font-medium.ttf");
    }

    public static synchronized Typeface getTypeface(Context ctx, String prop){
        String path = Application.getAppProperty(ctx.getApplicationContext(), prop);
        String fontPath = fontPathFor(path);
        return loadTypeface(ctx.getApplicationContext(),  fontPath);
    }

    /**
     * The order of checks matters: a value containing both FONT_MEDIUM and FONT_BOLD gets the
     * medium font, and a value matching none, such as "X", falls back to font-regular.ttf.
     */
    private static String fontPathFor(String path) {
        if (path.contains("FONT_MEDIUM")) {
            path = "fonts/font-medium.ttf";
        } else if (path.contains("FONT_DEMO")) {
            path = "fonts/FiraSans-Light.ttf";
        } else if (path.contains("FONT_BOLD")) {
            path = "fonts/font-bold.ttf";
        } else {
            path = "fonts/font-regular.ttf";
        }
        return path;
    }

    public static void applyFontByKey(Activity act, String prop, int[] ids){
        String path = Application.getAppProperty(act.getApplicationContext(), prop);
        applyFont(act, path, ids);
    }

    /**
     * Synchronized on the class, so two callers cannot both miss the cache and create the same
     * font twice.
     */
    private static synchronized Typeface loadTypeface(Context ctx, String fontPath) {
        Typeface tf = (Typeface) typefaceCache.get(fontPath);
        if (tf == null) {
            tf = Typeface.createFromAsset(ctx.getApplicationContext().getAssets(), fontPath);
            typefaceCache.put(fontPath, tf);
        }
        return tf;
    }

    public static void applyFont(Activity act, String path, int[] ids) {
        Typeface tf = loadTypeface(act, fontPathFor(path));
        for (int id : ids) {
            View v = act.findViewById(id);
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(tf);
            }
        }
    }
}
