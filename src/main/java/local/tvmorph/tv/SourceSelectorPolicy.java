/*
 * Decides whether an activity class name looks like a TV input-source picker and ranks such names;
 * rank calls matches first, so a rejected name always ranks 0.
 */
package local.tvmorph.tv;

import java.util.Locale;

final class SourceSelectorPolicy {
    static boolean matches(String activityName) {
        if (activityName == null) return false;
        String activity = activityName.toLowerCase(Locale.ROOT);
        String shortName = activity.substring(activity.lastIndexOf('.') + 1);
        // The exclusion test runs on the full lowercased name, so a package segment such as
        // ".apps." or "test" rejects an activity whose short name would otherwise match.
        if (activity.matches(".*(factory|reset|recovery|format|wipe|engineering"
                + "|inputmethod|keyboard|languageandinput|externalsources"
                + "|external_sources|unknown|install|specialaccess|permission"
                + "|applications|\\.apps\\.|test).*"))
            return false;
        // The inclusion test looks only at the text after the last dot; a name without dots is
        // tested whole.
        return shortName.matches(".*(?:inputsource|sourceinput|sourceselect"
                + "|selectsource|sourceswitch|switchsource|sourcepicker"
                + "|sourcelist|sourcemenu|tvinput|inputselect|selectinput"
                + "|inputswitch|switchinput|inputpicker|inputspanel"
                + "|inputpanel|inputlist|sourceactivity|sourcesactivity).*");
    }

    static int rank(String activityName) {
        if (!matches(activityName)) return 0;
        String activity = activityName.toLowerCase(Locale.ROOT);
        // Picker-like words are checked before "settings", so "com.x.settings.InputPickerActivity"
        // ranks 3, a matching name with "settings" and none of these words ranks 1, and any other
        // match ranks 2.
        if (activity.matches(".*(picker|select|menu|switch|list).*")) return 3;
        return activity.contains("settings") ? 1 : 2;
    }
}
