// Stand-in for Google Data Transport's TransportBackendDiscovery: a service that is never bound; it only
// carries the `backend:<factory class>` meta-data that names the transport backends.
package com.google.android.datatransport.runtime.backends

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TransportBackendDiscovery : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
