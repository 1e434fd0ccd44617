/*
 * Drives FormDesign through its real views, menus and dialogs, then reads the stored quiz back
 * with run calls such as getForms, getFormStructure and getResp. The private helpers follow the
 * layout: root holds one child per item, each item's holder has its add-choice button at index 0
 * followed by the choice rows, and submitting takes the submit menu item plus the dialog's
 * positive button. The tests cover a template quiz, refused answer keys, drafts, and editing a
 * quiz that is already on the server.
 */
package selrotor.developer.g_quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class FormDesignTest extends ServerTestBase {

    /**
     * Calls idle after setup, so work the activity starts at launch settles before any assertion.
     */
    private FormDesign open(Intent intent) {
        FormDesign activity = Robolectric.buildActivity(FormDesign.class, intent).setup().get();
        idle();
        return activity;
    }

    private static ViewGroup root(FormDesign a) {
        return a.findViewById(R.id.root);
    }

    /** Adds an item through the "add item" dialog; kind is R.id.lin1, lin3 or lin4. */
    private static View addItem(FormDesign a, int kind, String question) {
        a.findViewById(R.id.btn_create_item).performClick();
        ShadowDialog.getLatestDialog().findViewById(kind).performClick();
        // The dialog appends the new item as the last child of root, so it is read from there.
        View item = root(a).getChildAt(root(a).getChildCount() - 1);
        ((EditText) item.findViewById(R.id.ques)).setText(question);
        return item;
    }

    /** Adds a choice with the item's add button and gives it a label; returns the choice row. */
    private static View addChoice(View item, String label) {
        ViewGroup holder = item.findViewById(R.id.holder);
        // Child 0 of holder is the add-choice button; each new choice is appended after it.
        holder.getChildAt(0).performClick();
        View choice = holder.getChildAt(holder.getChildCount() - 1);
        ((EditText) choice.findViewById(R.id.text)).setText(label);
        return choice;
    }

    private static void submit(FormDesign a) {
        shadowOf(a).clickMenuItem(R.id.submit);
        // The submit menu item only opens a confirmation; the positive button sends the quiz.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void newQuizFromTemplateIsBuiltAndSubmitted() throws Exception {
        signIn(ACCOUNT);
        FormDesign a = open(new Intent());
        assertEquals("Quiz Form", ((EditText) a.findViewById(R.id.form_title)).getText().toString());
        // The blank template fills root with 4 children, and the last one is an Email item.
        assertEquals(4, root(a).getChildCount());
        assertEquals("Email", ((TextView) root(a).getChildAt(3).findViewById(R.id.ques)).getText().toString());

        addItem(a, R.id.lin1, "Capital of France");
        View mcq = addItem(a, R.id.lin3, "2+2");
        assertEquals("Multiple Choice", ((TextView) mcq.findViewById(R.id.type)).getText().toString());
        View first = addChoice(mcq, "3");
        // The first choice of a multiple-choice item starts checked.
        assertTrue(((RadioButton) first.findViewById(R.id.radio)).isChecked());
        addChoice(mcq, "4");
        addChoice(mcq, "5");
        View extra = addChoice(mcq, "6");
        extra.findViewById(R.id.cancel).performClick();
        // Four children: the add button plus choices 3, 4 and 5, after 6 was cancelled.
        assertEquals(4, ((ViewGroup) mcq.findViewById(R.id.holder)).getChildCount());
        ((ViewGroup) mcq.findViewById(R.id.score)).getChildAt(2).performClick();

        View boxes = addItem(a, R.id.lin4, "Primes");
        // Like the radio case, the first checkbox "2" starts checked, which with "5" gives the key
        // [true, true, false] asserted below.
        addChoice(boxes, "2");
        ((CheckBox) addChoice(boxes, "5").findViewById(R.id.checkbox)).setChecked(true);
        addChoice(boxes, "4");

        // trash the template's Email item
        root(a).getChildAt(3).findViewById(R.id.trash).performClick();
        // 4 template children plus 3 added items, minus the Email item, is 6.
        assertEquals(6, root(a).getChildCount());

        // Turns on the email setting, which shows up as email=true in the stored form's first
        // entry.
        shadowOf(a).clickMenuItem(R.id.settings);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.email)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();

        submit(a);

        // After a successful submit, SendFormDialog is shown under the tag "Send Dialog"; its
        // message is the quiz link, which must answer HTTP 200.
        DialogFragment sent = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Send Dialog");
        String link = ((TextView) sent.getDialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(link).openConnection()).getResponseCode());
        // The flag makes MainActivity's onResume reload its list.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("SHOULD_REFRESH", false));

        // The first cell of getForms' first row is the quiz id.
        List<Object> form = (List<Object>) run("getFormStructure", ((List<List<Object>>) run("getForms")).get(0).get(0));
        assertEquals(true, ((Map<?, ?>) form.get(0)).get("email"));
        // Entry 0 holds the form settings; the multiple-choice and checkbox items follow at
        // indexes 3 and 4.
        assertEquals(5, form.size());
        Map<?, ?> mcqData = (Map<?, ?>) ((Map<?, ?>) form.get(3)).get("typedata");
        assertEquals("1", mcqData.get("points"));
        // Only the three kept labels are stored, since the cancelled "6" is gone; the key marks
        // "3", the first choice, which started checked.
        assertEquals(List.of("3", "4", "5"), mcqData.get("cols"));
        assertEquals(List.of(true, false, false), mcqData.get("ans"));
        assertEquals(List.of(true, true, false), ((Map<?, ?>) ((Map<?, ?>) form.get(4)).get("typedata")).get("ans"));
    }

    @Test
    public void choiceQuestionsWithoutAValidAnswerKeyAreRefused() throws Exception {
        signIn(ACCOUNT);
        FormDesign a = open(new Intent());
        View mcq = addItem(a, R.id.lin3, "2+2");
        addChoice(mcq, "3");
        ((RadioButton) addChoice(mcq, "4").findViewById(R.id.radio)).setChecked(true);
        // Two radios are checked (the first by default, "4" by hand), so the submit is refused
        // with a toast.
        submit(a);
        assertEquals("java.lang.Error: Multiple Choice question 4 needs to have 1 option selected but has 2", ShadowToast.getTextOfLatestToast());

        ((RadioButton) ((ViewGroup) mcq.findViewById(R.id.holder)).getChildAt(1).findViewById(R.id.radio)).setChecked(false);
        // With "4" unchecked the multiple-choice item is valid again, so the next refusal comes
        // from this checkbox item with no box checked.
        View boxes = addItem(a, R.id.lin4, "Primes");
        ((CheckBox) addChoice(boxes, "2").findViewById(R.id.checkbox)).setChecked(false);
        submit(a);
        assertEquals("java.lang.Error: Checkboxe question 5 needs to have atleast one option selected", ShadowToast.getTextOfLatestToast());
        // Neither refused submit created a quiz on the server.
        assertEquals(0, ((List<?>) run("getForms")).size());

        // nor stored as a draft
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Confirming the save-draft prompt runs the same check, whose message lacks the
        // "java.lang.Error: " prefix; the activity stays open and no draft is stored.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Checkboxe question 5 needs to have atleast one option selected", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(app.getSharedPreferences("DRAFTS", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void backStoresADraftThatReopensAndCanBeDeleted() {
        // No signIn here: drafts are stored on the device and need no account.
        FormDesign a = open(new Intent());
        ((EditText) a.findViewById(R.id.form_title)).setText("History");
        View mcq = addItem(a, R.id.lin3, "Year of the moon landing");
        addChoice(mcq, "1969");
        addChoice(mcq, "1970");
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button stores the draft and finishes the activity.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        DraftsActivity drafts = Robolectric.buildActivity(DraftsActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = laidOut(drafts.findViewById(R.id.list));
        View row = list.getChildAt(0);
        // Draft rows show the title in the email view and the description in the time view; the
        // description is the template's default.
        assertEquals("History", ((TextView) row.findViewById(R.id.email)).getText().toString());
        assertEquals("Form Description", ((TextView) row.findViewById(R.id.time)).getText().toString());

        row.performClick();
        // The click started FormDesign for the draft; opening that intent rebuilds the items.
        FormDesign reopened = open(shadowOf(drafts).getNextStartedActivity());
        // Child 4 is the first added item, after the template's four children.
        View item = root(reopened).getChildAt(4);
        assertEquals("Year of the moon landing", ((TextView) item.findViewById(R.id.ques)).getText().toString());
        ViewGroup holder = item.findViewById(R.id.holder);
        assertEquals("1970", ((EditText) holder.getChildAt(2).findViewById(R.id.text)).getText().toString());
        // Holder index 1 is "1969", the first choice, whose default check survives the round trip;
        // index 2 is "1970".
        assertTrue(((RadioButton) holder.getChildAt(1).findViewById(R.id.radio)).isChecked());

        // A long press plus confirmation removes the draft from the preferences and from the list,
        // so the empty view shows.
        row.performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getSharedPreferences("DRAFTS", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(drafts.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void editingLoadsTheQuizAndSendsChangesBack() throws Exception {
        signIn(ACCOUNT);
        String id = makeQuiz("Geography", false);
        // The second value of smallInfo is the public link that responses are sent to.
        String link = (String) ((List<?>) run("smallInfo", id)).get(1);
        List<Object> before = (List<Object>) run("getFormStructure", id);
        String sa = (String) ((Map<?, ?>) before.get(1)).get("id"), mcqId = (String) ((Map<?, ?>) before.get(2)).get("id");
        // Response fields are named "entry." followed by the item's id from getFormStructure.
        assertEquals(200, respond(link, "entry." + sa, "Paris", "entry." + mcqId, "4"));

        FormDesign a = open(new Intent().putExtra("id", id));
        EditText title = a.findViewById(R.id.form_title);
        assertEquals("Geography", title.getText().toString());
        assertEquals(5, root(a).getChildCount());
        View mcq = root(a).getChildAt(3);
        // The score 2 and the checked second choice are loaded from the quiz on the server.
        assertEquals("2", ((com.cepheuen.elegantnumberbutton.view.ElegantNumberButton) mcq.findViewById(R.id.score)).getNumber());
        assertTrue(((RadioButton) ((ViewGroup) mcq.findViewById(R.id.holder)).getChildAt(2).findViewById(R.id.radio)).isChecked());

        title.setText("Changed");
        // Refresh reloads from the server, which discards the unsaved title change.
        shadowOf(a).clickMenuItem(R.id.refresh);
        idle();
        assertEquals("Geography", title.getText().toString());

        shadowOf(a).clickMenuItem(R.id.share_preview);
        // share_preview starts a chooser; the wrapped intent in EXTRA_INTENT carries the link.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        title.setText("World Geography");
        // Trashes root child 2, the short-answer item, before submitting.
        root(a).getChildAt(2).findViewById(R.id.trash).performClick();
        submit(a);

        List<Object> after = (List<Object>) run("getFormStructure", id);
        assertEquals("World Geography", ((Map<?, ?>) after.get(0)).get("name"));
        // The settings entry and two items remain, and the multiple-choice item keeps its id, so
        // it is updated rather than recreated.
        assertEquals(3, after.size());
        assertEquals(mcqId, ((Map<?, ?>) after.get(1)).get("id"));
        List<List<Object>> responses = (List<List<Object>>) run("getResp", id);
        // The old response keeps its [answer, score] cell ["4", "2"] for the multiple-choice item,
        // and the row has one cell per question plus 3 trailing values.
        assertEquals(List.of("4", "2"), responses.get(2).get(0));
        assertEquals(2 + 3, responses.get(2).size());

        // With the quiz deleted behind the editor, the next submit fails, and the toast carries
        // the message format built by ErrorHandlers.getScriptError.
        run("deleteForm", id);
        submit(a);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Script error message: No quiz with id"));
    }
}
