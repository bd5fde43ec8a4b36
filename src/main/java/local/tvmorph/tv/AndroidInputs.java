/*
 * Lists the device's TV inputs as JSON rows for a source picker. kind classifies each input as
 * HDMI, AV, COMP, VGA, DVI, TV or EXTERNAL, or as empty to drop it, trying the declared type
 * first, then labels, ids, hardware permission and whether the provider is a system app. collect
 * first gathers provider packages that look like HDMI services, then builds one row per classified
 * input, hides HDMI inputs whose parent is also HDMI, and sorts the rest. diagnostics and find
 * build on collect.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidInputs {
    private AndroidInputs() {}

    /**
     * Never returns null; a failing loadLabel gives "".
     */
    static String label(Context context, TvInputInfo input) {
        try {
            CharSequence label = input.loadLabel(context);
            return label == null ? "" : label.toString().trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Package of the input's service, or "" when it has none.
     */
    static String provider(TvInputInfo input) {
        return input.getServiceInfo() == null ? "" : input.getServiceInfo().packageName;
    }

    /**
     * A provider granted TV_INPUT_HARDWARE is taken as a sign of a physical input.
     */
    static boolean hardware(Context context, TvInputInfo input) {
        try {
            return context.getPackageManager().checkPermission(
                    "android.permission.TV_INPUT_HARDWARE", provider(input)) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Checked in order: the declared type decides first. The TvSourceKind fallback counts as HDMI
     * only with a port number in the label or id, a passthrough input, or hardware permission. The
     * custom label is appended to the text that is matched.
     */
    static String kind(Context context, TvInputInfo input, Set<String> hdmiServices) {
        String text = label(context, input);
        String id = input.getId();
        try {
            CharSequence custom = input.loadCustomLabel(context);
            if (custom != null) text += " " + custom;
        } catch (RuntimeException ignored) {
        }
        int type = input.getType();
        if (type == TvInputInfo.TYPE_HDMI) return "HDMI";
        if (type == TvInputInfo.TYPE_COMPOSITE || type == TvInputInfo.TYPE_SVIDEO || type == TvInputInfo.TYPE_SCART)
            return "AV";
        if (type == TvInputInfo.TYPE_COMPONENT) return "COMP";
        if (type == TvInputInfo.TYPE_VGA) return "VGA";
        if (type == TvInputInfo.TYPE_DVI) return "DVI";
        String fallback = TvSourceKind.type(false, type == TvInputInfo.TYPE_TUNER, input.isPassthroughInput(), text, id);
        if ("HDMI".equals(fallback)) {
            int hdmi = HdmiPort.number(0, text);
            if (hdmi <= 0) hdmi = HdmiPort.number(0, id);
            if (hdmi > 0 || input.isPassthroughInput() || hardware(context, input)) return "HDMI";
        }
        // Matches "AV 2", "Composite: 1" or "SCART", but not "Avatar", because whitespace or the
        // end must follow the word and its optional number.
        if (text.matches("(?i)^\\s*(AV|COMPOSITE|COMPONENT|SCART)(\\s*[-:#]?\\s*[0-9]{1,2})?(\\s|$).*"))
            return "AV";
        // A tuner counts as TV when its provider has hardware permission or also serves HDMI-like
        // inputs, or its id ends like "/HW15".
        if (type == TvInputInfo.TYPE_TUNER &&
                (hardware(context, input) || hdmiServices.contains(provider(input)) ||
                        id.matches(".*/HW[0-9]+$"))) return "TV";
        if (input.isPassthroughInput()) return "EXTERNAL";
        try {
            // A tuner from a system app whose trimmed label starts with a generic TV word also
            // counts as TV; a package lookup failure leaves it unclassified.
            boolean bundled = 0 != (context.getPackageManager().getApplicationInfo(provider(input), 0).flags
                    & ApplicationInfo.FLAG_SYSTEM);
            if (bundled && type == TvInputInfo.TYPE_TUNER && text.trim().matches(
                    "(?i)(live\\s*tv|tv|dtv|atv|digital\\s*tv|analog\\s*tv|tuner|antenna|تلفزيون|التلفزيون|قنوات)(?:\\s.*)?"))
                return "TV";
        } catch (Exception ignored) {
        }
        // An empty kind means the input is left out of the list.
        return "";
    }

    static JSONArray collect(Context context) throws Exception {
        TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
        JSONArray rows = new JSONArray();
        if (manager == null) return rows;
        List<TvInputInfo> source;
        try {
            source = manager.getTvInputList();
        } catch (RuntimeException ignored) {
            source = Collections.emptyList();
        }
        Set<String> hdmiServices = new HashSet<>();
        for (TvInputInfo item : source) {
            // A provider is marked when it has a passthrough input of a physical type from
            // composite up to HDMI, or an input whose label or id carries a port number.
            if ((item.getType() >= TvInputInfo.TYPE_COMPOSITE &&
                    item.getType() <= TvInputInfo.TYPE_HDMI && item.isPassthroughInput()) ||
                    HdmiPort.number(0, label(context, item)) > 0 ||
                    HdmiPort.number(0, item.getId()) > 0) hdmiServices.add(provider(item));
        }
        // Keeps discovery order and allows parent lookup by id; a repeated id overwrites the
        // earlier row.
        Map<String, JSONObject> discovered = new LinkedHashMap<>();
        for (TvInputInfo input : source) {
            try {
                String kind = kind(context, input, hdmiServices);
                if (kind.isEmpty()) continue;
                String original = label(context, input);
                String custom = "";
                try {
                    CharSequence customLabel = input.loadCustomLabel(context);
                    if (customLabel != null) custom = customLabel.toString().trim();
                } catch (RuntimeException ignored) {
                }
                // The port number is looked for in the native label, then the id, then the custom
                // label; 0 when none is found.
                int detected = kind.equals("HDMI") ? HdmiPort.number(0, original) : 0;
                if (kind.equals("HDMI") && detected == 0) detected = HdmiPort.number(0, input.getId());
                if (kind.equals("HDMI") && detected == 0) detected = HdmiPort.number(0, custom);
                String title = custom.isEmpty() ? original : custom;
                // Without a custom label, HDMI titles become "HDMI n", or plain "HDMI" when no
                // number was found.
                if (kind.equals("HDMI") && custom.isEmpty()) {
                    title = detected > 0 ? "HDMI " + detected : "HDMI";
                }
                if (kind.equals("TV") &&
                        (title.isEmpty() || title.equalsIgnoreCase("Tuner"))) title = "Live TV";
                // Stays -1 when the state query fails, which leaves connected false.
                int state = -1;
                try {
                    state = manager.getInputState(input.getId());
                } catch (RuntimeException ignored) {
                }
                discovered.put(input.getId(), new JSONObject()
                        .put("id", input.getId())
                        .put("type", kind)
                        .put("number", detected)
                        .put("title", title)
                        .put("nativeTitle", original)
                        .put("parentId", input.getParentId() == null ? "" : input.getParentId())
                        .put("passthrough", !kind.equals("TV"))
                        .put("connected", state == TvInputManager.INPUT_STATE_CONNECTED ||
                                state == TvInputManager.INPUT_STATE_CONNECTED_STANDBY)
                        .put("inputState", state));
            } catch (RuntimeException ignored) {
                // Skip an input that fails; the other inputs are still listed.
            }
        }
        List<JSONObject> ordered = new ArrayList<>();
        for (JSONObject candidate : discovered.values()) {
            JSONObject parent = discovered.get(candidate.optString("parentId"));
            // An HDMI input under an HDMI parent is skipped, so only the parent row stands for
            // that port.
            if (parent != null && "HDMI".equals(parent.optString("type")) &&
                    "HDMI".equals(candidate.optString("type"))) continue;
            ordered.add(candidate);
        }
        // TV comes first, then the other types alphabetically (AV, COMP, DVI, EXTERNAL, HDMI,
        // VGA). Within a type, rows are ordered by number, then title ignoring case, then id, so
        // HDMI 1 comes before HDMI 2.
        Collections.sort(ordered, (left, right) -> {
            String leftType = left.optString("type");
            String rightType = right.optString("type");
            if (leftType.equals(rightType)) {
                int number = Integer.compare(left.optInt("number"), right.optInt("number"));
                if (number != 0) return number;
                int title = left.optString("title").compareToIgnoreCase(right.optString("title"));
                if (title != 0) return title;
                return left.optString("id").compareTo(right.optString("id"));
            }
            if (leftType.equals("TV")) return -1;
            if (rightType.equals("TV")) return 1;
            return leftType.compareTo(rightType);
        });
        for (JSONObject item : ordered) rows.put(item);
        return rows;
    }

    /**
     * "sources" is the filtered and sorted list, while "reported" holds every input with its raw
     * type number. Here, unlike in collect, a failing getTvInputList throws.
     */
    static JSONObject diagnostics(Context context) throws Exception {
        JSONObject result = new JSONObject().put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT)
                .put("sources", collect(context));
        JSONArray reported = new JSONArray();
        TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
        if (manager != null) for (TvInputInfo input : manager.getTvInputList()) {
            reported.put(new JSONObject()
                    .put("id", input.getId())
                    .put("label", label(context, input))
                    .put("type", input.getType())
                    .put("passthrough", input.isPassthroughInput())
                    .put("hardwarePermission", hardware(context, input))
                    .put("parentId", input.getParentId() == null ? "" : input.getParentId()));
        }
        return result.put("reported", reported);
    }

    /**
     * Rebuilds the whole list on each call; returns null for an id that is absent or was filtered
     * or hidden.
     */
    static JSONObject find(Context context, String id) throws Exception {
        JSONArray sources = collect(context);
        for (int i = 0; i < sources.length(); i++) {
            if (sources.getJSONObject(i).optString("id").equals(id)) return sources.getJSONObject(i);
        }
        return null;
    }
}
