/*
 * One fiscal operation, run by KeysetStore.runAsync and chosen by op. Op 1 signs a fiscal record
 * with the imported certificate's AndroidKeyStore key: a XAdES enveloped signature in the shape
 * FiscalXmlVerifier.verifySignedRecord checks, which is run on the serialized result before it is
 * answered. Op 2 checks a certificate chain's trust through KeysetStore.verifyTrustedChain. Op 0
 * sends a signed record to the tax agency's HTTPS endpoint with the certificate and key as the TLS
 * client identity, and answers the fields of the reply's root element as a map.
 */
package com.solnedor.erp.local;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.certs.KeysetStore;
import channel.ChannelCall;
import functions.Job;
import resources.ResourceCloser;

public final class AeatOperation implements Job {
    public final ChannelCall call;
    public final KeysetStore store;
    /**
     * Op 1 signs, op 2 verifies a chain, and every other value, 0 included, submits.
     */
    public final int op;

    public AeatOperation(ChannelCall call, KeysetStore store, int op) {
        this.call = call;
        this.store = store;
        this.op = op;
    }

    /**
     * Job.execute declares no checked exceptions, so anything thrown is rethrown unchanged through
     * sneakyThrow, and the caller sees the original exception type rather than a wrapper.
     */
    @Override
    public Object execute() {
        try {
            switch (op) {
                case 1:
                    return sign(call.argument("xml"), call.argument("fingerprint"));
                case 2: {
                    String chainPem = call.argument("chainPem");
                    String alias = call.argument("alias");
                    String expectedIdentifier = call.argument("expectedIdentifier");
                    String chainType = call.argument("chainType");
                    String verificationTime = call.argument("verificationTime");
                    Boolean revocationCheckRequired = call.argument("revocationCheckRequired");
                    // Missing arguments become empty strings, a missing verificationTime means
                    // now, and a null revocationCheckRequired counts as false; the check's result
                    // is answered as its string form.
                    return KeysetStore.verifyTrustedChain(chainPem == null ? "" : chainPem, alias == null ? "" : alias,
                            expectedIdentifier == null ? "" : expectedIdentifier, chainType == null ? "" : chainType,
                            verificationTime == null ? Instant.now() : FiscalXmlVerifier.parseInstant(verificationTime),
                            Boolean.TRUE.equals(revocationCheckRequired)).toString();
                }
                // Default rather than case 0, so an unknown op also ends up here.
                default:
                    return submit(call.argument("endpoint"), call.argument("xml"), call.argument("fingerprint"));
            }
        } catch (Throwable thrown) {
            throw ResourceCloser.sneakyThrow(thrown);
        }
    }

