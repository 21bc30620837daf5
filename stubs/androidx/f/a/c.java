package androidx.f.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** Stand-in for the shrunk name of androidx.fragment.app.Fragment; hands on to the real class. */
public class c extends Fragment {

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return a(inflater, container, savedInstanceState); }

    public void a(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { a(requestCode, resultCode, data); }

    public FragmentActivity f() { return getActivity(); }

    public Context d() { return getContext(); }

    public void a(Intent intent) { startActivity(intent); }

    public void a(Intent intent, int requestCode) { startActivityForResult(intent, requestCode); }
}
