/*
 * Shows a dialog where the user types a catalog identifier and checks it against the shared static
 * catalogs list before handing it on. Pressing fetch scans that list, and an identifier no catalog
 * already has goes to validationSuccessful. That method clears CatalogsFragment.needToRestore,
 * passes the typed text to the callback given through setValidationSuccessfulCallback, and
 * dismisses the dialog. A matching identifier instead shows an error alert. Callers must set
 * catalogs and the callback before fetch is pressed. Both validationFailed variants dismiss
 * validationProgress first, so they need createAndShowProgressDialog to have run.
 */
package se.bradavo.fovea.dialogfragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

import se.bradavo.fovea.R;
import se.bradavo.fovea.callback.ValidationSuccessfulCallback;
import se.bradavo.fovea.connection.GetValidationInterface;
import se.bradavo.fovea.fragment.CatalogsFragment;
import se.bradavo.fovea.model.Catalog;

/**
 * This is the dialog that fetches the Catalog Number of a user
 */
public final class GetCatalogDialogFragment extends DialogFragment implements GetValidationInterface {
    
    public interface GetCatalogDialogInterface {
        void onFinishGetCatalogDialog(String customerId, String catalogNumber);
    }

    // Constants
    private static final String TAG = "BillingService";
    /**
     * Bundle key under which mContent is written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String KEY_CONTENT = "GetCatalogFragment:Content";

    Button cancelButton;
    Button fetchCatalogButton;

    // Data
    private String mPayloadContents = null;
    private String mContent = "";
    AlertDialog errorAlertDialog;
    ProgressDialog validationProgress;

    ValidationSuccessfulCallback mValidationSuccessfulCallback;


    /**
     * This instance's code field, set in onActivityCreated.
     */
    public EditText catalogUsername;
    /**
     * Static, so every instance of this dialog reads the same list. The fetch handler iterates it,
     * so it must be non-null before fetch is clicked.
     */
    public static ArrayList<Catalog> catalogs;

    public void setCatalogs(ArrayList<Catalog> c) {
        catalogs = c;
    }

    public GetCatalogDialogFragment()
    {
        
    }
    
    String customerId = "";
    String catalogNumber = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // A non-null state means the fragment is being recreated, so mContent is restored from the
        // value saved under KEY_CONTENT.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_CONTENT)) {
                mContent = savedInstanceState.getString(KEY_CONTENT);
            }
        }

        View contentView = inflater.inflate(R.layout.fragment_get_catalog, container, false);
        
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        
        // Views are looked up through the dialog's window, which by now holds the view inflated in
        // onCreateView.
        catalogUsername = (EditText)getDialog().findViewById(R.id.fragment_get_catalog_username);
        
        fetchCatalogButton = (Button)getDialog().findViewById(R.id.fragment_get_catalog_fetch_button);
        fetchCatalogButton.setOnClickListener(fetchCatalogButtonOnClickListener);
        
        cancelButton = (Button)getDialog().findViewById(R.id.fragment_get_catalog_cancel_button);
        cancelButton.setOnClickListener(cancelButtonOnClickListener);
        // Prefills the field only when setCatalogNumber supplied a non-empty value before the
        // views were created.
        if (catalogNumber.length() > 0) catalogUsername.setText(catalogNumber);
    }

    /**
     * Create and displays progress dialog before trying to validate
     */
    private void createAndShowProgressDialog() {
        validationProgress = new ProgressDialog(getActivity());
        validationProgress.setMessage(getString(R.string.validation_progress_title));
        validationProgress.setIndeterminate(true);
        // Not cancelable, so the user cannot close it with back while validation runs; only the
        // validationFailed methods dismiss it.
        validationProgress.setCancelable(false);

        // dont show dialog if activity is finishing
        if (!getActivity().isFinishing()) {
            validationProgress.show();
        }
    }

    /**
     * Displays error alert dialog displaying errorReason
     * @param alertMsg reason for error
     */
    private void createAndShowErrorDialog(String alertMsg) {

        AlertDialog.Builder errorAlertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set dialog message
        errorAlertDialogBuilder.setMessage(alertMsg);

        // set dialog OK button
        errorAlertDialogBuilder.setPositiveButton(
                getString(R.string.error_alert_ok_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Refers to the field rather than the dialog argument; it is assigned just
                        // below, before show, so it is set by the time OK is pressed.
                        errorAlertDialog.dismiss();
                    }
                });

        errorAlertDialog = errorAlertDialogBuilder.create();

        // only show dialog if app not finishing
        if (!getActivity().isFinishing()) {
            errorAlertDialog.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);
    }

    /**
     * The method called when fetch catalog button is pushed
     */
    protected View.OnClickListener fetchCatalogButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean catalogExist = false;

            // Exact, case-sensitive comparison against each catalog id, with no trimming. With ids
            // "A12" and "B7", typing "B7" sets catalogExist and shows the error, while "b7" or "B7
            // " count as new.
            for (Catalog c : catalogs)
                if (c.getId().equals(catalogUsername.getText().toString()))
                    catalogExist = true;

            if (!catalogExist)
                validationSuccessful();
            else
                createAndShowErrorDialog(getString(R.string.purchase_catalog_already_exist));
        }
    };

    /**
     * The method called when cancel button is pushed
     */
    protected View.OnClickListener cancelButtonOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v) {
            getDialog().dismiss();
        }
    };

    /**
     * This method is deprecated in faviour of validationFailed(String errorReason)
     */
    @Deprecated
    public void validationFailed() {
        validationProgress.dismiss();

        createAndShowErrorDialog(getString(R.string.error_alert_title));
    }

    /**
     * Validation failed of something with validation went wrong
     * @param errorReason the human readable reason for failure
     */
    @Override
    public void validationFailed(String errorReason) {
        validationProgress.dismiss();

        createAndShowErrorDialog(errorReason);
    }
    
    /**
     * Validation succeeded, handles result to user
     */
    @Override
    public void validationSuccessful() {
        // The static flag is cleared before the callback runs, so the callback already sees it as
        // false.
        CatalogsFragment.needToRestore = false;

        // The callback receives the raw field text, and mValidationSuccessfulCallback must have
        // been set or this call fails.
        mValidationSuccessfulCallback.successful(catalogUsername.getText().toString());
        this.dismiss();
    }

    public String getCatalogNumber() {
        return catalogNumber;
    }

    public void setCatalogNumber(String catalogNumber) {
        this.catalogNumber = catalogNumber;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public ValidationSuccessfulCallback getValidationSuccessfulCallback() {
        return mValidationSuccessfulCallback;
    }

    public void setValidationSuccessfulCallback(ValidationSuccessfulCallback validationSuccessfulCallback) {
        mValidationSuccessfulCallback = validationSuccessfulCallback;
    }

}
