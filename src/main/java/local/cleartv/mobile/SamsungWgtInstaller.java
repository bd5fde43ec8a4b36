/*
 * Installs a signed widget package on a TV over sdb connections. The first connection reads the
 * TV's DUID, which, together with the widget's level, selects the signing certificates. A second
 * connection confirms the same DUID, uploads the package to a uniquely named temporary file and
 * runs the installer. It always tries to delete the upload afterwards. Progress text is reported
 * through status.
 */
package local.cleartv.mobile;

import android.app.Activity;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class SamsungWgtInstaller {
  static String duid(SdbClient client) throws Exception {
    String value = client.shell("0 getduid").trim();
    // The DUID must be 4 to 160 characters drawn from letters, digits and :#=+/.-, so shell output
    // containing spaces, such as an error message, is rejected.
    if (!value.matches("[A-Za-z0-9:#=+/.\\-]{4,160}"))
      throw new IOException("Could not read the TV DUID. Check Samsung Developer Mode.");
    return value;
  }

  static JSONObject install(Activity activity, String ip, SamsungWidget widget,
                            Certificates.Status status) throws Exception {
    if (!Network.local(ip)) throw new IOException("Select a Samsung TV on your local Wi-Fi first.");
    status.update("Samsung: checking Developer Mode…");
    String duid; try (SdbClient client = new SdbClient(ip)) { duid = duid(client); }
    Certificates.Bundle certificates = new Certificates(activity, status).get(duid, widget.level);
    status.update("Samsung: signing " + widget.name + " (" + widget.level + ")…");
    byte[] wgt = widget.sign(certificates);
    // The UUID with its dashes removed gives 32 hex characters, so each upload gets its own file
    // name.
    String remote = "/home/owner/share/tmp/sdk_tools/MorphImport-" + UUID.randomUUID().toString()
      .replace("-", "") + ".wgt";
    String output = "";
    try (SdbClient client = new SdbClient(ip)) {
      // Make sure the same TV still answers at this address before installing.
      if (!duid.equals(duid(client))) throw new IOException("The TV at this IP changed. Select your TV again.");
      try {
        client.shell("0 mkdir -p /home/owner/share/tmp/sdk_tools");
        status.update("Samsung: uploading " + widget.name + "…");
        client.push(wgt, remote, percent -> status.update("Samsung WGT: " + percent + "%"));
        status.update("Samsung: installing " + widget.name + "…");
        output = client.shell("0 vd_appinstall " + widget.packageId + " " + remote);
        // Success is recognised only by "install completed" appearing anywhere in the output,
        // ignoring case; any other output is turned into the thrown message by
        // MainActivity.installError.
        if (!output.toLowerCase(Locale.US).contains("install completed"))
          throw new IOException(MainActivity.installError(output));
      } finally { try { client.shell("0 rm -f " + remote); } catch (Exception ignored) {} }
    }
    return new JSONObject().put("installed", true).put("name", widget.name)
      .put("appId", widget.appId).put("certificateLevel", widget.level);
  }
}
