/*
 * Opens a control channel to the app on an LG TV. The constructor loads the saved SSH key for the
 * host, connects with the host key pinned to a stored fingerprint, forwards a local port to the
 * TV's port 9998, lists pages there and keeps an Inspector for the page whose probe returns true.
 * evaluate and json then run JavaScript on that page until close tears down the inspector, session
 * and identities. forget deletes the stored credential and the pinned fingerprint together.
 */
package local.cleartv.mobile;

import android.content.Context;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class LgControl implements AutoCloseable {
    private JSch ssh;
    private Session session;
    private Inspector inspector;

    LgControl(Context context, String host) throws Exception {
        byte[] credential;
        // Hosts rejected by LgInstallProtocol.local fail before any credential is read.
        if (!LgInstallProtocol.local(host)) throw new IOException("Select your LG TV first.");
        credential = new Vault(context).get(LgInstaller.credentialName(host));
        if (credential == null) throw new IOException("اربط LG بالمفتاح من صفحة التوصيل أولًا.");
        byte[] key = null;
        byte[] phrase = null;
        try {
            // The credential is JSON whose "key" and "phrase" fields hold Base64 bytes.
            JSONObject saved = new JSONObject(new String(credential, "UTF-8"));
            key = Base64.getDecoder().decode(saved.getString("key"));
            phrase = Base64.getDecoder().decode(saved.getString("phrase"));
            String expected = context.getSharedPreferences("lg-hosts", Context.MODE_PRIVATE).getString(host, "");
            // Without the fingerprint saved for this host in "lg-hosts", no connection is tried.
            if (expected.isEmpty()) throw new IOException("LG host trust is missing. Pair again.");
            ssh = new JSch();
            ssh.addIdentity("Morph LG", key, null, phrase);
            // Only the host key fingerprint pinned at pairing is accepted.
            ssh.setHostKeyRepository(new HostKeyRepository() {
                // Any other fingerprint returns CHANGED, which with strict checking aborts
                // connect; the add and remove methods do nothing, so the pin never changes here.
                @Override public int check(String hostname, byte[] blob) { return expected.equals(LgInstallProtocol.fingerprint(blob)) ? OK : CHANGED; }
                @Override public void add(HostKey hostkey, UserInfo ui) {}
                @Override public void remove(String hostname, String type) {}
                @Override public void remove(String hostname, String type, byte[] blob) {}
                @Override public String getKnownHostsRepositoryID() { return "Pinned LG"; }
                @Override public HostKey[] getHostKey() { return new HostKey[0]; }
                @Override public HostKey[] getHostKey(String hostname, String type) { return getHostKey(); }
            });
            session = ssh.getSession("prisoner", host, 9922);
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("PreferredAuthentications", "publickey");
            session.setTimeout(15000);
            session.connect(15000);
            // Tunnel the TV's web inspector port to a local port.
            int localPort = session.setPortForwardingL("127.0.0.1", 0, "127.0.0.1", 9998);
            JSONArray pages = new JSONArray(Network.get("http://127.0.0.1:" + localPort + "/json/list", 5000));
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                // Only pages whose URL holds the app's path segment and whose debugger socket is
                // ws on port 9998 at a loopback name or the TV itself are tried.
                if (!page.optString("url").contains("/com.zainbot.morphtv.preview/")) continue;
                URI socketUrl = new URI(page.optString("webSocketDebuggerUrl"));
                if (!"ws".equals(socketUrl.getScheme()) || socketUrl.getPort() != 9998) continue;
                if (!java.util.Arrays.asList("127.0.0.1", "localhost", host).contains(socketUrl.getHost())) continue;
                // The debugger URL is rewritten to the tunnel's local port, keeping its path and
                // query.
                Inspector candidate = new Inspector("ws://127.0.0.1:" + localPort + socketUrl.getRawPath()
                        + (socketUrl.getRawQuery() == null ? "" : "?" + socketUrl.getRawQuery()));
                Object probe;
                // A probe that throws closes the candidate and aborts the whole constructor
                // through the catch below, instead of trying the next page.
                try { probe = candidate.evaluate("!!(window.MorphLG&&window.ClearTV&&webOS.fetchAppId()==='com.zainbot.morphtv.preview')"); } catch (Exception failed) { candidate.close(); throw failed; }
                if (Boolean.TRUE.equals(probe)) { inspector = candidate; break; }
                candidate.close();
            }
            if (inspector == null) throw new IOException("افتح Morph TV LG Preview على الشاشة ثم اضغط اتصال. الفحص لا يفتح أي تطبيق تلقائيًا.");
            // Turns update alerts off in localStorage and removes any release-alert element,
            // returning focus to the default control.
            inspector.evaluate("(function(){localStorage.setItem('tvmorph.updateAlerts','off');var b=document.getElementById('release-alert');if(b){b.remove();if(window.ClearTV&&ClearTV.focusDefault)ClearTV.focusDefault();}return true;})()");
        } catch (Exception error) {
            // close checks each field for null, so it also undoes a connection that was only
            // partly built.
            close();
            throw new IOException("تعذّر ربط Morph TV على LG. افتح التطبيق على الشاشة وتأكد أن Developer Mode لم ينتهِ. لا يتم فتح أي تطبيق تلقائيًا.", error);
        } finally {
            // The decoded key, passphrase and raw credential are overwritten with zeros whether
            // connecting succeeded or failed.
            java.util.Arrays.fill(credential, (byte) 0);
            if (key != null) java.util.Arrays.fill(key, (byte) 0);
            if (phrase != null) java.util.Arrays.fill(phrase, (byte) 0);
        }
    }

    Object evaluate(String expression) throws Exception { return inspector.evaluate(expression); }

    Object json(String expression) throws Exception {
        // Wrapping the expression in an async function that awaits it lets promises settle before
        // JSON.stringify runs on the result.
        String text = String.valueOf(evaluate("(async function(){return JSON.stringify(await (" + expression + "));})()"));
        // Text starting with "[" becomes a JSONArray and anything else is parsed as an object, so
        // expressions must yield an array or an object.
        return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    }

    @Override
    public void close() {
        if (inspector != null) inspector.close();
        if (session != null) session.disconnect();
        if (ssh != null) try { ssh.removeAllIdentity(); } catch (Exception ignored) {}
    }

    static boolean saved(Context context, String host) {
        // Only checks that the credential file exists, not that a fingerprint is pinned for the
        // host.
        return context.getFileStreamPath(LgInstaller.credentialName(host)).isFile();
    }

    static void forget(Context context, String host) throws Exception {
        if (!LgInstallProtocol.local(host)) throw new IOException("Invalid LG address");
        context.deleteFile(LgInstaller.credentialName(host));
        context.getSharedPreferences("lg-hosts", Context.MODE_PRIVATE).edit().remove(host).apply();
    }
}
