/*
 * Reads one quiz's stored response table from the private "MYPREF" preferences, keyed by the "id"
 * extra of the host activity's intent, and turns it into ResponseData rows for a ResponseAdapter.
 * onCreateView must wire the list and its empty view before calling setDataToList, because that
 * method does nothing while the list field is null. The table is parsed with Gson, and the adapter
 * is set on the UI thread.
 */
package selrotor.developer.g_quiz.Fragments;

import selrotor.developer.g_quiz.Adapters.ResponseAdapter;
import selrotor.developer.g_quiz.Models.ResponseData;
import selrotor.developer.g_quiz.R;
import selrotor.developer.g_quiz.Views.EmptyRecyclerView;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the individual responses (number, email, time); a tap shows one response's marks and
 * answers. Row 1 of the data holds three entries per question; each response row holds an
 * [answer, score] cell per question, then the email, the time and the marks.
 */
public class Individual extends Fragment {

    /**
     * Assigned in onCreateView; setDataToList returns early while this is still null.
     */
    private EmptyRecyclerView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_with_empty_view, container, false);
        list = v.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setEmptyView(v.findViewById(R.id.empty_view));
        String id = getActivity().getIntent().getStringExtra("id");
        // A missing key gives null JSON, so the list stays unset and the empty view shows.
        setDataToList(getActivity().getSharedPreferences("MYPREF", Context.MODE_PRIVATE).getString(id, null), getActivity());
        return v;
    }

    public void setDataToList(String json, Activity activity) {
        if (json == null || activity == null || list == null) return;
        // Gson parses untyped JSON into nested Lists, with numbers as Double; the unchecked cast
        // needs the top level to be an array of arrays.
        List<List<Object>> data = (List<List<Object>>) new Gson().fromJson(json, Object.class);
        // Rows 0 and 1 come before any response, so fewer than two rows means there are no
        // question titles to read.
        if (data == null || data.size() < 2) return;
        // Example: a row 1 with 9 entries gives 3 questions, whose titles are at indices 0, 3 and
        // 6.
        int noOfQuestions = data.get(1).size() / 3;
        String[] questions = new String[noOfQuestions];
        for (int i = 0; i < noOfQuestions; i++) questions[i] = String.valueOf(data.get(1).get(i * 3));
        ArrayList<ResponseData> responses = new ArrayList<>();
        for (int j = 2; j < data.size(); j++) {
            List<Object> row = data.get(j);
            List<String> answers = new ArrayList<>();
            for (int i = 0; i < noOfQuestions; i++) {
                // First element of the question's [answer, score] cell; a checkbox answer arrives
                // as a list and is joined with ", ".
                Object answer = ((List<Object>) row.get(i)).get(0);
                answers.add(answer instanceof List ? String.join(", ", (List<String>) answer) : String.valueOf(answer));
            }
            // With 3 questions, indexes 3, 4 and 5 hold the email, time and marks; ResponseData
            // takes marks, answers, time and email in that order.
            responses.add(new ResponseData(String.valueOf(row.get(noOfQuestions + 2)), answers,
                    String.valueOf(row.get(noOfQuestions + 1)), String.valueOf(row.get(noOfQuestions))));
        }
        // Posted to the UI thread, so setDataToList may also be called from a background thread.
        activity.runOnUiThread(() -> list.setAdapter(new ResponseAdapter(activity, responses, list, questions)));
    }
}
