/*
 * Ignores which package or action the broadcast names and queues the same LoadAppListService work
 * the launcher activity queues, so any package change leads to one reconcile of the table.
 */
package com.nortalia.applock10.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nortalia.applock10.service.LoadAppListService;

/**
 * Registered by LockService for packages added, restarted, replaced and removed: has the lock
 * table reconciled with what is installed.
 */
public class PackageUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LoadAppListService.enqueue(context);
    }
}
