package app.styles;

import org.lanvolia.R;

/**
 * The XML attributes of the settings row widgets, in the order that they read them: default
 * value, entries, entry values, subtitle, title.
 */
public class StyleableIds {
    public static final int[] settingAttributes = R.styleable.Settings;
}
