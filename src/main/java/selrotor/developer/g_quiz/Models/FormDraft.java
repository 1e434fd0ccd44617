/*
 * Value holding a draft's title, description and id, set once by the constructor and only read
 * through getters.
 */
package selrotor.developer.g_quiz.Models;

/**
 * A quiz stored locally in the DRAFTS preferences under id.
 */
public class FormDraft {
    private String title;
    private String description;
    private String id;

    public FormDraft(String title, String description, String id) {
        this.title = title;
        this.description = description;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }
}
