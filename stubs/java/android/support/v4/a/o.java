// Stand-in: support-library DialogFragment under its obfuscated name android.support.v4.a.o.
// Hands on to the real android.support.v4.app.DialogFragment (support-v4 28.0.0).
package android.support.v4.a;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

public class o extends DialogFragment {
    public o() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    /** onCreateDialog. */
    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /** show. */
    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    /** setArguments. */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** getArguments. */
    public Bundle h() {
        return getArguments();
    }

    /** getActivity. */
    public FragmentActivity i() {
        return getActivity();
    }

    /** getResources. */
    public Resources j() {
        return getResources();
    }
}
