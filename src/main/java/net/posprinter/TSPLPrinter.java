package net.posprinter;


import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import tasks.UdpConfigTask;
import net.posprinter.port.AbstractPrinterPort;
import net.posprinter.util.BitmapConverter;
import net.posprinter.util.BitmapUtils;
import net.posprinter.util.ByteUtils;
import net.posprinter.util.PosLog;
import net.posprinter.model.AlgorithmType;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;

/**
 * TSPL printer class. It provide the methods of TSPL commands
 */
public class TSPLPrinter extends PrinterBase {
    private ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
    private final StringBuilder pendingText = new StringBuilder();

    public TSPLPrinter(IDeviceConnection connection) {
        super(connection);
    }

    public static void deliverStatus(IStatusCallback callback, int value) {
        deliverValue(callback, value);
    }

    public static void notifySensorType(IStatusCallback callback, byte[] bytes) {
        parseSensorType(bytes, callback);
    }

    public static void deliverCode(IStatusCallback callback, int value) {
        deliverResult(callback, value);
    }

    public static void notifyMileage(IStatusCallback callback, byte[] bytes){
        parseMileage(bytes, callback);
    }

    public static void queryStatus(int delayMillis, TSPLPrinter printer, IStatusCallback callback) {
        printer.queryStatusWithTimeout(delayMillis, callback);
    }

    public static void deliverBytes(IStrCallback callback, byte[] value) {
        deliverData(callback, value);
    }

    public static void requestSensorType(TSPLPrinter printer, IStatusCallback callback) {
        printer.querySensorType(callback);
    }

    public static void deliverText(IStrCallback callback, String value) {
        deliverString(callback, value);
    }

    public static void requestFirmwareVersion(TSPLPrinter printer, IStrCallback callback) {
        printer.queryFirmwareVersion(callback);
    }

    public static void requestMileage(TSPLPrinter printer, IStatusCallback callback) {
        printer.queryMileage(callback);
    }

    public static void notifyStatus(IStatusCallback callback, byte[] bytes) {
        parseStatusByte(bytes, callback);
    }

    /**
     * Write an integer parameter followed by a comma
     * @param data parameter value
     */
    public void writeParam(int data) {
        writeBytes(outputBuffer, encodeText(data + ","));
    }

    /**
     * Write a string parameter followed by a comma
     * @param data parameter value
     */
    public void writeStringParam(String data) {
        writeBytes(outputBuffer, encodeText(data + ","));
    }

    /**
     * Do not use BACKFEED on a black-mark label or on perforation when "Back Feed" and "Head to Tear" is set to "NO".
     * @param dots Specify the paper feed length. 1 dot=0.125mm
     * @return return an instance of the printer
     */
    public TSPLPrinter backFeed(int dots) {
        writeCommand("BACKFEED");
        writeIntLine(dots);
        return this;
    }

    /**
     * This command draws a bar on the label format.
     * @param x start x position
     * @param y start y position
     * @param width bar width
     * @param height bar height
     * @return return an instance of the printer
     */
    public TSPLPrinter bar(int x, int y, int width, int height) {
        writeCommand("BAR");
        writeParam(x);
        writeParam(y);
        writeParam(width);
        writeIntLine(height);
        return this;
    }

    /**
     * This command prints a one-dimensional bar-code.
     * @param startX start x position
     * @param startY start y position
     * @param type type of barcode
     * @param height height of barcode
     * @param content content of barcode
     * @return return an instance of the printer
     */
    public TSPLPrinter barcode(int startX, int startY, String type, int height, String content) {
        return barcode(startX, startY, type, height, 1, 0, content);
    }

    /**
     * This function will place the source image on the surface of selected background in storage. Run BITMAP near the bottom of label format.
     *
     * @param x X-position in dots (1mm=8dots)
     * @param y Y-position in dots (1mm=8dots)
     * @param mode bit-image mode
     * @param nWidth max bit-image width in dots
     * @param bm Bitmap image
     * @return return an instance of the printer
     */
    public TSPLPrinter bitmap(int x, int y, int mode, int nWidth, Bitmap bm) {
        return bitmap(x, y, mode, nWidth, bm, AlgorithmType.Threshold);
    }

    /**
     * Decode a base64 image (an optional data-URI prefix is skipped) and print it compressed
     * @param x start x position
     * @param y start y position
     * @param mode bit-image mode
     * @param nWidth max bit-image width
     * @param base64 base64 string of the image
     * @param algorithmType convert grey png algorithm
     * @return return an instance of the printer
     */
    public TSPLPrinter bitmapBase64(int x, int y, int mode, int nWidth, String base64, AlgorithmType algorithmType) {
        String content = base64.contains(",") ? base64.split(",")[1] : base64;
        try {
            byte[] img = Base64.decode(content, Base64.DEFAULT);
            bitmapCompression(x, y, mode, nWidth, BitmapFactory.decodeByteArray(img, 0, img.length), algorithmType);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("parse image fail:" + e.getMessage());
        }
    }

