/*
 * Bundles unrelated helpers behind one class whose mode field picks what the instance methods do.
 * Static utilities find a native library inside the app's base and split APKs. They also copy a
 * content URI into a new cache subdirectory after sanitizing its display name and checking that
 * the resolved path stays inside that directory. Instance methods add and strip PKCS#7 or zero
 * padding, map profile-installer result codes to log lines and look up a Mac. In mode 15 they
 * answer PDF page-count and page-render calls, returning a PNG byte array for a rendered page.
 */
package crypto.tink;

import com.google.crypto.tink.config.internal.TinkFipsUtil;
import com.google.crypto.tink.subtle.EngineWrapper;

import channel.ChannelCall;
import channel.ChannelHandler;
import channel.ChannelResult;
import core.KeyValue;
import functions.Transform;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import resources.ResourceCloser;
import runtime.Checks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Mac;

public final class AndroidHelper implements EngineWrapper<Mac>, ChannelHandler, BlockCipherPadding {
    /**
     * In padCount and addPadding, 7 selects PKCS#7 padding and any other value selects zero
     * padding; in onMethodCall, 15 serves PDF calls, 23 ignores calls and other values answer null.
     */
    public final int mode;

    /**
     * The byte argument is ignored; it only tells this constructor apart from AndroidHelper(int).
     */
    public AndroidHelper(byte b, int mode) {
        this.mode = mode;
    }

    private final void applyConfig(ChannelCall call, ChannelResult result) {
    }

