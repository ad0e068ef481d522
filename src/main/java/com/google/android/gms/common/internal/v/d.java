/*
 * Submits client telemetry requests as tasks: the static block fills i and j and then the API
 * object k, which the constructor binds to a context and a t value. a(q) wraps the request in a
 * b_2 call, adds a feature array and a false flag, and hands the built call to the inherited a(),
 * returning its Void task.
 */
package com.google.android.gms.common.internal.v;

import android.content.Context;

import c.a.b.a.g.h;

import com.google.android.gms.common.api.internal.n;
import com.google.android.gms.common.internal.q;
import com.google.android.gms.common.internal.s;
import com.google.android.gms.common.internal.t;

public final class d extends com.google.android.gms.common.api.e<t> implements s {
    public static final int l;
    private static final com.google.android.gms.common.api.a_2.g<e> i;
    private static final com.google.android.gms.common.api.a_2.a_3<e, t> j;
    private static final com.google.android.gms.common.api.a_2<t> k;

    static {
        l = 0;
        i = new com.google.android.gms.common.api.a_2.g<>();
        j = new c_2();
        // k must be built after i and j, since both values go into its constructor; in any other
        // order it would receive nulls.
        k = new com.google.android.gms.common.api.a_2<>("ClientTelemetry.API", j, i);
    }

    public d(Context context, t options) {
        super(context, k, options, com.google.android.gms.common.api.e.a_2.c);
    }

    @Override
    public final h<Void> a(q request) {
        n.a_2 builder = n.d();
        builder.a(new com.google.android.gms.common.d[]{c.a.b.a.d.c.d.a});
        builder.a(false);
        builder.a(new b_2(request));
        return a(builder.a());
    }
}
