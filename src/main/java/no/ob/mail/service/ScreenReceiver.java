/*
 * Starts MailService whenever this receiver gets a broadcast; the incoming intent is neither
 * inspected nor passed on.
 */
package no.ob.mail.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent startMailService = new Intent(context, MailService.class);
        context.startService(startMailService);
    }
}
