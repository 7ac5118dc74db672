/*
 * Base class for printer command classes: it holds the device connection and the charset used to
 * turn text into bytes. Each outgoing buffer is logged as hex and then passed to the connection.
 * Subclasses supply clearInput, which both waiting routines call before reading so that only fresh
 * replies count. waitSendResultSync makes up to three timed reads on the caller's thread.
 * disconnectSync polls the port until the printer answers and then closes the connection, either
 * inline through runDisconnectSync or on the shared background executor through
 * awaitSendCompletionAndDisconnect.
 */
package net.posprinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import net.posprinter.port.AbstractPrinterPort;
import net.posprinter.util.ByteUtils;
import net.posprinter.util.PosLog;

public abstract class PrinterBase {

    protected IDeviceConnection connection;
    /**
     * Default charset name used by encodeText; setCharSet replaces it for all later conversions.
     */
    protected String charSet="GBK";

    public PrinterBase(IDeviceConnection connection) {
        this.connection=connection;
    }

    /**
     * run the blocking wait-and-disconnect for the given printer
     */
    public static void runDisconnectSync(PrinterBase printer) {
        // Lets code outside the class run the private disconnectSync; the caller's thread blocks
        // until a reply arrives or the port read fails.
        printer.disconnectSync();
    }


    /**
     * send data to printer
     * @param data data
     * @return PrinterBase
     */
    public PrinterBase sendData(byte[]  data){
        // With no connection the data is dropped without error and this is still returned, so
        // chained calls keep working.
        if (connection==null)return this;
        PosLog.logInfo(ByteUtils.bytesToHex(data) );
        connection.sendData( data);
        return this;
    }
    public PrinterBase sendData(List<byte[]>  listData){
        if(connection==null)return this;
        // Every chunk is logged first, then the whole list goes to the connection in one call.
        for(byte[] data:listData){
            PosLog.logInfo(ByteUtils.bytesToHex(data) );
        }

        connection.sendData(listData);
        return this;
    }

    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }

    /**
     * clear pending input on the connection
     */
    public abstract void clearInput();

    public void waitSendResultSync(int timeout) {
        PosLog.logInfo("waitSendResultSync1 start");
        clearInput();
        // A timeout above 1000 ms is split into three reads of a third each, e.g. 3000 gives three
        // 1000 ms reads; 1000 or less gives a single read with the full timeout.
        int readTimeout=timeout;
        if(timeout>1000){
            readTimeout=timeout/3;
        }
        byte[] bytes = connection.readSync(readTimeout);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The first reply ends the wait; without one, it ends after the last read.
        if(bytes!=null&&bytes.length>0){
            PosLog.logInfo("printSync true");
            return;
        }
        if(timeout>1000){
            PosLog.logInfo("waitSendResultSync 2");
            clearInput();
            bytes = connection.readSync(readTimeout);

            if(bytes!=null&&bytes.length>0){
                PosLog.logInfo("printSync true");
                return;
            }

            PosLog.logInfo("waitSendResultSync 3");
            clearInput();
            bytes = connection.readSync(readTimeout);

            if(bytes!=null&&bytes.length>0){
                PosLog.logInfo("printSync true");
                return;
            }
        }

        PosLog.logInfo("printSync fail");

    }

    public void awaitSendCompletionAndDisconnect() {
        // Runs the blocking wait on POSConnect.backgroundThreadExecutor so the caller returns at
        // once.
        POSConnect.backgroundThreadExecutor.execute(()->{
            disconnectSync();

        });
    }

    /**
     * wait with growing intervals until the printer answers, then close the connection
     */
    private void disconnectSync() {
        // Only an AbstractPrinterPort offers the non-blocking readAvailable used below, so with
        // any other connection type, or none, this returns immediately.
        if(connection==null||!(connection instanceof AbstractPrinterPort))return;
        AbstractPrinterPort sDevice = (AbstractPrinterPort)connection;
        sDevice.clearInput();
        int i=0;
        int ac=0;
        while (true){
            // i counts one-second polls; when it reaches ac the input is cleared and the next
            // threshold is set, so clears happen after 0, 2, 7 and 15 polls and then every 60
            // polls.
            if(i==ac){
                clearInput();

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

                if(ac==0){
                    ac=2;
                    i=0;
                }else if(ac==2){
                    ac=7;
                    i=0;
                }else if(ac==7){
                    ac=15;
                    i=0;
                }else {
                    ac=60;
                    i=0;
                }

            }
            // There is no time limit: null (port closed or failed) ends the wait without closing,
            // a non-empty reply closes the connection, and an empty array means poll again.
            byte[] bytes = sDevice.readAvailable();
            if(bytes==null){
                PosLog.logInfo("awaitSendCompletionAndDisconnectSync fail");
                return;
            }
            if(bytes.length>0){
                PosLog.logInfo("awaitSendCompletionAndDisconnectSync end");
                connection.closeSync();
                return;
            }
            PosLog.logInfo("awaitSendCompletionAndDisconnectSync wait:"+i);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            i++;
        }
    }

    public  byte[] encodeText(String text){
        return  ByteUtils.toBytes(text,charSet);

    }
    public void writeBytes(ByteArrayOutputStream baos, byte[] array) {
        // Wraps the checked IOException declared by OutputStream.write so callers need no throws
        // clause.
        try {
            baos.write(array);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
