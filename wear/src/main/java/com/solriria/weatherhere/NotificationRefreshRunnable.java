/*
 * Wraps NotificationUpdateService.updateNotification in a Runnable so the call can be posted or
 * scheduled.
 */
package com.solriria.weatherhere;

class NotificationRefreshRunnable implements Runnable {
    final NotificationUpdateService service;

    NotificationRefreshRunnable(NotificationUpdateService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.updateNotification();
    }
}
