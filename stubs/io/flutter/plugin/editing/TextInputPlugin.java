// Stand-in for Flutter's TextInputPlugin: the view that takes input, its input method manager and
// autofill manager, the input target, the client configuration, the autofill configuration, the
// editable state, the last client rect and the input-connection lock. Written in Java so that its
// nullable fields are platform types, as the library's are.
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

public class TextInputPlugin {
    public final View view;
    public final InputMethodManager inputMethodManager;
    public final AutofillManager autofillManager;
    public TargetHolder inputTarget = new TargetHolder(InputTargetType.NO_TARGET, 0, 18);
    public InputConfiguration configuration;
    public Object autofillConfiguration;
    public final Editable editable = new Editable();
    public Rect lastClientRect;
    public boolean inputConnectionLocked;

    public TextInputPlugin(View view) {
        this.view = view;
        inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        autofillManager = view.getContext().getSystemService(AutofillManager.class);
    }

    /** Tells the autofill manager that the client's view was left, when the client takes part in autofill. */
    public void notifyViewExited() {
        if (autofillManager == null || configuration == null || autofillConfiguration == null) return;
        autofillManager.notifyViewExited(view, configuration.getAutofill().getUniqueId().hashCode());
    }

    /** The text being edited and the listeners told of its changes. */
    public static final class Editable {
        public final List<Object> listeners = new ArrayList<>();
        public EditingState state;

        public void addListener(Object listener) {
            listeners.add(listener);
        }

        /** Removes a listener. */
        public void removeListener(Object listener) {
            listeners.remove(listener);
        }
    }
}
