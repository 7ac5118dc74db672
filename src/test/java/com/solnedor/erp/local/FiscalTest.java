/*
 * Exercises the fiscal channel's picker-based calls through the test Host: certificate import,
 * backup protection and reading, export saving, and the clock. A picker call returns a pending
 * Answer. The test checks the request code of the started activity (7511 import, 7512 export, 7513
 * backup), feeds a file or null through host.pick, lets host time pass, and then awaits. While one
 * picker call waits, another answers FISCAL_BUSY. Cancelling with null answers a neutral value,
 * and destroying the activity answers FISCAL_INTERRUPTED.
 */
package com.solnedor.erp.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static host.Host.args;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import host.TestCertificates;

@RunWith(RobolectricTestRunner.class)
public class FiscalTest {
    static final String FISCAL = "com.solnedor.erp.local/fiscal";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared with FiscalSigningTest. The call opens the picker with request code 7511 and stays
     * pending; host.pass(3000) gives the import time to finish after the file is picked.
     */
    static Host.Answer importCertificate(Host host, File p12, String password, String nif) {
        Host.Answer answer = host.call(FISCAL, "importCertificate", args("password", password, "issuerNif", nif));
        assertEquals(7511, shadowOf(host.activity).peekNextStartedActivityForResult().requestCode);
        host.pick(p12);
        host.pass(3000);
        return host.await(answer);
    }

    @Test
    public void certificateOfTheNifIsImportedIntoTheKeyStore() throws Exception {
        Host host = new Host();
        File p12 = TestCertificates.fiscal(folder.newFile("cert.p12"), "B12345678", "secreto");
        // The NIF is passed in lowercase yet matches, and it comes back uppercased. The alias is
        // the fingerprint with a fixed prefix, and the answer lists two certificates.
        Map certificate = (Map) importCertificate(host, p12, "secreto", "b12345678").value;
        String fingerprint = (String) certificate.get("fingerprint");
        assertEquals("local-fiscal-" + fingerprint, certificate.get("alias"));
        assertEquals("B12345678", certificate.get("issuerNif"));
        assertEquals(2, ((List) certificate.get("certificates")).size());
        // AndroidKeyStore has to be loaded with null before entries can be read. The imported
        // private key must be stored under the returned alias.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertTrue(keyStore.getEntry("local-fiscal-" + fingerprint, null) instanceof KeyStore.PrivateKeyEntry);
    }

    @Test
    public void certificatesThatDoNotFitAreRefusedWithTheirCode() throws Exception {
        Host host = new Host();
        File other = TestCertificates.fiscal(folder.newFile("other.p12"), "A00000000", "secreto");
        // A certificate for another NIF answers CERTIFICATE_IDENTITY_MISMATCH. A wrong password,
        // or the certificate built with the flag set, answers CERTIFICATE_INVALID. Non-repudiation
        // is the usage that passes on import, and a certificate with only digital-signature usage
        // answers CERTIFICATE_USAGE_INVALID.
        assertEquals("CERTIFICATE_IDENTITY_MISMATCH", importCertificate(host, other, "secreto", "B12345678").code);
        assertEquals("CERTIFICATE_INVALID", importCertificate(host, other, "otra", "A00000000").code);
        File ca = TestCertificates.fiscal(folder.newFile("ca.p12"), "B12345678", "secreto", true, KeyUsage.nonRepudiation);
        assertEquals("CERTIFICATE_INVALID", importCertificate(host, ca, "secreto", "B12345678").code);
        File signOnly = TestCertificates.fiscal(folder.newFile("sign.p12"), "B12345678", "secreto", false, KeyUsage.digitalSignature);
        assertEquals("CERTIFICATE_USAGE_INVALID", importCertificate(host, signOnly, "secreto", "B12345678").code);
        // A five-character NIF is refused at once, without opening a picker.
        assertEquals("CERTIFICATE_INVALID", host.call(FISCAL, "importCertificate", args("password", "x", "issuerNif", "B1234")).code);
        // This import stays pending, so readBackup meanwhile answers FISCAL_BUSY. Picking null
        // cancels it, and the pending import answers null.
        Host.Answer cancelled = host.call(FISCAL, "importCertificate", args("password", "x", "issuerNif", "B12345678"));
        assertEquals("FISCAL_BUSY", host.call(FISCAL, "readBackup", args("password", "una clave larga")).code);
        host.pick(null);
        host.pass(20);
        assertEquals("ok null", cancelled.text);
    }

