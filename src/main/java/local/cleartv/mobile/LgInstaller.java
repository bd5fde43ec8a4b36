/*
 * Pairs the phone with an LG TV in Developer Mode and, when asked, installs the bundled LG Preview
 * package. pair shows a passphrase dialog on the UI thread while the calling thread waits on a
 * latch. It then reads the TV's key, passes the key, passphrase and package to
 * LgInstallProtocol.install, and stores both secrets in the Vault under credentialName. confirm
 * pins each TV's connection fingerprint in SharedPreferences the first time it is seen.
 */
package local.cleartv.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;

import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class LgInstaller {
  static JSONObject install(Activity activity, String ip, LgInstallProtocol.Progress progress) throws Exception {
    return pair(activity, ip, progress, true);
  }

  static String credentialName(String ip) {
    return "lg-dev-" + ip.replace('.', '_');
  }

  /**
   * Must run off the UI thread: this call blocks on latches while its dialogs run on the UI
   * thread, so the buttons would not fire before the 120-second timeout.
   */
  static JSONObject pair(Activity activity, String ip, LgInstallProtocol.Progress progress, boolean install)
      throws Exception {
    if (!LgInstallProtocol.local(ip)) throw new IOException("اكتب عنوان IP المحلي لشاشة LG.");
    byte[][] phrase = new byte[1][]; CountDownLatch latch = new CountDownLatch(1); byte[] payload = null;
    activity.runOnUiThread(() -> {
      EditText input = new EditText(activity); input.setSingleLine(true);
      input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      input.setHint("Passphrase");
      new AlertDialog.Builder(activity)
          .setTitle("LG · Developer Mode")
          .setMessage("شغّل Dev Mode وKey Server على شاشة LG " + ip + ". أدخل Passphrase الظاهر عليها. " +
              (install ? "سيتم تثبيت LG Preview فقط. " : "لن نعيد تثبيت التطبيق. ") +
              "بالموافقة سيتم حفظ مفتاح الاتصال والرمز مشفّرين على موبايلك للتحكم داخل Morph TV أثناء فتحه. يمكنك مسحهما من زر إلغاء ربط LG. لا يتم إرسالهما لأي خادم.")
          .setView(input)
          .setPositiveButton(install ? "تثبيت وربط LG" : "ربط وحفظ مشفّر", (d, w) -> {
            phrase[0] = input.getText().toString().getBytes(StandardCharsets.UTF_8);
            input.setText(""); latch.countDown();
          })
          .setNegativeButton("إلغاء", (d, w) -> latch.countDown())
          .setOnCancelListener(d -> latch.countDown()).show();
    });
    // A cancel, a back-out or the 120-second timeout leaves phrase[0] null or unused, and each
    // case ends the call here.
    if (!latch.await(120, TimeUnit.SECONDS) || phrase[0] == null)
      throw new IOException("تم إلغاء تثبيت LG.");
    try {
      // The length is counted in UTF-8 bytes, so 128 bytes can hold fewer than 128 non-ASCII
      // characters.
      if (phrase[0].length < 1 || phrase[0].length > 128) throw new IOException("راجع Passphrase من شاشة LG.");
      progress.update("قراءة مفتاح Developer Mode من شاشة LG…");
      byte[] key = LgInstallProtocol.key(ip);
      try {
        JSONObject credential = new JSONObject()
            .put("key", Base64.getEncoder().encodeToString(key))
            .put("phrase", Base64.getEncoder().encodeToString(phrase[0]));
        // The credential bytes go into the Vault only after install returns, so nothing is saved
        // if install throws.
        payload = credential.toString().getBytes(StandardCharsets.UTF_8);
        // The package is read into memory with an 8 MiB cap, and a larger asset fails with an
        // IOException.
        byte[] ipk = LgInstallProtocol.read(activity.getAssets().open("lg-preview.ipk"), 8 * 1024 * 1024);
        // confirm serves as the host-fingerprint check, and the negated install flag is passed as
        // the last argument.
        JSONObject result = LgInstallProtocol.install(ip, key, phrase[0], ipk,
            fingerprint -> confirm(activity, ip, fingerprint), progress, !install);
        new Vault(activity).put(credentialName(ip), payload);
        return result.put("credentialsSaved", true).put("controlRequiresOpenApp", true);
      } finally { if (key != null) Arrays.fill(key, (byte) 0); }
    } catch (JSchException e) {
      throw new IOException("تعذّر توثيق اتصال LG. راجع Dev Mode وKey Server وPassphrase. " +
          "لو ظهرت رسالة بصمة ارفضها عند عدم التأكد. لم تتم إعادة المحاولة.");
    } finally { if (payload != null) Arrays.fill(payload, (byte) 0); Arrays.fill(phrase[0], (byte) 0); }
  }

  /**
   * Trust on first use: a stored fingerprint must match exactly and is checked without a prompt.
   * An unknown host is shown to the user and saved only if accepted.
   */
  static boolean confirm(Activity activity, String ip, String fingerprint) {
    SharedPreferences preferences = activity.getSharedPreferences("lg-hosts", Context.MODE_PRIVATE);
    String known = preferences.getString(ip, "");
    if (!known.isEmpty()) return known.equals(fingerprint);
    CountDownLatch latch = new CountDownLatch(1); boolean[] accepted = {false};
    activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
        .setTitle("تأكيد شاشة LG")
        .setMessage("ده أول اتصال بالشاشة " + ip + ". تأكد إنه عنوان شاشتك على شبكة موثوقة. " +
            "بصمة الاتصال:\n" + fingerprint + "\nهل تثق في الشاشة؟")
        .setPositiveButton("أثق في الشاشة", (d, w) -> {
          accepted[0] = true;
          preferences.edit().putString(ip, fingerprint).apply();
          latch.countDown();
        })
        .setNegativeButton("إلغاء", (d, w) -> latch.countDown())
        .setOnCancelListener(d -> latch.countDown()).show());
    // A timeout, a cancel or an interrupt returns false, and an interrupt also restores the
    // thread's interrupt flag.
    try { return latch.await(120, TimeUnit.SECONDS) && accepted[0]; }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
  }
}
