package local.tvmorph.tv;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** Phone-layout IPTV editor that does not return to the host. */
public final class PhoneIptvActivity extends IptvActivity {
    /** Imports a profile from the phone and applies its UI language when supported. */
    public static void prepare(Context context, JSONObject payload, String language) throws Exception {
        // The import runs first. If it throws, the language is not saved.
        IptvStore.get(context).importPhoneProfile(payload);
        // Unsupported or null language codes leave the saved language unchanged.
        List<String> languages = Arrays.asList("ar", "en", "fr", "zh", "ja");
        if (languages.contains(language))
            UiSettings.prefs(context).edit().putString("language", language).apply();
    }

    /** Saves UI text settings sent from the phone. */
    public static void textSettings(Context context, JSONObject settings) throws Exception {
        UiSettings.save(context, settings);
    }

    /** Returns the saved accounts. */
    public static JSONObject accounts(Context context) throws Exception {
        // These static helpers delegate to the context's IptvStore, so phone requests can use them
        // without an open activity.
        return IptvStore.get(context).accounts();
    }

    /** Forgets one saved account. */
    public static JSONObject removeAccount(Context context, JSONObject request) throws Exception {
        // A missing accountId is passed on as an empty string.
        return IptvStore.get(context).removeAccount(request.optString("accountId"));
    }

    /** Checks whether the request matches a saved account. */
    public static boolean matchesAccount(Context context, JSONObject request, String accountId)
            throws Exception {
        return IptvStore.get(context).matchesSavedAccount(request, accountId);
    }

    /** Looks up account information for one profile. */
    public static JSONObject accountInfo(Context context, JSONObject request) throws Exception {
        return IptvStore.get(context).accountInfo(request);
    }

    public static JSONObject summary(Context context) throws Exception {
        return IptvStore.get(context).summary();
    }

    public static JSONObject saveProfile(Context context, JSONObject payload) throws Exception {
        return IptvStore.get(context).connect(payload);
    }

    public static void clearSaved(Context context) {
        IptvStore.get(context).clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected boolean standalone() { return true; }

    /**
     * Closing this editor does not go back to the host screen.
     */
    @Override
    protected boolean returnToHost() { return false; }

    @Override
    protected boolean phoneLayout() { return true; }
}
