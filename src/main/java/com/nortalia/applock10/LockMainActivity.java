/*
 * Queues the lock-table reconcile through LoadAppListService.enqueue and starts LockService with a
 * plain Intent, then finishes so a launcher tap leaves no window of its own.
 */
package com.nortalia.applock10;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nortalia.applock10.service.LoadAppListService;
import com.nortalia.applock10.service.LockService;

/**
 * The launcher activity: starts the two services, then closes.
 */
public class LockMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadAppListService.enqueue(this);
        startService(new Intent(this, LockService.class));
        finish();
    }
}
