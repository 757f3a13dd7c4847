/*
 * Wraps NotificationUpdateService.updateNotification in a Runnable so the call can be posted or
 * scheduled.
 */
package com.solriria.weatherhere;

class NotificationUpdateRunnable implements Runnable {
    final NotificationUpdateService service;

    NotificationUpdateRunnable(NotificationUpdateService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.updateNotification();
    }
}
