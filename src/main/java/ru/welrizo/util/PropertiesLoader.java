/*
 * Reads a properties file from the app's assets into a Properties object owned by the loader.
 * Repeated calls add to that same object, and later keys overwrite earlier ones.
 */
package ru.welrizo.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesLoader {

    private final Context context;
    private final Properties properties;

    public PropertiesLoader(Context context) {
        this.context = context;
        this.properties = new Properties();
    }

    public Properties loadProperties(String path) {
        try {
            AssetManager am = context.getAssets();
            InputStream inputStream = am.open(path);
            try {
                this.properties.load(inputStream);
            } finally {
                // Closing in finally releases the stream even when parsing fails.
                inputStream.close();
            }
        } catch (IOException e) {
            AppLogger.getInstance().logError(e.toString());
        }
        return this.properties;
    }

}
