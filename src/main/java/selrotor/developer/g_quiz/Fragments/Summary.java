/*
 * Builds a scrollable list of response charts for one stored form summary and shows a native
 * banner ad under it. onCreateView reads the summary JSON saved under the activity's "id" extra
 * and passes it to dataToCharts. That method walks row 1 in steps of three and lets makeChart
 * tally answers from the later rows. makeChart then hands the counts to makePieChart or
 * makeHorizontalChart, which build a card with a chart, legend rows and a share button. The
 * palette, inflater, layout params and share listener are fields set up in onCreateView, so it
 * must run before any chart is built.
 */
package selrotor.developer.g_quiz.Fragments;

import selrotor.developer.g_quiz.Adapters.ChartAdapter;
import selrotor.developer.g_quiz.Models.ColorPalette;
import selrotor.developer.g_quiz.R;
import selrotor.developer.g_quiz.Views.EmptyRecyclerView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Summary extends Fragment {

    /**
     * Palette shared by the pie slices, the bars and the legend squares, so legend item i gets the
     * same color as series item i.
     */
    private ArrayList<Integer> colors = new ArrayList<>();

    /**
     * Created in onCreateView; dataToCharts returns early while it is still null.
     */
    private ChartAdapter chartAdapter;
    private Gson gson;
    private String id;
    private LayoutInflater li;
    /**
     * A single LayoutParams instance is given to every chart: full width, 600 px tall, with 40 px
     * side margins.
     */
    private LinearLayout.LayoutParams params;
    /**
     * One listener is shared by every chart card's share button; it finds the card from whichever
     * button was clicked.
     */
    private View.OnClickListener oclShare;
    /**
     * Kept in a field so onDestroy can release it.
     */
    private NativeBannerAd nativeAd;


    /**
     * Sets up the list and shared helpers before building the charts, because dataToCharts and the
     * chart builders read those fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_summary, container, false);
        EmptyRecyclerView chartList = v.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        OrientationHelper.createVerticalHelper(linearLayoutManager);
        chartList.setLayoutManager(linearLayoutManager);
        chartList.setEmptyView(v.findViewById(R.id.empty_view));
        // Starts with no chart views, so the empty view shows until setChartViews supplies the
        // built cards.
        chartAdapter = new ChartAdapter(new ArrayList<View>(), getActivity());
        chartList.setAdapter(chartAdapter);

        gson = new Gson();
        // The extra doubles as the SharedPreferences key under which this form's summary JSON is
        // stored.
        id = getActivity().getIntent().getStringExtra("id");

        for (int c : ColorPalette.colors) {
            colors.add(c);
        }

        // Height is in pixels, not dp, so a chart's on-screen size depends on the screen density.
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                600
        );

        params.setMargins(40, 0, 40, 0);

        // Turns the tapped card into a PNG in the app cache and offers it through the system share
        // chooser.
        oclShare = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The share button's grandparent is taken to be the whole chart card, so the
                    // image includes the title, chart and legend.
                    View chartCard = (View) v.getParent().getParent();
                    // Every share writes to the same cache path, so each new snapshot replaces the
                    // previous one.
                    File imagePath = new File(getActivity().getCacheDir(), "images");
                    imagePath.mkdirs();
                    // Writes the PNG first, because the content URI below must point at a complete
                    // file.
                    FileOutputStream fos = new FileOutputStream(imagePath + "/image.png");
                    getBitmapFromView(chartCard).compress(Bitmap.CompressFormat.PNG, 0, fos);
                    fos.close();

                    File imagefile = new File(imagePath, "image.png");
                    // FileProvider turns the cache file into a content URI that another app can
                    // open without direct file access.
                    Uri photoURI = FileProvider.getUriForFile(getActivity(), "example.developer.googleforms.fileprovider", imagefile);
                    if (photoURI != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);

                        // Lets the receiving app read the content URI for the length of this
                        // share.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(photoURI, getActivity().getContentResolver().getType(photoURI));
                        intent.putExtra(Intent.EXTRA_STREAM, photoURI);
                        startActivity(Intent.createChooser(intent, "Choose an app"));
                    }
                } catch (Exception e) {
                    // Any failure, such as a card that has not been laid out yet giving a
                    // zero-size bitmap, ends here and only shows a short toast.
                    Toast.makeText(getActivity(), "There was an error", Toast.LENGTH_SHORT).show();
                    Log.e("Summary", e.getMessage());
                    Log.e("Summary", e.getLocalizedMessage());
                }
            }
        };


        li = getActivity().getLayoutInflater();

        // If nothing is stored under the id, getString returns null and Gson returns null, so
        // dataToCharts exits and the empty view stays visible.
        dataToCharts(gson.fromJson(getActivity().getSharedPreferences("MYPREF", Context.MODE_PRIVATE).getString(id, null), Object.class), getActivity());
        setupBannerAd(v);

        return v;
    }

    /**
     * Destroys the ad before the fragment goes away so its resources are released.
     */
    @Override
    public void onDestroy() {
        if (nativeAd != null) nativeAd.destroy();
        super.onDestroy();
    }

    /**
     * Requests a 50-dp-high native banner and inserts it into the layout's parent container once
     * it loads.
     */
    private void setupBannerAd(View v) {
        final LinearLayout adContainer = v.findViewById(R.id.parent);
        nativeAd = new NativeBannerAd(getActivity(), "YOUR_PLACEMENT_ID");

        // Set a listener to get notified on changes or when the user interact with the ad.
        nativeAd.setAdListener(new NativeAdListener() {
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
                // Native ad is loaded and ready to be displayed
                v.findViewById(R.id.temptxt).setVisibility(View.GONE);
                // The load callback can arrive after the fragment is detached; with no activity
                // there is nothing to render into.
                if (getActivity() == null) {
                    return;
                }
                // Inflate Native Banner Ad into Container
                View adView =
                        NativeBannerAdView.render(getActivity(), nativeAd, NativeBannerAdView.Type.HEIGHT_50);
                adContainer.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

    /**
     * Builds one chart card per supported question and then hands them to the adapter on the UI
     * thread, so callers may run it off the main thread. The data is expected to be a list of
     * rows: row 1 holds question triples and rows 2 onward hold one response each.
     */
    public void dataToCharts(Object data, final Activity activity) {
        // Returns quietly if the fragment view has not been created yet, because the adapter would
        // still be null.
        if (data == null || activity == null || chartAdapter == null) return;
        List<List<Object>> dataM = (List<List<Object>>) data;
        // At least one response row is needed, and this also keeps the response count passed to
        // the chart builders from being zero.
        if (dataM.size() <= 2) return;
        // Row 1 holds a title, a type and the column data for each question
        List<Object> types = dataM.get(1);
        final ArrayList<View> charts = new ArrayList<>();

        // Each question takes three slots, so i / 3 is its index within a response row. For
        // example, triples at i = 0 and i = 3 map to questions 0 and 1.
        for (int i = 0; i < types.size(); i += 3) {
            try {
                // The column data comes from Gson as generic maps and lists; it is serialised and
                // parsed again to get a JsonObject with a "cols" array.
                String json = gson.toJson(types.get(i + 2));
                Log.d("Charts", json);
                View v = makeChart((String) types.get(i + 1), dataM,
                        gson.fromJson(json, JsonObject.class),
                        i / 3, activity);
                // Unsupported question types give null and are skipped. Numbering uses
                // charts.size(), so titles stay 1), 2), … with no gaps for skipped questions.
                if (v != null) {
                    charts.add(v);
                    ((TextView) v.findViewById(R.id.title)).setText(charts.size() + ") " + (String) dataM.get(1).get(i));
                }
            } catch (Exception e) {
                // A malformed question only loses its own chart; the loop moves on to the next
                // triple.
                e.printStackTrace();
            }
        }

        // Views must be handed to the adapter on the UI thread, whichever thread built them.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chartAdapter != null) chartAdapter.setChartViews(charts);
            }
        });
    }

    /**
     * Renders a laid-out view into a new bitmap of its current size; a view with zero width or
     * height makes createBitmap throw.
     */
    private static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        // Fills the canvas with white when the view has no background, so the PNG does not have
        // transparent areas.
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Counts how many responses picked each column label and picks the chart type; it returns null
     * for any type other than the two handled.
     */
    @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "unchecked"})
    private View makeChart(String type, List<List<Object>> summaryData, JsonObject questionData, int questionPos, Activity activity) throws Exception {
        try {
            Map<String, Integer> labelPositions = new HashMap<>();
            Log.d("Type", type);
            // The cols order fixes the series order, so values[k] is the count for cols[k].
            JsonArray cols = questionData.get("cols").getAsJsonArray();
            int[] values = new int[cols.size()];

            switch (type) {
                case "Multiple Choice":
                    for (int i = 0; i < cols.size(); i++) {
                        labelPositions.put(cols.get(i).getAsString(), i);
                    }

                    // Response rows start at index 2; each cell is a list whose first element is
                    // the chosen label. Labels not found in cols are ignored, so the counts can
                    // add up to less than the number of responses.
                    for (int i = 2; i < summaryData.size(); i++) {
                        Integer pos = labelPositions.get((String) ((List<Object>) summaryData.get(i).get(questionPos)).get(0));
                        if (pos != null) {
                            values[pos] += 1;
                        }
                    }
                    break;
                case "Checkboxes":
                    for (int i = 0; i < cols.size(); i++) {
                        labelPositions.put(cols.get(i).getAsString(), i);
                    }

                    for (int i = 2; i < summaryData.size(); i++) {
                        // A response that left this question blank holds an empty string instead
                        // of a list, and is skipped.
                        if (!String.valueOf(summaryData.get(i).get(questionPos)).equals("")) {
                            // For checkboxes, the first element is itself a list of every ticked
                            // label, so one response can add to several counts.
                            List<String> responses = (List<String>) ((List<Object>) summaryData.get(i).get(questionPos)).get(0);
                            for (int j = 0; j < responses.size(); j++) {
                                Log.d("Info", responses.get(j));
                                Integer pos = labelPositions.get(responses.get(j));
                                if (pos != null) {
                                    values[pos] += 1;
                                }
                            }
                        }
                    }
                    break;
                default:
                    return null;
            }

            Log.d("Summary", type);

            // Checkbox counts go to a bar chart because they can add up to more than the number of
            // responses, which a pie cannot show well; single-choice counts go to a pie.
            if (type.equals("Checkboxes"))
                return makeHorizontalChart(values, cols, summaryData.size() - 2, activity);
            else
                return makePieChart(values, cols, summaryData.size() - 2, activity);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a pie card in which each slice is one option's share of the responses, with a legend
     * row per option that shows the raw count.
     */
    private View makePieChart(int[] values, JsonArray names, int size, Activity activity) throws Exception {
        try {
            Log.d("Summary", names.toString());
            View v = li.inflate(R.layout.response_chart, null);
            PieChart pieChart = new PieChart(activity);
            pieChart.setLayoutParams(params);


            ArrayList<PieEntry> entries = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                // The slice value is the count divided by the number of responses. For example,
                // counts [3, 1] over 4 responses give 0.75 and 0.25.
                entries.add(new PieEntry(((float) values[i] / size), ""));
            }

            PieDataSet dataSet = new PieDataSet(entries, "");

            dataSet.setDrawIcons(false);

            dataSet.setSliceSpace(3f);
            dataSet.setIconsOffset(new MPPointF(0, 40));
            dataSet.setSelectionShift(5f);

            dataSet.setColors(colors);

            PieData data = new PieData(dataSet);
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(11f);
            data.setValueTextColor(Color.WHITE);
            pieChart.setData(data);
            pieChart.highlightValues(null);

            // With percent mode on, the library rescales the slices to their total, so labels show
            // shares of the counted answers. Formatted by PercentFormatter, [3, 1] shows as 75 %
            // and 25 %.
            pieChart.setUsePercentValues(true);
            pieChart.getDescription().setEnabled(false);
            pieChart.setDrawHoleEnabled(true);
            pieChart.setHoleColor(Color.WHITE);
            // Hole and transparent circle radii of zero draw a full pie even though the hole is
            // enabled.
            pieChart.setHoleRadius(0f);
            pieChart.setTransparentCircleRadius(0f);

            pieChart.invalidate();
            // Slice labels are turned off because the custom legend rows below name each option.
            pieChart.setDrawEntryLabels(false);

            LinearLayout chartCard = v.findViewById(R.id.lin_par);
            // Index 1 places the chart after the card's first child and before the legend rows
            // added next.
            chartCard.addView(pieChart, 1);
            for (int i = 0; i < names.size(); i++) {
                View legend = li.inflate(R.layout.legend_view, null);
                legend.findViewById(R.id.legend_sq).setBackgroundColor(colors.get(i % colors.size()));
                String value = names.get(i).getAsString();
                ((TextView) legend.findViewById(R.id.legend_txt)).setText(value + "  [" + values[i] + "]");
                chartCard.addView(legend);
            }
            // An empty custom legend hides the built-in legend in favour of the inflated legend
            // rows.
            pieChart.getLegend().setCustom(new LegendEntry[]{});
            chartCard.findViewById(R.id.share).setOnClickListener(oclShare);
            v.setTag("pie");

            // Runs a 1.5 s ease-in-out animation as the slices draw in.
            pieChart.animateY(1500, Easing.EasingOption.EaseInOutQuad);

            return v;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a horizontal bar card with one bar per option, whose length is the number of
     * responses that ticked it.
     */
    private View makeHorizontalChart(int[] values, JsonArray names, int size, Activity activity) throws Exception {
        try {

            HorizontalBarChart chart = new HorizontalBarChart(activity);
            chart.setLayoutParams(params);
            View v = li.inflate(R.layout.response_chart, null);

            YAxis left = chart.getAxisLeft();
            YAxis right = chart.getAxisRight();
            XAxis x = chart.getXAxis();


            right.setGranularity(1f);
            right.setAxisMinimum(0f);
            // Both value axes run from 0 to the response count in whole steps, so a bar at full
            // length means every response ticked that option.
            right.setAxisMaximum(size);


            left.setGranularity(1f);
            left.setAxisMinimum(0f);
            left.setAxisMaximum(size);

            x.setDrawLabels(false);
            x.setDrawGridLines(false);

            // Fit-bars pads the category axis so the first and last bars are not cut off at the
            // edges.
            chart.setFitBars(true);
            chart.getDescription().setEnabled(false);
            chart.getLegend().setCustom(new LegendEntry[]{});

            ArrayList<BarEntry> entries = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                // Bars are placed 10 units apart and drawn 9 units wide, which leaves a 1-unit gap
                // between neighbours. Option 2 sits at x = 20.
                entries.add(new BarEntry(i * 10, values[i]));
            }


            // If the chart already has a data set, only its entries are replaced, and both the
            // data and the chart are told so that it redraws.
            if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
                BarDataSet dataSet = (BarDataSet) chart.getData().getDataSetByIndex(0);
                dataSet.setValues(entries);
                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();
            } else {
                // The colors are applied by entry position, so bar i matches legend square i.
                BarDataSet dataSet = new BarDataSet(entries, "");
                dataSet.setColors(colors);
                dataSet.setDrawIcons(false);
                ArrayList<IBarDataSet> datasets = new ArrayList<>();
                datasets.add(dataSet);
                BarData data = new BarData(datasets);
                data.setValueTextSize(10f);
                data.setBarWidth(9f);
                chart.setData(data);
            }

            LinearLayout chartCard = v.findViewById(R.id.lin_par);
            chartCard.addView(chart, 1);
            for (int i = 0; i < names.size(); i++) {
                View legend = li.inflate(R.layout.legend_view, null);
                legend.findViewById(R.id.legend_sq).setBackgroundColor(colors.get(i % colors.size()));
                String value = names.get(i).getAsString();
                // An option with empty text is shown as "None" so its legend row is not blank.
                if (value.equals("")) value = "None";
                ((TextView) legend.findViewById(R.id.legend_txt)).setText(value + "  [" + values[i] + "]");
                chartCard.addView(legend);
            }
            chartCard.findViewById(R.id.share).setOnClickListener(oclShare);
            // The tag records the chart kind, "bar" here and "pie" for pies, on the returned card.
            v.setTag("bar");
            chart.animateY(1500);

            return v;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


}