    /**
     * This method is to format and compress the bitmap
     * @param x start x position
     * @param y start y position
     * @param mode bit-image mode
     * @param nWidth max bit-image width
     * @param bitmap bit-image
     * @param algorithmType convert grey png algorithm
     * @return return an instance of the printer
     */
    public TSPLPrinter bitmapCompression(int x, int y, int mode, int nWidth, Bitmap bitmap, AlgorithmType algorithmType) {
        Bitmap bm = bitmap;
        if (bm.getWidth() >=nWidth){
            bm = BitmapUtils.scaleToWidth(bitmap,nWidth);
        }else{
            nWidth = bm.getWidth();
        }
        byte[] raw = BitmapConverter.convert(bm,algorithmType,true);
        byte[] data = BitmapUtils.compress(raw);
        int width = (nWidth+7)/8;
        int height = bm.getHeight();
        writeCommand("BITMAP");
        writeParam(x);
        writeParam(y);
        writeParam(width);
        writeParam(height);
        writeParam(mode);
        writeParam(data.length);
        writeBytes(data);
        writeLine("");
        if (bm != bitmap) {
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        }
        return this;
    }

    @Override
    public TSPLPrinter sendData(byte[] bytes) {
        super.sendData(bytes);
        PosLog.logCommand(bytes);
        return this;
    }

    /**
     * This command sets the spacing between two labels for gap/bline mode and the offset distance of the black mark for black-mark mode.
     * @param m GAP mode space between two labels
     * @param n The offset distance of the black mark for black-mark mode.
     * @return return an instance of the printer
     */
    public TSPLPrinter blineInch(double m, double n) {
        writeCommand("BLINE");
        writeStringParam(String.valueOf(m));
        writeLine(String.valueOf(n));
        return this;
    }

    @Override
    public TSPLPrinter sendData(List<byte[]> data) {
        super.sendData(data);
        PosLog.logCommands(data);
        return this;
    }

    /**
     * This command sets the spacing between two labels for gap/bline mode and the offset distance of the black mark for black-mark mode.
     * @param m GAP mode space between two labels
     * @param n The offset distance of the black mark for black-mark mode.
     * @return return an instance of the printer
     */
    public TSPLPrinter blineMm(double m, double n) {
        writeCommand("BLINE");
        writeStringParam(m + " mm");
        writeLine(n + " mm");
        return this;
    }

    /**
     * This command draws a rectangle on the label format.
     * @param startX start x position
     * @param startY start y position
     * @param endX horizontal size, added to startX
     * @param endY vertical size, added to startY
     * @param lineThickness line thickness
     * @return return an instance of the printer
     */
    public TSPLPrinter box(int startX, int startY, int endX, int endY, int lineThickness) {
        writeCommand("BOX");
        writeParam(startX);
        writeParam(startY);
        writeParam(startX + endX);
        writeParam(startY + endY);
        writeIntLine(lineThickness);
        return this;
    }

    /**
     * @return return an instance of the printer
     */
    public TSPLPrinter cls() {
        writeLine("CLS");
        return this;
    }

    /**
     * This command can select Code Page for the legible font (internal font) to be
     * used for the printer.
     * @param page select from the integers
     * @return return an instance of the printer
     */
    @Deprecated
    public TSPLPrinter codePage(int page) {

        return codePage(String.valueOf(page));
    }

    /**
     * @return return an instance of the printer
     */
    public TSPLPrinter cut() {
        writeLine("CUT");
        return this;
    }

    /**
     * This command has the same function as the control panel
     * of this printer. The density can be adjusted to any number from
     * 0 to 15 with this command.
     * @param nDensity density print
     * @return return an instance of the printer
     */
    public TSPLPrinter density(int nDensity) {
        writeCommand("DENSITY");
        writeIntLine(nDensity);
        return this;
    }

    /**
     * When a DIRECTION command is sent to the printer, the origin of the label will be set. The
     * command is valid until the printer is turned off or the DIRECTION command is
     * sent again
     * @param nDirection the direction of label0,180
     * @return return an instance of the printer
     */
    public TSPLPrinter direction(int nDirection) {
        return direction(nDirection, false);
    }

    @Override
    public void clearInput() {
        sendData(new byte[]{});
    }

    /**
     * Erase a rectangular on the label format.
     * @param startX start x position
     * @param startY start y position
     * @param endX end x position
     * @param endY end y position
     * @return return an instance of the printer
     */
    public TSPLPrinter erase(int startX, int startY, int endX, int endY) {
        writeCommand("ERASE");
        writeParam(startX);
        writeParam(startY);
        writeParam(endX);
        writeIntLine(endY);
        return this;
    }

    /**
     * This command feeds the label for m (0~100) inches.
     * @param m Inch
     * @return return an instance of the printer
     */
    public TSPLPrinter feed(int m) {
        writeCommand("FEED");
        writeIntLine(m);
        return this;
    }

    /**
     * This command feeds the page to a defined perforation or black mark.
     * @return return an instance of the printer
     */
    public TSPLPrinter formFeed() {
        writeLine("FORMFEED");
        return this;
    }

    /**
     * This function is used to set the GAP/BLINE mode space between two label.
     * Please set parameter of "Label Height" and "Label Gap" accurately. m> 0 && m <= "Label Height"-10 <= n <Label Height
     * @param m Inch. GAP mode only
     * @param n BLINE mode only
     * @return return an instance of the printer
     */
    public TSPLPrinter gapInch(double m, double n) {
        writeCommand("GAP");
        writeStringParam(String.valueOf(m));
        writeLine(String.valueOf(n));
        return this;
    }

