// Stand-in for CameraX's ExtraCroppingQuirk (devices that crop a stream more than asked). Only its class
// is used: the quirk registry is searched for an instance of it.
package androidx.camera.camera2.compat.quirk

open class ExtraCroppingQuirk
