/*
 * Opens Android system settings screens from the TV UI, with every visible string picked among
 * five languages by text. show lists several settings intents, and picking a row starts that
 * intent. If the chosen screen has no handler or is refused, openSystem tries the general settings
 * screen. If that fails too, it shows a dialog with manual directions. UiSettings.language is read
 * each time a string is built, so a language change applies to the next dialog shown.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

final class SystemSettingsTools {
    /** Arguments are en, ar, fr, zh, ja; any other UI language gets English. */
    private static String text(Activity activity, String en, String ar, String fr, String zh, String ja) {
        String language=UiSettings.language(activity);
        // The match is exact, so a value such as "AR" or "ar-EG" falls back to English.
        return language.equals("ar")?ar:language.equals("fr")?fr:language.equals("zh")?zh:language.equals("ja")?ja:en;
    }

    static void openSystem(Activity activity){
        // The return skips the dialog when the screen opens. Only these two exceptions are caught;
        // any other failure propagates to the caller.
        try{ activity.startActivity(new Intent(Settings.ACTION_SETTINGS)); return; }
        catch(ActivityNotFoundException | SecurityException ignored){}
        // If the settings screen does not open, manual directions are shown in the UI language.
        new AlertDialog.Builder(activity).setTitle(text(activity,"Settings","الإعدادات","Paramètres","设置","設定"))
            .setMessage(text(activity,"Open Settings from the TV home screen or the remote's settings button.",
                "افتح الإعدادات من الشاشة الرئيسية للتلفزيون أو من زر الإعدادات في الريموت.",
                "Ouvrez Paramètres depuis l’écran d’accueil du téléviseur ou le bouton réglages de la télécommande.",
                "请从电视主屏幕或遥控器的设置按钮打开设置。",
                "テレビのホーム画面またはリモコンの設定ボタンから設定を開いてください。"))
            .setPositiveButton(text(activity,"OK","تمام","Fermer","确定","閉じる"),null).show();
    }

    /** A list of system screens; one that does not open falls back to openSystem. */
    static void show(Activity activity){
        // actions and labels are parallel arrays: the row index the list reports picks the intent
        // at the same position, so a new screen needs an entry at the same place in both.
        String[] actions={Settings.ACTION_SETTINGS,Settings.ACTION_HOME_SETTINGS,Settings.ACTION_ACCESSIBILITY_SETTINGS,
            Settings.ACTION_APPLICATION_SETTINGS,Settings.ACTION_DATE_SETTINGS};
        String[] labels={text(activity,"Android settings","إعدادات أندرويد","Paramètres Android","Android 设置","Android の設定"),
            text(activity,"Home app","واجهة Home","Application d’accueil","主屏幕应用","ホームアプリ"),
            text(activity,"Accessibility","تسهيلات الاستخدام","Accessibilité","无障碍","ユーザー補助"),
            text(activity,"Apps","التطبيقات","Applications","应用","アプリ"),
            text(activity,"Date & time","التاريخ والوقت","Date et heure","日期和时间","日付と時刻")};
        new AlertDialog.Builder(activity).setTitle(text(activity,"Android settings tools","أدوات إعدادات أندرويد","Outils de réglages Android","Android 设置工具","Android 設定ツール"))
            .setItems(labels,(dialog,which)->{
                // For example, choosing the third row starts ACTION_ACCESSIBILITY_SETTINGS; if
                // that fails, openSystem tries the general screen and then falls back to the
                // directions dialog.
                try{ activity.startActivity(new Intent(actions[which])); }
                catch(ActivityNotFoundException | SecurityException ignored){ openSystem(activity); }
            })
            .setNegativeButton(text(activity,"Back","رجوع","Retour","返回","戻る"),null).show();
    }
}
