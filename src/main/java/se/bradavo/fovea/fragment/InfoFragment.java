/*
 * Shows a fixed information page. It sets a header string and an HTML body from string resources
 * on views found in the activity, and makes the links in the body tappable. It keeps no state of
 * its own apart from a content string that is passed through saved instance state.
 */
package se.bradavo.fovea.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.bradavo.fovea.R;

public final class InfoFragment extends Fragment {
	
	TextView titleTextView;
	TextView infoTextView;
	private static final String KEY_CONTENT = "InfoFragment:Content";
	private String mContent = "";
	
	public InfoFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
    	View v = null;
    	// With no parent container the fragment has no UI, so no view is inflated.
    	if (container == null) {
    	    return null;
    	} else {
	    	if ((savedInstanceState != null)
	    		&& savedInstanceState.containsKey(KEY_CONTENT)) {
	    	    mContent = savedInstanceState.getString(KEY_CONTENT);
	    	}
	    	v = inflater.inflate(R.layout.fragment_info,
	    			container, false);
    	}
		return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	setRetainInstance(false);
    	// Both text views are looked up in the activity's view tree, not in the view returned from
    	// onCreateView.
    	titleTextView = (TextView) getActivity().findViewById(R.id.info_header_text);
    	titleTextView.setText(getActivity().getString(R.string.info_header_text));
    	infoTextView = (TextView) getActivity().findViewById(R.id.info_text);
    	// LinkMovementMethod makes the anchor links produced by Html.fromHtml respond to taps.
    	infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
    	infoTextView.setText(Html.fromHtml(getActivity().getString(R.string.info_text)));
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(KEY_CONTENT, mContent);
    }
}
