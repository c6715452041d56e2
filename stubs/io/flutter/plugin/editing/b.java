// Stand-in for Flutter's TextInputPlugin (io.flutter.plugin.editing.TextInputPlugin, shrunk to "b"): the
// view `a` that takes input, the input method manager `b`, the autofill manager `c`, the input target
// `e`, the client configuration `f`, the autofill configuration `g`, the editable state `h`, the last
// client rect `m` and the input-connection lock `p`. Written in Java so that its nullable fields are
// platform types, as the shrunk class's are.
package io.flutter.plugin.editing;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodManager;
import java.util.ArrayList;
import java.util.List;
import unnamed.EditingState;
import unnamed.InputConfiguration;
import unnamed.InputTargetType;
import unnamed.TargetHolder;

public class b {
    public final View a;
    public final InputMethodManager b;
    public final AutofillManager c;
    public TargetHolder e = new TargetHolder(InputTargetType.NO_TARGET, 0, 18);
    public InputConfiguration f;
    public Object g;
    public final Editable h = new Editable();
    public Rect m;
    public boolean p;

    public b(View view) {
        a = view;
        b = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        c = view.getContext().getSystemService(AutofillManager.class);
    }

    /** Tells the autofill manager that the client's view was left, when the client takes part in autofill. */
    public void d() {
        if (c == null || f == null || g == null) return;
        c.notifyViewExited(a, f.getAutofill().getUniqueId().hashCode());
    }

    /** The text being edited and the listeners told of its changes. */
    public static final class Editable {
        public final List<Object> listeners = new ArrayList<>();
        public EditingState state;

        public void addListener(Object listener) {
            listeners.add(listener);
        }

        /** Removes a listener. */
        public void e(Object listener) {
            listeners.remove(listener);
        }
    }
}
