/*
 * Polls connectivity every 2 seconds through the activity's handler; on a change it reloads the
 * start page and restarts ad init and player preload when coming online, or shows the offline page
 * when going offline.
 */
package com.java.homerosoftware;

class NetworkMonitorTask implements Runnable {

    final MainActivity activity;
    private boolean wasConnected;

    NetworkMonitorTask(final MainActivity activity) {
        this.activity = activity;
        // Seeded at construction, so the first run acts only on a change after that moment.
        wasConnected = this.activity.isInternetAvailable();
    }

    @Override
    public void run() {
        boolean isConnected = activity.isInternetAvailable();

        if (isConnected != wasConnected) {
            if (isConnected) {
                activity.loadInitialUrl();

                if (!activity.unityInitialized) {
                    activity.initUnityAdsWithRetry();
                }

                if (!activity.playerPreloaded) {
                    activity.preloadPlayer();
                }

            } else {
                activity.showOfflinePage();
            }

            wasConnected = isConnected;
        }

        // Poll connectivity again in 2 seconds
        activity.handler.postDelayed(this, 2000);
    }
}
