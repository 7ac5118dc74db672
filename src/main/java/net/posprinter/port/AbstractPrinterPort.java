/*
 * Gives every printer connection the same connect, send, read and close behaviour on top of five
 * transport primitives that a subclass supplies: openPort, writeRange, readResult, readAvailable
 * and closePort. It runs in one of two modes, set by the last connect call. Sync mode does writes,
 * reads and status callbacks on the caller's thread. Async mode queues outgoing byte arrays for a
 * SendThread and hands connecting, reading and callbacks to the POSConnect background and main
 * executors. The open flag is the shared switch that every loop and writer checks, and fail, close
 * and closeSync clear it.
 */
package net.posprinter.port;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import net.posprinter.DispatchTask;
import net.posprinter.IConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;
import net.posprinter.result.PortResult;
import net.posprinter.result.ResultCode;
import net.posprinter.util.ByteUtils;
import net.posprinter.util.PosLog;
import strings.StringUtils;

public abstract class AbstractPrinterPort implements IDeviceConnection {
    /**
     * Outgoing byte arrays in async mode; only SendThread takes from it, in order, and closeSync,
     * a write failure or sending a list to a closed port clears it.
     */
    protected final LinkedBlockingQueue sendQueue = new LinkedBlockingQueue();
    /**
     * Byte arrays held while transaction mode is on in async mode, flushed in insertion order by
     * transactionPrint.
     */
    private final List transactionBuffer = new ArrayList();
    /**
     * Only a subclass's openPort sets this; the SendThread, runReadLoop, readSync and clearInput
     * loops stop once it is false.
     */
    protected boolean open = false;
    /**
     * Passed to every listener callback; connect fills it only when it is still empty, while
     * connectSync always replaces it.
     */
    protected String connectInfo = "";
    private IConnectListener connectListener;
    private IStrCallback strCallback;
    private IStrCallback errorCallback;
    private IStatusCallback sendCallback;
    private IDataCallback dataCallback;
    /**
     * The SendThread started after a successful async open; closeSync interrupts it to wake it
     * from a blocking take.
     */
    private Thread thread;
    private boolean transaction = false;
    /**
     * Set false by connect and true by connectSync; decides whether sends, reads and status
     * callbacks go through the executors.
     */
    private boolean syncMode = false;
    /**
     * One throttle timestamp shared by the 'connect first' warning and the send-progress callback,
     * both limited to once per 2000 ms, so either one also holds back the next of the other.
     */
    private long lastWarnTime = 0L;
    /**
     * Set inside runReadLoop; while true, readData and readSync throw so that two readers never
     * take bytes from the same readResult stream.
     */
    private boolean readLoopRunning = false;

    /**
     * The static methods from here down to readAndPost reach private members from outside an
     * instance; SendThread, for example, uses writeBytes and getSendCallback.
     */
    private static void deliver(IDataCallback callback, byte[] data) {
        callback.receive(data);
    }

    public static void deliverData(IDataCallback callback, byte[] data) {
        deliver(callback, data);
    }

    public static IStatusCallback getSendCallback(AbstractPrinterPort port) {
        return port.sendCallback;
    }

    public static long setLastWarnTime(AbstractPrinterPort port, long time) {
        port.lastWarnTime = time;
        return time;
    }

    public static long getLastWarnTime(AbstractPrinterPort port) {
        return port.lastWarnTime;
    }

    public static void notifyStatusTo(int code, String message, AbstractPrinterPort port) {
        port.deliverStatus(code, message);
    }

    public static void dispatchResult(AbstractPrinterPort port, PortResult result) {
        port.notifyData(result);
    }

    public static PortResult writeBytes(AbstractPrinterPort port, byte[] data) {
        return port.writeChunks(data);
    }

    public static void closeDelayed(AbstractPrinterPort port) {
        port.closeAfterDelay();
    }

    public static void failAndCloseStatic(AbstractPrinterPort port, String message) {
        port.failAndClose(message);
    }

    public static void sendText(AbstractPrinterPort port, String text) {
        port.writeText(text);
    }

    public static void runReadLoop(AbstractPrinterPort port) {
        port.runReadLoop();
    }

    public static void readAndPost(AbstractPrinterPort port, int timeout, IDataCallback callback) {
        port.readAndPostSync(timeout, callback);
    }

    /**
     * No line in this class sets open to true, so a successful openPort must do it; besides
     * success it may return OpenPortRequestPermission, which callers report as neither success nor
     * failure.
     */
    public abstract PortResult openPort(String port);

