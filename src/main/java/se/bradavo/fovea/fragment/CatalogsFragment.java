/*
 * Lists the catalogs held in App.catalogs() and lets the user fetch more by buy code, either typed
 * into a dialog or as a demo code. The footer below the rows swaps between a loading view and a
 * footer with the fetch and demo buttons. On a fresh start the catalogs are read from disk. That
 * callback fills the adapter, checks that images are downloaded and checks for updates through
 * PixyConnection. Update, download and image callbacks all land back in this fragment, which
 * persists catalogs, dismisses its progress dialogs and refreshes the rows. The static flags
 * PixyConnection.isDownloading and downloadIsInterrupted, and MainActivity.needsUpdate, decide
 * which setup and retry paths run.
 */
package se.bradavo.fovea.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import se.bradavo.fovea.App;
import se.bradavo.fovea.R;
import se.bradavo.fovea.activity.MainActivity;
import se.bradavo.fovea.activity.SchoolGradeActivity;
import se.bradavo.fovea.adapter.CatalogsListAdapter;
import se.bradavo.fovea.callback.ValidationSuccessfulCallback;
import se.bradavo.fovea.connection.CatalogInfoInterface;
import se.bradavo.fovea.connection.CheckForUpdateInterface;
import se.bradavo.fovea.connection.CreateAndShowGetCatalogProgressDialogInterface;
import se.bradavo.fovea.connection.DownloadImageToDiskInterface;
import se.bradavo.fovea.connection.GetCatalogDialogInterface;
import se.bradavo.fovea.connection.GetCatalogsFromDiskInterface;
import se.bradavo.fovea.connection.PixyConnection;
import se.bradavo.fovea.connection.PixyDataStorage;
import se.bradavo.fovea.dialogfragment.GetCatalogDialogFragment;
import se.bradavo.fovea.fragment.tablet.SchoolGradeFragmentTablet;
import se.bradavo.fovea.model.Catalog;
import se.bradavo.fovea.model.School;

