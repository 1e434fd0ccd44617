package selrotor.developer.g_quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import selrotor.developer.g_quiz.Utils.CredentialInitialiser;

public class MainActivityTest extends ServerTestBase {

    @Test
    public void firstStartAsksForAnAccountThenListsItsQuizzes() throws Exception {
        signIn(ACCOUNT);
        makeQuiz("Geography", false);
        makeQuiz("Maths", false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(chooser);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        idle();

        assertEquals(ACCOUNT, PreferenceManager.getDefaultSharedPreferences(app).getString(CredentialInitialiser.PREF_ACCOUNT_NAME, null));
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.text_form_name);
        assertEquals("Geography", name.getText().toString());
    }
}
