package local.tvmorph.tv;

import android.content.Context;

/** Parental-control text, Arabic argument first, in the UI language as UiSettings.text picks it. */
final class FamilyText {
    static String t(Context context, String ar, String en) { return UiSettings.text(context, ar, en); }
}
