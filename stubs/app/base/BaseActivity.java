/*
 * Stand-in for the Flutter embedding's FlutterActivity (not served): an Activity that creates the
 * engine's messenger when it is created and hands it to configureFlutterEngine, where the app
 * registers its channels.
 */
package base;

import android.app.Activity;
import android.os.Bundle;

import channel.BinaryMessenger;

public abstract class BaseActivity extends Activity {
    private BinaryMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new BinaryMessenger();
        configureFlutterEngine(messenger);
    }

    public void configureFlutterEngine(BinaryMessenger messenger) {
    }

    public final BinaryMessenger getMessenger() {
        return messenger;
    }
}