    /**
     * This function is used to set the GAP/BLINE mode space between two label.
     * Please set parameter of "Label Height" and "Label Gap" accurately. m> 0 && m <= "Label Height"-10 <= n <Label Height
     * @param m MM.GAP mode only
     * @param n Offset distance of the black mark.BLINE mode only
     * @return return an instance of the printer
     */
    public TSPLPrinter gapMm(double m, double n) {
        writeCommand("GAP");
        writeStringParam(m + " mm");
        writeLine(n + " mm");
        return this;
    }

    /**
     * get firmware version
     */
    public void getFirmwareVersion(IStrCallback strCallback) {
        if (connection ==null){
            strCallback.receive("");
            return;
        }
        Runnable run = new UdpConfigTask(9,this,strCallback);
        POSConnect.backgroundThreadExecutor.execute(run);
    }

    /**
     * get mileage
     */
    public void getMileage(IStatusCallback intCallback){
        if (connection ==null){
            intCallback.receive(-1);
            return;
        }
        Runnable run = new TsplStatusTask(0,this,intCallback);
        POSConnect.backgroundThreadExecutor.execute(run);
    }

    /**
     * get paper type
     */
    public void getPaperType(IStatusCallback intCallback){
        if (connection ==null){
            intCallback.receive(-1);
            return;
        }
        Runnable run = new TsplStatusTask(1,this,intCallback);
        POSConnect.backgroundThreadExecutor.execute(run);
    }

    /**
     * get printer model
     */
    public void getPrinterModel(IStrCallback strCallback) {
        // ~!T asks the printer for its model name.
        byte[] data = new byte[]{126, 33, 84};
        sendData(data);
        connection.readData(new StrCallbackAdapter(2, strCallback));
    }

    /**
     * This command cause the printer to go to the home position mark.
     *
     */
    public TSPLPrinter home() {
        writeLine("HOME");
        return this;
    }

    /**
     * This command prevents the paper jam that is caused by unpeeled backing
     * material. When  "Label Height"+"n"(the label end) is detected above the back
     * of the Black Mark sensor with the forward feeding, the printer will stop. If the
     * label can not be detected, "PAPER JAM" will appear and the "Label Height"+"n"
     * data will not be sent out. In addition, the buffered data will be deleted, the printer
     * will try to cut the paper for the protection of the cutter \.
     * @param inch Inch. nInch must be in the range 0.2~1.55 inches
     * @return return an instance of the printer
     */
    public TSPLPrinter limitFeedInch(double inch) {
        writeCommand("LIMITFEED");
        writeLine(String.valueOf(inch));
        return this;
    }

    /**
     * This command prevents the paper jam that is caused by unpeeled backing
     * material. When  "Label Height"+"n"(the label end) is detected above the back
     * of the Black Mark sensor with the forward feeding, the printer will stop. If the
     * label can not be detected, "PAPER JAM" will appear and the "Label Height"+"n"
     * data will not be sent out. In addition, the buffered data will be deleted, the printer
     * will try to cut the paper for the protection of the cutter \.
     * @param mm MM. mm must be in the range 5~39mm
     * @return return an instance of the printer
     */
    public TSPLPrinter limitFeedMm(int mm) {
        writeCommand("LIMITFEED");
        writeLine(mm + " mm");
        return this;
    }

    public void listenPrinterResult(int totalNum, int timeout, IStatusCallback callback) {
        long currentTime = System.currentTimeMillis();
        int id = (int) (currentTime % 10000000L);
        String response = "SET RESPONSE \"" + id + "\",BATCH";
        writeLine(response);
        POSConnect.backgroundThreadExecutor.execute(() -> this.awaitTaggedResult(id, totalNum, currentTime, timeout, callback));
    }

    /**
     * This command enables the user to set the coordinate origin from
     * the top edge of label to actual printing position.
     * @param inch Inches. The nInches must be in the range -0.5~0.5 inches
     * @return return an instance of the printer
     */
    public TSPLPrinter offsetInch(double inch) {
        writeCommand("OFFSET");
        writeLine(String.valueOf(inch));
        return this;
    }

    /**
     * This command enables the user to set the coordinate origin from
     * the top edge of label to actual printing position.
     * @param mm MM.  The mm must be in the range -12~12 mm
     * @return return an instance of the printer
     */
    public TSPLPrinter offsetMm(double mm) {
        writeCommand("OFFSET");
        writeLine(mm + " mm");
        return this;
    }

    /**
     * get pdf page and print,clear '\n' of base64 before,format it
     *
     * @param nWidth   render graph width
     * @param pdfBase64 base64 string of pdf
     * @param algorithmType convert grey png algorithm
     */
    public void pdfBase64(int startX,int startY,int nWidth, String pdfBase64, AlgorithmType algorithmType) {
        byte[] img = Base64.decode(pdfBase64, Base64.DEFAULT);
        //create temp file in the cache dir
        File file = new File(POSConnect.getAppCtx().getCacheDir(), "temp_pdf.pdf");
        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(img);
            }

            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(descriptor);

