// Stand-in for Google Data Transport's CctBackendFactory: the factory class that the transport runtime
// finds through TransportBackendDiscovery's `backend:` meta-data and builds by reflection.
package com.google.android.datatransport.cct

class CctBackendFactory
