/*
 * Client class for the telemetry service: the constructor passes its settings and listeners on to
 * g and keeps the t options, whose c() bundle is what t() returns, while the other overrides
 * return the interface descriptor, a start action string and fixed values. a(IBinder) turns a
 * connected binder into the a_2 proxy.
 */
package com.google.android.gms.common.internal.v;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.j;
import com.google.android.gms.common.internal.g;
import com.google.android.gms.common.internal.t;

public final class e extends g {
    private final t A;

    public e(Context context, Looper looper, com.google.android.gms.common.internal.d clientSettings, t options,
            com.google.android.gms.common.api.internal.d connectedListener, j failedListener) {
        super(context, looper, 270, clientSettings, connectedListener, failedListener);
        A = options;
    }

    @Override
    protected final boolean B() {
        return true;
    }

    @Override
    protected final IInterface a(IBinder binder) {
        com.google.android.gms.common.internal.v.a_2 service;
        if (binder == null) {
            service = null;
        } else {
            // queryLocalInterface returns the object itself when service and caller share a
            // process; if that object is an a_2 it is used directly, otherwise the binder is
            // wrapped in a new proxy.
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            service = localInterface instanceof com.google.android.gms.common.internal.v.a_2
                    ? (com.google.android.gms.common.internal.v.a_2) localInterface
                    : new com.google.android.gms.common.internal.v.a_2(binder);
        }
        return service;
    }

    @Override
    public final int e() {
        return 203390000;
    }

    @Override
    public final com.google.android.gms.common.d[] p() {
        return c.a.b.a.d.c.d.b;
    }

    @Override
    protected final Bundle t() {
        return A.c();
    }

    @Override
    protected final String x() {
        // Same descriptor string as the one a_2 passes to its superclass and the one looked up in
        // a(IBinder).
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String y() {
        return "com.google.android.gms.common.telemetry.service.START";
    }
}
