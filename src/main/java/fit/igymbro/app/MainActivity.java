/*
 * Registers the app's native Capacitor plugins, starts the bridge, makes its web view transparent
 * and schedules the next broadcast poll.
 */
package fit.igymbro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because that call builds the bridge that
        // loads them.
        registerPlugin(PoseTrackerPlugin.class);
        registerPlugin(BillingPlugin.class);
        registerPlugin(GpsTrackerPlugin.class);
        registerPlugin(HealthConnectPlugin.class);
        registerPlugin(ShareExportPlugin.class);
        // getBridge() is only usable after this call.
        super.onCreate(savedInstanceState);
        // Transparent web view background.
        getBridge().getWebView().setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // Schedules the next broadcast poll.
        BroadcastPollReceiver.scheduleNext(this);
    }
}
