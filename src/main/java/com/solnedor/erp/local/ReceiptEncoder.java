/*
 * Turns a list of receipt rows into a RasterJob of printer bytes, checking every row and rejecting
 * bad input with PrintException code INVALID_RECEIPT. In raster mode each row becomes one or more
 * bitmaps: a prebuilt layout PNG, an embedded image PNG, or text drawn line by line in a monospace
 * font. All of these go through the driver into a RasterBuffer, and the size is checked before
 * each fixed command. Otherwise rows become ESC/POS text commands with GBK-encoded text. Both
 * paths end with a four-line feed and the driver's cut command.
 */
package com.solnedor.erp.local;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.List;
import java.util.Map;

import collections.Lists;
import functions.Job;
import raster.RasterBuffer;
import runtime.Checks;
import text.StringsKt;

public final class ReceiptEncoder implements Job {
    public final boolean rasterMode;
    public final BluetoothReceiptPrinter driver;
    public final List rows;
    public final int paperWidthMm;
    public final String cutMode;
    public final byte[] logo;
    public final PrintMode printMode;
    public final LabelSize labelSize;

    public ReceiptEncoder(boolean rasterMode, BluetoothReceiptPrinter driver, List rows, int paperWidthMm, String cutMode, byte[] logo, PrintMode printMode, LabelSize labelSize) {
        this.rasterMode = rasterMode;
        this.driver = driver;
        this.rows = rows;
        this.paperWidthMm = paperWidthMm;
        this.cutMode = cutMode;
        this.logo = logo;
        this.printMode = printMode;
        this.labelSize = labelSize;
    }

