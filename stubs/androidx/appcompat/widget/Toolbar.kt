// Stand-in for androidx.appcompat's Toolbar, with the parts that relay a menu-mode change: the action
// menu view with its presenter, the menu host helper with its providers, and the menu-builder callback.
// It holds only those parts; nothing here draws.
package androidx.appcompat.widget

import java.util.concurrent.CopyOnWriteArrayList
import unnamed.MenuCallback

class Toolbar {
    @JvmField
    val menuView = MenuView()

    @JvmField
    val menuHostHelper = MenuHostHelper()

    @JvmField
    var menuBuilderCallback: MenuCallback? = null

    /** The action menu view; [presenter] is set once the menu is laid out. */
    class MenuView {
        @JvmField
        var presenter: MenuPresenter? = null
    }

    /** The action menu presenter. */
    class MenuPresenter {
        @JvmField
        var overflowShowing = false

        fun isOverflowMenuShowing(): Boolean = overflowShowing
    }

    /** The menu host helper: the menu providers added to the toolbar, in order. */
    class MenuHostHelper {
        @JvmField
        val menuProviders = CopyOnWriteArrayList<Any>()
    }
}