            int pageCount = renderer.getPageCount();

            for (int i = 0; i < pageCount; i++){
                PdfRenderer.Page page = renderer.openPage(i);

                int nHeight = nWidth*page.getHeight()/page.getWidth();

                Bitmap mBitmap = Bitmap.createBitmap(nWidth,nHeight, Bitmap.Config.ARGB_8888);

                page.render(mBitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_PRINT);//将pdf转为bitmap

                double width = nWidth/8.0;
                double height = nHeight/8.0;
                sizeMm(width, height);
                cls();
                bitmapCompression(startX, startY,3, nWidth,mBitmap,algorithmType);
                print();
                mBitmap.recycle();
                page.close();
            }


            renderer.close();
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This command prints out the label format currently
     * set on the printer’s buffer.
     */
    public void print() {
        print(1);
    }

    /**
     * @param totalNum The number of sheets to be printed of the whole task
     * @param timeoutMillis Timeout period of waiting for callback
     * @param sCallback receives -1 when reading fails, -2 on timeout, otherwise the reported value
     */
    public void printWithResponse(int totalNum, int timeoutMillis, IStatusCallback sCallback) {
        long currentTime = System.currentTimeMillis();
        int id=(int)(currentTime%10000000L);
        String response = "SET RESPONSE \"" + id + "\",BATCH";
        writeLine(response);
        print(totalNum);
        response = "SET RESPONSE OFF";
        writeLine(response);
        POSConnect.backgroundThreadExecutor.execute(() -> this.awaitResult(id, currentTime, timeoutMillis, sCallback));
    }

    /**
     * Get printer status in thread, compatible for Usb,Serial
     */

    public void printerStatus(IStatusCallback intCallback) {
        printerStatus(5000, intCallback);
    }

    /**
     * This function is used to placed a PCX file on the surface of selected background in storage.
     * @param nStartX X - position, same as the location where the image is placed
     * @param nStartY Y - position, same as the location where the image is placed
     * @param nPCXFileName PCX file
     * @return return an instance of the printer
     */
    public TSPLPrinter putBmp(int nStartX, int nStartY, String nPCXFileName) {
        writeCommand("PUTBMP");
        writeParam(nStartX);
        writeParam(nStartY);
        writeLine("\"" + nPCXFileName + "\"");
        return this;
    }

    /**
     * This function is used to place a QR Code matrix on the label.
     * @param startX start x positon
     * @param startY start y positon
     * @param cellWidth cell width
     * @param rotation rotation
     * @param data data source
     * @return return an instance of the printer
     */
    public TSPLPrinter qrcode(int startX, int startY, int cellWidth, int rotation, String data) {
        return qrcode(startX, startY, "L", cellWidth, rotation, data);
    }

    /**
     * This command sets the reference point of the label format. The
     * default value is (0,0).
     * @param nStartX X-position in dots (1mm=8dots)
     * @param nStartY Y-position in dots (1mm=8dots)
     * @return return an instance of the printer
     */
    public TSPLPrinter reference(int nStartX, int nStartY) {
        writeCommand("REFERENCE");
        writeParam(nStartX);
        writeIntLine(nStartY);
        return this;
    }

    /**
     * This function will reverse a black rectangle on the label format.
     * @param startX start x position
     * @param startY start y position
     * @param endX end x position
     * @param endY end y position
     * @return return an instance of the printer
     */
    public TSPLPrinter reverse(int startX, int startY, int endX, int endY) {
        writeCommand("REVERSE");
        writeParam(startX);
        writeParam(startY);
        writeParam(endX);
        writeIntLine(endY);
        return this;
    }

    /**
     * Set the cutter mode
     * @param type 0 turns the cutter off, -1 selects batch mode, other values are sent as given
     * @return return an instance of the printer
     */
    public TSPLPrinter setCutter(int type) {
        String flag = String.valueOf(type);
        if (type == 0) {
            flag = "OFF";
        } else if (type == -1) {
            flag = "BATCH";
        }
        writeLine("SET CUTTER " + flag);
        return this;
    }

    /**
     * This function is used to turn ON ,the paper will automatically peel
     * if OFF,the paper will not automatically peel
     * @param peel true ON peel,false OFF peel
     * @return return an instance of the printer
     */
    public TSPLPrinter setPeel(boolean peel) {
        if (peel) {
            writeLine("SET PEEL ON");
        } else {
            writeLine("SET PEEL OFF");
        }
        return this;
    }

    /**
     * Set the printer name
     *
     * @param name name
     * @return return an instance of the printer
     */
    public TSPLPrinter setPrinterModel(String name) {
        writeLine("SET PRINTER_NAME \"" + name + "\"");
        return this;
    }

    /**
     * Set tear mode
     * @param tear true ON tear,false OFF tear
     * @return return an instance of the printer
     */
    public TSPLPrinter setTear(boolean tear) {
        if (tear) {
            writeLine("SET TEAR ON");
        } else {
            writeLine("SET TEAR OFF");
        }
        return this;
    }

