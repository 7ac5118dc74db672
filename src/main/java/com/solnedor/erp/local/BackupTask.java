/*
 * Performs one content-resolver transfer chosen by mode. Mode 7511 reads a certificate from uri
 * and parses it with the password and entry name. Mode 7513 reads a zip holding one encrypted
 * backup and returns its decrypted text. Any other mode copies file to uri. execute returns the
 * parsed certificate, the backup String or Boolean.TRUE, and rethrows every failure unchanged.
 * Streams are closed on both success and failure, certificate and plaintext bytes are zeroed once
 * used, and the password is wiped on every exit.
 */
package com.solnedor.erp.local;

import android.net.Uri;

import app.certs.KeysetStore;
import runtime.Checks;
import resources.ResourceCloser;
import functions.Job;
import text.Encodings;
import util.HexCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 按模式导入证书（7511）、读取加密备份（7513）或将文件导出到目标 Uri。
 */
public final class BackupTask implements Job {
    public final int mode;
    public final KeysetStore activityHolder;
    public final Uri uri;
    public final char[] password;
    public final String entryName;
    public final File file;

    public BackupTask(final int mode, final KeysetStore activityHolder, final Uri uri,
                      final char[] password, final String entryName, final File file) {
        this.mode = mode;
        this.activityHolder = activityHolder;
        this.uri = uri;
        this.password = password;
        this.entryName = entryName;
        this.file = file;
    }

    @Override
    public Object execute() {
        try {
            final String entryName = this.entryName;
            if (mode == 7511) {
                final InputStream contentInput = ((MainActivity) activityHolder.context).getContentResolver().openInputStream(uri);
                if (contentInput == null) throw new BackupException("CERTIFICATE_INVALID", "证书文件无法读取");
                final byte[] certificate;
                try {
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    final byte[] chunk = new byte[64 * 1024];
                    int read;
                    while ((read = contentInput.read(chunk)) >= 0) {
                        // The limit is checked before writing, so at most 20,971,520 bytes (20
                        // MiB) are buffered; a chunk that would cross it throws
                        // CERTIFICATE_INVALID even when earlier chunks fit.
                        if (buffer.size() + read > 20 * 1024 * 1024) throw new BackupException("CERTIFICATE_INVALID", "证书文件超过上限");
                        buffer.write(chunk, 0, read);
                    }
                    certificate = buffer.toByteArray();
                } catch (final Throwable throwable) {
                    // On a read failure the stream is closed with the failure as primary and the
                    // failure is rethrown; otherwise the stream is closed just below, after the
                    // loop.
                    try { throw throwable; } finally { ResourceCloser.closeSuppressed(contentInput, throwable); }
                }
                contentInput.close();
                try {
                    // A null password is passed as an empty array; the certificate bytes are
                    // zeroed after parsing, whether parsing returns or throws.
                    return KeysetStore.parseFiscalCertificate(certificate,
                            password != null ? password : new char[0], entryName);
                } finally {
                    Arrays.fill(certificate, (byte) 0);
                }
            }
            if (mode == 7513) {
                final InputStream contentInput = ((MainActivity) activityHolder.context).getContentResolver().openInputStream(uri);
                if (contentInput == null) throw new BackupException("BACKUP_INVALID", "备份文件无法读取");
                final String backupText;
                try {
                    final ZipInputStream zipInput = new ZipInputStream(contentInput);
                    try {
                        final ZipEntry entry = zipInput.getNextEntry();
                        // The archive must start with an entry named encrypted-backup.bin; a
                        // missing or differently named first entry throws.
                        if (!Checks.areEqual(entry != null ? entry.getName() : null, "encrypted-backup.bin"))
                            throw new IllegalArgumentException("Failed requirement.");
                        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        final byte[] chunk = new byte[64 * 1024];
                        int read;
                        while ((read = zipInput.read(chunk)) >= 0) {
                            // Caps the encrypted payload at 17,825,792 bytes (17 MiB), checked
                            // before each write in the same way as the certificate path.
                            if (buffer.size() + read > 17 * 1024 * 1024) throw new IllegalArgumentException("Failed requirement.");
                            buffer.write(chunk, 0, read);
                        }
                        // Any second entry after the backup is rejected, so the zip must hold
                        // exactly that one file.
                        if (zipInput.getNextEntry() != null) throw new IllegalArgumentException("Failed requirement.");
                        // The whole payload is decrypted at once; any exception from
                        // BackupCipher.decryptBackup propagates unchanged after both streams are
                        // closed.
                        final byte[] plaintext = BackupCipher.decryptBackup(buffer.toByteArray(),
                                password != null ? password : new char[0]);
                        try {
                            backupText = new String(plaintext, Encodings.TEXT_CHARSET);
                        } finally {
                            // The plaintext bytes are zeroed once copied into the String, even if
                            // decoding throws.
                            Arrays.fill(plaintext, (byte) 0);
                        }
                    } catch (final Throwable throwable) {
                        try { throw throwable; } finally { ResourceCloser.closeSuppressed(zipInput, throwable); }
                    }
                    zipInput.close();
                } catch (final Throwable throwable) {
                    try { throw throwable; } finally { ResourceCloser.closeSuppressed(contentInput, throwable); }
                }
                contentInput.close();
                return backupText;
            }
            // Every mode other than 7511 and 7513 falls through to export, which needs a non-null
            // file.
            final File file = this.file;
            if (file == null) throw new IllegalArgumentException("Failed requirement.");
            // Mode wt opens the target for writing with truncation, so existing content is
            // replaced rather than partly overwritten.
            final OutputStream contentOutput = ((MainActivity) activityHolder.context).getContentResolver().openOutputStream(uri, "wt");
            if (contentOutput == null) throw new BackupException("EXPORT_SAVE_FAILED", "目标文件无法写入");
            try {
                final InputStream contentInput = new FileInputStream(file);
                try {
                    final byte[] chunk = new byte[8192];
                    int read = contentInput.read(chunk);
                    // Copies in 8 KiB chunks until read returns -1, then flushes before the output
                    // is closed.
                    while (read >= 0) {
                        contentOutput.write(chunk, 0, read);
                        read = contentInput.read(chunk);
                    }
                } catch (final Throwable throwable) {
                    try { throw throwable; } finally { ResourceCloser.closeSuppressed(contentInput, throwable); }
                }
                contentInput.close();
                contentOutput.flush();
            } catch (final Throwable throwable) {
                try { throw throwable; } finally { ResourceCloser.closeSuppressed(contentOutput, throwable); }
            }
            contentOutput.close();
            return Boolean.TRUE;
        } catch (final Throwable throwable) {
            // All exceptions, checked ones included, leave unchanged through sneakyThrow, since
            // execute declares none.
            throw sneakyThrow(throwable);
        } finally {
            // The password array is passed to HexCodec.wipe on success and failure alike, so
            // callers must not reuse it.
            if (password != null) HexCodec.wipe(password);
        }
    }

    /** 不声明受检异常地原样重新抛出。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }
}
