/*
 * Builds a ColorStateList from a colour XML parser by passing the resources and parser straight to
 * the framework's ColorStateList.createFromXml. Malformed or unreadable XML surfaces as the
 * declared XmlPullParserException or IOException.
 */
package android.support.v7.resources;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

final class AppCompatColorStateListInflater {

    /**
     * Private, so the class is only used through its static method.
     */
    private AppCompatColorStateListInflater() {
    }

    /**
     * Inflates a color state list from its XML. Only reached below API 23, where the framework
     * parser takes no theme, so theme attributes are not resolved.
     */
    static ColorStateList createFromXml(final Resources resources, final XmlPullParser parser, final Resources.Theme theme)
            throws XmlPullParserException, IOException {
        return ColorStateList.createFromXml(resources, parser);
    }
}
