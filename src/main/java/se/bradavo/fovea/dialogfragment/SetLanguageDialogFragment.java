/*
 * Lets the user pick Swedish or Norwegian and restarts the app in that language. The two radio
 * buttons are kept mutually exclusive by hand in onClick. Select maps the checked one to "sv" or
 * "nb" and calls setLocale. setLocale updates the resource configuration and the default Locale,
 * stores the choice through PixyDataStorage, then replaces the current activity with a fresh
 * MainActivity and dismisses the dialog.
 */
package se.bradavo.fovea.dialogfragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import java.util.Locale;

import se.bradavo.fovea.R;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.connection.PixyDataStorage;

public final class SetLanguageDialogFragment extends DialogFragment implements View.OnClickListener {

	RadioButton swedish;
	RadioButton norwegian;
	Button select;
	View layout;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        layout = inflater.inflate(R.layout.fragment_set_language, container, false);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        swedish = (RadioButton)layout.findViewById(R.id.choice_swedish);
        norwegian = (RadioButton)layout.findViewById(R.id.choice_norwegian);
        select = (Button)layout.findViewById(R.id.fragment_set_language_select_button);
        
        // Both start unchecked, so nothing is selected until the user taps one.
        swedish.setChecked(false);
        norwegian.setChecked(false);
        
        swedish.setOnClickListener(this);
        norwegian.setOnClickListener(this);
        
        select.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With neither button checked, Select does nothing and the dialog stays open.
				if (swedish.isChecked()) setLocale("sv");
				else if (norwegian.isChecked()) setLocale("nb");
			}
		});
    }

    public void setLocale(String lang) {

        Locale newLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // The Configuration is the object held by the resources; it is changed in place, then
        // applied with updateConfiguration.
        conf.locale = newLocale;
        res.updateConfiguration(conf, dm);
        // Also sets the process default so code using Locale.getDefault() follows the new
        // language.
        Locale.setDefault(newLocale);

        PixyDataStorage.saveLanguageToDisk(getActivity(),newLocale);
        
        getActivity().supportInvalidateOptionsMenu();

        Intent refresh = new Intent(getActivity(), MainActivity.class);
        refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The activity is finished first and MainActivity is started right after with no
        // animation. Together with overridePendingTransition(0, 0), this keeps the restart from
        // showing a transition.
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        getActivity().startActivity(refresh);
        
        // Dismissed last, after the calls above no longer need getActivity.
        this.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

	@Override
	public void onClick(View view) {
		
		// Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
	
        // Clearing both and then rechecking only the tapped one gives single selection. For
        // example, with Swedish checked, tapping Norwegian leaves only Norwegian checked.
        swedish.setChecked(false);
        norwegian.setChecked(false);
        
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.choice_swedish:
                if (checked) swedish.setChecked(true);
                break;
            case R.id.choice_norwegian:
                if (checked) norwegian.setChecked(true);
                break;
        }
	}
}
