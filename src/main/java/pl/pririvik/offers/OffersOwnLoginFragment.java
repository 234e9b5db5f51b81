/*
 * Shows the login prompt of the 4U page and passes the login-button tap to the hosting activity as
 * an action code. The host is bound as the listener in onAttach and dropped in onDetach, so taps
 * are delivered only while the fragment is attached.
 */
package pl.pririvik.offers;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import pl.pririvik.R;
import pl.pririvik.base.Config;

/**
 * Strona 4U dla niezalogowanego użytkownika: przycisk logowania wysyła do rodzica
 * Config.COM_PARAM_GOTO_LOGIN.
 */
public class OffersOwnLoginFragment extends Fragment {

    /**
     * Set only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public OffersOwnLoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offers_own_login, container, false);
        view.findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment only reports the action; the host decides how to open the login.
                mListener.onFragmentInteraction(Config.COM_PARAM_GOTO_LOGIN);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here, at attach time, with a readable
        // message rather than on the first tap.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the old activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(int action);
    }
}
