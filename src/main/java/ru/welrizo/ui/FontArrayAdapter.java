/*
 * Array adapter whose item views use the app's medium typeface and common font size.
 */
package ru.welrizo.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.welrizo.core.Application;
import ru.welrizo.util.FontLoader;

public class FontArrayAdapter extends ArrayAdapter {

    private final Context context;
    private       Typeface               typeface;

    public FontArrayAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        try {
            // The typeface is loaded once; if loading throws, it stays null and views keep the
            // default font.
            typeface = FontLoader.getMediumTypeface(context);
        } catch (Exception e) {
            typeface = null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        assert view != null;
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        if (typeface != null) {
            text.setTypeface(typeface);
        }
        // The size property is read on every getView call, so a changed setting applies to every
        // view built afterwards.
        text.setTextSize(Application.getIntProperty(context, "font.common.size").intValue());
        return view;
    }

}
