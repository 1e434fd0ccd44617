package selrotor.developer.g_quiz.Models;

import java.util.List;

/**
 * One submitted response: its total marks, one answer per question, the time and the email.
 */
public class ResponseData {
    private String marks;
    private List<String> marksAnswers;
    private String time;
    private String email;

    public ResponseData(String marks, List<String> marksAnswers, String time, String email) {
        this.marks = marks;
        this.marksAnswers = marksAnswers;
        this.time = time;
        this.email = email;
    }

    public String getMarks() {
        return marks;
    }

    public List<String> getMarksAnswers() {
        return marksAnswers;
    }

    public String getTime() {
        return time;
    }

    public String getEmail() {
        return email;
    }
}
