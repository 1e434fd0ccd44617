/*
 * Edits a quiz form as a vertical stack of question cards under root and moves it between JSON and
 * views. A form is loaded in one of three ways: fetched from a remote Apps Script function by
 * EditTask when an "id" extra is present, read from the DRAFTS preferences for a "draft-id", or
 * built from an inline template. extractForm turns the JSON array into cards, and createForm reads
 * the cards back into the same shape. That JSON is either sent to the "makeForm" script by
 * FormCreateTask or stored as a draft when leaving with the back key. The id, draft flag, settings
 * flags and previewLink are shared by all of these paths.
 */
package selrotor.developer.g_quiz;

import selrotor.developer.g_quiz.Fragments.SendFormDialog;
import selrotor.developer.g_quiz.Utils.CredentialInitialiser;
import selrotor.developer.g_quiz.Utils.ErrorHandlers;
import selrotor.developer.g_quiz.Utils.NetworkConnection;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cepheuen.elegantnumberbutton.view.ElegantNumberButton;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.script.Script;
import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Element 0 of the form JSON holds the form properties (name, description, email, limit, summary,
 * preview). Each later element is one question with type, title, desc, an optional remote id and
 * typedata.
 */
public class FormDesign extends AppCompatActivity {
    /**
     * Both the credential and mService come from CredentialInitialiser in onCreate. mService is
     * then used only on the background threads of the two tasks.
     */
    GoogleAccountCredential mCredential;
    private Script mService = null;

    /**
     * One loader dialog is shared by FormCreateTask and EditTask; showDialog changes its text
     * before showing it.
     */
    private AlertDialog alertDialog;
    private TextView loaderText;

    private NativeAd nativeAd;

    /**
     * params gives question cards full width with a 20px top margin; params2 wraps the add-choice
     * button inside a card's holder.
     */
    private LinearLayout.LayoutParams params, params2;

    /**
     * Children at index 0 and 1 are left in place by extractForm and skipped by createForm. Every
     * child from index 2 on is one question card.
     */
    private LinearLayout root;

    private Gson gson = new Gson();

