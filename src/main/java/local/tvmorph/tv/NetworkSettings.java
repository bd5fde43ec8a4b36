/*
 * Opens the most specific system network settings screen that can start; if none can, it shows a
 * localized instruction dialog instead.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

final class NetworkSettings {
    static void open(Activity activity){
        // Tried in order from Wi-Fi to general settings; the first that starts ends the method.
        String[] actions={Settings.ACTION_WIFI_SETTINGS,Settings.ACTION_WIRELESS_SETTINGS,Settings.ACTION_SETTINGS};
        for(String action:actions){
            try{ activity.startActivity(new Intent(action)); return; }
            catch(ActivityNotFoundException | SecurityException ignored){}
        }
        // Arabic, French, Chinese and Japanese get translated text; any other language falls back
        // to English.
        String language=UiSettings.language(activity);
        String message=language.equals("ar")?"افتح إعدادات التلفزيون ← الشبكة والإنترنت ← Wi-Fi.":
            language.equals("fr")?"Ouvrez Paramètres du téléviseur → Réseau et Internet → Wi-Fi.":
            language.equals("zh")?"打开电视设置 → 网络和互联网 → Wi-Fi。":
            language.equals("ja")?"テレビの設定 → ネットワークとインターネット → Wi-Fi を開いてください。":
            "Open TV Settings → Network & Internet → Wi-Fi.";
        new AlertDialog.Builder(activity).setTitle("Wi-Fi").setMessage(message)
            .setPositiveButton(language.equals("ar")?"تمام":language.equals("fr")?"Fermer":language.equals("zh")?"确定":language.equals("ja")?"閉じる":"OK",null).show();
    }
}