    /**
     * Does nothing on null and swallows IOException from close, so a close failure during cleanup
     * cannot replace the caller's result or exception.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Tries each APK, base first, and within it each ABI in the given order. It returns a holder
     * with the still-open ZipFile and the matching entry, so the caller owns that ZipFile. It
     * returns null when no APK has the entry.
     */
    public static KeyValue<ZipFile, ZipEntry> findLibraryInApks(Context context, String[] abis, String libName, Transform logger) {
        for (String apkPath : getApkPaths(context)) {
            ZipFile zipFile = null;
            // Opening is tried up to five times; if every try throws, zipFile stays null and this
            // APK is skipped.
            for (int i = 0; i < 5; i++) {
                try {
                    zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
                    break;
                } catch (IOException ignored) {
                }
            }
            if (zipFile != null) {
                for (int tries = 0; tries < 5; tries++) {
                    for (String abi : abis) {
                        // For example, abi "arm64-v8a" and libName "libfoo.so" give
                        // lib/arm64-v8a/libfoo.so when separatorChar is '/'.
                        String soEntryName = "lib" + File.separatorChar + abi + File.separatorChar + libName;
                        logger.apply(String.format("Looking for %s in APK %s...", soEntryName, apkPath));
                        ZipEntry entry = zipFile.getEntry(soEntryName);
                        if (entry != null) {
                            // The open ZipFile passes to the holder here, which is why this path
                            // skips the close below.
                            return new KeyValue<>(zipFile, entry);
                        }
                    }
                }
                // Closed only when no ABI matched; a close failure is ignored and the next APK is
                // tried.
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Returns a dot-prefixed, sanitized extension, for example ".png" for a content URI typed
     * image/png, or null on any exception or an empty result.
     */
    public static String getFileExtension(Context context, Uri uri) {
        String fileExtension;
        try {
            // A null scheme throws NullPointerException here, which the catch turns into null.
            if (uri.getScheme().equals("content")) {
                fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            } else {
                fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
            }
        } catch (Exception e) {
            return null;
        }
        if (fileExtension == null || fileExtension.isEmpty()) {
            return null;
        }
        return "." + sanitizeFileName(fileExtension);
    }

    /**
     * Base APK first, then split APKs in their listed order; with no splits the array has one
     * element.
     */
    public static String[] getApkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        if (splitSourceDirs == null || splitSourceDirs.length == 0) {
            return new String[]{applicationInfo.sourceDir};
        }
        String[] apkPaths = new String[splitSourceDirs.length + 1];
        apkPaths[0] = applicationInfo.sourceDir;
        System.arraycopy(splitSourceDirs, 0, apkPaths, 1, splitSourceDirs.length);
        return apkPaths;
    }

    /**
     * Starts from 1 and consumes bits in 32-bit steps. Each step takes the low 32 bits of
     * multiplier*value as unsigned, multiplies by modulus, adds value and keeps the top 32 bits. A
     * final step of fewer than 32 bits masks to that many bits and shifts by them. With bits 0,
     * the result is 1.
     */
    public static int reduceMod(int modulus, int multiplier, int bits) {
        int value = 1;
        while (bits >= 32) {
            // >>> binds looser than +, so the whole sum is shifted; value is sign-extended when
            // added to the long.
            value = (int) ((0xffffffffL & multiplier * value) * modulus + value >>> 32);
            bits -= 32;
        }
        // A shift count of -bits uses only its low five bits, i.e. 32 - bits, so for bits 8 the
        // mask is 0xFF and the sum is shifted right by 8.
        return bits > 0 ? (int) ((0xffffffffL & (multiplier * value & -1 >>> -bits)) * modulus + value >>> bits) : value;
    }

    private final void seedRandom(SecureRandom random) {
    }

    private final void reseedRandom(SecureRandom random) {
    }

    /**
     * Collects the distinct ABI directory names under lib/ that contain libName across all APKs,
     * skipping any APK that fails to open; result order follows the HashSet, not the APKs.
     */
    public static String[] findLibraryAbis(Context context, String libName) {
        // The class excludes the separator, so the group is one path segment: lib/x86/libfoo.so
        // yields x86, while lib/a/b/libfoo.so does not match.
        Pattern pattern = Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libName);
        HashSet<String> abis = new HashSet<>();
        for (String apkPath : getApkPaths(context)) {
            Enumeration<? extends ZipEntry> entries;
            ZipFile apk;
            try {
                apk = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
                entries = apk.entries();
            } catch (IOException ignored) {
                continue;
            }
            while (entries.hasMoreElements()) {
                Matcher matcher = pattern.matcher(entries.nextElement().getName());
                if (matcher.matches()) {
                    abis.add(matcher.group(1));
                }
            }
            closeQuietly(apk);
        }
        return abis.toArray(new String[0]);
    }

    /**
     * Resolves fileName canonically, following .. and links, and throws IllegalArgumentException
     * unless that path begins with targetDir. targetDir is compared as given, so copyUriToTempFile
     * passes a canonical path to keep both sides in the same form.
     */
    public static File validateFileInDir(String fileName, String targetDir) throws IOException {
        File file = new File(fileName);
        if (!file.getCanonicalPath().startsWith(targetDir)) {
            throw new IllegalArgumentException("Trying to open path outside of the expected directory. File: " + file.getCanonicalPath() + " was expected to be within directory: " + targetDir + ".");
        }
        return file;
    }

    /**
     * Keeps only the text after the last '/', and split drops trailing empty parts, so "dir/name/"
     * gives "name"; null gives null.
     */
    public static String sanitizeFileName(String fileName) {
        int i;
        if (fileName == null) {
            return null;
        }
        String[] unsafeParts = new String[]{"..", "/"};
        String[] split = fileName.split("/");
        String baseName = split[split.length - 1];
        for (i = 0; i < 2; i++) {
            // Each ".." becomes "_", so "..x..y" becomes "_x_y".
            baseName = baseName.replace(unsafeParts[i], "_");
        }
        return baseName;
    }

    /**
     * Copies the URI's content into a fresh UUID-named directory in the cache dir and returns the
     * new file's path. Any IOException, SecurityException or IllegalArgumentException, including a
     * failed directory check, gives null.
     */
    public static String copyUriToTempFile(Context context, Uri uri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            String fileName;
            String uuid = UUID.randomUUID().toString();
            File file = new File(context.getCacheDir(), uuid);
            // If the directory cannot be made, the FileOutputStream below throws
            // FileNotFoundException and the method returns null.
            file.mkdir();
            file.deleteOnExit();

            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // A null cursor, no row or no column leaves fileName null, which triggers the
                // fallback name below.
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 1) {
                    fileName = sanitizeFileName(cursor.getString(0));
                } else {
                    fileName = null;
                }
            }

