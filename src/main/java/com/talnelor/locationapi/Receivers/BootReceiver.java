package com.talnelor.locationapi.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnelor.locationapi.Services.ListenerService;

/**
 * Starts ListenerService on the device's boot and on LocationAdapter's ON_BOOT_RECEIVER broadcast.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, ListenerService.class);
        service.putExtra("token", intent.getStringExtra("token"));
        context.startService(service);
    }
}