    @Test
    public void backupsRoundTripThroughTheirPassword() throws Exception {
        Host host = new Host();
        // Non-ASCII text checks that the round trip keeps characters intact.
        String text = "{\"ventas\":[\"caf\u00e9\",\"\u4e2d\u6587\"]}";
        byte[] container = (byte[]) host.call(FISCAL, "protectBackup", args("content", text, "password", "una clave larga")).value;
        File zip = folder.newFile("backup.zip");
        // The protected bytes are wrapped in a zip under the entry name encrypted-backup.bin
        // before being read back.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("encrypted-backup.bin"));
            out.write(container);
        }
        // A short password is refused at once with BACKUP_PASSWORD_INVALID. A long one opens the
        // picker with request code 7513.
        assertEquals("BACKUP_PASSWORD_INVALID", host.call(FISCAL, "readBackup", args("password", "corta")).code);
        Host.Answer read = host.call(FISCAL, "readBackup", args("password", "una clave larga"));
        assertEquals(7513, shadowOf(host.activity).peekNextStartedActivityForResult().requestCode);
        host.pick(zip);
        host.await(read);
        assertEquals(text, read.value);
        // A long but wrong password gets past that check, and the read then fails as
        // FISCAL_OPERATION_FAILED.
        Host.Answer wrong = host.call(FISCAL, "readBackup", args("password", "otra clave larga"));
        host.pick(zip);
        host.await(wrong);
        assertEquals("FISCAL_OPERATION_FAILED", wrong.code);
    }

    @Test
    public void exportIsCopiedToThePickedDocument() throws Exception {
        Host host = new Host();
        File exports = new File(host.activity.getCacheDir(), "fiscal_exports");
        exports.mkdirs();
        File export = new File(exports, "facturas_2026.zip");
        Files.write(export.toPath(), "zip-bytes".getBytes(StandardCharsets.UTF_8));
        // The export must be a file inside the cache's fiscal_exports folder, and the name must
        // contain no path parts. A name with ".." or a file outside that folder answers
        // EXPORT_FILE_INVALID.
        assertEquals("EXPORT_FILE_INVALID", host.call(FISCAL, "saveExport", args("path", export.getPath(), "name", "../x.zip")).code);
        assertEquals("EXPORT_FILE_INVALID", host.call(FISCAL, "saveExport", args("path", folder.newFile("a.zip").getPath(), "name", "a.zip")).code);
        // Picking a target copies the export's bytes there and answers true. Cancelling the picker
        // answers false.
        Host.Answer saved = host.call(FISCAL, "saveExport", args("path", export.getPath(), "name", "facturas_2026.zip"));
        assertEquals(7512, shadowOf(host.activity).peekNextStartedActivityForResult().requestCode);
        File target = folder.newFile("saved.zip");
        host.pick(target);
        host.await(saved);
        assertEquals("ok true", saved.text);
        assertEquals("zip-bytes", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        Host.Answer cancelled = host.call(FISCAL, "saveExport", args("path", export.getPath(), "name", "facturas_2026.zip"));
        host.pick(null);
        host.pass(20);
        assertEquals("ok false", cancelled.text);
    }

    @Test
    public void clockGivesMadridDatesAndPickersThatCannotOpenOrAreLeftFail() {
        Host host = new Host();
        // A sale at 23:30 UTC falls on the next calendar day in Madrid, which is one or two hours
        // ahead, so operationDate is the following day in dd-MM-yyyy form. The timestamp carries a
        // +01:00 or +02:00 offset, and trust is not yet configured.
        Map clock = (Map) host.call(FISCAL, "clock", args("saleTime", "2026-07-01T23:30:00Z")).value;
        assertEquals("02-07-2026", clock.get("operationDate"));
        assertEquals(false, clock.get("trustConfigured"));
        assertTrue(((String) clock.get("timestamp")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\+0[12]:00"));
        // Destroying the activity while the picker waits answers FISCAL_INTERRUPTED. On a new Host
        // where no activity resolves the picker intent, the call answers FILE_PICKER_FAILED.
        Host.Answer waiting = host.call(FISCAL, "readBackup", args("password", "una clave larga"));
        host.controller.pause().stop().destroy();
        assertEquals("FISCAL_INTERRUPTED", waiting.code);
        host = new Host();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("FILE_PICKER_FAILED", host.call(FISCAL, "readBackup", args("password", "una clave larga")).code);
    }
}