            String fileExtension = getFileExtension(context, uri);
            if (fileName == null) {
                Log.w("FileUtils", "Cannot get file name for " + uri);
                // The fallback is image_picker plus the MIME extension, or image_picker.jpg when
                // none is known.
                fileName = "image_picker" + (fileExtension == null ? ".jpg" : fileExtension);
            } else if (fileExtension != null) {
                // 46 is '.', so the name's own extension is cut at its last dot and replaced:
                // "scan.jpeg" with ".jpg" becomes "scan.jpg". A name without a dot is kept whole.
                fileName = fileName.substring(0, fileName.lastIndexOf('.') >= 0 ? fileName.lastIndexOf('.') : fileName.length()) + fileExtension;
            }

            // Rejects a name that resolves outside the new directory; the IllegalArgumentException
            // is caught below and yields null.
            File targetFile = validateFileInDir(new File(file, fileName).getPath(), file.getCanonicalPath());
            try (FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                fileOutputStream.flush();
                return targetFile.getPath();
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the shared RegistryKeySerializer for KeySerializer. It returns a new mode-0
     * AndroidHelper only while Tink is not restricted to FIPS. Any other request gives null.
     */
    public Object instanceFor(Class cls) {
        if (cls.equals(KeySerializer.class)) {
            return cls.cast(RegistryKeySerializer.INSTANCE);
        }
        if (cls.equals(AndroidHelper.class) && !TinkFipsUtil.useOnlyFips()) {
            return cls.cast(new AndroidHelper((byte) 0, 0));
        }
        return null;
    }

    @Override
    public Mac getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        // A null provider uses the default provider lookup of Mac.getInstance.
        if (provider == null) {
            return Mac.getInstance(algorithm);
        }
        return Mac.getInstance(algorithm, provider);
    }

    /**
     * Mode 7 returns the PKCS#7 pad length or throws; other modes return the count of trailing
     * zero bytes. The input must not be empty, since the last byte is read first.
     */
    @Override
    public int padCount(byte[] inputBytes) throws InvalidCipherTextException {
        switch (this.mode) {
            case 7: {
                // PKCS#7 padding, checked without data-dependent branches
                byte lastByte = inputBytes[inputBytes.length - 1];
                int paddingCount = lastByte & 255;
                // The sign bit, giving -1, is set when the count exceeds the length or is 0, so
                // both cases fail through the final check.
                int baseCheck = ((inputBytes.length - paddingCount) | (paddingCount - 1)) >> 31;
                for (int index = 0; index < inputBytes.length; index++) {
                    // The mask is all ones only for index >= length - count, so just the pad bytes
                    // are compared with the last byte, yet every byte is visited. For example,
                    // length 16 with last byte 3 checks indices 13 to 15.
                    baseCheck |= (inputBytes[index] ^ lastByte) & (~((index - (inputBytes.length - paddingCount)) >> 31));
                }

                if (baseCheck == 0) {
                    return paddingCount;
                }
                throw new InvalidCipherTextException("pad block corrupted");
            }
            default: {
                // Counts the trailing zero bytes
                int count = 0;
                int stillZero = -1;
                for (int index = inputBytes.length - 1; index >= 0; index--) {
                    // ((b & 255) - 1) >> 31 is -1 only for a zero byte. ANDing it in keeps
                    // stillZero at 0 once a non-zero byte is met from the end, so {5, 0, 0} gives
                    // 2 and an all-zero array gives its length.
                    stillZero &= ((inputBytes[index] & 255) - 1) >> 31;
                    count -= stillZero;
                }
                return count;
            }
        }
    }

