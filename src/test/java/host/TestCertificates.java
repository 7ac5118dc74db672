/*
 * Makes fiscal test certificates as a certification authority would issue them: an RSA-2048 key
 * whose certificate, signed by a test CA, names the holder's tax number as organizationIdentifier,
 * saved with its chain as a PKCS#12 file.
 */
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class TestCertificates {
    /**
     * The test CA's key pair and certificate are created once, on first use, under the class lock,
     * and every caller in the JVM shares them.
     */
    private static KeyPair caKeys;
    private static X509Certificate caCertificate;

    private TestCertificates() {
    }

    public static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /**
     * Builds a certificate valid from one day before now to 365 days after; 86_400_000 ms is one
     * day. Basic constraints are always added and critical, and key usage is critical only when
     * given. The IP subject alternative names are non-critical and added only when any are passed.
     * The certificate is signed with SHA256withRSA, so the signer must be an RSA key.
     */
    public static X509Certificate certificate(X500Name subject, java.security.PublicKey key, X500Name issuer, PrivateKey signer,
                                              boolean ca, Integer keyUsage, String... ipAddresses) throws Exception {
        long now = System.currentTimeMillis();
        // The serial number is the current time in milliseconds.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 365L * 86_400_000L), subject, key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (keyUsage != null) builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        if (ipAddresses.length > 0) {
            org.bouncycastle.asn1.x509.GeneralName[] names = new org.bouncycastle.asn1.x509.GeneralName[ipAddresses.length];
            for (int i = 0; i < names.length; i++) names[i] = new org.bouncycastle.asn1.x509.GeneralName(org.bouncycastle.asn1.x509.GeneralName.iPAddress, ipAddresses[i]);
            builder.addExtension(Extension.subjectAlternativeName, false, new org.bouncycastle.asn1.x509.GeneralNames(names));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /**
     * The CA is self-signed: subject and issuer are the same name, and its only key usage is
     * keyCertSign.
     */
    public static synchronized X509Certificate ca() throws Exception {
        if (caKeys == null) {
            caKeys = rsa(2048);
            X500Name name = new X500Name("CN=Test Fiscal CA, C=ES");
            caCertificate = certificate(name, caKeys.getPublic(), name, caKeys.getPrivate(), true, KeyUsage.keyCertSign);
        }
        return caCertificate;
    }

    public static synchronized PrivateKey caKey() throws Exception {
        // Calling ca() first ensures caKeys exists before its private key is read.
        ca();
        return caKeys.getPrivate();
    }

    /** A trust store holding the test CA, for clients of servers it certified. */
    public static File trustStore(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries are set; loading null creates an empty store.
        store.load(null, null);
        store.setCertificateEntry("ca", ca());
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        return file;
    }

    /** A PKCS#12 file for the tax number; ca makes the holder a CA, usage replaces nonRepudiation. */
    public static File fiscal(File file, String nif, String password, boolean ca, int usage) throws Exception {
        // ca() runs first so that caKeys is set before the leaf is signed with its private key.
        X509Certificate issuer = ca();
        KeyPair keys = rsa(2048);
        X509Certificate leaf = certificate(new X500Name("CN=Tienda Solnedor, 2.5.4.97=VATES-" + nif + ", C=ES"), keys.getPublic(),
                X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), caKeys.getPrivate(), ca, usage);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The chain is stored leaf first, then the CA, and the same password protects both the key
        // entry and the file.
        store.setKeyEntry("fiscal", keys.getPrivate(), password.toCharArray(), new X509Certificate[]{leaf, issuer});
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return file;
    }

    public static File fiscal(File file, String nif, String password) throws Exception {
        // The default holder is not a CA and gets digitalSignature plus nonRepudiation.
        return fiscal(file, nif, password, false, KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
    }
}