    /**
     * The same alias, "local-fiscal-" plus the fingerprint, names the TLS key in submit.
     * AndroidKeyStore needs load(null) before any lookup.
     */
    private static KeyStore.PrivateKeyEntry signingKey(String fingerprint) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry("local-fiscal-" + fingerprint, null);
        // A missing alias, or an entry that holds no private key, fails here before any XML is
        // touched.
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new IllegalStateException("Fiscal signing key not found");
        }
        return (KeyStore.PrivateKeyEntry) entry;
    }

    private static String sign(String xml, String fingerprint) throws Exception {
        Document document = FiscalXmlVerifier.parseSafeDocument(xml);
        Element root = document.getDocumentElement();
        // The root is validated before anything is appended to it.
        FiscalXmlVerifier.checkRecordElement(root);
        // A RegistroEvento root carries its signature inside its single Evento child; any other
        // accepted root carries it directly.
        Element parent = "RegistroEvento".equals(root.getLocalName())
                ? FiscalXmlVerifier.findSingleElement(root, root.getNamespaceURI(), "Evento") : root;
        KeyStore.PrivateKeyEntry key = signingKey(fingerprint);
        X509Certificate certificate = (X509Certificate) key.getCertificate();
        // One random UUID suffixes all three Ids, so they match each other and stay unique for
        // each signature.
        String id = UUID.randomUUID().toString();
        String signatureId = "Signature-" + id;
        String propertiesId = "SignedProperties-" + id;
        String documentReferenceId = "Reference-" + id;

        // The empty base URI lets the "" and "#..." references below resolve inside this document.
        XMLSignature signature = new XMLSignature(document, "", FiscalXmlVerifier.rsaSha256, FiscalXmlVerifier.canonicalization);
        signature.setId(signatureId);
        // The signature must already sit inside the record, because the enveloped transform at
        // sign time removes the very Signature element that contains the reference.
        parent.appendChild(signature.getElement());

        // The properties are built under parent only so that they belong to the document. They are
        // moved into a ds:Object below, and Target points back at the signature's Id.
        Element qualifying = xades(document, parent, "QualifyingProperties", null);
        qualifying.setAttribute("Target", "#" + signatureId);
        Element properties = xades(document, qualifying, "SignedProperties", null);
        properties.setAttribute("Id", propertiesId);
        // Marking Id as an ID attribute is what lets the "#SignedProperties-..." reference resolve
        // by id lookup; a plain attribute would not be found.
        properties.setIdAttribute("Id", true);
        Element signatureProperties = xades(document, properties, "SignedSignatureProperties", null);
        xades(document, signatureProperties, "SigningTime",
                DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now(ZoneOffset.UTC).withNano(0)));
        Element cert = xades(document, xades(document, signatureProperties, "SigningCertificate", null), "Cert", null);
        // CertDigest is the SHA-1 of the certificate's DER encoding, Base64-encoded.
        digest(document, xades(document, cert, "CertDigest", null), FiscalXmlVerifier.sha1,
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())));
        Element issuerSerial = xades(document, cert, "IssuerSerial", null);
        // getName gives the issuer in RFC 2253 string form; the serial is written in decimal.
        ds(document, issuerSerial, "X509IssuerName", certificate.getIssuerX500Principal().getName());
        ds(document, issuerSerial, "X509SerialNumber", certificate.getSerialNumber().toString());
        Element policy = xades(document, xades(document, signatureProperties, "SignaturePolicyIdentifier", null), "SignaturePolicyId", null);
        xades(document, xades(document, policy, "SigPolicyId", null), "Identifier", FiscalXmlVerifier.agencyPolicyOid);
        // The policy hash is a fixed value from FiscalXmlVerifier, not computed here.
        digest(document, xades(document, policy, "SigPolicyHash", null), FiscalXmlVerifier.sha1, FiscalXmlVerifier.agencyPolicyHash);
        xades(document, xades(document, xades(document, policy, "SigPolicyQualifiers", null), "SigPolicyQualifier", null),
                "SPURI", FiscalXmlVerifier.agencyPolicyUrl);
        Element dataFormat = xades(document, xades(document, properties, "SignedDataObjectProperties", null), "DataObjectFormat", null);
        // This points at the Id that the document reference receives below, tying the MIME type
        // and encoding to the signed record.
        dataFormat.setAttribute("ObjectReference", "#" + documentReferenceId);
        xades(document, dataFormat, "MimeType", "text/xml");
        xades(document, dataFormat, "Encoding", StandardCharsets.UTF_8.name());
        ObjectContainer container = new ObjectContainer(document);
        // removeChild detaches the properties from the record, so they end up only inside the
        // signature's ds:Object.
        container.appendChild(parent.removeChild(qualifying));
        signature.appendObject(container);

        Transforms documentTransforms = new Transforms(document);
        documentTransforms.addTransform(FiscalXmlVerifier.envelopedSignature);
        // URI "" with the enveloped transform digests the whole document minus this signature,
        // using SHA-256.
        signature.addDocument("", documentTransforms, FiscalXmlVerifier.sha256, documentReferenceId, null);
        Transforms propertiesTransforms = new Transforms(document);
        propertiesTransforms.addTransform(FiscalXmlVerifier.canonicalization);
        // The second reference covers the signed properties, with the Type value XAdES uses to
        // mark them.
        signature.addDocument("#" + propertiesId, propertiesTransforms, FiscalXmlVerifier.sha256, null,
                "http://uri.etsi.org/01903#SignedProperties");
        // KeyInfo carries the signing certificate, so the result can be checked without a separate
        // lookup.
        signature.addKeyInfo(certificate);
        // Signing fixes every digest, so everything above must be complete first; any change to
        // signed content afterwards would break the signature.
        signature.sign(key.getPrivateKey());

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // No indentation, because added whitespace inside signed elements would change their
        // canonical form and fail verification.
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter signed = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(signed));
        String signedXml = signed.toString();
        // The serialized output is checked against the unsigned input and the same key's
        // fingerprint, so a malformed result is never answered.
        if (!FiscalXmlVerifier.verifySignedRecord(xml, signedXml, fingerprint)) {
            throw new IllegalStateException("Fiscal XML signature check failed");
        }
        return signedXml;
    }

    /**
     * Creates an element in the ETSI namespace with the xades prefix, sets its text only when one
     * is given, and returns it for nesting.
     */
    private static Element xades(Document document, Node parent, String name, String text) {
        Element element = document.createElementNS(FiscalXmlVerifier.etsiNamespace, "xades:" + name);
        if (text != null) element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    private static void ds(Document document, Node parent, String name, String text) {
        Element element = document.createElementNS(FiscalXmlVerifier.dsNamespace, "ds:" + name);
        element.setTextContent(text);
        parent.appendChild(element);
    }

    /**
     * DigestMethod is appended before DigestValue, the order the XML Signature schema requires.
     */
    private static void digest(Document document, Element parent, String algorithm, String value) {
        Element method = document.createElementNS(FiscalXmlVerifier.dsNamespace, "ds:DigestMethod");
        method.setAttribute("Algorithm", algorithm);
        parent.appendChild(method);
        ds(document, parent, "DigestValue", value);
    }

    private static Map<String, String> submit(String endpoint, String xml, String fingerprint) throws Exception {
        URL url = new URL(endpoint);
        // Any scheme but https is refused before the key is read.
        if (!"https".equals(url.getProtocol())) {
            throw new IllegalArgumentException("Agency endpoint must be https");
        }
        KeyStore.PrivateKeyEntry key = signingKey(fingerprint);
        Certificate[] chain = key.getCertificateChain();
        X509Certificate[] certificates = new X509Certificate[chain.length];
        // A non-X.509 entry in the chain fails here with ClassCastException.
        for (int i = 0; i < chain.length; i++) certificates[i] = (X509Certificate) chain[i];
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the client identity is supplied; null trust managers and random leave the platform
        // defaults for checking the server.
        context.init(new KeyManager[]{new TlsKeyManager("local-fiscal-" + fingerprint, certificates, key.getPrivateKey())}, null, null);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setSSLSocketFactory(context.getSocketFactory());
            // Connecting waits up to 15 s, and each read waits up to 30 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            // Only exactly 200 is accepted; any other status, another 2xx included, fails.
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Agency answered HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // The whole body is read to end of stream in 8 KiB chunks before parsing.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) reply.write(buffer, 0, read);
            }
            // The reply is decoded as UTF-8 and parsed with the same restricted parser as the
            // input.
            Element replyRoot = FiscalXmlVerifier.parseSafeDocument(new String(reply.toByteArray(), StandardCharsets.UTF_8))
                    .getDocumentElement();
            Map<String, String> fields = new LinkedHashMap<>();
            // Only direct child elements of the root count, in document order; for
            // <R><A>1</A><A>2</A></R> the map is {A=1}.
            for (Node child = replyRoot.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && !fields.containsKey(child.getLocalName())) {
                    // getTextContent joins all nested text, so a child with sub-elements gives
                    // their texts run together.
                    fields.put(child.getLocalName(), child.getTextContent());
                }
            }
            return fields;
        } finally {
            // Runs on success and on failure alike, so no connection is left open.
            connection.disconnect();
        }
    }
}
