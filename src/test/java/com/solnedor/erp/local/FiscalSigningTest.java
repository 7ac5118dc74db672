/*
 * Signs a sample fiscal record with a certificate that is imported through FiscalTest's picker
 * flow, checks the output with FiscalXmlVerifier, and submits it over client-certificate TLS to a
 * local AgencyServer. Each test calls imported() first, because sign and submitRequirement both
 * need the fingerprint it returns. The second test points the JVM trust store at a test store
 * through system properties and clears them in finally, so later tests do not inherit them.
 */
package com.solnedor.erp.local;

import static host.Host.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import host.AgencyServer;
import host.Host;
import host.TestCertificates;

// The JVM's own TLS plays the device's here: Conscrypt on the JVM asks the key manager for an
// engine alias, where the device's socket asks for a client alias.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FiscalSigningTest {
    /**
     * A minimal record whose issuer id matches the NIF the certificate is imported for. Its total
     * of 12.50 is the value the tamper check later alters.
     */
    private static final String RECORD = "<sum1:RegistroAlta xmlns:sum1=\"https://www2.agenciatributaria.gob.es/static_files/common/internet/dep/"
            + "aplicaciones/es/aeat/tike/cont/ws/SuministroInformacion.xsd\"><sum1:IDVersion>1.0</sum1:IDVersion><sum1:IDFactura>"
            + "<sum1:IDEmisorFactura>B12345678</sum1:IDEmisorFactura><sum1:NumSerieFactura>T-0001</sum1:NumSerieFactura>"
            + "</sum1:IDFactura><sum1:ImporteTotal>12.50</sum1:ImporteTotal></sum1:RegistroAlta>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Imports cert.p12 from this test's temporary folder for the matching NIF and returns the
     * fingerprint that names the stored key.
     */
    private String imported(Host host) throws Exception {
        Map certificate = (Map) FiscalTest.importCertificate(host,
                TestCertificates.fiscal(folder.newFile("cert.p12"), "B12345678", "secreto"), "secreto", "B12345678").value;
        return (String) certificate.get("fingerprint");
    }

    @Test
    public void recordsAreSignedInTheShapeTheVerifierChecks() throws Exception {
        Host host = new Host();
        String fingerprint = imported(host);
        // await blocks until the asynchronous reply arrives. The signature must verify against the
        // unsigned record and the fingerprint, and the XML must come back on a single line.
        Host.Answer signed = host.await(host.call(FiscalTest.FISCAL, "sign", args("xml", RECORD, "fingerprint", fingerprint)));
        String xml = (String) signed.value;
        assertTrue(signed.text, FiscalXmlVerifier.verifySignedRecord(RECORD, xml, fingerprint));
        assertFalse(xml.contains("\n"));
        // SigningTime is a whole xsd:dateTime, seconds included even when they are 00.
        assertTrue(xml, xml.matches(".*<xades:SigningTime>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ</xades:SigningTime>.*"));
        // After the total is changed to 99.50, verification must fail, either by returning false
        // or by throwing that the content changed after serialization. The test accepts either
        // path.
        try {
            assertFalse(FiscalXmlVerifier.verifySignedRecord(RECORD, xml.replace("12.50", "99.50"), fingerprint));
        } catch (IllegalStateException changed) {
            assertTrue(changed.getMessage().contains("changed after serialization"));
        }
        // A record of another shape answers FISCAL_OPERATION_FAILED. Verifying with no trust
        // configured answers TRUST_NOT_CONFIGURED.
        assertEquals("FISCAL_OPERATION_FAILED", host.await(host.call(FiscalTest.FISCAL, "sign",
                args("xml", "<Otro/>", "fingerprint", fingerprint))).code);
        assertEquals("TRUST_NOT_CONFIGURED", host.await(host.call(FiscalTest.FISCAL, "verify", args())).code);
    }

    @Test
    public void requirementsReachTheAgencyWithTheClientCertificate() throws Exception {
        Host host = new Host();
        String fingerprint = imported(host);
        System.setProperty("javax.net.ssl.trustStore", TestCertificates.trustStore(folder.newFile("trust.p12")).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (AgencyServer agency = AgencyServer.start(TestCertificates.ca(), TestCertificates.caKey())) {
            String xml = (String) host.await(host.call(FiscalTest.FISCAL, "sign", args("xml", RECORD, "fingerprint", fingerprint))).value;
            // The reply fields come back as a map. The test expects an accepted status, a holder
            // naming the certificate subject, and a server that received exactly the signed XML.
            Host.Answer reply = host.await(host.call(FiscalTest.FISCAL, "submitRequirement",
                    args("endpoint", agency.endpoint(), "xml", xml, "fingerprint", fingerprint)));
            Map fields = (Map) reply.value;
            assertEquals(reply.text, "Correcto", fields.get("EstadoEnvio"));
            assertTrue(((String) fields.get("Titular")).contains("CN=Tienda Solnedor"));
            assertEquals(xml, agency.lastRecord);
            // A batch of two records gets two reply lines, a repeated element.
            String record = xml.replaceFirst("<\\?xml[^>]*>", "");
            fields = (Map) host.await(host.call(FiscalTest.FISCAL, "submitRequirement",
                    args("endpoint", agency.endpoint(), "xml", "<Lote>" + record + record + "</Lote>", "fingerprint", fingerprint))).value;
            assertEquals("Correcto", fields.get("RespuestaLinea"));
            // The same request over plain http answers FISCAL_OPERATION_FAILED.
            assertEquals("FISCAL_OPERATION_FAILED", host.await(host.call(FiscalTest.FISCAL, "submitRequirement",
                    args("endpoint", agency.endpoint().replace("https", "http"), "xml", xml, "fingerprint", fingerprint))).code);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