    /**
     * oclTrash removes a whole card, oclAdd appends a choice row to a card's holder, and oclDel
     * removes a single choice row.
     */
    private View.OnClickListener oclTrash, oclAdd, oclDel;
    /**
     * id is the remote form id when editing, the draft key when opened from a draft, and null for
     * a new form until it is saved as a draft.
     */
    private String id, previewLink = "";
    private RelativeLayout rel_par;
    /**
     * email, limit and summary mirror the settings dialog and are written into element 0 by
     * createForm. When draft is true, submit sends "new:", and both refresh and sharing are
     * blocked.
     */
    private boolean email = false, limit = true, summary = false, draft = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_design);

        // The loader layout is inflated without a parent because it only becomes the content of
        // alertDialog.
        final View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.loader_dialog, null);

        GifDrawable drawable = (GifDrawable) ((GifImageView) view.findViewById(R.id.img)).getDrawable();
        drawable.setSpeed(2.0F);

        loaderText = view.findViewById(R.id.text);
        alertDialog = (new AlertDialog.Builder(this)).setView(view).create();

        Pair<GoogleAccountCredential, Script> credentials=CredentialInitialiser.initialiseCredentials(this);

        mCredential=credentials.first;
        mService=credentials.second;

        rel_par=findViewById(R.id.rel_par);

        // The cancel icon's parent is the choice row and the row's parent is the holder, so the
        // row is removed from the holder.
        oclDel=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewManager)v.getParent().getParent()).removeView((View) v.getParent());
            }
        };

        oclAdd = new View.OnClickListener() {
            @Override
            public void onClick(View viewBtnAdd) {
                // The tag set on the add button, "box1" or "circle1", decides whether the new row
                // shows a checkbox or a radio button.
                String type = (String) viewBtnAdd.getTag();
                View choiceItem = FormDesign.this.getLayoutInflater().inflate(R.layout.choice_item, null);

                ImageView cancel = choiceItem.findViewById(R.id.cancel);

                // The holder's child count is used as the insert index, so the row is appended
                // after the existing children. With only the add button present the count is 1, so
                // the first row starts checked. When the count is 2, the second row starts
                // unchecked.
                int index=((ViewGroup)viewBtnAdd.getParent()).getChildCount();

                if (type.equals("box1")) {
                    choiceItem.findViewById(R.id.radio).setVisibility(View.GONE);
                    if(index==1)((CheckBox)choiceItem.findViewById(R.id.checkbox)).setChecked(true);
                }
                else if (type.equals("circle1")) {
                    choiceItem.findViewById(R.id.checkbox).setVisibility(View.GONE);
                    if(index==1)((RadioButton)choiceItem.findViewById(R.id.radio)).setChecked(true);
                }

                cancel.setOnClickListener(oclDel);

                ((ViewGroup)viewBtnAdd.getParent()).addView(choiceItem, index);
            }
        };

        // The trash icon sits three levels below the card that was added to root, so that ancestor
        // is the view removed.
        oclTrash = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                root.removeView((View) v.getParent().getParent().getParent());
            }
        };
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 20, 0, 0);

        params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        root = findViewById(R.id.root);

        // An "id" extra means an existing remote form, so the cards are filled only after EditTask
        // returns. Otherwise the editor is shown at once and filled from a draft or from the
        // template.
        if ((id = getIntent().getStringExtra("id")) != null) {  //If Edit Request
            refreshData();
        } else {
            id = getIntent().getStringExtra("draft-id");
            findViewById(R.id.btn_create_item).setVisibility(View.VISIBLE);
            findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            if (id != null) {
                // If no draft is stored under the key, json is null and Gson returns null, so
                // extractForm returns without building cards.
                String json = getSharedPreferences("DRAFTS", Context.MODE_PRIVATE).getString(id, null);

                extractForm(gson.fromJson(json, Object.class));

                // Keys made by exitByBackKey for new forms start with "DRAFT". A draft saved while
                // editing a remote form is keyed by that form's id, so draft stays false and
                // submit updates that remote form.
                if (id.contains("DRAFT")) {
                    draft = true;
                }
            } else {
                // A brand-new form starts as a draft with two zero-point Short Answer questions
                // titled Name and Email.
                draft = true;
                extractForm(gson.fromJson("[{\"name\":\"Quiz Form\",\"description\":\"\",\"email\":false,\"limit\":true,\"summary\":false,\"preview\":\"\"},{\"type\":\"Short Answer\",\"title\":\"Name\",\"desc\":\"\",\"typedata\":{\"points\":\"0\"}},{\"type\":\"Short Answer\",\"title\":\"Email\",\"desc\":\"\",\"typedata\":{\"points\":\"0\"}}]", Object.class));
            }
        }

        // The type picker dialog has one clickable child per question type. Clicking a child adds
        // a matching empty card to the end of root.
        findViewById(R.id.btn_create_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(FormDesign.this);
                View dialogView = FormDesign.this.getLayoutInflater().inflate(R.layout.item_dialog_layout, null);
                ViewGroup dialogContainer = dialogView.findViewById(R.id.container);
                builder.setView(dialogView);
                final AlertDialog dialog = builder.create();
                View.OnClickListener onClick = new View.OnClickListener() {
                    public void onClick(View view) {
                        View item = FormDesign.this.getLayoutInflater().inflate(R.layout.base_form_item_layout, null);
                        item.findViewById(R.id.trash).setOnClickListener(oclTrash);

                        // A container child with any other id still adds a card, but leaves its
                        // type text and instructions as they are in the layout.
                        switch (view.getId()) {
                            case R.id.lin1:
                                ((TextView) item.findViewById(R.id.type)).setText("Short Answer");
                                ((TextView) item.findViewById(R.id.instructions)).setText(R.string.short_answer_instruction);
                                break;
                            case R.id.lin3:
                                ((TextView) item.findViewById(R.id.type)).setText("Multiple Choice");
                                // Choice-based cards get the add button first, so it sits at index
                                // 0 of the holder, as createForm expects.
                                View v = FormDesign.this.getLayoutInflater().inflate(R.layout.add_choice_btn, null);
                                v.setOnClickListener(oclAdd);
                                v.setTag("circle1");
                                ((LinearLayout) item.findViewById(R.id.holder)).addView(v, params2);
                                ((TextView) item.findViewById(R.id.instructions)).setText(R.string.mcq_instruction);
                                break;
                            case R.id.lin4:
                                ((TextView) item.findViewById(R.id.type)).setText("Checkboxes");
                                View v2 = FormDesign.this.getLayoutInflater().inflate(R.layout.add_choice_btn, null);
                                v2.setOnClickListener(oclAdd);
                                v2.setTag("box1");
                                ((LinearLayout) item.findViewById(R.id.holder)).addView(v2, params2);
                                ((TextView) item.findViewById(R.id.instructions)).setText(R.string.checkbox_instruction);
                                break;
                        }
                        dialog.dismiss();
                        FormDesign.this.root.addView(item, params);
                        final ScrollView scrollView = findViewById(R.id.scroll);
                        // The scroll is delayed 350 ms so the new card is laid out before the view
                        // scrolls to the bottom.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        }, 350);
                    }
                };
                // The same listener is attached to every child of the dialog container; the
                // clicked view's id picks the type.
                for (int i = 0; i < dialogContainer.getChildCount(); i++) dialogContainer.getChildAt(i).setOnClickListener(onClick);
                dialog.show();
            }
        });

        setupBannerAd();
    }

    /**
     * Loads a native ad and, once it has loaded, hides the temptxt view and renders the ad into
     * the parent container at full size.
     */
    private void setupBannerAd(){
        final LinearLayout adContainer=findViewById(R.id.parent);

        nativeAd=new NativeAd(this,"YOUR_PLACEMENT_ID");

        NativeAdListener nativeAdListener=new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Inflate Native Ad into Container
                findViewById(R.id.temptxt).setVisibility(View.GONE);
                View adView = NativeAdView.render(FormDesign.this, nativeAd);
                adContainer.addView(adView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        };

        nativeAd.setAdListener(nativeAdListener);

        nativeAd.loadAd();
    }

    /**
     * The native ad is destroyed before the activity is torn down so it stops holding this
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * EditTask starts only when the device is online; otherwise a toast is shown and the current
     * cards stay.
     */
    private void refreshData(){ //Calls on edit
        if(NetworkConnection.isDeviceOnline(this)){
            new EditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else Toast.makeText(this,"No network connection available...",Toast.LENGTH_SHORT).show();
    }

    /**
     * INVISIBLE rather than GONE hides the editor during loading while keeping its layout space.
     */
    private void toggleVisibility(boolean b){
        if(b) {
            rel_par.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            rel_par.findViewById(R.id.btn_create_item).setVisibility(View.VISIBLE);
        }else{
            rel_par.findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
            rel_par.findViewById(R.id.btn_create_item).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The window background is made transparent so only the loader view is seen, not the default
     * dialog frame.
     */
    private void showDialog(String text){
        loaderText.setText(text);
        alertDialog.show();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Rebuilds every question card from a form array. A null input is ignored. Each property key
     * read from element 0 must be present, or the get call returns null and the chained getter
     * throws.
     */
    private void extractForm(Object obj){
        if(obj==null)return;

        // Earlier cards are removed first so that a refresh replaces the questions instead of
        // appending duplicates.
        while (root.getChildCount() > 2)
            root.removeView(root.getChildAt(2));

        Log.d("Remake", gson.toJson(obj));

        JsonArray form = gson.toJsonTree(obj).getAsJsonArray();

        JsonObject formProp = form.get(0).getAsJsonObject();

        ((EditText) root.findViewById(R.id.form_title)).setText(formProp.get("name").getAsString());
        ((EditText) root.findViewById(R.id.form_description)).setText(formProp.get("description").getAsString());
        previewLink = formProp.get("preview").getAsString();
        email = formProp.get("email").getAsBoolean();
        limit = formProp.get("limit").getAsBoolean();
        summary = formProp.get("summary").getAsBoolean();

        for (int i = 1; i < form.size(); i++) {

            JsonObject item = form.get(i).getAsJsonObject();
            Log.i("FormDesign", item.toString());

            View v = getLayoutInflater().inflate(R.layout.base_form_item_layout, null);

            ((TextView) v.findViewById(R.id.type)).setText(item.get("type").getAsString());
            ((TextView) v.findViewById(R.id.ques)).setText(item.get("title").getAsString());
            ((TextView) v.findViewById(R.id.desc)).setText(item.get("desc").getAsString().trim());
            v.setTag(i - 1);
            v.findViewById(R.id.trash).setOnClickListener(oclTrash);
            // The card's tag ends up as the remote item id, or null for items that have none.
            // createForm sends this back as "id", with null marking a new item.
            v.setTag(item.get("id")==null?null:item.get("id").getAsString());

            // Items without typedata get only type, title and description; their score and choices
            // stay at the layout defaults.
            if(item.get("typedata")!=null) {
                JsonObject typeData = item.get("typedata").getAsJsonObject();

                String score = typeData.get("points").getAsString();
                ((ElegantNumberButton) v.findViewById(R.id.score)).setNumber(score);

                TextView instructions = v.findViewById(R.id.instructions);

                String type=item.get("type").getAsString();

                switch (type) {
                    case "Short Answer":
                        ((TextView) v.findViewById(R.id.type)).setText("Short Answer");
                        instructions.setText(R.string.short_answer_instruction);
                        break;

                    case "Multiple Choice":
                    case "Checkboxes":
                        instructions.setText(type.equals("Checkboxes")?R.string.checkbox_instruction:R.string.mcq_instruction);
                        // cols and ans are parallel: ans.get(j) says whether choice cols[j] is
                        // selected, so ans must be at least as long as cols.
                        JsonArray cols = typeData.get("cols").getAsJsonArray();
                        JsonArray ans = typeData.get("ans").getAsJsonArray();
                        // The add button is added to the holder before the choice rows so it stays
                        // at index 0 and the rows follow it.
                        final View viewBtnAdd = getLayoutInflater().inflate(R.layout.add_choice_btn, null);
                        viewBtnAdd.setOnClickListener(oclAdd);
                        ((LinearLayout) v.findViewById(R.id.holder)).addView(viewBtnAdd, params2);

                        if (item.get("type").getAsString().equals("Checkboxes")) {
                            viewBtnAdd.setTag("box1");
                            ((TextView) v.findViewById(R.id.type)).setText("Checkboxes");
                        } else {
                            viewBtnAdd.setTag("circle1");
                            ((TextView) v.findViewById(R.id.type)).setText("Multiple Choice");
                        }

                        for (int j = 0; j < cols.size(); j++) {
                            View child = getLayoutInflater().inflate(R.layout.choice_item, null);
                            if (type.equals("Checkboxes")) {
                                child.findViewById(R.id.radio).setVisibility(View.GONE);
                                if (ans.get(j).getAsBoolean())
                                    ((CheckBox) child.findViewById(R.id.checkbox)).setChecked(true);
                            } else if (type.equals("Multiple Choice")) {
                                child.findViewById(R.id.checkbox).setVisibility(View.GONE);
                                if (ans.get(j).getAsBoolean())
                                    ((RadioButton) child.findViewById(R.id.radio)).setChecked(true);
                            }

                            ImageView cancel = child.findViewById(R.id.cancel);
                            cancel.setOnClickListener(oclDel);
                            ((EditText) child.findViewById(R.id.text)).setText(cols.get(j).getAsString());

                            ((LinearLayout) v.findViewById(R.id.holder)).addView(child);
                        }
                }
            }
            root.addView(v, params);
        }
        // rel_par is made visible only after the cards are built, so the editor appears already
        // filled.
        rel_par.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.form_design_menu, menu);
        return true;
    }

    /**
     * refresh is ignored for drafts. submit asks for confirmation before uploading. settings edits
     * the three flags. Any other item shares the preview link.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id= item.getItemId();

        if (id==R.id.refresh&&!draft) {
            refreshData();
        }else if(id==R.id.submit){
            // Only "Yes" starts FormCreateTask; Cancel and No just close the warning.
            if(NetworkConnection.isDeviceOnline(this))
                (new AlertDialog.Builder(this)).setTitle("Warning").setMessage("If any form item/question is trashed, it will lead to deletion of responses collected corresponding to that form item. Do you wish to continue ?")
                        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new FormCreateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        dialog.dismiss();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            else Toast.makeText(this,"No network connection available...",Toast.LENGTH_SHORT).show();
        }else if(id==R.id.settings){
            // The checkboxes start from the current flags. Only the save button copies them back,
            // so cancel discards changes.
            AlertDialog.Builder builder=new AlertDialog.Builder(FormDesign.this);
            final View settingsView=getLayoutInflater().inflate(R.layout.form_settings_dialog,null);

            ((CheckBox)settingsView.findViewById(R.id.email)).setChecked(email);
            ((CheckBox)settingsView.findViewById(R.id.limit)).setChecked(limit);
            ((CheckBox)settingsView.findViewById(R.id.summary)).setChecked(summary);

            builder.setView(settingsView);

            final AlertDialog dialog=builder.create();
            View.OnClickListener o=new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(view.getId()==R.id.save){
                        email=((CheckBox)settingsView.findViewById(R.id.email)).isChecked();
                        limit=((CheckBox)settingsView.findViewById(R.id.limit)).isChecked();
                        summary=((CheckBox)settingsView.findViewById(R.id.summary)).isChecked();
                    }
                    dialog.dismiss();
                }
            };

            settingsView.findViewById(R.id.save).setOnClickListener(o);
            settingsView.findViewById(R.id.cancel).setOnClickListener(o);

            dialog.show();
        }else{
            // With an empty preview link the item does nothing. Drafts have no published form to
            // share, so they get a toast instead.
            if(previewLink!=null&&!previewLink.equals("")) {
                if(draft){
                    Toast.makeText(this,"Not available for draft",Toast.LENGTH_SHORT).show();
                    return true;
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, previewLink);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, "Share URL via"));
            }
        }
        return true;
    }

    /**
     * Builds the inverse of extractForm from the current cards. It throws Error when a choice
     * question fails validation, and every caller catches Error, not Exception.
     */
    private JsonArray createForm() throws Error{
        //Tags null:create  !null:edit

        JsonArray form = new JsonArray();

        JsonObject formProperties = new JsonObject();

        String formName=((EditText) root.findViewById(R.id.form_title)).getText().toString();

        // An empty title is stored as "Quiz Title" so the form never gets a blank name.
        formProperties.addProperty("name", formName.equals("") ?"Quiz Title":formName);
        formProperties.addProperty("description", ((EditText) root.findViewById(R.id.form_description)).getText().toString());
        formProperties.addProperty("email", email);
        formProperties.addProperty("limit", limit);
        formProperties.addProperty("summary", summary);

        // A null preview link is stored as an empty string so element 0 always carries a "preview"
        // key for extractForm.
        if(previewLink==null)previewLink="";

        formProperties.addProperty("preview", previewLink);

        form.add(formProperties);

        // Cards start at root index 2, after the two children that are not questions.
        for (int i = 2; i < root.getChildCount(); i++) {
            LinearLayout item = root.getChildAt(i).findViewById(R.id.item_root);
            LinearLayout holder = item.findViewById(R.id.holder);
            String type = ((TextView) item.findViewById(R.id.type)).getText().toString();

            JsonObject formItemData = new JsonObject();

            formItemData.addProperty("type", type);

            formItemData.addProperty("title", ((TextView) item.findViewById(R.id.ques)).getText().toString());
            formItemData.addProperty("desc", ((TextView) item.findViewById(R.id.desc)).getText().toString());
            // The id comes from the tag of the view that holds item_root, which extractForm set to
            // the remote item id; cards added from the type picker have no tag and send null.
            formItemData.addProperty("id",((View)item.getParent()).getTag()==null?null:(String)((View)item.getParent()).getTag());

            JsonObject data = new JsonObject();
            // Every item, Short Answer included, carries its score as the number button's string
            // value.
            data.addProperty("points", ((ElegantNumberButton)item.findViewById(R.id.score)).getNumber());
            int count=0;

            switch (type) {
                case "Multiple Choice":
                case "Checkboxes":
                    JsonArray ans = new JsonArray();
                    JsonArray cols = new JsonArray();

                    // The loop starts at 1 to skip the add button. A row with empty text is
                    // dropped together with its checked state. For example, rows "A" checked, ""
                    // checked and "B" unchecked give cols ["A","B"], ans [true,false] and count 1.
                    for (int j = 1; j < holder.getChildCount(); j++) {
                        String col=((EditText)holder.getChildAt(j).findViewById(R.id.text)).getText().toString();
                        if(col.equals(""))continue;
                        cols.add(col);
                        if (type.equals("Checkboxes"))
                            ans.add(((CheckBox) holder.getChildAt(j).findViewById(R.id.checkbox)).isChecked());
                        else
                            ans.add(((RadioButton) holder.getChildAt(j).findViewById(R.id.radio)).isChecked());

                        if(ans.get(ans.size()-1).getAsBoolean())count++;
                    }

                    // Multiple Choice needs exactly one correct option, while Checkboxes needs at
                    // least one. The number in the message is the root index i, so the first
                    // question is reported as 2.
                    if (type.equals("Multiple Choice")){
                        if(count!=1)
                        throw new Error("Multiple Choice question "+i+" needs to have 1 option selected but has "+count);
                    }else if(type.equals("Checkboxes")){
                        if(count==0)
                        throw new Error("Checkboxe question "+i+" needs to have atleast one option selected");
                    }

                    data.add("cols", cols);
                    data.add("ans", ans);
            }
            formItemData.add("typedata", data);
            form.add(formItemData);
        }
        Log.d("FormDesign", form.toString());
        return form;
    }

    /**
     * The back key is taken over so the user is asked about saving a draft instead of leaving
     * right away.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            exitByBackKey();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * "Yes" stores the form as a draft and closes the screen, "No" closes it without saving, and
     * "Cancel" stays on the editor.
     */
    protected void exitByBackKey() {
        (new AlertDialog.Builder(this)).setTitle("Warning").setMessage("Unsaved changes will be lost. Would you like to store it as a draft ?")
                .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences drafts = getSharedPreferences("DRAFTS", MODE_PRIVATE);
                // A new form is keyed by its title, so a title of "Math" becomes "DRAFTMath", and
                // a later draft with the same title overwrites it.
                if(id==null)
                    id="DRAFT"+(((EditText)root.findViewById(R.id.form_title)).getText().toString());
                // Saving and closing the screen only happen after createForm returns, so a
                // question that fails validation is not stored; its message is shown instead.
                try {
                    drafts.edit().putString(id, gson.toJson(createForm())).apply();
                } catch (Error e) {
                    Toast.makeText(FormDesign.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.dismiss();
                finish();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        })
                .show();
    }

    /**
     * Uploads the current form through the "makeForm" script and, on success, offers the returned
     * form URL through SendFormDialog.
     */
    private class FormCreateTask extends AsyncTask<Void, Void, String> {
        private Exception mLastError = null;

        @Override
        protected void onPreExecute() {
            showDialog("Creating quiz");
        }

        @Override
        protected void onPostExecute(String formUrl) {
            try {
                alertDialog.dismiss();
                // A null URL means the script returned no result, so the loader just closes
                // without showing anything else.
                if (formUrl == null) return;
                SendFormDialog sfd=SendFormDialog.newInstance(formUrl);
                sfd.show(getSupportFragmentManager(), "Send Dialog");
                //Mark that the form list should be refreshed
                SharedPreferences.Editor ed= PreferenceManager.getDefaultSharedPreferences(FormDesign.this).edit();
                ed.putBoolean("SHOULD_REFRESH",true);
                ed.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // cancel(true) makes onCancelled run instead of onPostExecute. mLastError keeps the
            // cause so its message can be shown.
            try {
                return makeForm();
            } catch (Exception e) {
                cancel(true);
                mLastError = e;
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            alertDialog.dismiss();

            if (mLastError != null) {
                Log.e("FormDesign", mLastError.toString());
                Toast.makeText(FormDesign.this, mLastError.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(FormDesign.this, "There was some error. Please try again", Toast.LENGTH_LONG).show();
                Log.e("FormDesign", "An error occured here");
            }
        }

        /**
         * The script gets two parameters: the target form id, or "new:" for drafts, and the form
         * JSON as a string.
         */
        private String makeForm() throws IOException, GoogleAuthException {
            //Drafts are sent with the "new:" id

            List<Object> params = new ArrayList<Object>();

            if(draft) params.add("new:");
            else params.add(id);

            // A validation Error is not an Exception, so doInBackground would not catch it.
            // Wrapping it in IOException sends it to onCancelled, where the toast shows the
            // cause's toString, for example "java.lang.Error: Multiple Choice question 2 ...".
            try {
                params.add(createForm().toString());
            } catch (Error e) {
                throw new IOException(e);
            }

            ExecutionRequest request = new ExecutionRequest()
                    .setFunction("makeForm").setParameters(params);

            Operation operation =
                    mService.scripts().run("YOUR_MAKE_FORM_SCRIPT_ID", request).execute();
            // Script-side errors are turned into an IOException carrying the message built by
            // ErrorHandlers, which is then shown by onCancelled.
            if (operation.getError() != null) {
                throw new IOException(ErrorHandlers.getScriptError(operation));
            }

            if (operation.getResponse() == null || operation.getResponse().get("result") == null) {
                return null;
            } else {
                return (String) operation.getResponse().get("result");
            }
        }
    }

    /**
     * Fetches the stored structure of the form named by id through the "getFormStructure" script
     * and hands it to extractForm.
     */
    private class EditTask extends AsyncTask<Void, Void, Object> {
        private Exception mLastError = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog("Getting form");
            // The editor is hidden while loading so stale cards are not edited during the fetch.
            toggleVisibility(false);
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                return getFormStructure();
            } catch (Exception e) {
                mLastError = e;
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Object obj) {
            toggleVisibility(true);
            // The fetched structure is also stored as JSON under "object" in the default
            // preferences. A null result is stored as "null" and leaves the current cards
            // unchanged.
            PreferenceManager.getDefaultSharedPreferences(FormDesign.this).edit().putString("object", gson.toJson(obj)).apply();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    extractForm(obj);
                }
            });
            alertDialog.dismiss();
        }

        /**
         * The form id is the only script parameter. The script result is returned as the generic
         * object Gson later converts into the form array.
         */
        private Object getFormStructure() throws IOException, GoogleAuthException {

            List<Object> params = new ArrayList<Object>();
            params.add(id);

            ExecutionRequest request = new ExecutionRequest()
                    .setFunction("getFormStructure").setParameters(params);

            Operation op =
                    mService.scripts().run("YOUR_FORM_STRUCTURE_SCRIPT_ID", request).execute();

            if (op.getError() != null) {
                throw new IOException(ErrorHandlers.getScriptError(op));
            }

            if (op.getResponse() == null || op.getResponse().get("result") == null) {
                return null;
            } else {
                return op.getResponse().get("result");
            }
        }

        /**
         * Failures keep the editor visible and show one generic toast; the detailed cause is only
         * logged.
         */
        @Override
        protected void onCancelled() {
            alertDialog.dismiss();
            toggleVisibility(true);

            if (mLastError != null) {
                Log.e("FormDesign", mLastError.toString());
            } else {
                Log.e("FormDesign", "An error occured here");
            }

            Toast.makeText(FormDesign.this, "There was some error. Please try again", Toast.LENGTH_SHORT).show();
        }
    }
}
