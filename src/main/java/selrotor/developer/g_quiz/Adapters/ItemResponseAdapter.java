/*
 * Shows one response as question-and-answer rows, each built from a Pair with the question first
 * and the answer second. The adapter also carries the index of the response on display. The caller
 * moves that index with setPos, then loads the matching rows with setItems, which redraws the
 * list. Binding never reads the index; it is only stored and read back.
 */
package selrotor.developer.g_quiz.Adapters;

import selrotor.developer.g_quiz.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ItemResponseAdapter extends RecyclerView.Adapter<ItemResponseAdapter.ItemResponseHolder> {

    private ArrayList<Pair<String, String>> items;
    private Context context;
    /**
     * Index of the response on display, kept here so the caller can step from it.
     */
    private int pos;

    public ItemResponseAdapter(int pos, ArrayList<Pair<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
        this.pos = pos;
    }

    /**
     * Replaces the list and redraws all rows; pos is left unchanged.
     */
    public void setItems(ArrayList<Pair<String, String>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Stores the index only; nothing is redrawn until setItems is called.
     */
    public void setPos(int pos) {
        this.pos = pos;
    }

    /**
     * Read by the caller to work out the neighbouring response when stepping.
     */
    public int getPos() {
        return pos;
    }

    @NonNull
    @Override
    public ItemResponseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater= (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.indiv_item_response, parent, false);
        return new ItemResponseHolder(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemResponseHolder holder, int position) {
        // The answer goes through String.valueOf, so a null answer appears as "null".
        Pair<String, String> pair = items.get(position);
        holder.ques.setText(pair.first);
        holder.ans.setText(String.valueOf(pair.second));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ItemResponseHolder extends RecyclerView.ViewHolder{

        TextView ques;
        TextView ans;

        public ItemResponseHolder(@NonNull View itemView){
            super(itemView);
            ques = itemView.findViewById(R.id.ques);
            ans = itemView.findViewById(R.id.ans);
        }
    }
}
