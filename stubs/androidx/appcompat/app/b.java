package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Stand-in for the shrunk names of AlertDialog; a_2 hands on to the real AlertDialog.Builder. */
public class b {

    public static class a_2 extends AlertDialog.Builder {

        public a_2(Context context) { super(context); }

        public a_2 a(CharSequence title) { setTitle(title); return this; }

        public a_2 b(View view) { setView(view); return this; }

        public a_2 b(CharSequence message) { setMessage(message); return this; }

        public a_2 a(boolean cancelable) { setCancelable(cancelable); return this; }

        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) { setPositiveButton(text, listener); return this; }

        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) { setNegativeButton(text, listener); return this; }

        public AlertDialog c() { return show(); }
    }
}
