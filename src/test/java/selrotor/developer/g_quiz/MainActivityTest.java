/*
 * Tests the quiz list screen against the script server. It covers first sign-in through the
 * accounts permission and the account chooser, and an empty view that a refresh, or a resume with
 * SHOULD_REFRESH set, replaces with rows. It also covers long-press deletion confirmed in a
 * dialog, taps that open a quiz by its title extra, toasts for a refused delete and an offline
 * refresh, and an ad placeholder on each screen. Lists are laid out by hand before their rows are
 * read, because a RecyclerView only creates child views on layout.
 */
package selrotor.developer.g_quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import selrotor.developer.g_quiz.Adapters.FormAdapter;
import selrotor.developer.g_quiz.Models.FormData;
import selrotor.developer.g_quiz.Utils.CredentialInitialiser;

public class MainActivityTest extends ServerTestBase {

    @Test
    public void firstStartAsksForAnAccountThenListsItsQuizzes() throws Exception {
        signIn(ACCOUNT);
        makeQuiz("Geography", false);
        makeQuiz("Maths", false);
        // The quizzes are made while signed in, so they belong to ACCOUNT. Clearing preferences
        // afterwards drops the stored account and forces the first-start path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The test grants the permission and then hands the result to the activity itself; only
        // after that does the activity start the account chooser checked next.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(chooser);
        // The chooser result carries the account name under KEY_ACCOUNT_NAME, which the activity
        // stores and then uses to load that account's quizzes.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        idle();

        assertEquals(ACCOUNT, PreferenceManager.getDefaultSharedPreferences(app).getString(CredentialInitialiser.PREF_ACCOUNT_NAME, null));
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.text_form_name);
        // Rows follow the server's order, so the first quiz made is the first row.
        assertEquals("Geography", name.getText().toString());
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        return laidOut(activity.findViewById(R.id.list));
    }

    @Test
    public void emptyListShowsItsEmptyViewAndRefreshesPickUpNewQuizzes() throws Exception {
        signIn(ACCOUNT);
        // The controller is kept so the activity can be paused and resumed later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.empty_view).isShown());

        makeQuiz("Geography", false);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertFalse(activity.findViewById(R.id.empty_view).isShown());

        makeQuiz("Maths", false);
        controller.pause();
        // The flag is set while paused so the resume sees it. The check below defaults to true, so
        // only a stored false passes, which shows the resume cleared it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SHOULD_REFRESH", true).commit();
        controller.resume();
        idle();
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SHOULD_REFRESH", true));
    }

    @Test
    public void longPressDeletesAQuizOnTheServerAndFromTheList() throws Exception {
        signIn(ACCOUNT);
        makeQuiz("Geography", false);
        makeQuiz("Maths", false);
        MainActivity activity = start();
        // The long-press listener sits on the row's R.id.dummy view; it opens a confirmation
        // dialog, and the positive button sends the delete.
        list(activity).getChildAt(0).findViewById(R.id.dummy).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // getForms is read from the server, so the count shows the quiz was removed there and not
        // only from the adapter.
        assertEquals(1, ((List<?>) run("getForms")).size());
        TextView name = list(activity).getChildAt(0).findViewById(R.id.text_form_name);
        assertEquals("Maths", name.getText().toString());

        list(activity).getChildAt(0).findViewById(R.id.dummy).performClick();
        assertEquals("Maths", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));

        // a tap reads the list handed in last
        ((FormAdapter) list(activity).getAdapter()).setArray(new ArrayList<>(List.of(new FormData("h1", "History", "17 Dec 2026", null))));
        list(activity).getChildAt(0).findViewById(R.id.dummy).performClick();
        assertEquals("History", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void offlineAndRefusedCallsShowTheirMessages() throws Exception {
        signIn(ACCOUNT);
        String id = makeQuiz("Geography", false);
        MainActivity activity = start();
        // The quiz is deleted on the server behind the activity's back, so its row remains, and
        // deleting it from the row fails with a script error and keeps the count at 1.
        run("deleteForm", id);
        list(activity).getChildAt(0).findViewById(R.id.dummy).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Script error message: No quiz with id"));
        assertEquals(1, list(activity).getAdapter().getItemCount());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // With no active network the toast is already shown when the click returns, without idling
        // the looper.
        assertEquals("No network connection available...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyScreenKeepsItsAdPlaceholder() {
        signIn(ACCOUNT);
        // An id that matches no quiz is enough here, since only the R.id.temptxt view is checked.
        Intent quiz = new Intent().putExtra("id", "none");
        for (Activity a : new Activity[]{start(), Robolectric.buildActivity(FormDesign.class).setup().get(),
                Robolectric.buildActivity(FormOptions.class, quiz).setup().get(),
                Robolectric.buildActivity(DraftsActivity.class).setup().get()}) {
            assertTrue(a.getClass().getSimpleName(), a.findViewById(R.id.temptxt).isShown());
        }
        ResponseActivity responses = Robolectric.buildActivity(ResponseActivity.class, quiz).setup().get();
        idle();
        // ResponseActivity shows its content in fragments, so its placeholder is looked for in the
        // first fragment's view.
        assertTrue(responses.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.temptxt).isShown());
    }
}
