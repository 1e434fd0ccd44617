package selrotor.developer.g_quiz.Models;

import android.graphics.Bitmap;

/**
 * One quiz in the list: its id, name, last-opened date and an optional preview bitmap.
 */
public class FormData {
    private String formId;
    private String formName;
    private String lastEdited;
    private Bitmap bmp;

    public FormData(String formId, String formName, String lastEdited, Bitmap bmp) {
        this.formId = formId;
        this.formName = formName;
        this.lastEdited = lastEdited;
        this.bmp = bmp;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public String getLastEdited() {
        return lastEdited;
    }

    public Bitmap getBmp() {
        return bmp;
    }
}