    /**
     * This function is used to set vertical and horisontal dimension of the label.
     * @param length Inche number. The vertical length of a printed label
     * @param gap Inche number. The horizontal length of a printed label.
     * @return return an instance of the printer
     */
    public TSPLPrinter sizeInch(double length, double gap) {
        writeCommand("SIZE");
        writeStringParam(String.valueOf(length));
        writeLine(String.valueOf(gap));
        return this;
    }

    /**
     * This function is used to set vertical and horisontal dimension of the label.
     * @param length MM. The vertical length of a printed label
     * @param gap MM. The horizontal length of a printed label.
     * @return return an instance of the printer
     */
    public TSPLPrinter sizeMm(double length, double gap) {
        writeCommand("SIZE");
        writeStringParam(length + " mm");
        writeLine(gap + " mm");
        return this;
    }

    /**
     * @param nLevel Specify the sound level, ranging from 1 to 9 and nLevel 9 is the highest level
     * @param nInternal Specify the sound interval
     * @return return an instance of the printer
     */
    public TSPLPrinter sound(int nLevel, int nInternal) {
        writeCommand("SOUND");
        writeParam(nLevel);
        writeIntLine(nInternal);
        return this;
    }

    /**
     * This command enables the user to adjust the printing
     * burnt dots.
     * @param nSpeed Speed(In Inche), 1,1.5,2,3,4,5,6
     * @return return an instance of the printer
     */
    public TSPLPrinter speed(double nSpeed) {
        writeCommand("SPEED");
        writeLine(String.valueOf(nSpeed));
        return this;
    }

    /**
     * stop listen
     */
    public void stopListenPrinterResult() {
        String command = "SET RESPONSE OFF";
        writeLine(command);
    }

    /**
     * This command draws text on the label.
     * @param startX start x position
     * @param startY start y position
     * @param fontType printer internal font
     * @param content content
     * @return return an instance of the printer
     */
    public TSPLPrinter text(int startX, int startY, String fontType, String content) {
        return text(startX, startY, fontType, 1, 1, content);
    }

    /**
     * @param cmds raw bytes to append to the command buffer
     */
    public void writeBytes(byte[] cmds) {
        writeBytes(outputBuffer, cmds);
    }

    public void writeIntLine(int data) {
        String value = String.valueOf(data);
        value += "\r\n";
        writeBytes(outputBuffer, encodeText(value));
        flushBuffer();
    }

    /**
     * This command prints a one-dimensional bar-code.
     * @param startX start x position
     * @param startY start y position
     * @param type type of barcode
     * @param height height of barcode
     * @param readable readable of barcode
     * @param rotation rotation of barcode
     * @param content content of barcode
     * @return return an instance of the printer
     */
    public TSPLPrinter barcode(int startX, int startY, String type, int height, int readable, int rotation, String content) {
        return barcode(startX, startY, type, height, readable, rotation, 2, 2, content);
    }

    /**
     * This function will place the source image on the surface of selected background in storage. Run BITMAP near the bottom of label format.
     *
     * @param x X-position in dots (1mm=8dots)
     * @param y Y-position in dots (1mm=8dots)
     * @param mode bit-image mode
     * @param nWidth max bit-image width in dots
     * @param bitmap Bitmap image
     * @param algorithmType convert grey png algorithm
     * @return return an instance of the printer
     */
    public TSPLPrinter bitmap(int x, int y, int mode, int nWidth, Bitmap bitmap, AlgorithmType algorithmType) {
        Bitmap bm = bitmap;
        if (bm.getWidth() >= nWidth){
            bm = BitmapUtils.scaleToWidth(bitmap,nWidth);
        }else{
            nWidth = bm.getWidth();
        }
        int width = (nWidth+7)/8;
        int height = bm.getHeight();
        writeCommand("BITMAP");
        writeParam(x);
        writeParam(y);
        writeParam(width);
        writeParam(height);
        writeParam(mode);
        byte[] data = BitmapConverter.convert(bm,algorithmType,true);
        writeBytes(data);
        writeLine("");
        if (bm != bitmap) {
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        }
        return this;
    }

    public void writeLine(String data) {
        data += "\r\n";

        writeBytes(outputBuffer, encodeText(data));
        flushBuffer();
    }

    /**
     * This command can select Code Page for the legible font to be
     * used for the printer.
     * @param nPageCode select from the integers
     * @return return an instance of the printer
     */
    public TSPLPrinter codePage(String nPageCode) {
        writeCommand("CODEPAGE");
        writeLine(nPageCode);
        return this;
    }

    /**
     * Write the first half of the instruction
     * @param command First part of command
     */
    public void writeCommand(String command) {
        command += " ";
        writeBytes(outputBuffer, encodeText(command));
    }
    /**
     * When a DIRECTION command is sent to the printer, the origin of the label will be set. The
     * command is valid until the printer is turned off or the DIRECTION command is
     * sent again
     * @param nDirection If nDirection=0, text is printed to normal print head position. If nDirection=1, it is printed 180° from the normal print head position
     * @param nMirror 0: normal mode (no mirror) 1:mirror mode (mirror images of printed label, as if seen from the front of the label)
     * @return return an instance of the printer
     */
    public TSPLPrinter direction(int nDirection, boolean nMirror) {
        writeCommand("DIRECTION");
        writeParam(nDirection);
        writeIntLine(nMirror ? 1 : 0);
        return this;
    }

