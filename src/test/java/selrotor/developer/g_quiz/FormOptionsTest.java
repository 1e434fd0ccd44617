/*
 * Drives the FormOptions screen, opened with a quiz id and title, against the script server that
 * ServerTestBase starts. Each server call is finished by idling the main looper. The first test
 * checks the shown info, what each option row starts, how the switch opens and closes the public
 * link, and a refresh picking up a new response. The second starts offline, then refreshes online
 * against an unknown id.
 */
package selrotor.developer.g_quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FormOptionsTest extends ServerTestBase {

    /**
     * The title extra is fixed, so a refresh that fails still leaves "Geography" on screen, as the
     * offline test relies on.
     */
    private FormOptions open(String id) {
        FormOptions a = Robolectric.buildActivity(FormOptions.class,
                new Intent().putExtra("id", id).putExtra("title", "Geography")).setup().get();
        idle();
        return a;
    }

    @Test
    public void optionsShowTheInfoAndFlipAcceptingResponses() throws Exception {
        signIn(ACCOUNT);
        String id = makeQuiz("Geography", false);
        // Index 1 of the smallInfo result is the public link, and index 0 is whether responses are
        // accepted, which is read back after the switch is turned off.
        String link = (String) ((List<?>) run("smallInfo", id)).get(1);
        FormOptions a = open(id);
        assertEquals("0", ((TextView) a.findViewById(R.id.count)).getText().toString());
        assertEquals("Geography", ((TextView) a.findViewById(R.id.title)).getText().toString());
        Switch flip = a.findViewById(R.id.flip);
        assertTrue(flip.isChecked());

        a.findViewById(R.id.lin3).performClick();
        // Share rows start a chooser, so the shared text is read from the intent wrapped in its
        // EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
        a.findViewById(R.id.lin5).performClick();
        share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://docs.google.com/forms/d/" + id + "/edit", share.getStringExtra(Intent.EXTRA_TEXT));
        a.findViewById(R.id.lin4).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        a.findViewById(R.id.lin1).performClick();
        assertEquals(ResponseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.lin2).performClick();
        assertEquals(id, shadowOf(a).getNextStartedActivity().getStringExtra("id"));

        flip.setChecked(false);
        idle();
        assertEquals(false, ((List<?>) run("smallInfo", id)).get(0));
        // A closed quiz refuses a submission with 403. The post accepted after reopening is the
        // response that turns the count from 0 to 1 on refresh.
        assertEquals(403, respond(link));
        flip.setChecked(true);
        idle();
        assertEquals(200, respond(link));
        shadowOf(a).clickMenuItem(R.id.refresh);
        idle();
        assertEquals("1", ((TextView) a.findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void offlineOrRefusedCallsShowTheirMessages() throws Exception {
        signIn(ACCOUNT);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The old network info is kept so the same object can put the device back online later.
        shadowOf(cm).setActiveNetworkInfo(null);
        FormOptions a = open("unknown");
        assertEquals("Please connect to the internet and try again", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.lin3).performClick();
        assertEquals("Please refresh to fetch info...", ShadowToast.getTextOfLatestToast());
        // Offline, no info was fetched, so the switch stays disabled and sharing only asks for a
        // refresh.
        assertFalse(a.findViewById(R.id.flip).isEnabled());

        shadowOf(cm).setActiveNetworkInfo(online);
        shadowOf(a).clickMenuItem(R.id.refresh);
        idle();
        assertEquals("The following error occurred:\nScript error message: No quiz with id \"unknown\" (smallInfo)\nScript error stacktrace:\n\tsmallInfo",
                ShadowToast.getTextOfLatestToast());
        assertEquals("Geography", ((TextView) a.findViewById(R.id.title)).getText().toString());
    }
}
