/*
 * A printer connection of any transport. sendSync answers the number of bytes written or -1;
 * readSync answers null once the port is closed and an empty array on timeout.
 */
package net.posprinter;

import java.util.List;

import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStatusCallback;

public interface IDeviceConnection {
    void connect(String address, IConnectListener listener);

    boolean connectSync(String address, IConnectListener listener);

    boolean isConnect();

    int getConnectType();

    String getConnectInfo();

    void setConnectInfo(String connectInfo);

    void sendData(byte[] data);

    void sendData(List data);

    int sendSync(byte[] data);

    void readData(int timeout, IDataCallback callback);

    void readData(IDataCallback callback);

    byte[] readSync(int timeout);

    void startReadLoop(IDataCallback callback);

    void stopReadLoop();

    void setTransaction(boolean set);

    boolean transactionPrint();

    void clearTransaction();

    void setSendCallback(IStatusCallback callback);

    void close();

    void closeSync();
}