    /**
     * writeChunks calls this with at most 512 bytes at a time and treats anything other than
     * WriteDataSuccess as a failure.
     */
    public abstract PortResult writeRange(byte[] data, int offset, int length);

    public abstract void closePort();

    /**
     * readSync polls this every 200 ms and runReadLoop calls it in a tight loop; only
     * ReadDataSuccess results are used, and anything else counts as 'no data yet'.
     */
    public abstract PortResult readResult();

    public abstract byte[] readAvailable();

    /**
     * Does nothing here; subclasses override it to discard pending input.
     */
    public void clearInput() {
    }

    @Override
    public void clearTransaction() {
        PosLog.logInfoPair("PrinterPort", "clearTransaction");
        this.transactionBuffer.clear();
    }

    @Override
    public void close() {
        PosLog.logInfoPair("PrinterPort", "close");
        // Cleared at once so that loops and senders stop, even though in async mode the actual
        // closing runs later on the background executor.
        this.open = false;
        if (this.syncMode) {
            closeSync();
        } else {
            // Only logged: closeSync clears the queue, so bytes still waiting are never written.
            if (!this.sendQueue.isEmpty()) {
                PosLog.logInfoPair("PrinterPort", "DATA IS NOT EMPTY");
            }
            POSConnect.backgroundThreadExecutor.execute(new PortTask(this, 0));
        }
    }

    @Override
    public void closeSync() {
        this.open = false;
        PosLog.logInfoPair("PrinterPort", "closeSync");
        // Dropping the callback also ends runReadLoop at its next pass.
        this.dataCallback = null;
        // The port is closed before the SendThread is interrupted, so a thread blocked in take
        // exits through its InterruptedException handler.
        closePort();
        Thread thread = this.thread;
        if (thread != null) {
            thread.interrupt();
            this.thread = null;
        }
        this.sendQueue.clear();
    }

    @Override
    public void connect(String address, IConnectListener listener) {
        PosLog.logInfoPair("PrinterPort", "connect IConnectListener：" + address);
        this.syncMode = false;
        // An existing connection is closed first; in async mode that close is itself queued on the
        // background executor.
        if (this.open) {
            close();
        }
        if (this.connectInfo.isEmpty()) {
            this.connectInfo = address;
        }
        this.connectListener = listener;
        // Opening runs on the background executor as PortStringTask kind 1, so the result arrives
        // only through the listener.
        POSConnect.backgroundThreadExecutor.execute(new PortStringTask(1, address, this));
    }

    @Override
    public boolean connectSync(String address, IConnectListener listener) {
        PosLog.logInfoPair("PrinterPort", "connectSync IConnectListener：" + address);
        this.syncMode = true;
        if (this.open) {
            close();
        }
        this.connectInfo = address;
        this.connectListener = listener;
        // Opens on the caller's thread. Success reports status 0 and failure -1, while a
        // permission request reports nothing and returns false.
        PortResult result = openPort(address);
        if (result.getCode() == ResultCode.OpenPortSuccess) {
            notifyStatus(0, this.connectInfo);
        } else if (result.getCode() != ResultCode.OpenPortRequestPermission) {
            notifyStatus(-1, this.connectInfo);
        }
        PosLog.logInfoPair("PrinterPort", "connectSync IConnectListener " + (result.getCode() == ResultCode.OpenPortSuccess ? "Success" : "Fail"));
        return result.getCode() == ResultCode.OpenPortSuccess;
    }

    @Override
    public String getConnectInfo() {
        return this.connectInfo;
    }

    @Override
    public void readData(int timeout, IDataCallback callback) {
        // Sync mode reads on this thread and calls back directly, with null if the port closes or
        // an empty array on timeout. Async mode runs the read as DispatchTask kind 4 on the
        // background executor.
        if (this.readLoopRunning) {
            PosLog.logInfoPair("PrinterPort", "When using the startReadLoop method, the readData method cannot be used");
            throw new IllegalArgumentException("When using the startReadLoop method, the readData method cannot be used");
        } else if (this.syncMode) {
            byte[] bytes = readSync(timeout);
            callback.receive(bytes);
            PosLog.logInfo("SyncRead:" + (bytes == null ? "null" : Integer.valueOf(bytes.length)));
        } else {
            POSConnect.backgroundThreadExecutor.execute(new DispatchTask(timeout, 4, this, callback));
        }
    }

    @Override
    public void readData(IDataCallback callback) {
        // Default timeout of 5000 ms.
        readData(5000, callback);
    }

