package androidx.appcompat.app;

import androidx.fragment.app.FragmentManager;

/** Stand-in for the shrunk name of AppCompatActivity; hands on to the real class. */
public class c extends AppCompatActivity {

    public FragmentManager j() { return getSupportFragmentManager(); }
}
