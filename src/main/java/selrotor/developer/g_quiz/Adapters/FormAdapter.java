/*
 * Shows the user's quizzes as cards, each with a preview image, last-opened text and name. Each
 * bind stores the row position as the tag of the card's overlay view and attaches the shared tap
 * and long-press listeners to that view. The listeners read the tag back to find the form. A tap
 * opens FormOptions with the form's id and title. A confirmed long press passes the position to
 * MainActivity.deleteForm, so deletion needs the activity to be a MainActivity. setArray swaps in
 * a new list and redraws.
 */
package selrotor.developer.g_quiz.Adapters;

import selrotor.developer.g_quiz.FormOptions;
import selrotor.developer.g_quiz.MainActivity;
import selrotor.developer.g_quiz.Models.FormData;
import selrotor.developer.g_quiz.R;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FormAdapter extends RecyclerView.Adapter<FormAdapter.FormViewHolder> {

    /**
     * This field is replaced by setArray, and the listeners read it at click time.
     */
    private ArrayList<FormData> forms;
    private Activity activity;
    private View.OnClickListener ocl;
    private View.OnLongClickListener olcl;

    class FormViewHolder extends RecyclerView.ViewHolder{

        private ImageView preview;
        private TextView date;
        private TextView title;
        /**
         * Overlay view that receives the clicks and carries the row position as its tag.
         */
        private ImageView dummy;

        FormViewHolder(View view){
            super(view);
            preview = view.findViewById(R.id.img_form);
            date = view.findViewById(R.id.text_form_date);
            title = view.findViewById(R.id.text_form_name);
            dummy = view.findViewById(R.id.dummy);
        }
    }

    public FormAdapter(final Activity activity, ArrayList<FormData> forms){
        this.activity = activity;
        this.forms = forms;
        ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the position from this card's last bind.
                int pos = (int)v.getTag();
                Intent intent = new Intent(activity, FormOptions.class);
                // FormAdapter.this.forms is used because the constructor parameter of the same
                // name would still point at the first list after setArray.
                intent.putExtra("id",FormAdapter.this.forms.get(pos).getFormId());
                intent.putExtra("title",FormAdapter.this.forms.get(pos).getFormName());
                activity.startActivity(intent);
            }
        };
        olcl = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                new AlertDialog.Builder(activity).setTitle("Delete Quiz")
                        .setMessage("Are you sure you want to delete this quiz ?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removing the data and updating the list are left to MainActivity; this
                        // adapter only passes the position.
                        Integer pos = (Integer)v.getTag();
                        ((MainActivity)activity).deleteForm(pos);
                        dialog.dismiss();
                    }
                }).create().show();
                return true;
            }
        };
    }

    public void setArray(ArrayList<FormData> forms){
        this.forms = forms;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FormViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.form_view, parent, false);
        return new FormViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(@NonNull FormViewHolder holder, int position) {
        FormData form = forms.get(position);
        holder.title.setText(form.getFormName());
        // The last-edited value is shown as given, after the "Opened " prefix.
        holder.date.setText("Opened "+form.getLastEdited());
        // A form without a preview bitmap shows the dummy drawable; setting an image in both
        // branches keeps a recycled card from showing the previous form's image.
        if (form.getBmp()!=null) {
            holder.preview.setImageBitmap(form.getBmp());
        } else {
            holder.preview.setImageResource(R.drawable.dummy);
        }
        // The tag and listeners are reset on every bind because a recycled card may last have
        // shown another position.
        holder.dummy.setTag(position);
        holder.dummy.setOnClickListener(ocl);
        holder.dummy.setOnLongClickListener(olcl);
    }

    @Override
    public int getItemCount() {
        return forms.size();
    }

}