    /**
     * Checked exceptions such as PrintException leave through rethrow at the bottom, so callers
     * see them with their code intact even though this method declares none.
     */
    @Override
    public Object execute() {
        try {
            if (this.rasterMode) {
                // 80 mm paper maps to a 576-dot line and every other width falls back to 384 dots;
                // layout PNGs must match this width exactly.
                int widthPx = paperWidthMm == 80 ? 576 : 384;
                RasterBuffer rasterBuffer = new RasterBuffer(printMode, labelSize);
                // The raster buffer is capped at 512 KiB.
                ByteArrayOutputStream output = rasterBuffer.output;
                // Every fixed command is checked against the limit before it is written, so an
                // oversized receipt fails with IllegalArgumentException instead of producing a
                // truncated job.
                if (output.size() + 5 > RasterBuffer.SIZE_LIMIT) {
                    throw new IllegalArgumentException("Raster receipt exceeds size limit");
                }
                // ESC @ initialises the printer and ESC 3 0 sets zero line spacing, so raster
                // blocks follow each other without gaps.
                output.write(new byte[]{27, 64, 27, 51, 0});
                // The optional logo is printed ahead of all rows.
                if (logo != null) {
                    driver.printLogo(rasterBuffer, logo, widthPx, false);
                }
                boolean hasContent = false;
                for (Object row : rows) {
                    // Cancellation is polled once per row, so a long text row draws all of its
                    // wrapped lines before an interrupt or a closed driver is noticed.
                    if (Thread.currentThread().isInterrupted() || driver.closed) {
                        throw new PrintException("PRINT_CANCELLED", "");
                    }
                    Map map = row instanceof Map ? (Map) row : null;
                    if (map == null) {
                        throw new PrintException("INVALID_RECEIPT", "小票行格式错误");
                    }
                    // The row kind is chosen by key presence in the order layoutPng, imagePng,
                    // then text, so a present key with a null or wrong-typed value is rejected
                    // rather than falling through to the next kind.
                    if (map.containsKey("layoutPng")) {
                        Object layoutValue = map.get("layoutPng");
                        byte[] layoutPng = layoutValue instanceof byte[] ? (byte[]) layoutValue : null;
                        if (layoutPng == null) {
                            throw new PrintException("INVALID_RECEIPT", "小票排版格式错误");
                        }
                        // Layout data must be 1 to 262144 bytes (256 KiB).
                        if (layoutPng.length == 0 || layoutPng.length > 262144) {
                            throw new PrintException("INVALID_RECEIPT", "小票排版数据无效");
                        }
                        // A bounds-only decode reads the dimensions without allocating pixels, so
                        // a wrong width or a height outside 1 to 4096 is refused before the full
                        // decode.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(layoutPng, 0, layoutPng.length, options);
                        if (options.outWidth != widthPx || options.outHeight < 1 || options.outHeight >= 4097) {
                            throw new PrintException("INVALID_RECEIPT", "小票排版尺寸无效");
                        }
                        Bitmap layoutBitmap = BitmapFactory.decodeByteArray(layoutPng, 0, layoutPng.length);
                        if (layoutBitmap == null) {
                            throw new PrintException("INVALID_RECEIPT", "小票排版无法解码");
                        }
                        // Recycling in finally frees the bitmap even when printBitmap throws, for
                        // example on the size limit.
                        try {
                            driver.printBitmap(rasterBuffer, layoutBitmap);
                        } finally {
                            layoutBitmap.recycle();
                        }
                        // A layout row counts as content only when its optional text is non-blank;
                        // the PNG alone does not count.
                        if (!hasContent) {
                            Object layoutTextValue = map.get("text");
                            String layoutText = layoutTextValue instanceof String ? (String) layoutTextValue : null;
                            if (!StringsKt.isBlank(layoutText != null ? layoutText : "")) {
                                hasContent = true;
                            }
                        }
                    } else {
                        if (map.containsKey("imagePng")) {
                            Object imageValue = map.get("imagePng");
                            byte[] imagePng = imageValue instanceof byte[] ? (byte[]) imageValue : null;
                            if (imagePng == null) {
                                throw new PrintException("INVALID_RECEIPT", "");
                            }
                            // Image rows may be up to 65536 bytes, and they never set hasContent,
                            // so a receipt made only of images is rejected at the end.
                            if (imagePng.length == 0 || imagePng.length > 65536) {
                                throw new PrintException("INVALID_RECEIPT", "发票二维码数据无效");
                            }
                            driver.printLogo(rasterBuffer, imagePng, widthPx, true);
                        } else {
                            Object textValue = map.get("text");
                            String rowText = textValue instanceof String ? (String) textValue : null;
                            if (rowText == null) {
                                throw new PrintException("INVALID_RECEIPT", "小票缺少文本");
                            }
                            // Text longer than 1024 chars, or containing any char below space or
                            // DEL (tab and newline included), is refused; the scan stops at the
                            // first bad char.
                            boolean invalidText = rowText.length() > 1024;
                            for (int k = 0; !invalidText && k < rowText.length(); k++) {
                                char ch = rowText.charAt(k);
                                if (ch < ' ' || ch == '\u007f') {
                                    invalidText = true;
                                }
                            }
                            if (invalidText) {
                                throw new PrintException("INVALID_RECEIPT", "小票文本过长或包含控制字符");
                            }
                            Object align = map.get("align");
                            if (align == null) {
                                align = "left";
                            }
                            // Align must be exactly "left", "center" or "right"; a non-string
                            // value fails the contains check.
                            if (!Lists.asList(new String[]{"left", "center", "right"}).contains(align)) {
                                throw new PrintException("INVALID_RECEIPT", "对齐方式无效");
                            }
                            Object bold = map.get("bold");
                            if (bold == null) {
                                bold = false;
                            }
                            Object fontSize = map.get("fontSize");
                            if (fontSize == null) {
                                fontSize = 24;
                            }
                            // Absent keys default to false and 24, but bold must be a Boolean and
                            // fontSize an Integer from 16 to 48, so a Long or Double size is
                            // refused.
                            if (!(bold instanceof Boolean) || !(fontSize instanceof Integer) || ((Number) fontSize).intValue() < 16 || ((Number) fontSize).intValue() >= 49) {
                                throw new PrintException("INVALID_RECEIPT", "小票字体设置无效");
                            }
                            Number number = (Number) fontSize;
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint.setColor(Color.BLACK);
                            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, ((Boolean) bold).booleanValue() ? Typeface.BOLD : Typeface.NORMAL));
                            // Sizes below 28 are capped at 20 px: 16 stays 16, while 24 and 27
                            // both become 20; from 28 up the size is used as given, so 32 stays
                            // 32.
                            paint.setTextSize(number.intValue() < 28 ? Math.min(20.0f, number.intValue()) : number.intValue());
                            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                            // Line height is the font's ascent-to-descent span plus 6 px, and the
                            // baseline drawn at 3 - ascent leaves 3 px above and below the glyphs.
                            int lineHeight = ((int) Math.ceil(fontMetrics.descent - fontMetrics.ascent)) + 6;
                            String remaining = rowText;
                            // A blank text row is still printed, but it does not count as content.
                            if (hasContent || !StringsKt.isBlank(remaining)) {
                                hasContent = true;
                            }
                            // Wrap the text into lines that fit the paper width, one bitmap per line.
                            do {
                                // breakText measures forward and returns how many chars fit within
                                // widthPx.
                                int fitting = paint.breakText(remaining, true, widthPx, null);
                                // If the cut lands just after a high surrogate, back off one char
                                // so the surrogate pair is not split across two bitmaps.
                                if (fitting >= 1 && fitting < remaining.length() && Character.isHighSurrogate(remaining.charAt(fitting - 1))) {
                                    fitting--;
                                }
                                // If not even one char fits, take one whole code point so each
                                // pass consumes input and the loop ends; empty text keeps fitting
                                // at 0, prints one blank line bitmap and exits.
                                if (fitting == 0 && remaining.length() > 0) {
                                    fitting = Character.charCount(remaining.codePointAt(0));
                                }
                                String line = remaining.substring(0, fitting);
                                Checks.checkNotNullExpression("substring(...)", line);
                                remaining = remaining.substring(fitting);
                                Checks.checkNotNullExpression("substring(...)", remaining);
                                Bitmap lineBitmap = Bitmap.createBitmap(widthPx, lineHeight, Bitmap.Config.ARGB_8888);
                                Checks.checkNotNullExpression("createBitmap(...)", lineBitmap);
                                try {
                                    Canvas canvas = new Canvas(lineBitmap);
                                    canvas.drawColor(Color.WHITE);
                                    float lineWidth = paint.measureText(line);
                                    float x = 0.0f;
                                    // With widthPx 576 and a 200 px line, center gives x = 188 and
                                    // right gives 376; a line wider than the paper is clamped to x
                                    // = 0.
                                    if (align.equals("center")) {
                                        x = (widthPx - lineWidth) / 2.0f;
                                    } else if (align.equals("right")) {
                                        x = widthPx - lineWidth;
                                    }
                                    if (x < 0.0f) {
                                        x = 0.0f;
                                    }
                                    canvas.drawText(line, x, 3.0f - fontMetrics.ascent, paint);
                                    driver.printBitmap(rasterBuffer, lineBitmap);
                                } finally {
                                    lineBitmap.recycle();
                                }
                            } while (remaining.length() > 0);
                        }
                    }
                }
                // Checked only after every row, so a receipt of blank text and images alone still
                // fails here.
                if (!hasContent) {
                    throw new PrintException("INVALID_RECEIPT", "小票内容不能为空");
                }
                // Reserves the three bytes of the feed command below.
                if (output.size() + 3 > RasterBuffer.SIZE_LIMIT) {
                    throw new IllegalArgumentException("Raster receipt exceeds size limit");
                }
                // ESC d 4 feeds four lines so the last row clears the cutter.
                output.write(new byte[]{27, 100, 4});
                byte[] cutCommand = BluetoothReceiptPrinter.buildCutCommand(cutMode);
                // The cut command's length depends on cutMode, so the check uses its actual
                // length.
                if (output.size() + cutCommand.length > RasterBuffer.SIZE_LIMIT) {
                    throw new IllegalArgumentException("Raster receipt exceeds size limit");
                }
                output.write(cutCommand);
                byte[] rasterBytes = output.toByteArray();
                Checks.checkNotNullExpression("toByteArray(...)", rasterBytes);
                // The job carries the buffer's blockEnds together with its print mode and label
                // size.
                return new RasterJob(rasterBytes, Lists.toList(rasterBuffer.blockEnds), rasterBuffer.printMode, rasterBuffer.labelSize);
            }
            // The text path accepts 1 to 120 rows.
            if (rows.isEmpty() || rows.size() > 120) {
                throw new PrintException("INVALID_RECEIPT", "测试小票内容为空或行数超过限制");
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // ESC @ initialises the printer.
            byteArrayOutputStream.write(new byte[]{27, 64});
            boolean hasText = false;
            for (Object row : rows) {
                Map rowMap = row instanceof Map ? (Map) row : null;
                if (rowMap == null) {
                    throw new PrintException("INVALID_RECEIPT", "测试小票行格式错误");
                }
                Object textValue = rowMap.get("text");
                String lineText = textValue instanceof String ? (String) textValue : null;
                if (lineText == null) {
                    throw new PrintException("INVALID_RECEIPT", "测试小票缺少文本内容");
                }
                // Lines are limited to 128 chars here, with the same control-char rule as raster
                // text.
                boolean invalidLine = lineText.length() > 128;
                for (int k = 0; !invalidLine && k < lineText.length(); k++) {
                    char ch = lineText.charAt(k);
                    if (ch < ' ' || ch == '\u007f') {
                        invalidLine = true;
                    }
                }
                if (invalidLine) {
                    throw new PrintException("INVALID_RECEIPT", "小票单行过长或包含不支持的控制字符");
                }
                if (!hasText && !StringsKt.isBlank(lineText)) {
                    hasText = true;
                }
                Object align = rowMap.get("align");
                if (align == null) {
                    align = "left";
                }
                // These values are the ESC a justification parameter: 0 for left, 1 for center, 2
                // for right.
                int alignCode;
                if (align.equals("left")) {
                    alignCode = 0;
                } else if (align.equals("center")) {
                    alignCode = 1;
                } else if (align.equals("right")) {
                    alignCode = 2;
                } else {
                    throw new PrintException("INVALID_RECEIPT", "小票对齐方式无效");
                }
                Object bold = rowMap.get("bold");
                if (bold == null) {
                    bold = false;
                }
                if (!(bold instanceof Boolean)) {
                    throw new PrintException("INVALID_RECEIPT", "小票加粗设置无效");
                }
                Object fontSize = rowMap.get("fontSize");
                if (fontSize == null) {
                    fontSize = 24;
                }
                if (!(fontSize instanceof Integer) || ((Number) fontSize).intValue() < 16 || ((Number) fontSize).intValue() >= 49) {
                    throw new PrintException("INVALID_RECEIPT", "小票字号应在 16 到 48 之间");
                }
                boolean large = ((Number) fontSize).intValue() >= 28;
                // Each row rewrites justification and ESC E emphasis, so no setting carries over
                // from the previous row.
                byteArrayOutputStream.write(new byte[]{27, 97, (byte) alignCode, 27, 69, ((Boolean) bold).booleanValue() ? (byte) 1 : (byte) 0});
                // GS ! 17 and FS ! 12 select double width and height for single-byte and
                // double-byte chars, and 0 restores normal size, so the range 16 to 48 collapses
                // to two sizes: 24 prints normal and 30 prints double.
                byteArrayOutputStream.write(new byte[]{29, 33, large ? (byte) 17 : (byte) 0});
                byteArrayOutputStream.write(new byte[]{28, 33, large ? (byte) 12 : (byte) 0});
                try {
                    // REPORT makes an unmappable char raise CharacterCodingException instead of
                    // being replaced, so it becomes INVALID_RECEIPT rather than wrong output.
                    CharsetEncoder encoder = BluetoothReceiptPrinter.GBK_CHARSET.newEncoder();
                    ByteBuffer gbk = encoder.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(lineText));
                    byte[] encoded = new byte[gbk.remaining()];
                    gbk.get(encoded);
                    byteArrayOutputStream.write(encoded);
                } catch (CharacterCodingException codingException) {
                    throw new PrintException("INVALID_RECEIPT", "小票包含 GBK 不支持的字符，请使用普通中文、数字和英文");
                }
                // LF prints the buffered line and advances the paper.
                byteArrayOutputStream.write(10);
                // The total is checked after each row, including its LF, so the job stops at the
                // first row that goes over.
                if (byteArrayOutputStream.size() > 16365) {
                    throw new PrintException("INVALID_RECEIPT", "测试小票数据超过大小限制");
                }
            }
            if (!hasText) {
                throw new PrintException("INVALID_RECEIPT", "测试小票内容不能为空");
            }
            // ESC d 4 feeds four lines before the cut.
            byteArrayOutputStream.write(new byte[]{27, 100, 4});
            byteArrayOutputStream.write(BluetoothReceiptPrinter.buildCutCommand(cutMode));
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            Checks.checkNotNullExpression("toByteArray(...)", byteArray);
            // The text path has no raster blocks and no label size.
            return new RasterJob(byteArray, Lists.EMPTY, printMode, null);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
