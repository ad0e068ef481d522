/*
 * Sends one stored request when run: the client is cast to e, its w() result is cast to the a_2
 * proxy, that proxy's a() receives the request, and then a(null) is called on the completion
 * source.
 */
package com.google.android.gms.common.internal.v;

import c.a.b.a.g.i;

import com.google.android.gms.common.api.internal.l;
import com.google.android.gms.common.internal.q;

final class b_2 implements l {
    private final q a;

    b_2(q request) {
        this.a = request;
    }

    @Override
    public final void a(Object client, Object completionSource) {
        q request = this.a;
        com.google.android.gms.common.internal.c_2 gmsClient = (e) client;
        i taskSource = (i) completionSource;
        int ignored = d.l;
        ((a_2) gmsClient.w()).a(request);
        taskSource.a((Object) null);
    }
}