    /**
     * Prints the label format currently in the buffer
     * @param count number of copies
     */
    public void print(int count) {
        writeCommand("PRINT");
        writeIntLine(count);
    }

    /**
     * Get printer status in thread
     * @param timeoutMillis read timeout
     * @param intCallback receives the status, -1 when there is no connection
     */
    public void printerStatus(int timeoutMillis, IStatusCallback intCallback) {
        if (connection == null) {
            intCallback.receive(-1);
            return;
        }
        POSConnect.backgroundThreadExecutor.execute(new DispatchTask(timeoutMillis, 1, this, intCallback));
    }

    private void flushBuffer() {
        byte[] data = outputBuffer.toByteArray();
        sendData(data);
        resetBuffer();
    }

    /**
     * This command prints a one-dimensional bar-code.
     * @param startX start x position
     * @param startY start y position
     * @param type type of barcode
     * @param height height of barcode
     * @param readable readable of barcode
     * @param rotation rotation of barcode
     * @param narrow width of narraw element
     * @param width width of wide element
     * @param content content of barcode
     * @return return an instance of the printer
     */
    public TSPLPrinter barcode(int startX, int startY, String type, int height, int readable, int rotation, int narrow, int width, String content) {

        writeCommand("BARCODE");
        writeParam(startX);
        writeParam(startY);
        writeStringParam("\"" + type + "\"");
        writeParam(height);
        writeParam(readable);
        writeParam(rotation);
        writeParam(narrow);
        writeParam(width);
        writeLine("\"" + content + "\"");
        return this;
    }

    /**
     * This function is used to place a QR Code matrix on the label.
     * @param startX start x positon
     * @param startY start y positon
     * @param eccLevel ecc level
     * @param cellWidth cell width
     * @param rotation rotation
     * @param data data source
     * @return return an instance of the printer
     */
    public TSPLPrinter qrcode(int startX, int startY, String eccLevel, int cellWidth, int rotation, String data) {
        return qrcode(startX, startY, eccLevel, cellWidth, "A", rotation, data);
    }

    /**
     * This function is used to place a QR Code matrix on the label.
     * @param startX start x positon
     * @param startY start y positon
     * @param eccLevel ecc level
     * @param cellWidth cell width
     * @param mode encoding mode
     * @param rotation rotation
     * @param data data source
     * @return return an instance of the printer
     */
    public TSPLPrinter qrcode(int startX, int startY, String eccLevel, int cellWidth, String mode, int rotation, String data) {
        writeCommand("QRCODE");
        writeParam(startX);
        writeParam(startY);
        writeStringParam(eccLevel);
        writeParam(cellWidth);
        writeStringParam(mode);
        writeParam(rotation);
        writeLine("\"" + data + "\"");
        return this;
    }

    /**
     * This command enables you to draw text on the label
     * @param m X-starting position
     * @param n Y-starting position
     * @param fString Font name
     * @param nXMul X-direction font expansion times
     * @param nYMul Y-direction font expansion times
     * @param string Text string
     * @return return an instance of the printer
     */
    public TSPLPrinter text(int m, int n, String fString, int nXMul, int nYMul, String string) {
        return text(m, n, fString, 0, nXMul, nYMul, string);
    }

    /**
     * This command draws text on the label.
     * @param startX start x position
     * @param startY start y position
     * @param fontType printer internal font
     * @param rotation rotation
     * @param xMul x multiplication
     * @param yMul y multiplication
     * @param content content
     * @return return an instance of the printer
     */
    public TSPLPrinter text(int startX, int startY, String fontType, int rotation, int xMul, int yMul, String content) {
        writeCommand("TEXT");
        writeParam(startX);
        writeParam(startY);
        writeStringParam("\"" + fontType + "\"");
        writeParam(rotation);
        writeParam(xMul);
        writeParam(yMul);
        writeLine("\"" + content + "\"");
        return this;
    }

    public void resetBuffer() {
        outputBuffer.reset();
    }

    // Buffers incoming text and returns the first "{...}" packet that matches the expected id
    private Pair extractPacket(String data, int expectedId) {
        if (pendingText.length() > 128) {
            pendingText.delete(0, pendingText.length());
        }
        pendingText.append(data);
        while (true) {
            int endIndex = pendingText.toString().indexOf(125);
            if (endIndex <= 0) {
                return new Pair(-1, 0);
            }
            String candidate = pendingText.substring(0, endIndex + 1);
            pendingText.delete(0, endIndex + 1);
            Pair result = parsePacket(candidate, expectedId);
            if (((Integer) result.first) >= 0) {
                return result;
            }
        }
    }

    // Parses "{count,value,id}"; returns (value, count) when the id matches, else (-1, 0)
    private Pair parsePacket(String packet, int expectedId) {
        Integer failed = -1;
        Integer empty = 0;
        int startIndex = packet.indexOf(123);
        if (startIndex < 0) {
            return new Pair<>(failed, empty);
        }
        String[] fields = packet.substring(startIndex + 1, packet.length() - 1).split(",");
        if (fields.length >= 3) {
            int count = Integer.parseInt(fields[0].trim());
            if (Integer.parseInt(fields[2]) == expectedId) {
                return new Pair<>(Integer.parseInt(fields[1]), count);
            }
        }
        return new Pair<>(failed, empty);
    }

