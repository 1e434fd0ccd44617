/*
 * Shows a form's responses in two tabs: a summary of charts and a list of individual responses. A
 * background ResponseTask fetches the responses through the Apps Script API. The task stores the
 * JSON in shared preferences under the form id, so the next launch can show the cached count in
 * the title before a new fetch returns. The fields data, publishedLink, dialog and filename are
 * shared between onCreate, the task and the menu handlers. The menu exports the responses to a CSV
 * file and opens it, refreshes them, or shares the form's published link.
 */
package selrotor.developer.g_quiz;

import selrotor.developer.g_quiz.Fragments.Individual;
import selrotor.developer.g_quiz.Fragments.Summary;
import selrotor.developer.g_quiz.Utils.CredentialInitialiser;
import selrotor.developer.g_quiz.Utils.ErrorHandlers;
import selrotor.developer.g_quiz.Utils.NetworkConnection;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.material.tabs.TabLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.script.Script;
import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;
import com.google.gson.Gson;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import pub.devrel.easypermissions.EasyPermissions;

public class ResponseActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks {

    /**
     * Every task started by refreshData is added here and never removed, so onDestroy can cancel
     * each one.
     */
    private ArrayList<ResponseTask> tasks;

    /**
     * Set only when CredentialInitialiser returns a pair; otherwise it stays null.
     */
    GoogleAccountCredential mCredential;

    /**
     * If it stays null, the run call in getResponses throws, doInBackground catches the exception,
     * and the task ends in onCancelled with the server error toast.
     */
    private Script mService = null;

    /**
     * The order is fixed: index 0 is Summary and index 1 is Individual. The pager adapter and
     * onPostExecute both read by index and cast to those types.
     */
    private ArrayList<Fragment> fragments;

    private Gson gson;

    /**
     * One loader dialog is shared by every ResponseTask, which shows it in onPreExecute and
     * dismisses it when it finishes or is cancelled.
     */
    private AlertDialog dialog;

    /**
     * id is the form id from the launching intent and also the cache key. filename keeps the last
     * export name so that onActivityResult can write the file again.
     */
    private String id, filename;

    /**
     * Taken only from a fresh fetch, never from the cache, so sharing waits until a fetch
     * succeeds.
     */
    private String publishedLink;

    /**
     * Row 0 holds the published link and the default export name. Row 1 is a header with three
     * entries per question. Each row from index 2 on is one response.
     */
    private List<List<Object>> data;

