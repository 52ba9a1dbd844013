package com.welnezo;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments. onFragmentBackPressed closes this fragment by popping its back
 * stack entry; fragments that must tell their activity override it.
 */
public class BaseFragment extends Fragment {

    protected void onFragmentBackPressed() {
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }
}
