/*
 * Hosts the Capacitor bridge, registering the speech plugin before super.onCreate so the bridge
 * sees it.
 */
package net.telvania.vibecoding;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VibeSpeechPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
