/*
 * A Robolectric shadow for ContextImpl that hands bindService and unbindService to
 * AndroidHost.current whenever it is set, and to Robolectric's own ContextImpl handling when it is
 * null.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.concurrent.Executor;

/**
 * Android's binding of services, for AndroidHost: a bindService reaches the host, which answers
 * with the service's real binder, as a device does. Named in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // When no host is set, binding behaves as Robolectric's own ContextImpl does.
        AndroidHost host = AndroidHost.current;
        return host != null ? host.bind(intent, connection) : super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        AndroidHost host = AndroidHost.current;
        return host != null ? host.bind(intent, connection)
            : super.bindService(intent, flags, executor, connection);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        AndroidHost host = AndroidHost.current;
        // Robolectric's unbind also runs when the host's unbind returns false.
        if (host == null || !host.unbind(connection)) {
            super.unbindService(connection);
        }
    }
}
