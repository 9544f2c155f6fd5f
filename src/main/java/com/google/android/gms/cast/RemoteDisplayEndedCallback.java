/*
 * Session callback whose only job is to react when a remote display session ends, by logging the
 * end status and passing false to a static method on CastRemoteDisplayLocalService.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

final class RemoteDisplayEndedCallback implements CastRemoteDisplay.CastRemoteDisplaySessionCallbacks {
    /**
     * The service argument is accepted but not stored; the callback only touches static members of
     * the service class.
     */
    RemoteDisplayEndedCallback(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
    }

    @Override
    public final void onRemoteDisplayEnded(Status status) {
        // The status code is formatted as a decimal integer into the log text, for example "Cast
        // screen has ended: 15".
        CastRemoteDisplayLocalService.zzapq.zzb(String.format("Cast screen has ended: %d", new Object[]{Integer.valueOf(status.getStatusCode())}));
        CastRemoteDisplayLocalService.access$9600(false);
    }
}
