/*
 * Base fragment that shows Result reasons or plain messages as long toasts and keeps the host
 * activity as a MainActivityCallBack, cast once in onAttach.
 */
package com.dalrenex.cloud;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

public class BasicFragment extends Fragment {

	/**
	 * Needs the fragment's view to exist, since the toast context comes from getView(); a null
	 * reason or message shows nothing.
	 */
	void showAlert(Result r){
		if(r.getReason() != null){
			Toast toast = Toast.makeText(getView().getContext(), r.getReason(), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	void showAlert(String msg){
		if(msg != null){
			Toast toast = Toast.makeText(getView().getContext(), msg, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	protected MainActivityCallBack callbackMain;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
 
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            this.callbackMain = (MainActivityCallBack) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MainActivityCallBack");
        }
    }
}
