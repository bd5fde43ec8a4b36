/*
 * Builds Samsung WGT packages signed with XML signatures, and makes the RSA key pairs and
 * certificate requests used to get signing certificates. build unpacks an archive with readFiles,
 * may add an initial config script, adds an author signature and then a distributor signature, and
 * zips the entries again. csr hand-encodes its DER structures with the small helpers below.
 */
package local.cleartv.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Minimal Samsung WGT signer. */
public final class WidgetSigner {
    private static final String NS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String C14N11 = "http://www.w3.org/2006/12/xml-c14n11";
    private static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    private static final String SHA = "http://www.w3.org/2001/04/xmlenc#sha512";
    static byte[] utf(String s){ return s.getBytes(StandardCharsets.UTF_8); }
    static String b64(byte[] v){ return Base64.getEncoder().encodeToString(v); }
    /**
     * Ampersand is replaced first so the entities added by the later replacements are not escaped
     * again.
     */
    static String esc(String s){ return s.replace("&","&amp;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;"); }
    /**
     * Percent-encodes each UTF-8 byte except ASCII letters, digits and -._~/ so entry names can
     * serve as reference URIs; for example a b.js becomes a%20b.js.
     */
    static String uri(String s){ StringBuilder b=new StringBuilder(); char[] h="0123456789ABCDEF".toCharArray(); for(byte x:utf(s)){ int c=x&255; if((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')||"-._~/".indexOf(c)>=0)b.append((char)c); else b.append('%').append(h[c>>>4]).append(h[c&15]); } return b.toString(); }
    static String hash(byte[] x) throws Exception { return b64(MessageDigest.getInstance("SHA-512").digest(x)); }
    /**
     * References every entry in files, in the map's iteration order, plus a properties object with
     * profile, role and identifier; the id AuthorSignature gets the author role and any other id
     * the distributor role.
     */
    private static byte[] signature(String id, Map<String,byte[]> files, PrivateKey key, List<X509Certificate> certs) throws Exception {
        String role=id.equals("AuthorSignature")?"author":"distributor";
        StringBuilder prop=new StringBuilder("<Object xmlns=\""+NS+"\" Id=\"prop\"><SignatureProperties xmlns:dsp=\"http://www.w3.org/2009/xmldsig-properties\">");
        String[] ids={"profile","role","identifier"}, el={"Profile","Role","Identifier"}, val={"http://www.w3.org/ns/widgets-digsig#profile","http://www.w3.org/ns/widgets-digsig#role-"+role,""};
        for(int i=0;i<3;i++) prop.append("<SignatureProperty Id=\"").append(ids[i]).append("\" Target=\"#").append(id).append("\"><dsp:").append(el[i]).append(val[i].isEmpty()?"":" URI=\""+val[i]+"\"" ).append("></dsp:").append(el[i]).append("></SignatureProperty>");
        prop.append("</SignatureProperties></Object>");
        StringBuilder si=new StringBuilder("<SignedInfo xmlns=\""+NS+"\"><CanonicalizationMethod Algorithm=\""+EXC_C14N+"\"></CanonicalizationMethod><SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512\"></SignatureMethod>");
        for(Map.Entry<String,byte[]> file:files.entrySet()) si.append("<Reference URI=\"").append(esc(uri(file.getKey()))).append("\"><DigestMethod Algorithm=\""+SHA+"\"></DigestMethod><DigestValue>").append(hash(file.getValue())).append("</DigestValue></Reference>");
        si.append("<Reference URI=\"#prop\"><Transforms><Transform Algorithm=\""+C14N11+"\"></Transform></Transforms><DigestMethod Algorithm=\""+SHA+"\"></DigestMethod><DigestValue>").append(hash(utf(prop.toString()))).append("</DigestValue></Reference></SignedInfo>");
        // The signature covers the SignedInfo bytes exactly as they are embedded in the output
        // below, so the two must stay identical.
        Signature s=Signature.getInstance("SHA512withRSA"); s.initSign(key); s.update(utf(si.toString()));
        StringBuilder out=new StringBuilder("<Signature xmlns=\""+NS+"\" Id=\""+id+"\">").append(si).append("<SignatureValue>").append(b64(s.sign())).append("</SignatureValue><KeyInfo><X509Data>");
        for(X509Certificate c:certs) out.append("<X509Certificate>\n").append(Base64.getMimeEncoder(76,new byte[]{10}).encodeToString(c.getEncoded())).append("\n</X509Certificate>");
        return utf(out.append("</X509Data></KeyInfo>").append(prop).append("</Signature>").toString());
    }
    /**
     * Unpacks a ZIP into a name-sorted map, skipping directories and old signature files so a
     * package can be signed again; unsafe names, duplicates, over 10000 entries, over 32 MiB
     * uncompressed in total, or no config.xml throw IOException.
     */
    static SortedMap<String,byte[]> readFiles(InputStream in) throws Exception { SortedMap<String,byte[]> m=new TreeMap<>(); ZipInputStream z=new ZipInputStream(in); ZipEntry entry; int total=0; while((entry=z.getNextEntry())!=null){ String n=entry.getName(); if(entry.isDirectory()||n.matches("signature[0-9]+\\.xml")||n.equals("author-signature.xml")) continue; if(n.contains("..")||n.startsWith("/")||m.containsKey(n)||n.contains("\\")||m.size()>=10000) throw new IOException("Unsafe application package"); ByteArrayOutputStream o=new ByteArrayOutputStream(); byte[] b=new byte[8192]; int r; while((r=z.read(b))!=-1){ total+=r; if(total>32*1024*1024) throw new IOException("Application too large"); o.write(b,0,r);} m.put(n,o.toByteArray()); } z.close(); if(!m.containsKey("config.xml")) throw new IOException("Application manifest missing"); return m; }
    public static byte[] build(InputStream source, byte[] initialConfig, PrivateKey authorKey, List<X509Certificate> authorChain, PrivateKey distributorKey, List<X509Certificate> distributorChain) throws Exception {
        // Order matters: initial-config.js is added before signing so both signatures cover it,
        // and the author signature goes in first, so the distributor signature also references
        // author-signature.xml.
        Map<String,byte[]> m=readFiles(source); if(initialConfig!=null)m.put("initial-config.js",utf("window.ClearTVInitial="+new String(initialConfig,StandardCharsets.UTF_8)+";")); m.put("author-signature.xml",signature("AuthorSignature",m,authorKey,authorChain)); m.put("signature1.xml",signature("DistributorSignature",m,distributorKey,distributorChain));
        // Entries are written in the map's key order; readFiles returns a sorted map, so the
        // output is alphabetical.
        ByteArrayOutputStream r=new ByteArrayOutputStream(); ZipOutputStream z=new ZipOutputStream(r); for(Map.Entry<String,byte[]> file:m.entrySet()){ z.putNextEntry(new ZipEntry(file.getKey())); z.write(file.getValue()); z.closeEntry(); } z.close(); return r.toByteArray();
    }
    public static KeyPair newKey() throws Exception { KeyPairGenerator g=KeyPairGenerator.getInstance("RSA"); g.initialize(2048); return g.generateKeyPair(); }
    static byte[] join(byte[]... parts) throws IOException { ByteArrayOutputStream o=new ByteArrayOutputStream(); for(byte[] p:parts)o.write(p); return o.toByteArray(); }
    /**
     * Writes tag, length, value; lengths under 128 take one byte, longer ones a byte count with
     * the high bit set and then big-endian bytes, so 300 becomes 0x82 0x01 0x2C.
     */
    static byte[] der(int tag,byte[] value) throws IOException { ByteArrayOutputStream o=new ByteArrayOutputStream(); o.write(tag); if(value.length<128) o.write(value.length); else { int n=0,x=value.length; while(x>0){n++;x>>>=8;} o.write(0x80|n); for(int i=n-1;i>=0;i--)o.write((value.length>>>(8*i))&255);} o.write(value); return o.toByteArray(); }
    static byte[] seq(byte[]... parts) throws IOException { return der(0x30,join(parts)); }
    /**
     * The first two arcs share one byte, 40 times the first plus the second, so 2.5 gives 85;
     * later arcs go base 128 with the high bit on all but the last byte, so 840 gives 0x86 0x48.
     */
    static byte[] oid(String dotted) throws IOException { String[] p=dotted.split("\\."); ByteArrayOutputStream o=new ByteArrayOutputStream(); o.write(Integer.parseInt(p[0])*40+Integer.parseInt(p[1])); for(int i=2;i<p.length;i++){long v=Long.parseLong(p[i]); byte[] b=new byte[10]; int j=9; b[j]=(byte)(v&127); while((v>>>=7)>0)b[--j]=(byte)((v&127)|128); o.write(b,j,10-j);} return der(6,o.toByteArray()); }
    /**
     * With a deviceId, the attributes hold one extension whose octet string lists two
     * context-tagged names, a package id prefix and the device id; otherwise the attribute set is
     * empty.
     */
    public static String csr(KeyPair pair,String cn,String deviceId) throws Exception { byte[] att=new byte[0]; if(deviceId!=null){ byte[] san=seq(der(0x86,utf("URN:tizen:packageid=")),der(0x86,utf("URN:tizen:deviceid="+deviceId))); att=seq(oid("1.2.840.113549.1.9.14"),der(49,seq(seq(oid("2.5.29.17"),der(4,san))))); }
        // The signed info holds version 0, a subject with only the given common name, the encoded
        // public key and the attributes; the signature follows a zero unused-bits byte in a BIT
        // STRING, and the request is PEM-armored in 64-character lines.
        byte[] info=seq(der(2,new byte[]{0}),seq(der(49,seq(oid("2.5.4.3"),der(12,utf(cn))))),pair.getPublic().getEncoded(),der(0xa0,att)); Signature s=Signature.getInstance("SHA512withRSA"); s.initSign(pair.getPrivate()); s.update(info); byte[] req=seq(info,seq(oid("1.2.840.113549.1.1.13"),der(5,new byte[0])),der(3,join(new byte[]{0},s.sign()))); return "-----BEGIN CERTIFICATE REQUEST-----\n"+Base64.getMimeEncoder(64,new byte[]{10}).encodeToString(req)+"\n-----END CERTIFICATE REQUEST-----\n"; }
}
