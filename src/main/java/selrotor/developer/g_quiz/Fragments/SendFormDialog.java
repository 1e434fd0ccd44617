/*
 * Dialog that shows a quiz link as its message and, on Share, hands the link to the system chooser
 * as plain text; newInstance stores the URL in the fragment arguments, so it survives recreation.
 */
package selrotor.developer.g_quiz.Fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shows the link of a submitted quiz and offers to share it.
 */
public class SendFormDialog extends DialogFragment {

    /**
     * Build through this factory: onCreateDialog reads "url" with requireArguments, which throws
     * if no arguments were set.
     */
    public static SendFormDialog newInstance(String url) {
        SendFormDialog dialog = new SendFormDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String url = requireArguments().getString("url");
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Quiz ready")
                .setMessage(url)
                .setPositiveButton("Share", (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    // createChooser makes the system offer the app picker each time instead of a
                    // remembered default.
                    startActivity(Intent.createChooser(intent, "Send quiz via"));
                })
                .setNegativeButton("Close", null)
                .create();
    }
}
