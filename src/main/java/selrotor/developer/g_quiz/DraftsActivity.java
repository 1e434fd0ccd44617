/*
 * Lists the locally saved form drafts and shows a native banner ad above or below them in the
 * layout. onCreate reads every entry of the private DRAFTS preferences file and turns each one
 * into a FormDraft. It hands the list to DraftAdapter and registers an empty view for the list.
 * The ad object is kept in a field so onDestroy can release it.
 */
package selrotor.developer.g_quiz;

import selrotor.developer.g_quiz.Adapters.DraftAdapter;
import selrotor.developer.g_quiz.Models.FormDraft;
import selrotor.developer.g_quiz.Views.EmptyRecyclerView;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

public class DraftsActivity extends AppCompatActivity {

    private NativeBannerAd nativeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drafts);
        EmptyRecyclerView recycler = findViewById(R.id.list);
        Map<String, ?> all = getSharedPreferences("DRAFTS", Context.MODE_PRIVATE).getAll();
        ArrayList<FormDraft> drafts = new ArrayList<>();
        Gson gson = new Gson();
        // Each stored value must be a JSON array string whose first element is an object with name
        // and description fields. The preference key goes into the draft as its identifier. A
        // non-string value, an empty array or a missing field throws here and stops onCreate.
        for (String key: all.keySet()) {
            JsonArray form = gson.fromJson((String)all.get(key), JsonArray.class);
            JsonObject obj = form.get(0).getAsJsonObject();
            drafts.add(new FormDraft(obj.get("name").getAsString(), obj.get("description").getAsString(), key));
        }
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The empty view is registered before the adapter is set, and with zero stored drafts the
        // list passed to the adapter is empty.
        recycler.setEmptyView(findViewById(R.id.empty_view));
        recycler.setAdapter(new DraftAdapter(drafts, this,recycler));
        setupBannerAd();

    }

    @Override
    public void onDestroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    private void setupBannerAd() {
        final LinearLayout adContainer = findViewById(R.id.parent);
        nativeAd = new NativeBannerAd(this, "YOUR_FB_PLACEMENT_ID_DRAFTS");
        nativeAd.setAdListener(new NativeAdListener() {

            @Override
            public void onAdLoaded(Ad ad) {
                // On load the placeholder text is hidden and a 50-high banner view is appended to
                // the parent layout. The empty error callback leaves the placeholder in place.
                findViewById(R.id.temptxt).setVisibility(View.GONE);
                View adView = NativeBannerAdView.render(DraftsActivity.this, nativeAd, NativeBannerAdView.Type.HEIGHT_50);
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

}
