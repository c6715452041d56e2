// Stand-in for androidx.appcompat's Toolbar, as its shrunk build names the parts that relay a menu-mode
// change: the action menu view `a` with its presenter `t`, the menu host helper `G` with its providers
// `b`, and the menu-builder callback `x0`. It holds only those parts; nothing here draws.
package androidx.appcompat.widget

import java.util.concurrent.CopyOnWriteArrayList
import unnamed.MenuCallback

class Toolbar {
    @JvmField
    val a = MenuView()

    @JvmField
    val G = MenuHostHelper()

    @JvmField
    var x0: MenuCallback? = null

    /** The action menu view; [t] is its presenter once the menu is laid out. */
    class MenuView {
        @JvmField
        var t: MenuPresenter? = null
    }

    /** The action menu presenter; [j] tells whether the overflow menu is showing. */
    class MenuPresenter {
        @JvmField
        var overflowShowing = false

        fun j(): Boolean = overflowShowing
    }

    /** The menu host helper: the menu providers added to the toolbar, in order. */
    class MenuHostHelper {
        @JvmField
        val b = CopyOnWriteArrayList<Any>()
    }
}
