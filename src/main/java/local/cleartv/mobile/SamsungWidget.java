/*
 * Loads a Samsung Tizen web application package, checks its config.xml manifest, and keeps the raw
 * archive with the identifiers, name, version and certificate level read from it. read is the only
 * way to build an instance; it unpacks the archive with WidgetSigner.readFiles and then walks the
 * parsed manifest. info reports the result as JSON, and sign passes the unchanged archive to
 * WidgetSigner.build.
 */
package local.cleartv.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Parsed Samsung Tizen web application package ready for certificate signing. */
final class SamsungWidget {
    final byte[] archive;
    final String name;
    final String appId;
    final String packageId;
    final String version;
    final String level;
    final String sha256;

    /**
     * The whole archive is hashed once here; each byte becomes two lowercase hex digits, so the
     * string is always 64 characters long.
     */
    private SamsungWidget(byte[] archive, String name, String appId, String packageId, String version, String level) throws Exception {
        this.archive = archive;
        this.name = name;
        this.appId = appId;
        this.packageId = packageId;
        this.version = version;
        this.level = level;
        StringBuilder builder = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(archive)) builder.append(String.format(Locale.US, "%02x", b & 0xff));
        sha256 = builder.toString();
    }

    static SamsungWidget read(InputStream input) throws Exception {
        byte[] packageBytes = Network.read(input, 32 * 1024 * 1024);
        // readFiles throws unless config.xml is present, so this lookup cannot return null.
        byte[] manifestBytes = WidgetSigner.readFiles(new ByteArrayInputStream(packageBytes)).get("config.xml");
        if (manifestBytes.length > 1024 * 1024) throw new IOException("WGT config.xml is too large");
        // A strict decoder makes malformed UTF-8 throw instead of being replaced; the
        // case-insensitive check below then rejects NUL characters and any DOCTYPE or ENTITY
        // declaration before parsing.
        String manifest = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(manifestBytes)).toString();
        if (manifest.indexOf('\0') >= 0 || manifest.toUpperCase(Locale.US).contains("<!DOCTYPE") || manifest.toUpperCase(Locale.US).contains("<!ENTITY")) throw new IOException("WGT manifest must be UTF-8 without a DTD");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName and the getElementsByTagNameNS lookups;
        // the resolver below answers any external reference with empty text.
        factory.setNamespaceAware(true); factory.setExpandEntityReferences(false);
        DocumentBuilder parser = factory.newDocumentBuilder();
        parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document dom = parser.parse(new InputSource(new StringReader(manifest)));
        Element root = dom.getDocumentElement();
        // Only the local name is compared, so the root element's namespace is not checked.
        if (!"widget".equals(root.getLocalName())) throw new IOException("Not a WGT widget manifest");
        String widgetNamespace = "http://tizen.org/ns/widgets";
        NodeList applications = dom.getElementsByTagNameNS(widgetNamespace, "application");
        if (applications.getLength() != 1) throw new IOException("WGT must declare one Tizen application");
        Element application = (Element) applications.item(0);
        String appId = application.getAttribute("id"), packageId = application.getAttribute("package");
        // An app id needs 1 to 150 letters, digits, underscores, dots or hyphens, and a package id
        // 1 to 64 letters or digits; empty attributes fail both.
        if (!appId.matches("[A-Za-z0-9_.-]{1,150}") || !packageId.matches("[A-Za-z0-9]{1,64}")) throw new IOException("Invalid WGT application/package identifier");
        NodeList profiles = dom.getElementsByTagNameNS(widgetNamespace, "profile");
        for (int i = 0; i < profiles.getLength(); i++) {
            String profile = ((Element) profiles.item(i)).getAttribute("name");
            // A profile without a name passes, as does tv-samsung; any other named profile rejects
            // the package.
            if (!profile.isEmpty() && !profile.equals("tv-samsung")) throw new IOException("Choose a Samsung TV WGT, not a mobile or wearable package");
        }
        boolean partner = false;
        NodeList privileges = dom.getElementsByTagNameNS(widgetNamespace, "privilege");
        for (int i = 0; i < privileges.getLength(); i++) {
            String privilege = ((Element) privileges.item(i)).getAttribute("name").trim().toLowerCase(Locale.US);
            // Names are trimmed and lower-cased first; any ending in .partner, or equal to either
            // listed URI, raises the level to partner.
            if (privilege.endsWith(".partner") || privilege.equals("http://tizen.org/privilege/vpnservice")
                || privilege.equals("http://developer.samsung.com/privilege/drminfo")) partner = true;
        }
        // Launch-on-boot and auto-restart options also require the partner level.
        NodeList elements = dom.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            // getAttribute gives an empty string for a missing attribute, so only the value true,
            // in any case, sets the flag.
            if ("true".equalsIgnoreCase(element.getAttribute("on-boot"))
                || "true".equalsIgnoreCase(element.getAttribute("auto-restart"))) partner = true;
        }
        NodeList names = dom.getElementsByTagNameNS("http://www.w3.org/ns/widgets", "name");
        // Uses the first W3C widgets name element, trimmed; a missing or blank name falls back to
        // appId, and names over 120 characters are cut.
        String name = names.getLength() > 0 ? names.item(0).getTextContent().trim() : appId;
        if (name.isEmpty()) name = appId;
        if (name.length() > 120) name = name.substring(0, 120);
        String version = root.getAttribute("version");
        if (version.length() > 64) version = version.substring(0, 64);
        return new SamsungWidget(packageBytes, name, appId, packageId, version, partner ? "partner" : "public");
    }

    JSONObject info() throws Exception {
        return new JSONObject().put("name", name).put("appId", appId).put("packageId", packageId)
            .put("version", version).put("certificateLevel", level).put("sha256", sha256).put("bytes", archive.length);
    }

    /**
     * The same key makes both signatures, each paired with its own chain; null means no
     * initial-config.js is added.
     */
    byte[] sign(Certificates.Bundle certificates) throws Exception {
        return WidgetSigner.build(new ByteArrayInputStream(archive), null,
            certificates.key, certificates.author, certificates.key, certificates.distributor);
    }
}