    private static final int REQUEST_STORAGE_PERMISSION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The list must be filled before the adapter is attached, because getItem reads from it.
        fragments = new ArrayList<>();
        fragments.add(new Summary());
        fragments.add(new Individual());
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.loader_dialog, null);
        GifImageView gifImageView = view.findViewById(R.id.img);
        GifDrawable gfd = (GifDrawable)gifImageView.getDrawable();
        // Plays the loader GIF at twice its normal speed.
        gfd.setSpeed(2f);
        TextView text = view.findViewById(R.id.text);
        text.setText("Getting responses");
        // Built before refreshData runs, because the task's onPreExecute shows this dialog.
        dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        id = getIntent().getStringExtra("id");
        Pair<GoogleAccountCredential, Script> credentialData = CredentialInitialiser.initialiseCredentials(this);
        if(credentialData!=null){
            mCredential = credentialData.first;
            mService = credentialData.second;
        }
        gson = new Gson();
        SharedPreferences pref = this.getSharedPreferences("MYPREF", Context.MODE_PRIVATE );
        String resData = pref.getString(id, null);
        // Gson parses untyped JSON arrays into lists and numbers into Double, which is why this is
        // cast. With no cached string, resData is null and fromJson gives null, so the title is
        // left alone.
        data = (List<List<Object>>) gson.fromJson(resData, Object.class);
        if(data!=null) {
            // Subtracts the link row and the header row. For example, 7 cached rows show
            // "Responses: 5".
            getSupportActionBar().setTitle("Responses: " + (data.size() - 2));
        }
        tasks = new ArrayList<>();
        refreshData();
    }

    private void refreshData(){
        // When offline, no task is created and the loader is never shown; only the toast appears.
        if (NetworkConnection.isDeviceOnline(this)) {
            ResponseTask task = new ResponseTask();
            tasks.add(task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            Toast.makeText(this, "No network connection available...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a header row of question texts plus "Marks", then one row per response. Returns the
     * file's absolute path, or null on an IOException, which the caller turns into an error toast.
     */
    private String saveAsCSV(String filename){
        this.filename = filename;
        // The permission request does not block; the write below goes ahead in the same call, into
        // the app's own external files directory.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "Kindly turn on Storage permission to enable this feautre", Toast.LENGTH_LONG).show();
            }
            EasyPermissions.requestPermissions(this, "This app needs Storage permission to store reponses",
                    REQUEST_STORAGE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        File file = new File(getExternalFilesDir(null), filename+".csv");
        try (CSVWriter csvWriter = new CSVWriter(new FileWriter(file.getAbsolutePath()))) {
            List<String[]> rows = new ArrayList<>();
            // Each question takes three header entries, and its text is the first of them. A
            // header of 9 entries gives 3 questions, a row of 4 cells, and the texts at positions
            // 0, 3 and 6.
            int noOfQuestions = data.get(1).size()/3;
            String[] row = new String[noOfQuestions+1];
            for(int i=0;i<noOfQuestions;i++){
                String s = String.valueOf(data.get(1).get(i*3));
                row[i] = s;
            }
            row[noOfQuestions] = "Marks";
            rows.add(row);
            // Starts at 2 to skip the link row and the header row.
            for(int j=2;j<data.size();j++){
                List<Object> subList = data.get(j);
                row = new String[noOfQuestions+1];
                int sum = 0;
                for(int i=0;i<noOfQuestions;i++){
                    // Each response cell is a list whose element 0 is the answer and element 1 is
                    // the score.
                    List<Object> mark = (List<Object>) subList.get(i);
                    Log.d("Export", String.valueOf(mark));
                    row[i] = String.valueOf(mark.get(0));
                    // The score is read back through its string form, which is "1.0" for a number
                    // read from the cache. "Marks" is the sum over all questions for one response.
                    int score = (int) Double.parseDouble(String.valueOf(mark.get(1)));
                    sum +=score;
                }
                // For scores "1.0", "0.0" and "2.0", Marks is 3. Each score is truncated to an int
                // before it is added.
                row[noOfQuestions] = String.valueOf(sum);
                rows.add(row);
            }
            csvWriter.writeAll(rows);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches the responses off the main thread. Any exception cancels the task, so onCancelled
     * runs in place of onPostExecute.
     */
    private class ResponseTask extends AsyncTask<Void, Void, Object> {
        private Exception mLastError;

        @Override
        protected void onPreExecute() {
            showDialog();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                return getResponses();
            } catch (Exception e) {
                mLastError = e;
                // Cancelling here is what sends failures to onCancelled and its toast.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // No result closes the loader and keeps the cached responses.
            if (o == null) {
                dialog.dismiss();
                return;
            }
            // The same result goes out in two forms: the JSON string is cached and handed to
            // Individual, and the raw object goes to Summary.
            String s = gson.toJson(o);
            Log.d("Charts", s);
            SharedPreferences pref = getSharedPreferences("MYPREF", Context.MODE_PRIVATE );
            pref.edit().putString(id, s).apply();
            data = (List<List<Object>>) o;
            publishedLink = (String) data.get(0).get(0);
            // The title changes only when there is at least one response row beyond the two fixed
            // rows.
            if(data.size()>2) {
                getSupportActionBar().setTitle("Responses: " + (data.size() - 2));
            }
            Summary summary = (Summary) fragments.get(0);
            summary.dataToCharts(o, ResponseActivity.this);
            Individual individual = (Individual) fragments.get(1);
            individual.setDataToList(s, ResponseActivity.this);
            dialog.dismiss();
        }

        /**
         * Calls the script function getResp with the form id as its single parameter. A script
         * error becomes an IOException whose message comes from ErrorHandlers. A response without
         * a "result" entry yields null.
         */
        private Object getResponses() throws IOException, GoogleAuthException {
            List<Object> params = new ArrayList<>();
            params.add(id);
            ExecutionRequest request = new ExecutionRequest()
                    .setFunction("getResp")
                    .setParameters(params);
            Operation op = mService.scripts().run("YOUR_SCRIPT_ID", request).execute();
            if (op.getError() != null) {
                throw new IOException(ErrorHandlers.getScriptError(op));
            }
            if(op.getResponse()!=null && op.getResponse().get("result")!=null) {
                return op.getResponse().get("result");
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            dialog.dismiss();
            Toast.makeText(ResponseActivity.this, "There was a server side error. Please try again later", Toast.LENGTH_SHORT).show();
            if (mLastError != null) {
                Log.e("Responses", mLastError.toString());
            } else {
                Log.e("Responses", "An error occured here");
            }
        }
    }



    private void showDialog(){
        dialog.show();
        // A transparent window background shows only the inflated loader view. It is set after
        // show() so that it applies to the dialog's live window.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Serves the two fragments from the shared list with fixed tab titles.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // Must match the size of the fragments list, because getItem indexes straight into it.
            return 2;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return "SUMMARY";
                case 1:
                    return "INDIVIDUAL";
            }
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.form_response_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Here id is the local menu item id, which shadows the form-id field.
        if(id == R.id.share){
            // Export needs data, which may come from the cache or from a fetch.
            if(data==null){
                Toast.makeText(this, "Please wait for data to load", Toast.LENGTH_SHORT).show();
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogLayout = getLayoutInflater().inflate(R.layout.export_data_dialog, null);
            builder.setView(dialogLayout);
            AlertDialog dialog = builder.create();
            EditText nameField = dialogLayout.findViewById(R.id.name_et);
            Button btn = dialogLayout.findViewById(R.id.save_btn);
            TextView msg = dialogLayout.findViewById(R.id.message);
            // The default export name is the second entry of row 0.
            nameField.setText((String)data.get(0).get(1));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One button does two jobs. The first click saves the file, relabels the
                    // button "Open File", and puts the saved path in the name field. The second
                    // click opens that path.
                    if(btn.getText().toString().equals("Open File")){
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        // The content URI plus the read-grant flag let the chosen app read the
                        // private file.
                        target.setDataAndType(FileProvider.getUriForFile(ResponseActivity.this,
                                "example.developer.googleforms.fileprovider", new File(nameField.getText().toString())), "text/csv");
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent intent = Intent.createChooser(target, "Open file");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ResponseActivity.this, "Install Sheets app to open", Toast.LENGTH_LONG).show();
                        }
                        return;
                    }else{
                        String name = nameField.getText().toString();
                        String path = saveAsCSV(name);
                        if(path==null){
                            Toast.makeText(ResponseActivity.this, "There was an error. Please try again", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            return;
                        }
                        msg.setText("File saved here: ");
                        nameField.setText(path);
                        btn.setText("Open File");
                    }

                }
            });
            dialog.show();
        }else if(id == R.id.refresh){
            refreshData();
        }else{
            // Any menu item other than share and refresh shares the published link, which exists
            // only after a successful fetch.
            if(publishedLink==null){
                Toast.makeText(this, "Please wait for data to load", Toast.LENGTH_SHORT).show();
                return true;
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, publishedLink);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share URL via"));
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls this activity's onPermissionsGranted
        // or onPermissionsDenied. Both are empty, so a grant does not rerun the export.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Writes the CSV again with the saved filename when this request code comes back with
        // RESULT_OK.
        if(requestCode == REQUEST_STORAGE_PERMISSION && resultCode == Activity.RESULT_OK){
            saveAsCSV(filename);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }

    @Override
    protected void onDestroy() {
        // Cancels every task ever started, so none runs its callbacks against the destroyed
        // activity.
        for(int i=0;i<tasks.size();i++) {
            if(tasks.get(i)!=null){
                tasks.get(i).cancel(true);
            }
        }
        super.onDestroy();
    }
}
