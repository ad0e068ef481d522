/*
 * Client-side proxy for the telemetry service interface named by the descriptor string; a() sends
 * a single request, carried in a Parcel, under call code 1.
 */
package com.google.android.gms.common.internal.v;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.internal.q;

public final class a_2 extends c.a.b.a.d.c.a_2 implements IInterface {
    a_2(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    public final void a(q request) {
        Parcel parcel = D();
        c.a.b.a.d.c.c_2.a(parcel, request);
        b(1, parcel);
    }
}
