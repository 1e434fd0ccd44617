package selrotor.developer.g_quiz.Utils;

import android.app.Activity;
import android.widget.Toast;

import com.google.api.services.script.model.Operation;

import java.util.List;
import java.util.Map;

public class ErrorHandlers {

    /**
     * The message of a failed script call: the script's error message, then its stack trace
     * (function, and line where given) when the server sends one.
     */
    public static String getScriptError(Operation op) {
        if (op.getError() == null || op.getError().getDetails() == null || op.getError().getDetails().isEmpty()) {
            return null;
        }
        Map<String, Object> detail = op.getError().getDetails().get(0);
        StringBuilder message = new StringBuilder("Script error message: ").append(detail.get("errorMessage"));
        List<Map<String, Object>> stacktrace = (List<Map<String, Object>>) detail.get("scriptStackTraceElements");
        if (stacktrace != null) {
            message.append("\nScript error stacktrace:");
            for (Map<String, Object> element : stacktrace) {
                message.append("\n\t").append(element.get("function"));
                if (element.get("lineNumber") != null) message.append(":").append(element.get("lineNumber"));
            }
        }
        return message.toString();
    }

    /**
     * Shows the error of a failed task on the activity's screen.
     */
    public static void onError(Exception e, Activity activity) {
        String message = e == null ? "Request cancelled." : "The following error occurred:\n" + e.getMessage();
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