public final class CatalogsFragment extends SherlockListFragment
        implements GetCatalogsFromDiskInterface, DownloadImageToDiskInterface,
        CatalogInfoInterface, CheckForUpdateInterface,
        GetCatalogDialogInterface, CreateAndShowGetCatalogProgressDialogInterface,
        ValidationSuccessfulCallback {
	
    /**
     * Saved-state key that onCreateView checks when restoring mContent; onSaveInstanceState in
     * this class writes a different key.
     */
    private static final String KEY_CONTENT = "CatalogsFragment:Content";

	private String mContent = "";

    Bundle bundle;
    /**
     * Holds the visible rows; when it is non-empty, its catalog list rather than App.catalogs() is
     * what an update is started with.
     */
    CatalogsListAdapter catalogsListAdapter;
    /**
     * Footer with the fetch and demo buttons, shown whenever no load is in progress; it is always
     * swapped with loadingView by removing one and adding the other.
     */
    View inAppBillingFooter;
    /**
     * Non-cancelable dialog shown while a catalog is fetched; it stays null until the first fetch,
     * which is why each dismissal checks for null.
     */
    ProgressDialog catalogProgress;
    /**
     * Created in createAndShowUpdateCatalogsProgressDialog before every startUpdate call, so
     * updateSuccessful and updateFailed can dismiss it without a null check.
     */
    ProgressDialog updateProgress;
    /**
     * Kept so that an error arriving while one is still on screen is dropped instead of stacking a
     * second dialog.
     */
    AlertDialog errorAlertDialog;
    Button fetchCatalogButton;
    GetCatalogDialogFragment getCatalogDialogFragment;
    /**
     * True when the view was built while a download was running; refreshCatalogs does nothing
     * while it is set.
     */
    public boolean resumedFromLoad = false;

    public static boolean needToRestore = false;

    /**
     * Last buy code submitted through onFinishGetCatalogDialog.
     */
    private String username;

    /**
     * On tablets a loaded catalog opens in this activity's content pane, and on phones in a
     * separate activity. Both paths index App.catalogs() by list position, which assumes the
     * adapter rows match that list in order; a tap on the footer row below them does nothing.
     */
    protected AdapterView.OnItemClickListener onCatalogClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= App.catalogs().size()) {
                        return;
                    }
                    if (App.getInstance().isOnTablet()) {
                        Catalog catalog = App.catalogs().get(position);
                        if(catalog.isLoaded()){
                            ArrayList<School> schools = catalog.getSchools();
                            // A catalog with exactly one school sets the shared
                            // MainActivity.updateContent flag before its content pane is opened.
                            if(schools != null && schools.size() == 1){
                                MainActivity.updateContent=true;
                            }
                            Bundle data = new Bundle();
                            // The tablet fragment receives the row position under
                            // "catalogPosition", while the phone path passes it as the intent
                            // extra "position".
                            data.putInt("catalogPosition", position);
                            SchoolGradeFragmentTablet frag=new SchoolGradeFragmentTablet();
                            frag.setArguments(data);
                            switchFragment(frag);
                        }else{
                            // A catalog that is not loaded can only be retried after an
                            // interrupted download. The flag is cleared first, the rows are
                            // re-added and the image check restarts with this fragment as its
                            // callback target; otherwise the tap does nothing.
                            if (PixyConnection.downloadIsInterrupted) {
                                PixyConnection.downloadIsInterrupted = false;

                                catalogsListAdapter.addCatalogs(App.catalogs());
                                PixyConnection.checkIfAllCatalogsImagesIsDownloaded(
                                        App.getInstance().getApplicationContext(),
                                        CatalogsFragment.this);
                            }
                        }
                    } else {
                        Catalog catalog = App.catalogs().get(position);
                        if(catalog.isLoaded()){
                            Intent intent = new Intent(getActivity(), SchoolGradeActivity.class);
                            intent.putExtra("position", position);
                            startActivity(intent);
                        }else{
                            if (PixyConnection.downloadIsInterrupted) {
                                PixyConnection.downloadIsInterrupted = false;

                                catalogsListAdapter.addCatalogs(App.catalogs());
                                PixyConnection.checkIfAllCatalogsImagesIsDownloaded(
                                        App.getInstance().getApplicationContext(),
                                        CatalogsFragment.this);
                            }
                        }
                    }
                }
            };


    protected View.OnClickListener fetchCatalogButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignored while a download runs. Once the dialog validates a code, it calls
            // successful(), which continues in onFinishGetCatalogDialog.
            if (!PixyConnection.isDownloading) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                getCatalogDialogFragment = new GetCatalogDialogFragment();
                getCatalogDialogFragment.setValidationSuccessfulCallback(CatalogsFragment.this);
                getCatalogDialogFragment.show(fm, "get_catalog_dialog_fragment");
                getCatalogDialogFragment.setCatalogs(catalogsListAdapter.getCatalogs());
            }
        }
    };

    protected View.OnClickListener fetchDemoCatalogButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "fetchDemoCatalog pressed");

            // The progress dialog goes up before the request and is dismissed only by the download
            // callbacks below.
            createAndShowGetCatalogProgressDialog();

            String displayLanguage = Locale.getDefault().getDisplayLanguage();
            String languageSuffix;

            // getDisplayLanguage names the language in the device's display language, so both the
            // native and the English spellings are matched. A device showing "Norwegian" sends
            // buycode "demo-no"; any other language, for example "English", sends "demo-sv".
            if (displayLanguage.equalsIgnoreCase("norsk bokmål")
                    || displayLanguage.equalsIgnoreCase("Norwegian") || displayLanguage.equalsIgnoreCase("Norwegian Nynorsk")) {
                languageSuffix = "-no";
            } else {
                languageSuffix = "-sv";
            }

            Map<String, Object> parameterValues = new HashMap<String, Object>();
            String demoVersion = "demo"+languageSuffix;
            parameterValues.put("buycode", demoVersion);
            // This fragment is passed as all three callback targets, so the results arrive in the
            // download and image callbacks of this class.
            PixyConnection.fetchCatalogInfo(CatalogsFragment.this.getActivity(), CatalogsFragment.this, CatalogsFragment.this, CatalogsFragment.this, parameterValues, false);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
        View view = inflater.inflate(R.layout.fragment_catalogs, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads from disk only on a fresh creation with no download running. After a recreation,
        // the catalogs already in App.catalogs() are reused through the direct
        // didLoadCatalogsFromDisk calls below.
        if(savedInstanceState == null && !PixyConnection.isDownloading){
            PixyDataStorage.getCatalogsFromDisk(this,getActivity());
        }



        // LoadingView i starten som visas när kataloger laddas från disk
        if (!PixyConnection.isDownloading) {
            // Idle path: the list starts empty with the loading footer, which stays until a disk
            // callback swaps in the fetch footer.
            resumedFromLoad = false;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadingView = inflater.inflate(R.layout.fragment_loading_footer, null);
            inAppBillingFooter = inflater.inflate(R.layout.fragment_catalogs_in_app_billing_footer, null);
            fetchCatalogButton = (Button) inAppBillingFooter.findViewById(R.id.catalogs_fragment_fetch_catalog_button);
            fetchCatalogButton.setOnClickListener(fetchCatalogButtonOnClickListener);
            inAppBillingFooter.findViewById(R.id.catalogs_fragment_fetch_demo_catalog_button).setOnClickListener(fetchDemoCatalogButtonOnClickListener);
            catalogsListAdapter = new CatalogsListAdapter(getActivity(), new ArrayList<Catalog>());
            getListView().addFooterView(loadingView);
            setListAdapter(catalogsListAdapter);
            getListView().setOnItemClickListener(onCatalogClickListener);
            if(savedInstanceState != null) {
                didLoadCatalogsFromDisk();
            }
        } else {
            // Download-in-progress path: the rows are filled at once from App.catalogs() and the
            // fetch footer replaces the loading footer immediately. Setting resumedFromLoad keeps
            // refreshCatalogs from rebuilding the list afterwards.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            loadingView = inflater.inflate(R.layout.fragment_loading_footer, null);
            inAppBillingFooter = inflater.inflate(R.layout.fragment_catalogs_in_app_billing_footer, null);;
            fetchCatalogButton = (Button) inAppBillingFooter.findViewById(R.id.catalogs_fragment_fetch_catalog_button);
            fetchCatalogButton.setOnClickListener(fetchCatalogButtonOnClickListener);
            inAppBillingFooter.findViewById(R.id.catalogs_fragment_fetch_demo_catalog_button).setOnClickListener(fetchDemoCatalogButtonOnClickListener);
            getListView().addFooterView(loadingView);
            catalogsListAdapter = new CatalogsListAdapter(getActivity(),new ArrayList<Catalog>());
            catalogsListAdapter.addCatalogs(App.catalogs());
            setListAdapter(catalogsListAdapter);

            getListView().removeFooterView(loadingView);
            getListView().addFooterView(inAppBillingFooter);
            getListView().setOnItemClickListener(onCatalogClickListener);
            if(savedInstanceState != null) {
                didLoadCatalogsFromDisk();
            }
            resumedFromLoad = true;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time this list resumes, the shared MainActivity flags are reset to these values.
        MainActivity.searchAll=true;

        MainActivity.saveCatalogId =false;

        /*
         * Starta uppdateringen av katalogerna om det behövs.
         */
        if (MainActivity.needsUpdate) {
            // The flag is cleared before the update starts so that a later resume does not start
            // it a second time.
            MainActivity.needsUpdate = false;
                if (isAdded()) {
                    createAndShowUpdateCatalogsProgressDialog();
                    if (catalogsListAdapter.getCatalogs().size() == 0) {
                        PixyConnection.startUpdate(this, App.catalogs());
                    } else {
                        PixyConnection.startUpdate(this, catalogsListAdapter.getCatalogs());
                    }
            }
        }
    }


    


    //*** PROGRESS DIALOG *** //
    private void createAndShowGetCatalogProgressDialog() {
        // Without an attached activity no dialog is built, and catalogProgress keeps its previous
        // value.
        if(getActivity() != null) {
            catalogProgress = new ProgressDialog(getActivity()) {
                /*
                 * Inaktiverar sökknappen
                 */
                @Override
                public boolean onSearchRequested() {
                    return false;
                }
            };
            catalogProgress.setMessage(getString(R.string.get_catalog_progress_title));
            catalogProgress.setIndeterminate(true);
            catalogProgress.setCancelable(false);
            // Showing is skipped for an activity that is finishing, but the dialog object is still
            // stored so that later dismiss calls have a target.
            if(!getActivity().isFinishing()) {
                catalogProgress.show();
            }
        }
    }

    private void createAndShowUpdateCatalogsProgressDialog() {
        // Unlike the catalog dialog there is no activity check here; both callers check isAdded
        // first.
        updateProgress = new ProgressDialog(getActivity()) {
            /*
             * Inaktiverar sökknappen
             */
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        updateProgress.setMessage(getString(R.string.update_catalog_progress_title));
        updateProgress.setIndeterminate(true);
        updateProgress.setCancelable(false);
        if(!getActivity().isFinishing()) {
            updateProgress.show();
        }
    }


    private void createAndShowErrorDialog(String alertMsg) {
        // The OK button dismisses through the field, which at that moment refers to the dialog
        // that was just built.
        if (errorAlertDialog == null || !errorAlertDialog.isShowing()) {
            AlertDialog.Builder errorAlertDialogBuilder = new AlertDialog.Builder(getActivity());
            errorAlertDialogBuilder.setMessage(alertMsg);
            errorAlertDialogBuilder.setPositiveButton(getString(R.string.error_alert_ok_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    errorAlertDialog.dismiss();
                }
            });

            errorAlertDialog = errorAlertDialogBuilder.create();
            if(!getActivity().isFinishing()) {
                errorAlertDialog.show();
            }
        }
    }


    /**
     * Replaces all rows with the current App.catalogs(). Clearing first keeps rows from repeating,
     * and the loading footer is shown only for the length of this call. It does nothing while
     * resumedFromLoad is set or when the fragment is detached.
     */
    private void refreshCatalogs() {

        if(!resumedFromLoad) {
            if(isAdded() && getListView() != null) {
                getListView().removeFooterView(inAppBillingFooter);
                getListView().addFooterView(loadingView);
                catalogsListAdapter.removeCatalogs();
                catalogsListAdapter.addCatalogs(App.catalogs());
                getListView().removeFooterView(loadingView);
                getListView().addFooterView(inAppBillingFooter);
            }
        }
    }

    // */ PROGRESS DIALOG ***//


    //*** GETCATALOGSFROMDISK callback ***//
    @Override
    public void failedToLoadCatalogsFromDisk() {
        // Loading from disk failed, so the list stays empty and only the fetch buttons are
        // offered.
        if(isAdded()) {
            getListView().removeFooterView(loadingView);
            getListView().addFooterView(inAppBillingFooter);
        }
    }


    @Override
    public void didLoadCatalogsFromDisk() {
        if(isAdded() && getListView() != null) {
            // The fetch footer may already be in place, as after a recreation during a download.
            getListView().removeFooterView(loadingView);
            getListView().removeFooterView(inAppBillingFooter);
            getListView().addFooterView(inAppBillingFooter);
            // Starts the image check and the update check, in that order. The update check gets a
            // shallow ArrayList copy, so later changes to App.catalogs() do not alter the list it
            // walks, although both lists share the same Catalog objects.
            catalogsListAdapter.addCatalogs(App.catalogs());
            PixyConnection.checkIfAllCatalogsImagesIsDownloaded(getActivity(), this);
            PixyConnection.checkForUpdates(this, (ArrayList<Catalog>) App.catalogs().clone());
        }
    }

    //*** GETCATALOGSFROMDISK callback ***//

    public void didSuccess() {
        // Refreshes the rows through the same gated path as the other success callbacks.
        refreshCatalogs();
    }

    public void didFail() {

    }


    //*** CHECKFORUPDATES callback ***//


    @Override
    public void needsToUpdate() {
        // Hosted in MainActivity, the fragment first asks the activity to go up a level, then
        // starts the update the same way onResume does.
        Activity parentActivity = getActivity();
        if(parentActivity instanceof MainActivity) {
            ((MainActivity) parentActivity).goUpInHierachy();
        }
            if (isAdded()) {
                createAndShowUpdateCatalogsProgressDialog();
                if (catalogsListAdapter.getCatalogs().size() == 0) {
                    PixyConnection.startUpdate(this, App.catalogs());
                } else {
                    PixyConnection.startUpdate(this, catalogsListAdapter.getCatalogs());
                }
        }
    }
    //*** CHECKFORUPDATES callback ***//


    //*** UPDATE CALLBACK ***//
    @Override
    public void updateSuccessful() {
        // Success and failure end alike: the rows are rebuilt from whatever App.catalogs() now
        // holds, and the update dialog is closed.
        if(isAdded()) {
            refreshCatalogs();
            updateProgress.dismiss();
        }
    }

    @Override
    public void updateFailed() {
        if(isAdded()) {
            refreshCatalogs();
            updateProgress.dismiss();
        }
    }


    @Override
    public void refreshCatalogsToUser() {

    	// Unlike refreshCatalogs, this rebuild is not gated by resumedFromLoad, so it also
    	// refreshes a list that was set up during a download.
    	if(isAdded()) {
            if(!getActivity().isFinishing() && catalogProgress != null) {
                catalogProgress.dismiss();
            }
            
            getListView().removeFooterView(inAppBillingFooter);
            getListView().addFooterView(loadingView);

            catalogsListAdapter.removeCatalogs();

            catalogsListAdapter.addCatalogs(App.catalogs());

            getListView().removeFooterView(loadingView);
            getListView().addFooterView(inAppBillingFooter);
        }
    }

    //*** UPDATE CALLBACK ***//


    //*** GETCATALOGDIALOGFRAGMENT ***//

    @Override
    public void onFinishGetCatalogDialog(String username) {
        if(isAdded()) {
            // The entered value is sent as the buy code, exactly as the demo button sends its
            // "demo-xx" code.
            this.username = username;
            createAndShowGetCatalogProgressDialog();
            Map<String, Object> parameterValues = new HashMap<String, Object>();
            parameterValues.put("buycode", username);
            PixyConnection.fetchCatalogInfo(getActivity(), this, this, this, parameterValues, false);
        }
    }

    @Override
    public void successfullyDownloadedCatalog(int catalogs, int imageCount) {
        //Not used
    }

    @Override
    public void successfullyDownloadedCatalogButNoImages() {

        // Catalogs are written to disk only while the activity is alive; refreshCatalogs still
        // runs and does its own attachment check.
        if (getActivity() != null && !getActivity().isFinishing()) {
            PixyDataStorage.writeCatalogsToDisk(getActivity(), App.catalogs());
            if (catalogProgress != null) {
                catalogProgress.dismiss();
            }
        }
        refreshCatalogs();
    }


    @Override
    public void failedToDownloadCatalog(String errorDescription) {
        // A fragment that has left its activity has no dialog to show.
        if (!isAdded()) {
            return;
        }
        if(!getActivity().isFinishing() && catalogProgress != null) {
            catalogProgress.dismiss();
        }
        // A null or empty description falls back to the generic error title string; for example ""
        // shows R.string.error_alert_title.
        if (errorDescription != null) {
            String alertMsg = errorDescription.length() > 0 ? errorDescription : getString(R.string.error_alert_title);
            createAndShowErrorDialog(alertMsg);
        } else {
            createAndShowErrorDialog(getString(R.string.error_alert_title));
        }
    }


    // #### FETCHIMAGETODISK INFORMATION ###
    @Override
    public void downloadImageToDiskFailed() {
        if (!isAdded()) {
            return;
        }
        // An image failure closes the fetch dialog and shows the generic error, the same way an
        // empty download error does.
        if(!getActivity().isFinishing() && catalogProgress != null) {
            catalogProgress.dismiss();
        }
        createAndShowErrorDialog(getString(R.string.error_alert_title));
    }

    @Override
    public void downloadImagesToDiskSuccessful() {
        if(getActivity() != null && !getActivity().isFinishing()) {
            // Persists the catalogs once all images are on disk, then rebuilds the rows.
            PixyDataStorage.writeCatalogsToDisk(getActivity(), App.catalogs());
            if (catalogProgress != null) {
                catalogProgress.dismiss();
            }
        }
        refreshCatalogs();
    }

    @Override
    public void downloadedImageToDiskSuccessful() {
        // Passes a shallow copy of the catalog list, so the adapter does not receive the live
        // App.catalogs() list itself.
        catalogsListAdapter.addCatalogs((ArrayList<Catalog>) App.catalogs().clone());
    }

    @Override
    public void showGetCatalogProgress() {
        
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Makes sure a saved bundle exists, and any saved bundle sends onActivityCreated down the
		// restore path; the boolean itself is not read in this class and mContent is not saved.
		outState.putBoolean("fromSavedInstance", true);
		super.onSaveInstanceState(outState);
	}


    int imageCount = 0;
    int catalogCount = 0;
    int totalCatalogs = 0;
    int imageDownloaded = 0;

    /**
     * Footer shown while catalogs are loading, inflated afresh in every onActivityCreated.
     */
    View loadingView;

    /**
     * Has an effect only when hosted by MainActivity; in any other activity, or with a null
     * fragment, it does nothing.
     */
    public void switchFragment(Fragment f) {
        if(f!=null){
            Activity parentActivity = getActivity();
            if(parentActivity instanceof MainActivity) {
                ((MainActivity) parentActivity).switchContent(f);


            }
        }
    }


    private static final String TAG = "BillingService";


    @Override
    public void successful(String catalogUsername) {
        onFinishGetCatalogDialog(catalogUsername);
    }
}
