/*
 * Printer port over a Bluetooth RFCOMM socket. openPort checks the address and adapter, connects,
 * takes the socket's streams, marks the port open and registers a receiver that fails the port
 * when the adapter turns off or the connected device drops its link. The read, drain and write
 * methods all require open, a connected socket and the needed stream. Reads never wait for data:
 * they use available() and read only what has already arrived. closePort clears open first, then
 * releases the socket, the streams and the receiver.
 */
package net.posprinter.port;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.solnedor.erp.local.CompatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.ResultCode;
import net.posprinter.util.PosLog;

public class BluetoothPort extends AbstractPrinterPort {

    /**
     * Fixed service UUID that the RFCOMM socket connects to; the remote device must offer it.
     */
    private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter adapter = null;
    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    public BluetoothPort() {
        // The adapter is null on a device without Bluetooth; openPort reports that case as a
        // failed result instead of throwing.
        adapter = BluetoothAdapter.getDefaultAdapter();

    }

    /**
     * open bluetooth port
     */
    @SuppressLint("MissingPermission")
    @Override
    public PortResult openPort(String mac) {
        // A malformed address is rejected before any Bluetooth call is made.
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            PosLog.logInfoPair("BluetoothPort","OpenPort PortInfo error !:"+mac);

            return new PortResult(ResultCode.OpenPortFailed, "PortInfo error !\n");
        }
        try {
            if (adapter == null) {
                PosLog.logInfoPair("BluetoothPort","OpenPort Not Bluetooth adapter !");

                return  new PortResult(ResultCode.OpenPortFailed,"Not Bluetooth adapter !\n");
            }
            if (!adapter.isEnabled()) {
                PosLog.logInfoPair("BluetoothPort","OpenPort Bluetooth adapter was closed !");

                return  new PortResult(ResultCode.OpenPortFailed,"Bluetooth adapter was closed !\n");
            }
            // Discovery is cancelled before connecting because an ongoing scan slows or disrupts
            // connect().
            adapter.cancelDiscovery();
            device = adapter.getRemoteDevice(mac);
            socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
            // connect() blocks until the link is up or throws; any exception in this block yields
            // OpenPortFailed with the exception text, and open is not set.
            socket.connect();
            outStream = null;
            outStream = socket.getOutputStream();
            inStream = null;
            inStream = socket.getInputStream();
            // open is set only after both streams have been obtained.
            open = true;
            IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            f.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered only after a successful connect; API 33 and above go
            // through CompatUtils.registerReceiverCompat, while older versions call
            // registerReceiver directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                CompatUtils.registerReceiverCompat(POSConnect.getAppCtx(), stateReceiver, f);
            } else {
                   POSConnect.getAppCtx().registerReceiver(stateReceiver, f);
            }

        } catch (Exception ex) {
            PosLog.logErrorPair("BluetoothPort","OpenPort Exception:"+ex.getMessage());

            return  new PortResult(ResultCode.OpenPortFailed, ex.toString());

        }
        return new PortResult(ResultCode.OpenPortSuccess, "Open bluetooth port success !\n");
    }
    /**
     * Listens for ACL disconnects and adapter state changes; it is registered in openPort and
     * unregistered in closePort.
     */
    @SuppressLint("MissingPermission")
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    // Only STATE_TURNING_OFF is acted on. Status 7 is sent before fail so that
                    // listeners receive the reason first.
                    if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                        PosLog.logInfoPair("BluetoothPort","STATE_TURNING_OFF");

                        notifyStatus(7, "BLUETOOTH STATE TURNING OFF");
                        fail("BLUETOOTH DETACHED");
                    }
                    break;
                }
                case (BluetoothDevice.ACTION_ACL_DISCONNECTED): {
                    BluetoothDevice remoteDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // connectInfo is inherited; only a disconnect of the device it names fails
                    // this port, so other devices dropping their links are ignored.
                    if (connectInfo.equals(remoteDevice.getAddress())) {
                        PosLog.logInfoPair("BluetoothPort","ACTION_ACL_DISCONNECTED");

                        notifyStatus(7, "BLUETOOTH ACL DISCONNECTED");
                        fail("BLUETOOTH DETACHED");
                    }
                    break;
                }
                default:

            }

        }
    };

    /**
     * clear port's data
     */
    @Override
    public void clearInput() {
        // The base class's clearing runs first, then the socket stream is drained.
        super.clearInput();
        // Drains in chunks of whatever available() reports until it reports 0; an IOException
        // fails the port and stops the drain.
        while (open && socket.isConnected()&&inStream!=null) {
            try {
                int temp = inStream.available();
                if (temp > 0) {
                    byte[] buf = new byte[temp];
                    inStream.read(buf, 0, temp);
                } else {
                    break;
                }
            } catch (IOException e) {
                PosLog.logErrorPair("BluetoothPort","clearInput Exception:"+e.getMessage());
                fail(e.getMessage());
                break;
            }
        }
    }

    /**
     * read data from bluetooth port
     * @return read result
     */
    @Override
    public PortResult readResult() {
        if (open && socket.isConnected()&&inStream!=null) {
            try {
                int temp = inStream.available();
                // When nothing is pending this returns ReadDataFailed with NO DATA instead of
                // waiting.
                if (temp > 0) {
                    byte[] buf = new byte[temp];
                    // temp is replaced by the count actually read, and the result reports that
                    // count; the buffer keeps its available() size, so after a short read its tail
                    // stays zero.
                    temp = inStream.read(buf, 0, temp);
                    PortResult portResult=new PortResult(ResultCode.ReadDataSuccess,"Read "+temp+" bytes .\n",temp);
                    portResult.setData(buf);
                    return portResult;


                }else {

                    return new PortResult(ResultCode.ReadDataFailed,"NO DATA");
                }
            } catch (Exception exception) {
                PosLog.logErrorPair("BluetoothPort","read Exception:"+exception.getMessage());
                fail(exception.getMessage());
                return new PortResult(ResultCode.ReadDataFailed,  exception.toString());

            }
        } else {
            PosLog.logErrorPair("BluetoothPort","read port was close");
            // Reading from a closed port also runs closePort, which drops the streams and
            // unregisters the receiver.
            closePort();
            return new PortResult(ResultCode.ReadDataFailed,"bluetooth port was close !\n");

        }
    }



    /**
     * Three-way result that disconnectSync relies on: null when the port is closed or the read
     * failed, an empty array when nothing is pending, and otherwise the bytes read.
     */
    @Override
    public byte[] readAvailable() {
        if (open && socket.isConnected()&&inStream!=null) {
            try {
                int temp = inStream.available();
                if (temp > 0) {
                    byte[] buf = new byte[temp];
                    // read(buf) may return fewer bytes than available() reported; the count is not
                    // checked and the whole buffer is returned.
                    inStream.read(buf);
                    return buf;
                }else{
                    return new byte[0];
                }


            } catch (IOException e) {
                fail(e.getMessage());
                PosLog.logErrorPair("BluetoothPort","readAvailable port was close");
                return null;

            }
        } else {
            return null;
        }
    }

    /**
     * detect bluetooth port's conect state
     * @return boolean
     */
    @Override
    public boolean isConnect() {
        // This only ever lowers open: once the socket reports disconnected, the port stays closed
        // until openPort runs again.
        if (open)
            open = socket.isConnected();
        return open;
    }

    /**
     * close bluetooth port,release resources
     */
    @Override
    public void closePort() {
        try {
            // open is cleared first so that later reads and writes fail their guard even if the
            // closing steps below throw.
            open = false;
            if (outStream != null)
                outStream.flush();
            if (socket != null)
                socket.close();
            outStream = null;
            inStream=null;
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which the catch below only logs.
            POSConnect.getAppCtx().unregisterReceiver(stateReceiver);

        } catch (Exception ex) {
            PosLog.logErrorPair("BluetoothPort","ClosePort Exception:"+ex.getMessage());

        }
    }

    @Override
    public PortResult writeRange(byte[] command, int offset, int length) {
        // Writes length bytes starting at offset; a failed write returns WriteDataFailed but
        // leaves open unchanged.
        if (open && socket.isConnected()&&outStream!=null) {
            try {
                outStream.write(command, offset, length);
            } catch (Exception ex) {
                PosLog.logErrorPair("BluetoothPort","Write2 Exception:"+ex.getMessage());

                return new PortResult(ResultCode.WriteDataFailed, ex.toString());
            }
        } else {
            PosLog.logErrorPair("BluetoothPort","Write2 port was close");

            return new PortResult(ResultCode.WriteDataFailed, "bluetooth port was close !\n");
        }
        // Success reports the requested length, since OutputStream.write either writes all of it
        // or throws.
        return new PortResult(ResultCode.WriteDataSuccess, "Send " + length + " bytes .\n",length);
    }
    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_BLUETOOTH;
    }
}
