/*
 * Stand-in for the tax agency's web service (a server that cannot be had here): an HTTPS server on
 * 127.0.0.1 that requires a client certificate issued by the given authority and answers each
 * submission it receives with an XML reply built from what it got: the state of the submission, a
 * code derived from its bytes, the holder named by the client certificate and one line for each
 * signed record in it.
 */
package host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Builds a TLS 1.2 context from a key store holding the server key with its chain and a trust
 * store holding only the authority, then starts a loopback HTTPS server on a free port that
 * demands a client certificate. Its one handler keeps each request body in lastRecord and replies
 * with state, code, holder and line count derived from that body. start issues the server's own
 * loopback certificate, valid one day either side of now, from the authority's key before
 * constructing.
 */
public final class AgencyServer implements AutoCloseable {
    private static final Pattern SIGNATURE_VALUE = Pattern.compile("</(\\w+:)?SignatureValue>");
    private final HttpsServer server;
    public volatile String lastRecord;

    /** Serves with the certificate and key given, and trusts client certificates of authority. */
    public AgencyServer(X509Certificate certificate, PrivateKey key, X509Certificate authority) throws Exception {
        KeyStore identity = KeyStore.getInstance("PKCS12");
        identity.load(null, null);
        identity.setKeyEntry("agency", key, new char[0], new X509Certificate[]{certificate, authority});
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(identity, new char[0]);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("authority", authority);
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", exchange -> {
            byte[] record = exchange.getRequestBody().readAllBytes();
            lastRecord = new String(record, StandardCharsets.UTF_8);
            X509Certificate client = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            String code;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(record);
                code = String.format("%02X%02X%02X%02X", digest[0], digest[1], digest[2], digest[3]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            String state = lastRecord.contains("Signature") ? "Correcto" : "Incorrecto";
            StringBuilder lines = new StringBuilder();
            for (Matcher signature = SIGNATURE_VALUE.matcher(lastRecord); signature.find(); ) {
                lines.append("<RespuestaLinea>Correcto</RespuestaLinea>");
            }
            byte[] reply = ("<Respuesta xmlns=\"urn:agency\"><EstadoEnvio>" + state + "</EstadoEnvio><CSV>" + code
                    + "</CSV><Titular>" + client.getSubjectX500Principal().getName() + "</Titular>" + lines + "</Respuesta>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String endpoint() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/verifactu";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A server certificate for 127.0.0.1 from the authority's key. */
    public static AgencyServer start(X509Certificate authority, PrivateKey authorityKey) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name issuer = X500Name.getInstance(authority.getSubjectX500Principal().getEncoded());
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 86_400_000L), new X500Name("CN=127.0.0.1"), keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(authorityKey)));
        return new AgencyServer(certificate, keys.getPrivate(), authority);
    }
}
