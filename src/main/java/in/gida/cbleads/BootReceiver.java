/*
 * Starts BGService whenever it receives a broadcast, whatever its action, so the service can set
 * itself up without the UI.
 */
package in.gida.cbleads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, BGService.class);
        context.startService(serviceIntent);
    }
}