    @Override
    public byte[] readSync(int timeout) {
        if (this.readLoopRunning) {
            PosLog.logInfoPair("PrinterPort", "ReadSync when using the startReadLoop method, the readSync method cannot be used");
            throw new IllegalArgumentException("When using the startReadLoop method, the readSync method cannot be used");
        }
        // Polls every 200 ms until data arrives, so a 5000 ms timeout gives about 25 attempts. It
        // returns null as soon as the port is closed and an empty array on timeout, so callers
        // must handle both. An interrupted sleep is only printed, and polling goes on.
        long time = System.currentTimeMillis();
        while (System.currentTimeMillis() - time < timeout) {
            if (!this.open) {
                PosLog.logInfoPair("PrinterPort", "readSync: connect is close");
                return null;
            }
            PortResult resultread = readResult();
            if (resultread.getCode() == ResultCode.ReadDataSuccess) {
                PosLog.logInfo("readSync:" + ByteUtils.bytesToHex(resultread.getData()));
                return resultread.getData();
            }
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        PosLog.logInfoPair("PrinterPort", "readSync: timeout");
        return new byte[0];
    }

    @Override
    public void sendData(byte[] data) {
        // Data skips the transaction buffer in sync mode or when no transaction is active;
        // otherwise it is only stored until setTransaction(false) or transactionPrint.
        if (!this.transaction || this.syncMode) {
            sendAsync(data);
        } else {
            this.transactionBuffer.add(data);
        }
    }

    @Override
    public void sendData(List data) {
        if (!this.transaction || this.syncMode) {
            sendList(data);
        } else {
            this.transactionBuffer.addAll(data);
        }
    }

    private void sendAsync(byte[] data) {
        if (!this.open) {
            PosLog.logInfoPair("PrinterPort", "startSend port is close");
            // Warns the listener at most once per 2000 ms. With lastWarnTime 10000, a send at
            // 11000 is silent, one at 12100 warns and moves it to 12100, and one at 12500 is
            // silent again.
            if (System.currentTimeMillis() - this.lastWarnTime > 2000) {
                this.lastWarnTime = System.currentTimeMillis();
                notifyStatus(3, "Please connect the device first");
                return;
            }
            return;
        } else if (syncMode) {
            // Sync mode writes immediately on the caller's thread.
            sendSync(data);
        } else {
            try {
                // The no-argument LinkedBlockingQueue is unbounded, so put never waits for space;
                // an interrupt still reports status 3 and closes the connection.
                this.sendQueue.put(data);
            } catch (InterruptedException e) {
                e.printStackTrace();
                notifyStatus(3, e.getMessage());
                close();
            }
        }
    }

    private void sendList(List data) {
        if (!this.open) {
            // Unlike the single-array path, a closed port here also throws away anything already
            // queued.
            this.sendQueue.clear();
            if (System.currentTimeMillis() - this.lastWarnTime > 2000) {
                this.lastWarnTime = System.currentTimeMillis();
                notifyStatus(3, "Please connect the device first");
                return;
            }
            return;
        }
        Iterator it = data.iterator();
        while (it.hasNext()) {
            byte[] c = (byte[]) it.next();
            if (this.syncMode) {
                sendSync(c);
            } else {
                sendAsync(c);
            }
        }

    }

    @Override
    public int sendSync(byte[] data) {
        if (!this.open) {
            PosLog.logInfoPair("PrinterPort", "sendSync port is close");
            return -1;
        }
        // A write failure reports status 4 and closes the connection. The result is the byte count
        // on success and -1 otherwise, including when the port was already closed.
        PortResult result = writeChunks(data);
        if (result.getCode() == ResultCode.WriteDataFailed) {
            notifyStatus(4, result.getMessage());
            close();
        }
        if (result.getCode() == ResultCode.WriteDataSuccess) {
            // Only arrays under 512 bytes are hex-logged, which keeps large payloads out of the
            // log.
            if (data.length < 512) {
                PosLog.logInfo("sendSync:" + ByteUtils.bytesToHex(data));
            }
            return data.length;
        }
        return -1;
    }

    @Override
    public void setConnectInfo(String connectInfo) {
        this.connectInfo = connectInfo;
    }

    @Override
    public void setSendCallback(IStatusCallback iSendCallback) {
        PosLog.logInfoPair("PrinterPort", "setSendCallback");
        this.sendCallback = iSendCallback;
    }

    public void setStrCallback(IStrCallback iStrCallback) {
        this.strCallback = iStrCallback;
    }

    public void setErrorCallback(IStrCallback iStrCallback) {
        this.errorCallback = iStrCallback;
    }


    @Override
    public void setTransaction(boolean set) {
        PosLog.logInfoPair("PrinterPort", "setTransaction " + set);
        // Turning the mode off flushes anything buffered at once.
        this.transaction = set;
        if (!this.transaction && !this.transactionBuffer.isEmpty()) {
            transactionPrint();
        }
    }

    @Override
    public void startReadLoop(IDataCallback callback) {
        // Ignored in sync mode, where no loop thread is started.
        if (this.syncMode) {
            return;
        }
        this.dataCallback = callback;
        if (!this.readLoopRunning) {
            // A thread starts only if none is marked running, and runReadLoop sets that flag
            // itself once it begins.
            new Thread(new PortTask(this, 1)).start();
        }
    }

    @Override
    public void stopReadLoop() {
        // The loop sees these changes at its next pass and exits.
        this.readLoopRunning = false;
        this.dataCallback = null;
    }

    @Override
    public boolean transactionPrint() {
        PosLog.logInfoPair("PrinterPort", "transactionPrint");
        if (this.transactionBuffer.isEmpty()) {
            return false;
        }
        // Flushes with sendSync on the caller's thread, bypassing the send queue even in async
        // mode. A failed array does not stop the loop, and the buffer is cleared either way.
        Iterator it = this.transactionBuffer.iterator();
        while (it.hasNext()) {
            byte[] c = (byte[]) it.next();
            sendSync(c);
        }
        this.transactionBuffer.clear();
        return true;
    }

    public void notifyStatus(int statusCode, String status) {
        // Sync mode delivers on the calling thread, and status 3 also goes to the error callback.
        // Async mode posts a DispatchTask kind 3 to the main executor instead.
        if (this.syncMode) {
            if (statusCode == 3) {
                if (this.errorCallback != null) {
                    this.errorCallback.receive(status);
                }
            }
            if (this.connectListener != null) {
                this.connectListener.onStatus(statusCode, this.connectInfo, status);
                return;
            }
            return;
        }
        POSConnect.mainThreadExecutor.execute(new DispatchTask(statusCode, 3, this, status));
    }

    // Delivers a status to the callbacks directly, without switching threads.
    private void deliverStatus(int statusCode, String status) {
        // Status 3 is the code used for 'connect first' and queueing errors, and it is the only
        // one forwarded to errorCallback.
        if (statusCode == 3) {
            if (this.errorCallback != null) {
                this.errorCallback.receive(status);
            }
        }
        if (this.connectListener != null) {
            this.connectListener.onStatus(statusCode, this.connectInfo, status);
        }
    }

    private void notifyData(PortResult result) {
        // Reading the field once into a local means a stopReadLoop that clears it between the
        // check and the call cannot leave a null receiver.
        IDataCallback callback = this.dataCallback;
        if (callback == null) {
            return;
        }
        callback.receive(result.getData());
    }

    // Writes in chunks of at most 512 bytes, stopping at the first failed chunk.
    private PortResult writeChunks(byte[] data) {
        // Arrays under 512 bytes go out in one write and return the subclass's own result. Longer
        // ones are split: 1300 bytes become writes of 512, 512 and 276, followed by one success
        // result that reports 1300.
        if (data.length < 512) {
            return writeRange(data, 0, data.length);
        }
        int offset = 0;
        while (offset < data.length) {
            int count = Math.min(data.length - offset, 512);
            PortResult result = writeRange(data, offset, count);
            if (result.getCode() != ResultCode.WriteDataSuccess) {
                return result;
            }
            offset += count;
        }
        return new PortResult(ResultCode.WriteDataSuccess, StringUtils.formatCount(data.length, "send ", " bytes.\n"), data.length);
    }

    private void closeAfterDelay() {
        closeSync();
        try {
            Thread.sleep(POSConnect.GetCopyRight().length() - 120);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void runReadLoop() {
        // Runs on the thread started by startReadLoop, and each successful read is posted to the
        // main executor as PortDataTask kind 1. It stops when the port closes, when stopReadLoop
        // clears the flag, or when no data callback is set.
        this.readLoopRunning = true;
        while (this.open && this.readLoopRunning) {
            PortResult result = readResult();
            if (this.dataCallback == null) {
                break;
            }
            if (result.getCode() == ResultCode.ReadDataSuccess) {
                PosLog.logInfo("startReadLoop:" + ByteUtils.bytesToHex(result.getData()));
                POSConnect.mainThreadExecutor.execute(new PortDataTask(1, this, result));
            }
        }
        this.readLoopRunning = false;
    }

    private void readAndPostSync(int timeout, IDataCallback callback) {
        // Runs on the background executor, then posts the bytes, which may be null or empty, to
        // the main executor as PortDataTask kind 2 for the caller's callback.
        byte[] bytes = readSync(timeout);
        PosLog.logInfo("Read:" + (bytes == null ? "null" : Integer.valueOf(bytes.length)));
        POSConnect.mainThreadExecutor.execute(new PortDataTask(2, callback, bytes));
    }

    private void writeText(String text) {
        // Opens the port with the given string and reports the outcome the same way as an async
        // connect.
        PortResult result = openPort(text);
        handleOpenResult(result);
    }

    private void failAndClose(String message) {
        // Reports on the current thread, first to the string callback and then as status 4 to the
        // listener, then closes.
        if (this.strCallback != null) {
            this.strCallback.receive(message);
        }
        IConnectListener listener = this.connectListener;
        if (listener != null) {
            listener.onStatus(4, this.connectInfo, message);
        }
        close();
    }

    public void fail(String message) {
        // Because it clears open, only the first error of a connection is reported, and later
        // calls return at once. Async mode posts the report to the main executor as PortStringTask
        // kind 0.
        if (!this.open) {
            return;
        }
        this.open = false;
        if (this.syncMode) {
            failAndClose(message);
        } else {
            POSConnect.mainThreadExecutor.execute(new PortStringTask(0, message, this));
        }
    }

    public void handleOpenResult(PortResult result) {
        // Only async mode starts a SendThread, because sync mode writes directly. A permission
        // request produces no status here at all.
        if (result.getCode() == ResultCode.OpenPortSuccess) {
            PosLog.logInfoPair("PrinterPort", "connectResult CONNECT_SUCCESS");
            if (!this.syncMode) {
                this.thread = new Thread(new SendThread());
                this.thread.start();
            }
            notifyStatus(0, result.getMessage());
            return;
        }
        if (result.getCode() != ResultCode.OpenPortRequestPermission) {
            PosLog.logInfoPair("PrinterPort", "connectResult CONNECT_FAIL");
            notifyStatus(-1, result.getMessage());
        }
    }

    /**
     * Drains sendQueue for one async connection, sharing the port's open flag, queue, send
     * callback and throttle timestamp.
     */
    public class SendThread implements Runnable {
        public static void dispatchSent(SendThread task, byte[] data) {
            task.notifySent(data);
        }

        @Override
        public void run() {
            PosLog.logInfoPair("PrinterPort", "start thread：" + Thread.currentThread().getName());
            try {
                while (true) {
                    // open is checked only between items; a thread waiting in take is woken by the
                    // interrupt from closeSync.
                    if (!open) {
                        break;
                    }
                    byte[] bytearrayListener = (byte[]) sendQueue.take();
                    PortResult result = writeBytes(AbstractPrinterPort.this, bytearrayListener);
                    if (result.getCode() == ResultCode.WriteDataSuccess) {
                        // Progress is throttled through the shared lastWarnTime, so at most one
                        // notice is posted every 2000 ms as PortDataTask kind 0, and other
                        // successful writes go unreported.
                        if (sendCallback != null && System.currentTimeMillis() - lastWarnTime > 2000) {
                            lastWarnTime = System.currentTimeMillis();
                            POSConnect.mainThreadExecutor.execute(new PortDataTask(0, this, bytearrayListener));
                        }
                    } else {
                        // On failure the pending data is dropped, the connection is failed, and
                        // the send callback gets -1 directly on this thread.
                        sendQueue.clear();
                        fail(result.getMessage());
                        if (sendCallback != null) {
                            sendCallback.receive(-1);
                        }
                    }
                }
            } catch (InterruptedException e) {
                PosLog.logInfoPair("PrinterPort", "thread Interrupted:" + open);
            }
            PosLog.logInfoPair("PrinterPort", "end thread：" + Thread.currentThread().getName());
        }

        private void notifySent(byte[] data) {
            // Reports the array's length, which is the number of bytes written, when a send
            // callback is set.
            if (AbstractPrinterPort.getSendCallback(AbstractPrinterPort.this) != null) {
                AbstractPrinterPort.getSendCallback(AbstractPrinterPort.this).receive(data.length);
            }
        }
    }
}
