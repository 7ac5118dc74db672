/*
 * Adapts an IStrCallback to both the byte-reply and the UDP-discovery callback interfaces.
 * Discovered devices go to POSConnect.forwardIpAddress, and raw replies go to CPCLPrinter or
 * TSPLPrinter deliverBytes depending on kind.
 */
package net.posprinter;

import net.posprinter.model.UdpDevice;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IStrCallback;
import net.posprinter.posprinterface.UdpCallback;

public final class StrCallbackAdapter implements IDataCallback, UdpCallback {
    public final int kind;
    public final IStrCallback strCallback;


    public StrCallbackAdapter(int kind,final IStrCallback strCallback) {
        this.kind = kind;
        this.strCallback = strCallback;
    }

    @Override  // net.posprinter.posprinterface.UdpCallback
    public void receive(UdpDevice status) {
        POSConnect.forwardIpAddress( this.strCallback, status);
    }

    @Override
    public void receive(byte[] responseText) {
        // kind 0 selects CPCLPrinter; every other value uses TSPLPrinter.
        switch (kind){
            case(0):{
                CPCLPrinter.deliverBytes(this.strCallback, responseText);
            }
            break;
            default:
                TSPLPrinter.deliverBytes(this.strCallback, responseText);
        }
    }


}