    private static void parseStatusByte(byte[] bytes, IStatusCallback sCallback) {
        int result = bytes==null?-1:bytes.length==0?-2:bytes.length==1?bytes[0]&0xff:bytes[1];
        sCallback.receive(result);
    }

    /**
     * This function is used to place a QR Code matrix on the label.
     * @param startX start x positon
     * @param startY start y positon
     * @param eccLevel ecc level
     * @param cellWidth cell width
     * @param mode encoding mode
     * @param rotation rotation
     * @param model model of verion
     * @param mask select which mask pattern to be used
     * @param data data source
     * @return return an instance of the printer
     */
    public TSPLPrinter qrcode(int startX, int startY, String eccLevel, int cellWidth, String mode, int rotation, String model, String mask, String data) {

        writeCommand("QRCODE");
        writeParam(startX);
        writeParam(startY);
        writeStringParam(eccLevel);
        writeParam(cellWidth);
        writeStringParam(mode);
        writeParam(rotation);
        writeStringParam(model);
        writeStringParam(mask);
        writeLine("\"" + data + "\"");
        return this;
    }

    private int findResult(String data, int expectedId, int totalNum) {
        Pair result = extractPacket(data, expectedId);
        if (((Integer) result.first) >= 0) {
            if (((Integer) result.second) > 0 || ((Integer) result.first) == totalNum) {
                return (Integer) result.second;
            }
            if (pendingText.length() > 0) {
                return findResult("", expectedId, totalNum);
            }
        }

        return -1;
    }

    private static void deliverValue(IStatusCallback callback, int value) {
        callback.receive(value);
    }

    private void querySensorType(IStatusCallback sCallback) {
        if (connection instanceof AbstractPrinterPort){
            AbstractPrinterPort abstractPrinterPort = (AbstractPrinterPort) connection;
            abstractPrinterPort.clearInput();
        }
        String command = "OUT \"SENSOR TYPE = \";GETSETTING$(\"CONFIG\",\"SENSOR\",\"SENSOR TYPE\")" + "\r\n";
        connection.sendSync(command.getBytes());
        byte[] data = connection.readSync(3000);
        if (data != null && data.length > 0 && data.length < 18) {
            byte[] data2 = connection.readSync(1000);
            if (data2 != null && data2.length > 0) {
                data = ByteUtils.concatBytes(data, data2);
            }
        }
        POSConnect.mainThreadExecutor.execute(new StatusSendTask(data, sCallback, 5));
    }

    private void awaitResult(int expectedId, long startTime, int timeoutMillis, IStatusCallback sCallback) {
        int result;
        while (true) {
            byte[] bytes = connection.readSync(500);
            if (bytes == null) {
                result = -1;
                break;
            }
            if (bytes.length > 0) {
                Pair packet = extractPacket(new String(bytes), expectedId);
                if (((Integer) packet.first) >= 0) {
                    result = (Integer) packet.second;
                    break;
                }
            }
            if (System.currentTimeMillis() - startTime > timeoutMillis){
                result = -2;
                break;
            }
        }
        POSConnect.mainThreadExecutor.execute(new StatusTask(result, 2, sCallback));
    }

    private void awaitTaggedResult(int expectedId, int totalNum, long startTime, int timeoutMillis, IStatusCallback sCallback) {
        int result;
        while (true) {
            byte[] bytes = connection.readSync(500);
            if (bytes == null) {
                result = -1;
                break;
            }
            if (bytes.length > 0) {
                int resultx = findResult(new String(bytes), expectedId, totalNum);
                if (resultx>=0) {
                    result = Integer.parseInt(String.valueOf(resultx));
                    break;
                }
            }
            if (System.currentTimeMillis() - startTime > timeoutMillis){
                result = -2;
                break;
            }
        }
        POSConnect.mainThreadExecutor.execute(new StatusTask(result, 1, sCallback));
    }

    /**
     * get pdf page and print,clear '\n' of base64 before,format it
     * @param nStartY  graph start row
     * @param nStartX  graph start column
     * @param width    window width
     * @param height   window height
     * @param nWidth   render graph width
     * @param pdfBase64 base64 string of pdf
     * @param algorithmType convert grey png algorithm
     */
    public void pdfBase64(int nStartX, int nStartY, double width, double height, int nWidth, String pdfBase64, AlgorithmType algorithmType) {
        byte[] img = Base64.decode(pdfBase64, Base64.DEFAULT);
        //create temp file in the cache dir
        File file = new File(POSConnect.getAppCtx().getCacheDir(), "temp_pdf.pdf");
        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(img);
            }

            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(descriptor);

            int pageCount = renderer.getPageCount();

            for (int i = 0; i < pageCount; i++){
                PdfRenderer.Page page = renderer.openPage(i);
                int nHeight = nWidth*page.getHeight()/page.getWidth();
                Bitmap mBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);

                page.render(mBitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_PRINT);//将pdf转为bitmap

