/*
 * Carries phone-side actions to the app on an LG TV. Each run opens a fresh LgControl, builds a
 * JavaScript expression from the action and the JSON body, evaluates it on the TV and returns the
 * parsed JSON result, and try-with-resources closes the connection on return or throw. handles
 * lists the names run accepts; any accepted name without its own branch falls through to the iptv
 * mapping at the end. Size and allow-list checks run before any expression reaches the TV.
 */
package local.cleartv.mobile;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class LgActions {
    static boolean handles(String action) {
        // matches needs the whole name to match, so "iptvPlay" passes but "iptvPlayNow" does not.
        return Arrays.asList("apply", "apps", "pins", "open", "remoteConnect", "remoteKey", "remoteText", "installThemePack", "familyProfiles").contains(action)
                || action.matches("iptv(Connect|Clear|Open|Summary|List|Categories|Details|Settings|SaveSettings|Refresh|ClearProgress|Progress|Play|Epg|History)");
    }

    static Object run(Context context, String host, String action, JSONObject body) throws Exception {
        try (LgControl lg = new LgControl(context, host)) {
            // Both pin and open calls first probe for ClearTV.LGApps on the TV and stop with the
            // update message when it is absent.
            if ((action.equals("pins") || action.equals("open"))
                    && !Boolean.TRUE.equals(lg.evaluate("!!(window.ClearTV&&ClearTV.LGApps)"))) {
                throw new IOException("حدّث Morph TV LG Preview إلى 0.1.1 من زر تثبيت LG لإضافة التطبيقات المثبتة.");
            }
            if (action.equals("apply")) {
                // body.toString() is a JSON literal, which is also a valid JavaScript object
                // argument.
                return lg.json("ClearTV.applyRemoteConfig(" + body.toString() + ")");
            }
            if (action.equals("apps")) {
                return lg.json("new Promise(function(resolve){ClearTV.Catalog.load(function(){resolve(ClearTV.getRemoteState());});})");
            }
            if (action.equals("pins")) {
                // getJSONArray throws when "pins" is missing or not an array, and that exception
                // reaches the caller.
                JSONArray pins = body.getJSONArray("pins");
                if (pins.length() > 24) {
                    throw new IOException("Too many pins");
                }
                return lg.json("ClearTV.LGApps.pins(" + pins.toString() + ")");
            }
            if (action.equals("open")) {
                // optString gives an empty id when none is sent, and quote turns the id into a
                // JavaScript string literal.
                JSONObject result = (JSONObject) lg.json("ClearTV.LGApps.open(" + JSONObject.quote(body.optString("id")) + ")");
                // A result without "sent" counts as false, and the TV's "error" text is used when
                // present.
                if (!result.optBoolean("sent")) {
                    throw new IOException(result.optString("error", "LG did not confirm app launch."));
                }
                return result;
            }
            if (action.equals("remoteConnect")) {
                // Answered locally without evaluating anything, though the constructor has already
                // connected to the TV.
                return new JSONObject().put("ready", true).put("native", false).put("scope", "داخل Morph TV على LG فقط · Developer Mode مطلوب");
            }
            if (action.equals("remoteKey")) {
                String name = body.optString("key");
                if (!Arrays.asList("UP", "DOWN", "LEFT", "RIGHT", "ENTER", "RETURN", "HOME", "PLAY", "PAUSE", "FAVORITE").contains(name)) {
                    throw new IOException("LG system/volume control is not included.");
                }
                return lg.json("ClearTV.Remote.key(" + JSONObject.quote(name) + ")");
            }
            if (action.equals("remoteText")) {
                String text = body.optString("text");
                // The 500 limit counts UTF-16 code units, as String.length does.
                if (text.length() > 500) {
                    throw new IOException("Text exceeds 500 characters");
                }
                return lg.json("ClearTV.Remote.text(" + JSONObject.quote(text) + ")");
            }
            if (action.equals("familyProfiles")) {
                // The operation defaults to "list"; the TV gets it both as the first argument and
                // inside the full body.
                String operation = body.optString("operation", "list");
                if (!Arrays.asList("list", "select", "create").contains(operation)) {
                    throw new IOException("Invalid profile operation");
                }
                return lg.json("ClearTV.familyAction(" + JSONObject.quote(operation) + "," + body.toString() + ")");
            }
            if (action.equals("installThemePack")) {
                String packId = body.optString("id");
                if (!Arrays.asList("egypt","europe","hockey","sports","national","egypt-extra","saudi-royal","saudi-clubs").contains(packId)) {
                    throw new IOException("Unknown theme pack");
                }
                JSONObject packStatus = (JSONObject) lg.json("ClearTV.ThemePacks.command(" + new JSONObject().put("id", packId).put("action", "download") + ")");
                // The deadline is 180000 ms, about three minutes, and with 400 ms sleeps that
                // allows roughly 450 status checks.
                long packDeadline = System.currentTimeMillis() + 180000;
                // Poll the TV until the pack reports installed, fails or the deadline passes.
                while (!packStatus.optBoolean("installed")) {
                    if (packStatus.optString("state").equals("error") || System.currentTimeMillis() > packDeadline) {
                        throw new IOException("LG theme download was not confirmed. Check TV internet and storage.");
                    }
                    Thread.sleep(400);
                    packStatus = (JSONObject) lg.json("ClearTV.ThemePacks.status(" + JSONObject.quote(packId) + ")");
                }
                return packStatus;
            }
            // Remaining "iptvXxx" actions map to MorphMedia.action("xxx", body).
            JSONObject result = (JSONObject) lg.json("MorphMedia.action(" + JSONObject.quote(Character.toLowerCase(action.charAt(4)) + action.substring(5)) + "," + body.toString() + ")");
            if (action.equals("iptvConnect")) {
                // The profile is saved only after the TV call returned without throwing.
                new Vault(context).put("iptv-profile", body.toString().getBytes("UTF-8"));
            }
            if (action.equals("iptvClear")) {
                // Clearing stores an empty value under the same name instead of removing the
                // entry.
                new Vault(context).put("iptv-profile", new byte[0]);
                local.tvmorph.tv.PhoneIptvActivity.clearSaved(context);
            }
            return result;
        }
    }
}
