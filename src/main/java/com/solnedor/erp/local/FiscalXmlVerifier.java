/*
 * Decides whether a signed fiscal record is exactly a given request plus one XAdES enveloped
 * signature from an expected certificate. verifySignedRecord parses both texts with
 * parseSafeDocument and checks their root kinds. It then compares the signature's algorithms,
 * references, policy and format properties against fixed values, using findSingleElement for each
 * lookup. Only after the certificate's fingerprint, validity and digest match does it verify the
 * signature value; it then removes the signature and compares the canonical bytes of record and
 * request. Structural mismatches return false, missing or repeated elements throw
 * IllegalArgumentException, and a failed signature value or body throws IllegalStateException.
 */
package com.solnedor.erp.local;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class FiscalXmlVerifier {

    static final String dsNamespace = "http://www.w3.org/2000/09/xmldsig#";
    static final String etsiNamespace = "http://uri.etsi.org/01903/v1.3.2#";
    static final String canonicalization = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    static final String rsaSha256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    static final String sha256 = "http://www.w3.org/2001/04/xmlenc#sha256";
    static final String envelopedSignature = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
    static final String sha1 = "http://www.w3.org/2000/09/xmldsig#sha1";
    static final String agencyPolicyOid = "urn:oid:2.16.724.1.3.1.1.2.1.9";
    static final String agencyPolicyUrl =
            "https://sede.administracion.gob.es/politica_de_firma_anexo_1.pdf";
    static final String agencyPolicyHash = "G7roucf600+f03r/o0bAOQ6WAs0=";

    static {
        System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
        // One-time library initialisation, from its bundled configuration when present.
        org.apache.xml.security.Init.init();
    }

    public static String sha256Fingerprint(X509Certificate certificate)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(certificate.getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte value : hash) {
            // Masking turns each byte into 0 to 255, so it prints as exactly two lowercase digits
            // (for example -1 as ff); the result is 64 characters with no separators.
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    public static Element findSingleElement(Element root, String namespaceUri, String localName) {
        // getElementsByTagNameNS searches all descendants, not only children, so a second match
        // anywhere below root counts as a duplicate; zero or several matches throw rather than
        // return null.
        NodeList matches = root.getElementsByTagNameNS(namespaceUri, localName);
        if (matches.getLength() != 1) {
            throw new IllegalArgumentException("Missing or duplicate XML element");
        }
        return (Element) matches.item(0);
    }

    public static Document parseSafeDocument(String xml)
            throws IOException, ParserConfigurationException, SAXException {
        // Null input, more than 2 MiB of UTF-8, or any DOCTYPE or ENTITY markup is refused before
        // parsing, so a document can never declare entities of its own.
        if (xml == null || xml.getBytes(StandardCharsets.UTF_8).length > 2 * 1024 * 1024
                || xml.contains("<!DOCTYPE") || xml.contains("<!ENTITY")) {
            throw new IllegalArgumentException("Unsafe XML");
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because every lookup in verifySignedRecord goes by
        // namespace URI and local name.
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder parser = factory.newDocumentBuilder();
        parser.setEntityResolver(new ExternalEntityRejector());
        return parser.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * A text without an offset throws DateTimeParseException, which verifySignedRecord lets
     * propagate.
     */
    public static Instant parseInstant(String value) {
        // Timestamps carry an explicit UTC offset.
        return OffsetDateTime.parse(value).toInstant();
    }

    public static void checkRecordElement(Element element) {
        // The first namespace accepts RegistroAlta or RegistroAnulacion and the second only
        // RegistroEvento; any other root throws instead of returning false.
        boolean registerEvent = "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/tike/cont/ws/SuministroInformacion.xsd"
                .equals(element.getNamespaceURI())
                && Arrays.asList("RegistroAlta", "RegistroAnulacion").contains(element.getLocalName());
        boolean eventNotice = "https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/aplicaciones/es/aeat/tike/cont/ws/EventosSIF.xsd"
                .equals(element.getNamespaceURI())
                && "RegistroEvento".equals(element.getLocalName());
        if (!registerEvent && !eventNotice) {
            throw new IllegalArgumentException("Unsupported fiscal record");
        }
    }

    /**
     * Checks that {@code recordXml} is {@code requestXml} carrying a valid
     * XAdES enveloped signature by the certificate whose SHA-256 fingerprint
     * is {@code expectedCertFp}.
     */
    public static boolean verifySignedRecord(String requestXml, String recordXml, String expectedCertFp)
            throws Exception {
        Document record = parseSafeDocument(recordXml);
        Document request = parseSafeDocument(requestXml);
        checkRecordElement(record.getDocumentElement());
        checkRecordElement(request.getDocumentElement());
        // Exactly one Signature may exist anywhere in the record; for RegistroEvento it must be a
        // direct child of the single Evento element, and otherwise a direct child of the root.
        Element signature = findSingleElement(record.getDocumentElement(), dsNamespace, "Signature");
        Element signingRoot = "RegistroEvento".equals(record.getDocumentElement().getLocalName())
                ? findSingleElement(record.getDocumentElement(),
                record.getDocumentElement().getNamespaceURI(), "Evento")
                : record.getDocumentElement();
        if (signature.getParentNode() != signingRoot) {
            return false;
        }

        Element signedProperties = findSingleElement(signature, etsiNamespace, "SignedProperties");
        String propertiesId = signedProperties.getAttribute("Id");
        String expectedSignatureId = signature.getAttribute("Id");
        // getAttribute returns an empty string for a missing attribute, so both Ids must be
        // present and non-empty.
        if (propertiesId.isEmpty() || expectedSignatureId.isEmpty()) {
            return false;
        }
        // The search covers every element of the record, root included; any other element sharing
        // the SignedProperties Id would make the fragment reference ambiguous, so its presence
        // fails the check.
        NodeList anyElements = record.getElementsByTagName("*");
        for (int index = 0; index < anyElements.getLength(); index++) {
            Element candidate = (Element) anyElements.item(index);
            if (candidate != signedProperties && propertiesId.equals(candidate.getAttribute("Id"))) {
                return false;
            }
        }
        // Register only SignedProperties' Id so the fragment reference resolves
        // to it; the loop above ensures that Id is unique.
        signedProperties.setIdAttribute("Id", true);

        Element signedInfo = findSingleElement(signature, dsNamespace, "SignedInfo");
        // Only inclusive canonicalization and RSA with SHA-256 are accepted; any other algorithm
        // returns false.
        if (!canonicalization
                .equals(findSingleElement(signedInfo, dsNamespace, "CanonicalizationMethod").getAttribute("Algorithm"))
                || !rsaSha256.equals(findSingleElement(signedInfo, dsNamespace, "SignatureMethod").getAttribute("Algorithm"))) {
            return false;
        }

        // The count covers all descendants of SignedInfo, so exactly two Reference elements must
        // exist.
        NodeList signedReferences = signedInfo.getElementsByTagNameNS(dsNamespace, "Reference");
        if (signedReferences.getLength() != 2) {
            return false;
        }
        boolean envelopedDocumentReference = false;
        boolean signedPropertiesReference = false;
        String documentReferenceId = null;
        for (int index = 0; index < signedReferences.getLength(); index++) {
            Element reference = (Element) signedReferences.item(index);
            if (!sha256.equals(findSingleElement(reference, dsNamespace, "DigestMethod").getAttribute("Algorithm"))) {
                return false;
            }
            NodeList transforms = reference.getElementsByTagNameNS(dsNamespace, "Transform");
            if (transforms.getLength() != 1) {
                return false;
            }
            String transform = ((Element) transforms.item(0)).getAttribute("Algorithm");
            String uri = reference.getAttribute("URI");
            // Each branch can match only once. The empty URI with the enveloped transform marks
            // the document reference, and the fragment naming SignedProperties with the
            // canonicalization transform marks the properties reference. A second reference of
            // either kind, or any other shape, returns false; for example, two references with URI
            // "" fail on the second.
            if (uri.isEmpty()
                    && !envelopedDocumentReference
                    && envelopedSignature.equals(transform)) {
                envelopedDocumentReference = true;
                documentReferenceId = reference.getAttribute("Id");
            } else if (uri.equals("#" + propertiesId)
                    && !signedPropertiesReference
                    && "http://uri.etsi.org/01903#SignedProperties".equals(reference.getAttribute("Type"))
                    && canonicalization.equals(transform)) {
                signedPropertiesReference = true;
            } else {
                return false;
            }
        }
        // documentReferenceId is set whenever the document reference was seen, so the null test
        // never fires alone; the empty test requires that reference to carry an Id, which
        // DataObjectFormat must point to below.
        if (!envelopedDocumentReference || !signedPropertiesReference
                || documentReferenceId == null || documentReferenceId.isEmpty()) {
            return false;
        }

        Element qualifyingProperties = findSingleElement(signature, etsiNamespace, "QualifyingProperties");
        if (!("#" + expectedSignatureId).equals(qualifyingProperties.getAttribute("Target"))) {
            return false;
        }
        Element signaturePolicy = findSingleElement(signature, etsiNamespace, "SignaturePolicyId");
        // Text content is compared exactly, so whitespace around these values makes the check
        // fail.
        if (!agencyPolicyOid.equals(findSingleElement(signaturePolicy, etsiNamespace, "Identifier").getTextContent())
                || !agencyPolicyUrl.equals(findSingleElement(signaturePolicy, etsiNamespace, "SPURI").getTextContent())) {
            return false;
        }
        Element policyHash = findSingleElement(signaturePolicy, etsiNamespace, "SigPolicyHash");
        if (!sha1.equals(findSingleElement(policyHash, dsNamespace, "DigestMethod").getAttribute("Algorithm"))
                || !agencyPolicyHash.equals(findSingleElement(policyHash, dsNamespace, "DigestValue").getTextContent())) {
            return false;
        }
        Element dataFormat = findSingleElement(signature, etsiNamespace, "DataObjectFormat");
        // Encoding must read UTF-8, the name of StandardCharsets.UTF_8.
        if (!("#" + documentReferenceId).equals(dataFormat.getAttribute("ObjectReference"))
                || !"text/xml".equals(findSingleElement(dataFormat, etsiNamespace, "MimeType").getTextContent())
                || !StandardCharsets.UTF_8.name().equals(findSingleElement(dataFormat, etsiNamespace, "Encoding").getTextContent())) {
            return false;
        }

        XMLSignature xmlSignature = new XMLSignature(signature, "", true);
        X509Certificate signingCertificate = xmlSignature.getKeyInfo().getX509Certificate();
        // The comparison ignores case, so expectedCertFp may be upper-case hex, but it must be the
        // bare 64 hex digits that sha256Fingerprint produces.
        if (signingCertificate == null
                || !sha256Fingerprint(signingCertificate).equalsIgnoreCase(expectedCertFp)) {
            return false;
        }
        Date signingTime = Date.from(parseInstant(
                findSingleElement(signature, etsiNamespace, "SigningTime").getTextContent()));
        // Throws CertificateExpiredException or CertificateNotYetValidException when the signing
        // time falls outside the certificate's validity period, rather than returning false.
        signingCertificate.checkValidity(signingTime);

        Element signingCertificateProperties = findSingleElement(signature, etsiNamespace,
                "SigningCertificate");
        // The first Cert element in document order is the one checked.
        Element certificateDigest = (Element) signingCertificateProperties
                .getElementsByTagNameNS(etsiNamespace, "Cert").item(0);
        Element digestElement = findSingleElement(certificateDigest, etsiNamespace, "CertDigest");
        if (!sha1.equals(findSingleElement(digestElement, dsNamespace, "DigestMethod").getAttribute("Algorithm"))) {
            return false;
        }
        // SHA-1 over the certificate's DER encoding, Base64-encoded, must equal the DigestValue
        // text exactly.
        String certificateDigestValue = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest(signingCertificate.getEncoded()));
        if (!certificateDigestValue.equals(findSingleElement(digestElement, dsNamespace, "DigestValue").getTextContent())) {
            return false;
        }

        // Verifies the signature value over SignedInfo and its references.
        if (!xmlSignature.checkSignatureValue(signingCertificate)) {
            throw new IllegalStateException("Fiscal XML digest/value changed after serialization");
        }

        // The record without its signature must canonicalize to the same bytes as the request.
        signature.getParentNode().removeChild(signature);
        // The signature was detached only after checkSignatureValue had passed on the tree as
        // parsed, and record stays changed from here on, so its canonical form below no longer
        // contains the signature.
        ByteArrayOutputStream signedContent = new ByteArrayOutputStream();
        org.apache.xml.security.c14n.Canonicalizer.getInstance(canonicalization)
                .canonicalizeSubtree(record, signedContent);
        // strippedRecordHash holds the full canonical bytes, not a digest, and they are compared
        // in full against the request's bytes.
        byte[] strippedRecordHash = signedContent.toByteArray();
        ByteArrayOutputStream expectedContent = new ByteArrayOutputStream();
        org.apache.xml.security.c14n.Canonicalizer.getInstance(canonicalization)
                .canonicalizeSubtree(request, expectedContent);
        if (!java.security.MessageDigest.isEqual(strippedRecordHash, expectedContent.toByteArray())) {
            throw new IllegalStateException("Fiscal XML body changed after serialization");
        }
        return true;
    }
}
