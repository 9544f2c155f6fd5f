/*
 * Holds a CastRemoteDisplayLocalService and its notification settings so that, whenever the
 * runnable is executed, both are handed together to a static method of that service class.
 */
package com.google.android.gms.cast;

final class NotificationSettingsRunnable implements Runnable {
    private CastRemoteDisplayLocalService service;
    private CastRemoteDisplayLocalService.NotificationSettings settings;

    NotificationSettingsRunnable(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    @Override
    public final void run() {
        // Both fields are read at run time rather than at construction, so the pair given to the
        // constructor is what gets passed on.
        CastRemoteDisplayLocalService.access$10100(this.service, this.settings);
    }
}
