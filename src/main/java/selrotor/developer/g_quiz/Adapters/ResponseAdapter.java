/*
 * Lists submitted responses with their number, email and time, and opens a dialog with one
 * response's answers when a row is tapped. The dialog holds an ItemResponseAdapter built by
 * getItems, which pairs each question with the answer at the same index. The dialog's prev and
 * next buttons step through responses and wrap at both ends. Each step reads the current index
 * from the inner adapter, sets the new one and reloads its rows. The RecyclerView passed in must
 * be the one showing this adapter, because the tap handler asks it for the row's position.
 */
package selrotor.developer.g_quiz.Adapters;

import selrotor.developer.g_quiz.Models.ResponseData;
import selrotor.developer.g_quiz.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ResponseAdapter extends RecyclerView.Adapter<ResponseAdapter.ResponseViewHolder> {

    private ArrayList<ResponseData> responseDatas;
    private Context mContext;
    private String[] questions;
    private View.OnClickListener ocl;

    /**
     * The questions array sets the order and number of rows in the dialog; each response's answers
     * are read with the same indices.
     */
    public ResponseAdapter(final Context context, final ArrayList<ResponseData> data, final RecyclerView recyclerView, String[] questions){
        this.mContext = context;
        this.responseDatas = data;
        this.questions = questions;
        ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position of the tapped row, which becomes the first response shown in the
                // dialog.
                final int pos = recyclerView.getChildAdapterPosition(v);
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The view is inflated without a parent because the dialog attaches it.
                View dialogView = inflater.inflate(R.layout.dialog_indiv_response, null);
                TextView title = dialogView.findViewById(R.id.title);
                RecyclerView itemList = dialogView.findViewById(R.id.list);
                itemList.setLayoutManager(new LinearLayoutManager(context));
                // The inner adapter is the only place where the dialog keeps the index of the
                // response it shows.
                final ItemResponseAdapter adapter = new ItemResponseAdapter(pos, getItems(pos), context);
                title.setText("Marks - "+data.get(pos).getMarks());
                itemList.setAdapter(adapter);
                dialogView.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding size before the modulo keeps the result non-negative: with 5
                        // responses, stepping back from 0 gives (0-1+5)%5 = 4, the last one.
                        int newPos = (adapter.getPos()-1+data.size())%data.size();
                        title.setText("Marks - "+data.get(newPos).getMarks());
                        // The index is set before the rows reload, so the next step starts from
                        // this response.
                        adapter.setPos(newPos);
                        adapter.setItems(getItems(newPos));
                    }
                });
                dialogView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Wraps past the end: with 5 responses, stepping from 4 gives (4+1+5)%5 =
                        // 0. Adding size here does not change the result.
                        int newPos = (adapter.getPos()+1+data.size())%data.size();
                        title.setText("Marks - "+data.get(newPos).getMarks());
                        adapter.setPos(newPos);
                        adapter.setItems(getItems(newPos));
                    }
                });
                builder.setView(dialogView);
                builder.create().show();
            }
        };
    }

    /**
     * Builds one pair per question, so the response's answer list needs at least as many entries
     * as there are questions.
     */
    private ArrayList<Pair<String, String>> getItems(int pos){
        List<String> answers = responseDatas.get(pos).getMarksAnswers();
        ArrayList<Pair<String, String>> items = new ArrayList<>();
        for(int i = 0; i < questions.length; i++){
            items.add(new Pair<>(questions[i], answers.get(i)));
        }
        return items;
    }

    class ResponseViewHolder extends RecyclerView.ViewHolder {

        private TextView pos;
        private TextView email;
        private TextView time;

        public ResponseViewHolder(@NonNull View itemView) {
            super(itemView);
            pos = itemView.findViewById(R.id.pos);
            email = itemView.findViewById(R.id.email);
            time = itemView.findViewById(R.id.time);
        }
    }

    @NonNull
    @Override
    public ResponseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.individual_response_view, parent, false);
        return new ResponseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResponseViewHolder holder, int position) {
        ResponseData data = responseDatas.get(position);
        // Rows are numbered from 1, so position 0 shows "1".
        holder.pos.setText(String.valueOf(position+1));
        holder.time.setText(data.getTime());
        // The shared listener is set on each bind; it finds the position through the RecyclerView
        // at tap time.
        holder.itemView.setOnClickListener(ocl);
        // An empty email shows the placeholder.
        if(!data.getEmail().equals("")) {
            holder.email.setText(data.getEmail());
        } else {
            holder.email.setText(R.string.anonymous);
        }
    }

    @Override
    public int getItemCount() {
        return responseDatas.size();
    }

}
