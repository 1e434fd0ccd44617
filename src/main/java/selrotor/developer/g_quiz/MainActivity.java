/*
 * Lists the signed-in account's quizzes by calling Apps Script functions through the Script client
 * from CredentialInitialiser. getResultsFromApi is the gate: with no account it starts the picker,
 * asking for GET_ACCOUNTS first. The picked name is saved to default preferences and loops back
 * into getResultsFromApi, which runs ListTask once the device is online. ListTask and DeleteTask
 * call run off the main thread and change the one forms list the adapter shows; a failure cancels
 * its task, so onCancelled shows a toast instead of onPostExecute running. A native banner ad is
 * loaded into the parent layout.
 */
package selrotor.developer.g_quiz;

import selrotor.developer.g_quiz.Adapters.FormAdapter;
import selrotor.developer.g_quiz.Models.FormData;
import selrotor.developer.g_quiz.Utils.CredentialInitialiser;
import selrotor.developer.g_quiz.Utils.ErrorHandlers;
import selrotor.developer.g_quiz.Utils.NetworkConnection;
import selrotor.developer.g_quiz.Views.EmptyRecyclerView;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.script.Script;
import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The signed-in user's quizzes. The first start asks for a Google account and remembers it; a
 * tap opens FormOptions, a long press deletes, and the buttons lead to a new quiz and the drafts.
 */
public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request codes that let onActivityResult and EasyPermissions tell the account picker and the
     * permission prompt apart.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;

    /**
     * Its selected account name decides whether getResultsFromApi must first pick an account.
     */
    GoogleAccountCredential mCredential;
    private Script mService = null;
    private FormAdapter adapter;
    /**
     * Single instance handed to FormAdapter; the tasks change it in place instead of replacing it.
     */
    private final ArrayList<FormData> forms = new ArrayList<>();
    private NativeBannerAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Restores the remembered account, if any, so a returning user skips the picker.
        Pair<GoogleAccountCredential, Script> credentials = CredentialInitialiser.initialiseCredentials(this);
        mCredential = credentials.first;
        mService = credentials.second;

        EmptyRecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FormAdapter(this, forms);
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.empty_view));

        findViewById(R.id.new_quiz).setOnClickListener(v -> startActivity(new Intent(this, FormDesign.class)));
        findViewById(R.id.drafts).setOnClickListener(v -> startActivity(new Intent(this, DraftsActivity.class)));

        // Either loads the list or starts account selection; the picker result re-enters
        // getResultsFromApi.
        getResultsFromApi();
        setupBannerAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // FormDesign and FormOptions set this flag after changing a quiz on the server.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.getBoolean("SHOULD_REFRESH", false)) {
            // Cleared before reloading, so one change triggers only one refresh.
            pref.edit().putBoolean("SHOULD_REFRESH", false).apply();
            getResultsFromApi();
        }
    }

    /**
     * Loads the quiz list once an account is chosen and the device is online.
     */
    private void getResultsFromApi() {
        // Checked before the network, so on first run the account is picked even while offline.
        if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (!NetworkConnection.isDeviceOnline(this)) {
            Toast.makeText(this, "No network connection available...", Toast.LENGTH_SHORT).show();
        } else {
            new ListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The annotation makes EasyPermissions call this method again once GET_ACCOUNTS is granted, so
     * the picker opens without another tap.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } else {
            EasyPermissions.requestPermissions(this, "This app needs to access your Google account.",
                    REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or missing data leaves the account unset, and nothing loads until the
        // next call.
        if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == Activity.RESULT_OK && data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (accountName != null) {
                // Saved under the key that CredentialInitialiser reads, so later launches restore
                // it.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString(CredentialInitialiser.PREF_ACCOUNT_NAME, accountName).apply();
                mCredential.setSelectedAccountName(accountName);
                getResultsFromApi();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets the @AfterPermissionGranted method run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) getResultsFromApi();
        return true;
    }

    /**
     * Deletes the quiz at pos on the server, then drops its row.
     */
    public void deleteForm(Integer pos) {
        // pos is read later on a background thread as an index into forms, so it must match the
        // row shown at that time.
        if (NetworkConnection.isDeviceOnline(this)) {
            new DeleteTask(pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, "No network connection available...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Calls one script function and returns the "result" entry of its response, or null when there
     * is no response. A script-level error becomes an IOException carrying ErrorHandlers' message,
     * which the task's onCancelled then shows.
     */
    private Object run(String function, List<Object> params) throws IOException {
        ExecutionRequest request = new ExecutionRequest().setFunction(function).setParameters(params);
        // execute() blocks on the network, so run is only called from the tasks' doInBackground.
        Operation op = mService.scripts().run("YOUR_SCRIPT_ID", request).execute();
        if (op.getError() != null) {
            throw new IOException(ErrorHandlers.getScriptError(op));
        }
        return op.getResponse() == null ? null : op.getResponse().get("result");
    }

    /**
     * Fetches the quiz list: one [id, name, last opened] row per quiz.
     */
    private class ListTask extends AsyncTask<Void, Void, ArrayList<FormData>> {
        private Exception mLastError;

        @Override
        protected ArrayList<FormData> doInBackground(Void... voids) {
            try {
                ArrayList<FormData> result = new ArrayList<>();
                // The result arrives as Gson-parsed nested lists; each cell is cast to String, so
                // a cell of any other type throws and cancels the task.
                List<List<Object>> rows = (List<List<Object>>) run("getForms", new ArrayList<>());
                if (rows != null) {
                    for (List<Object> row : rows) {
                        // No preview bitmap is fetched here.
                        result.add(new FormData((String) row.get(0), (String) row.get(1), (String) row.get(2), null));
                    }
                }
                return result;
            } catch (Exception e) {
                mLastError = e;
                // Cancelling routes to onCancelled instead of onPostExecute, so the null result is
                // never added to forms.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<FormData> result) {
            // DeleteTask reads the list that the adapter shows, so that one list is refilled.
            forms.clear();
            forms.addAll(result);
            adapter.setArray(forms);
        }

        @Override
        protected void onCancelled() {
            ErrorHandlers.onError(mLastError, MainActivity.this);
        }
    }

    private class DeleteTask extends AsyncTask<Void, Void, Boolean> {
        private final int pos;
        private Exception mLastError;

        DeleteTask(int pos) {
            this.pos = pos;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // forms is read from the background thread here, so pos must still be in range.
                run("deleteForm", new ArrayList<>(Collections.singletonList(forms.get(pos).getFormId())));
                return true;
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            // Runs only after the server call returned, since a failure cancels the task; the
            // local row is dropped after the deletion on the server.
            forms.remove(pos);
            adapter.setArray(forms);
        }

        @Override
        protected void onCancelled() {
            ErrorHandlers.onError(mLastError, MainActivity.this);
        }
    }

    /**
     * The banner appears only after loading: onAdLoaded hides the placeholder text and appends a
     * 50-high rendered view to the parent layout, while an error leaves the placeholder in place.
     */
    private void setupBannerAd() {
        final LinearLayout adContainer = findViewById(R.id.parent);
        nativeAd = new NativeBannerAd(this, "YOUR_FB_PLACEMENT_ID_MAIN");
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                findViewById(R.id.temptxt).setVisibility(View.GONE);
                adContainer.addView(NativeBannerAdView.render(MainActivity.this, nativeAd, NativeBannerAdView.Type.HEIGHT_50));
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }

    @Override
    protected void onDestroy() {
        // Releases the ad together with the activity.
        if (nativeAd != null) nativeAd.destroy();
        super.onDestroy();
    }
}
