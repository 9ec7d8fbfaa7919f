/*
 * Timer task that starts a new thread for OrderManager.queryOrderCount, so that work does not run
 * on the timer's own thread.
 */
package com.seldalia.nativesdk.lib;

import java.util.TimerTask;

import app.platform.OrderManager;

public final class SettingsSyncTask extends TimerTask {
    @Override
    public void run() {
        (new Thread(OrderManager::queryOrderCount)).start();
    }
}
