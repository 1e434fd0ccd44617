/*
 * Shows a list of already-built chart views in a RecyclerView, one chart per row.
 * onCreateViewHolder inflates an empty row layout, and ChartHolder keeps that layout's
 * LinearLayout. onBindViewHolder clears that LinearLayout and moves the chart at the given
 * position into it. The adapter keeps a reference to the caller's list, so setChartViews swaps in
 * a whole new list and redraws every row.
 */
package selrotor.developer.g_quiz.Adapters;

import selrotor.developer.g_quiz.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartHolder> {

    /**
     * Views owned by the caller; each one is moved into whichever row is currently bound to its
     * position.
     */
    private ArrayList<View> chartViews;
    private Context context;

    public ChartAdapter(ArrayList<View> chartViews, Context context){
        this.chartViews = chartViews;
        this.context = context;
    }

    @NonNull
    @Override
    public ChartHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.chart_holder_view, parent, false);
        return new ChartAdapter.ChartHolder(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull ChartHolder holder, int position) {
        // Drops the chart from the previous bind so a recycled row never holds two charts.
        holder.root.removeAllViews();
        try {
            // A chart view can still sit on a holder that was recycled without a new bind, so it
            // leaves that parent first.
            View chart = chartViews.get(position);
            if (chart.getParent() != null) ((ViewGroup) chart.getParent()).removeView(chart);
            holder.root.addView(chart);
        } catch (Exception e){
            // Any failure while moving a chart, such as a position outside the list, is printed
            // and leaves the row empty, because the row was already cleared.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return chartViews.size();
    }

    class ChartHolder extends RecyclerView.ViewHolder{

        private LinearLayout root;

        public ChartHolder(@NonNull View itemView){
            super(itemView);
            root = itemView.findViewById(R.id.root);
        }
    }

    /**
     * Replaces the list reference and rebinds every row; no per-item change events are sent.
     */
    public void setChartViews(ArrayList<View> chartViews){
        this.chartViews = chartViews;
        notifyDataSetChanged();
    }
}
