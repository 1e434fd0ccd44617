/*
 * Lists saved form drafts and lets the user open or delete them. Both handlers are built once in
 * the constructor and attached to each row in onCreateViewHolder. They find the row's index
 * through the RecyclerView passed in, so that RecyclerView must be the one using this adapter. A
 * tap starts FormDesign with the draft's id under "draft-id". A confirmed long press removes the
 * draft's entry, keyed by its id, from the "DRAFTS" preferences and then from the list.
 */
package selrotor.developer.g_quiz.Adapters;

import selrotor.developer.g_quiz.FormDesign;
import selrotor.developer.g_quiz.Models.FormDraft;
import selrotor.developer.g_quiz.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.DraftHolder> {

    private ArrayList<FormDraft> forms;
    private Context context;
    private View.OnClickListener ocl;
    private View.OnLongClickListener olcl;

    public DraftAdapter(ArrayList<FormDraft> forms, Context context, RecyclerView recyclerView){
        this.forms = forms;
        this.context = context;
        // Drafts are stored in private preferences named "DRAFTS", one entry per draft id.
        final SharedPreferences sPref = context.getSharedPreferences("DRAFTS", Context.MODE_PRIVATE);
        olcl = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position is read when the dialog opens and used later, when "Yes" is
                // pressed.
                final int pos = recyclerView.getChildAdapterPosition(v);
                new AlertDialog.Builder(context).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preference entry is removed first, because its key is read through
                        // the list item before that item is removed.
                        sPref.edit().remove(forms.get(pos).getId()).apply();
                        // forms is the list passed to the constructor, so the caller's list
                        // shrinks as well.
                        forms.remove(pos);
                        // A full refresh rebinds every row, so rows after the removed one show
                        // their new items.
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setTitle("Delete Draft").setMessage("Would you like to delete this draft ?").create().show();
                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        };
        ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = recyclerView.getChildAdapterPosition(v);
                Intent intent = new Intent(context, FormDesign.class);
                intent.putExtra("draft-id", forms.get(pos).getId());
                context.startActivity(intent);
            }
        };
    }

    @NonNull
    @Override
    public DraftHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.individual_response_view, parent, false);
        // Listeners are set once per created row rather than on each bind, because they look up
        // the position from the view at click time.
        layout.setOnLongClickListener(olcl);
        layout.setOnClickListener(ocl);
        return new DraftHolder(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull DraftHolder holder, int position) {
        FormDraft draft = forms.get(position);
        // The first character of the title becomes the row's badge text, so a title of "Quiz"
        // shows "Q".
        holder.abbrv.setText(draft.getTitle().substring(0,1));
        holder.title.setText(draft.getTitle());
        // An empty description shows the "Form Description" placeholder instead.
        if(draft.getDescription().equals(""))
            holder.description.setText("Form Description");
        else
            holder.description.setText(draft.getDescription());
    }

    @Override
    public int getItemCount() {
        return forms.size();
    }

    class DraftHolder extends RecyclerView.ViewHolder{

        TextView abbrv;
        TextView title;
        TextView description;

        public DraftHolder(@NonNull View itemView){
            super(itemView);
            // The ids come from the shared row layout: pos holds the initial, email holds the
            // title and time holds the description.
            abbrv = itemView.findViewById(R.id.pos);
            title = itemView.findViewById(R.id.email);
            description = itemView.findViewById(R.id.time);
        }
    }
}