                sizeMm(width, height);
                cls();
                bitmapCompression(nStartX, nStartY,3, nWidth,mBitmap,algorithmType);
                print();
                mBitmap.recycle();
                page.close();
            }


            renderer.close();
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void deliverResult(IStatusCallback sCallback, int errorCode) {
        sCallback.receive(errorCode);
    }

    private static void deliverString(IStrCallback callback, String value) {
        callback.receive(value);
    }

    private static void parseSensorType(byte[] response, IStatusCallback callback) {
        if (response==null){
            callback.receive(-1);
        }else if (response.length == 0){
            callback.receive(-2);
        }else{
            String str = new String(response);
            int type = 0;
            if (str.contains("GAP")){
                type = 1;
            }else if (str.contains("BLINE")){
                type = 2;
            }else if (str.contains("CONTINUOUS")){
                type = 3;
            }
            if (type==0){
                type = -5;
            }
            callback.receive(type);
        }
    }

    private String extractSegment(String data, String startTag) {
        String result = "";
        PosLog.logInfoPair("addXPData", "data:"+data);
        if (pendingText.length() > 128) {
            pendingText.delete(0, pendingText.length());
        }
        pendingText.append(data);
        String text = pendingText.toString();
        if (text.contains(startTag+"")){
            int start = text.indexOf(startTag) + startTag.length();
            String endTag = startTag + "";
            // The end tag is the start tag again, so a reply is whole only once it comes twice.
            int index = text.indexOf(endTag, start);
            if (index >= 0) {
                result = text.substring(start, index);
                pendingText.delete(0, index + endTag.length());
            }
        }
        return result;
    }

    private String sendXpQuery(String command, boolean retried) {
        String flag = String.valueOf(System.currentTimeMillis());
        String msg = "OUT \"XP" + flag + "\";\n"+command+
                "OUT \"" + flag + "\";\n";
        byte[] sendData = msg.getBytes();
        connection.sendSync(sendData);
        while (true) {
            byte[] readData = connection.readSync(2000);
            if (readData==null){
                return "";
            }else if (readData.length==0){
                if (retried){
                    return "";
                }else{
                    return sendXpQuery(command, true);
                }
            }else{
                // A reply may come in pieces: they are gathered until it is whole.
                String value = extractSegment(new String(readData), flag);
                if (!value.isEmpty()){
                    return value;
                }
            }
        }
    }

    private static void deliverData(IStrCallback callback, byte[] data) {
        if (data != null && data.length > 0) {
            callback.receive(new String(data));
        } else {
            callback.receive("");
        }
    }

    private void queryFirmwareVersion(IStrCallback callback) {
        if (connection instanceof AbstractPrinterPort){
            AbstractPrinterPort abstractPrinterPort = (AbstractPrinterPort) connection;
            abstractPrinterPort.clearInput();
        }
        String command = "OUT GETSETTING$(\"SYSTEM\",\"INFORMATION\",\"VERSION\");\n";
        String value = sendXpQuery(command, false);
        POSConnect.mainThreadExecutor.execute(new UdpConfigTask(10, callback, value));
    }

    private void queryMileage(IStatusCallback sCallback){
        if (connection instanceof AbstractPrinterPort){
            AbstractPrinterPort abstractPrinterPort = (AbstractPrinterPort) connection;
            abstractPrinterPort.clearInput();
        }
        String command = "OUT \"MILAGE = \";GETSETTING$(\"SYSTEM\",\"RECORD\",\"MILAGE\")" + "\r\n";
        connection.sendSync(command.getBytes());
        byte[] data = connection.readSync(3000);
        if (data != null && data.length > 0 && data.length < 10) {
            byte[] data2 = connection.readSync(1000);
            if (data2 != null && data2.length > 0) {
                data = ByteUtils.concatBytes(data, data2);
            }
        }
        POSConnect.mainThreadExecutor.execute(new StatusSendTask(data, sCallback, 4));
    }

    private static void parseMileage(byte[] response, IStatusCallback callback) {
        if (response==null){
            callback.receive(-1);
        }else if (response.length == 0){
            callback.receive(-2);
        }else{
            String str = new String(response).trim();
            int mileage;

            if (str.contains("MILAGE = ")){
                mileage = Integer.parseInt(str.substring(str.indexOf("MILAGE = ")+9));
                callback.receive(mileage);
            }else{
                callback.receive(-5);
            }
        }
    }

    private void queryStatusWithTimeout(int delayMillis, IStatusCallback intCallback) {
        //awake
        if (connection instanceof AbstractPrinterPort){
            AbstractPrinterPort abstractPrinterPort = (AbstractPrinterPort) connection;
            abstractPrinterPort.clearInput();
        }
        // ESC ! ? asks for the printer status byte.
        byte[] data = new byte[]{27, 33, 63};
        connection.sendSync(data);
        //get result
        data = connection.readSync(delayMillis);
        if (data != null && data.length == 1) {
            byte[] data2 = connection.readSync(1000);
            if (data2 != null && data2.length > 0) {
                data = data2;
            }
        }
        POSConnect.mainThreadExecutor.execute(new StatusSendTask(data, intCallback, 3));
    }

}