    public void logProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so data must then be a
     * Throwable or null; code 9 and unknown codes log an empty message.
     */
    public void logInstallResult(int code, Object data) {
        String diagnosticCode;
        switch (code) {
            case 1: diagnosticCode = "RESULT_INSTALL_SUCCESS"; break;
            case 2: diagnosticCode = "RESULT_ALREADY_INSTALLED"; break;
            case 3: diagnosticCode = "RESULT_UNSUPPORTED_ART_VERSION"; break;
            case 4: diagnosticCode = "RESULT_NOT_WRITABLE"; break;
            case 5: diagnosticCode = "RESULT_DESIRED_FORMAT_UNSUPPORTED"; break;
            case 6: diagnosticCode = "RESULT_BASELINE_PROFILE_NOT_FOUND"; break;
            case 7: diagnosticCode = "RESULT_IO_EXCEPTION"; break;
            case 8: diagnosticCode = "RESULT_PARSE_EXCEPTION"; break;
            case 10: diagnosticCode = "RESULT_INSTALL_SKIP_FILE_SUCCESS"; break;
            case 11: diagnosticCode = "RESULT_DELETE_SKIP_FILE_SUCCESS"; break;
            default: diagnosticCode = "";
        }
        
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", diagnosticCode, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", diagnosticCode);
        }
    }

    /**
     * Mode 15 answers "pdfPageCount" with an Integer and "renderPdfPage" with PNG bytes, reading
     * the "path" argument; mode 23 returns without answering; every other mode answers null.
     */
    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) {
        switch (this.mode) {
            case 15:
                Checks.checkNotNullParameter("call", call);
                String method = call.method;
                if (Checks.areEqual(method, "pdfPageCount") || Checks.areEqual(method, "renderPdfPage")) {
                    try {
                        String path = (String) call.argument("path");
                        // A null path becomes an
                        // empty one, whose open failure is reported as PDF_RENDER_FAILED.
                        ParcelFileDescriptor open = ParcelFileDescriptor.open(new File(path == null ? "" : path), ParcelFileDescriptor.MODE_READ_ONLY);
                        Object answer;
                        try {
                            PdfRenderer pdfRenderer = new PdfRenderer(open);
                            try {
                                if (Checks.areEqual(method, "pdfPageCount")) {
                                    answer = pdfRenderer.getPageCount();
                                } else {
                                    Integer num = (Integer) call.argument("pageIndex");
                                    // A missing pageIndex becomes -1, so it fails the range check
                                    // below.
                                    int intValue = num != null ? num.intValue() : -1;
                                    if (intValue < 0 || intValue >= pdfRenderer.getPageCount()) {
                                        throw new IllegalArgumentException("Failed requirement.");
                                    }
                                    PdfRenderer.Page openPage = pdfRenderer.openPage(intValue);
                                    try {
                                        // Renders at twice the page width, capped at 1600 px, and
                                        // scales the height to keep the aspect ratio. For example,
                                        // a 612x792 page gives width 1224 and height 792*1224/612
                                        // = 1584.
                                        long doubledWidth = ((long) openPage.getWidth()) * 2;
                                        int bitmapWidth = (int) (doubledWidth > 1600 ? 1600 : doubledWidth);
                                        // A zero page width throws ArithmeticException here,
                                        // before the width check, and ends as PDF_RENDER_FAILED.
                                        long bitmapHeight = ((long) openPage.getHeight()) * ((long) bitmapWidth) / ((long) openPage.getWidth());
                                        bitmapHeight = bitmapHeight < 1 ? 1 : bitmapHeight;
                                        // Caps the bitmap at 4,000,000 pixels, about 16 MB in
                                        // ARGB_8888; at width 1600 that allows up to 2500 rows.
                                        if (bitmapWidth <= 0 || ((long) bitmapWidth) * bitmapHeight > 4000000) {
                                            throw new IllegalArgumentException("Failed requirement.");
                                        }
                                        Bitmap createBitmap = Bitmap.createBitmap(bitmapWidth, (int) bitmapHeight, Bitmap.Config.ARGB_8888);
                                        Checks.checkNotNullExpression("createBitmap(...)", createBitmap);
                                        try {
                                            // Opaque white, so transparent parts of the page
                                            // render white.
                                            createBitmap.eraseColor(Color.WHITE);
                                            // A null clip and
                                            // transform fit the page to the whole bitmap.
                                            openPage.render(createBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                            try {
                                                // PNG ignores the quality value; a false return is
                                                // turned into an exception, so no partial bytes are
                                                // sent.
                                                if (!createBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)) {
                                                    throw new IllegalStateException("Check failed.");
                                                }
                                                answer = byteArrayOutputStream.toByteArray();
                                            } catch (Throwable th) {
                                                ResourceCloser.closeSuppressed(byteArrayOutputStream, th);
                                                throw th;
                                            }
                                            byteArrayOutputStream.close();
                                        } catch (Throwable th) {
                                            // The bitmap is recycled on both the failure and
                                            // success paths.
                                            createBitmap.recycle();
                                            throw th;
                                        }
                                        createBitmap.recycle();
                                    } catch (Throwable th) {
                                        ResourceCloser.closeSuppressed(openPage, th);
                                        throw th;
                                    }
                                    ResourceCloser.closeSuppressed(openPage, null);
                                }
                            } catch (Throwable th) {
                                ResourceCloser.closeSuppressed(pdfRenderer, th);
                                throw th;
                            }
                            ResourceCloser.closeSuppressed(pdfRenderer, null);
                        } catch (Throwable th2) {
                            ResourceCloser.closeSuppressed(open, th2);
                            throw th2;
                        }
                        ResourceCloser.closeSuppressed(open, null);
                        // The result is sent only after the nested blocks finish.
                        result.success(answer);
                        return;
                    } catch (Exception e) {
                        // Every exception, whether from arguments, IO or the checks above, becomes
                        // this one error code with a fixed message.
                        result.error("PDF_RENDER_FAILED", "暂时无法显示发票版式", null);
                        return;
                    }
                }
                // Reached in mode 15 for any other method name; no argument is read.
                result.notImplemented();
                return;
            case 23:
                // Mode 23 neither answers nor reports an error.
                return;
            default:
                result.success(null);
                return;
        }
    }

    @Override
    public void init(SecureRandom random) {
        // Nothing to initialise.
    }

    @Override
    public String getPaddingName() {
        return this.mode == 7 ? "PKCS7" : "ZeroByte";
    }

    /**
     * Fills buf from offset to its end and returns the pad length. In mode 7, offset 13 in a
     * 16-byte block writes three 3s and returns 3; the length must be at most 127 to fit the byte.
     */
    @Override
    public int addPadding(byte[] buf, int offset) {
        switch (this.mode) {
            case 7: {
                byte padValue = (byte) (buf.length - offset);
                while (offset < buf.length) {
                    buf[offset] = padValue;
                    offset++;
                }
                return padValue;
            }
            default: {
                // Zero padding returns the number of bytes filled, or 0 when offset already equals
                // the length.
                int padCount = buf.length - offset;
                while (offset < buf.length) {
                    buf[offset] = 0;
                    offset++;
                }
                return padCount;
            }
        }
    }

    /**
     * Always sets mode 6. It fills a local map with reduceMod results for certain bit counts
     * derived from modulus - 2.
     */
    public AndroidHelper(int modulus) {
        this.mode = 6;
        HashMap intervalMap = new HashMap();
        int exponentWindows = modulus - 2;
        int smallest = Integer.SIZE - Integer.numberOfLeadingZeros(exponentWindows);
        int clz = Integer.numberOfLeadingZeros(-modulus);
        for (int bit = 1; bit < smallest; bit++) {
            int bitMask = 1 << (bit - 1);
            // Only counts of at least 64 are stored, and containsKey limits each key to one
            // reduceMod call.
            if (bitMask >= 64 && !intervalMap.containsKey(bitMask)) {
                intervalMap.put(bitMask, reduceMod(modulus, clz, bitMask));
            }

            int shiftedBit = 1 << bit;
            // When this bit of modulus - 2 is set, the bits below it form a second key. For
            // example, 99 (1100011) at bit 5 gives 99 & 31 = 3, which is under 64 and skipped.
            if ((exponentWindows & shiftedBit) != 0) {
                int maskedBit = exponentWindows & (shiftedBit - 1);
                if (maskedBit >= 64 && !intervalMap.containsKey(maskedBit)) {
                    intervalMap.put(maskedBit, reduceMod(modulus, clz, maskedBit));
                }
            }
        }
    }

    /**
     * Only selects mode 23, so onMethodCall ignores every call on this instance.
     */
    public AndroidHelper(Object b) {
        this.mode = 23;
    }
}
