/*
 * Shows the actions for one Google Form whose id and title arrive as intent extras. Sharing,
 * results and design work at once from the id. Publishing, opening and the response switch need
 * info that InfoTask fetches by running the smallInfo Apps Script function. InfoTask fills the
 * shared fields hasData, publishLink and done on the UI thread. FlipTask sends the switch state to
 * the flipResp function and then sets a SHOULD_REFRESH flag in the default preferences. Both tasks
 * run on the thread pool executor, and a native banner ad is loaded in onCreate and released in
 * onDestroy.
 */
package selrotor.developer.g_quiz;

import selrotor.developer.g_quiz.Utils.CredentialInitialiser;
import selrotor.developer.g_quiz.Utils.ErrorHandlers;
import selrotor.developer.g_quiz.Utils.NetworkConnection;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.script.Script;
import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class FormOptions extends AppCompatActivity {

    GoogleAccountCredential mCredential;
    private String id;
    /**
     * Filled only by a successful fetch and null before one. The publish and open actions check
     * hasData before using it.
     */
    private String publishLink;
    private String editLink;
    /**
     * False before the first successful fetch and while any fetch runs; the switch listener sends
     * requests only while it is true.
     */
    private boolean done = false;
    /**
     * Becomes true after the first successful fetch and is not cleared by later failed or empty
     * refreshes, so the earlier publishLink and switch state stay in use.
     */
    private boolean hasData;
    private NativeBannerAd nativeAd;
    private Script mService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_options);
        id = getIntent().getStringExtra("id");
        // The edit link is derived from the id alone, so it is usable before any fetch completes.
        editLink="https://docs.google.com/forms/d/" + id + "/edit";
        hasData = false;
        // Starts with the loader hidden and the intent title shown; the loader reappears only when
        // InfoTask actually starts.
        changeVisibility(false);
        String title = getIntent().getStringExtra("title");

        ((TextView)findViewById(R.id.title)).setText(title);

        // Credential and Script service come as a pair. The service is used from background
        // threads by both tasks.
        Pair<GoogleAccountCredential, Script> credentials = CredentialInitialiser.initialiseCredentials(this);
        mCredential = credentials.first;
        mService = credentials.second;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // Both of these items share the edit link through a chooser, so they act the
                    // same.
                    case R.id.lin0:
                    case R.id.lin5:
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "G-Quiz App");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, editLink);
                        startActivity(Intent.createChooser(sharingIntent, "Share via:"));
                        break;
                    case R.id.lin1:
                        Intent results = new Intent(FormOptions.this, ResponseActivity.class);
                        results.putExtra("id", id);
                        startActivity(results);
                        break;
                    case R.id.lin2:
                        Intent design = new Intent(FormOptions.this, FormDesign.class);
                        design.putExtra("id", id);
                        startActivity(design);
                        break;
                    case R.id.lin3:
                        // Without a successful fetch the click shows a hint and returns instead of
                        // sharing a null link.
                        if (!hasData) {
                            Toast.makeText(FormOptions.this, "Please refresh to fetch info...", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent publishIntent = new Intent(Intent.ACTION_SEND );
                        publishIntent.setType("text/plain");
                        publishIntent.putExtra(Intent.EXTRA_SUBJECT, "G-Quiz App");
                        publishIntent.putExtra(Intent.EXTRA_TEXT, publishLink);
                        startActivity(Intent.createChooser(publishIntent, "Share via:"));
                        break;
                    case R.id.lin4:
                        if (!hasData) {
                            Toast.makeText(FormOptions.this, "Please refresh to fetch info...", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent open = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(publishLink));
                        startActivity(open);
                        break;
                }
            }
        };

        findViewById(R.id.lin0).setOnClickListener(listener);
        findViewById(R.id.lin1).setOnClickListener(listener);
        findViewById(R.id.lin2).setOnClickListener(listener);
        findViewById(R.id.lin3).setOnClickListener(listener);
        findViewById(R.id.lin4).setOnClickListener(listener);
        findViewById(R.id.lin5).setOnClickListener(listener);

        // Toggling this switch asks the script to change the form's accepting state, but only once
        // info has been fetched.
        Switch flip = findViewById(R.id.flip);
        flip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!hasData) {
                    Toast.makeText(FormOptions.this, "Please refresh to fetch info...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only user changes send a request, not the state set after fetching info
                if (done) {
                    Toast.makeText(FormOptions.this, "Sending Request", Toast.LENGTH_SHORT).show();
                    new FlipTask(isChecked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        // The first fetch starts here and only if the device is online.
        refreshData();
        setupBannerAd();
    }
    private void setupBannerAd() {
        final LinearLayout adContainer = findViewById(R.id.parent);
        nativeAd = new NativeBannerAd(this, "YOUR_FB_PLACEMENT_ID_FORM_OPTIONS");
        nativeAd.setAdListener(new NativeAdListener() {

            @Override
            public void onAdLoaded(Ad ad) {
                findViewById(R.id.temptxt).setVisibility(View.GONE);
                View adView = NativeBannerAdView.render(FormOptions.this, nativeAd, NativeBannerAdView.Type.HEIGHT_120);
                adContainer.addView(adView);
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
        if (nativeAd != null) {
            nativeAd.destroy();
        }

        super.onDestroy();
    }

    /**
     * With false the loader hides and the intent title returns. With true the loader shows, the
     * title and status take placeholder texts and the count hides. Each fetch calls it with true
     * first and with false when it ends, whether it succeeds, returns nothing or is cancelled.
     */
    private void changeVisibility(boolean b) {
        if (!b) {
            findViewById(R.id.prg).setVisibility(View.GONE);
            findViewById(R.id.count).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        }
        else {
            findViewById(R.id.prg).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.title)).setText("Quiz Title");
            ((TextView)findViewById(R.id.status)).setText("Fetching response count...");
            findViewById(R.id.count).setVisibility(View.GONE);
        }
    }

    /**
     * Offline, no task starts and only a toast appears, so the screen keeps whatever data it
     * already shows.
     */
    private void refreshData() {
        if (NetworkConnection.isDeviceOnline(this)) {
            new InfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            Toast.makeText(this, "Please connect to the internet and try again", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.refresh:
                refreshData();
                break;
            // Home leads to back navigation. Every item, including an unknown one, returns true.
            case android.R.id.home:
                onBackPressed();
        }
        return true;
    }


    /**
     * Fetches the form's info as a list and applies it on the UI thread. doInBackground returns
     * null both on error and on an empty response. Only an error cancels the task, which sends it
     * to onCancelled instead of onPostExecute.
     */
    private class InfoTask extends AsyncTask<Void, Void, List<Object>> {
        private Exception e;
        @Override
        protected void onPreExecute() {
            changeVisibility(true);
            // Cleared before the result arrives so the programmatic setChecked in onPostExecute
            // cannot start a FlipTask.
            done = false;
        }

        @Override
        protected List<Object> doInBackground(Void... voids) {
            try {
                return smallInfo();
            }
            catch (Exception e) {
                this.e = e;
                // Cancelling makes AsyncTask call onCancelled rather than onPostExecute. There the
                // exception stored above is handed to ErrorHandlers. The toast is posted to the UI
                // thread because this runs in the background.
                cancel(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FormOptions.this, "There was an error. Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.d("FORMSOPTION", e.getMessage());
            }
            return null;
        }

        private List<Object> smallInfo() throws IOException, GoogleAuthException {
            List<Object> params = new ArrayList<>();
            // The script receives the form id as its only parameter.
            params.add(id);

            ExecutionRequest request =
                    new ExecutionRequest().setFunction("smallInfo").setParameters(params);


            Operation op =
                    mService.scripts().run("YOUR_SCRIPT_ID_SMALL_INFO", request).execute();

            // A script-side error becomes an IOException so it takes the same catch path as
            // network and auth failures.
            if (op.getError() != null) {
                throw new IOException(ErrorHandlers.getScriptError(op));
            }

            // The result is read by position in onPostExecute: index 0 the accepting flag, 1 the
            // publish link, 2 the response count. A missing response or result yields null, which
            // is not treated as an error.
            if (op.getResponse() != null && op.getResponse().get("result") != null) {
                return (List<Object>)op.getResponse().get("result");
            }
            else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Object> list) {
            // No result leaves the info unfetched: the loader goes and the links ask for a refresh.
            if (list == null) {
                changeVisibility(false);
                return;
            }
            hasData = true;
            Switch flip = findViewById(R.id.flip);
            flip.setEnabled(true);
            // The switch is set while done is still false, so this change sends no request; done
            // turns true right after, and later user toggles do send one.
            flip.setChecked((boolean)list.get(0));
            done = true;
            // The count at index 2 is cast to BigDecimal and shown as its string form.
            publishLink = (String)list.get(1);
            ((TextView) findViewById(R.id.count)).setText(String.valueOf((BigDecimal)list.get(2)));
            ((TextView)findViewById(R.id.status)).setText("Responses");
            changeVisibility(false);
        }

        @Override
        protected void onCancelled() {
            // Hides the loader and reports the exception that doInBackground stored before
            // cancelling.
            changeVisibility(false);
            ErrorHandlers.onError(e, FormOptions.this);
        }
    }

    /**
     * Sends the switch state for the form to the flipResp script function. The state is captured
     * in the constructor, so each toggle runs its own task with its own value.
     */
    private class FlipTask extends AsyncTask<Void, Void, Void> {
        private Exception mLastError;
        private boolean accepting;

        public FlipTask(boolean accepting) {
            this.accepting = accepting;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Offline, nothing is sent and only a toast appears, but the task is not
                // cancelled, so onPostExecute still runs.
                if (NetworkConnection.isDeviceOnline(FormOptions.this)) {
                    flipResponses();
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FormOptions.this, "Please connect to the internet and try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            catch (Exception e) {
                mLastError = e;
                // Cancelling routes the stored exception to onCancelled instead of running
                // onPostExecute.
                cancel(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(FormOptions.this, "There was an error. Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.d("FORMSOPTION", e.getMessage());
            }
            return null;
        }

        private void flipResponses() throws IOException, GoogleAuthException {
            List<Object> params = new ArrayList<>();
            // Parameters go in order: form id, then the requested state.
            params.add(id);
            params.add(accepting);

            // Create an execution request object.
            ExecutionRequest request = new ExecutionRequest()
                    .setFunction("flipResp").setParameters(params);


            Operation op =
                    mService.scripts().run("YOUR_SCRIPT_ID_FLIP_RESP", request).execute();

            // A script-side error is raised as an IOException so it reaches the catch in
            // doInBackground.
            if (op.getError() != null) {
                throw new IOException(ErrorHandlers.getScriptError(op));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs whenever the task was not cancelled and sets a SHOULD_REFRESH flag in the
            // default preferences; apply writes it without blocking the UI thread.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(FormOptions.this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("SHOULD_REFRESH", true);
            editor.apply();
        }

        @Override
        protected void onCancelled() {
            // Only the error is reported here; the switch keeps the state the user set.
            ErrorHandlers.onError(mLastError, FormOptions.this);
        }
    }

}
