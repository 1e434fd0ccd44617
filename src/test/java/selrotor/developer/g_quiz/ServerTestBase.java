package selrotor.developer.g_quiz;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.app.AlertDialog;

import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import scriptserver.ScriptServer;
import selrotor.developer.g_quiz.Utils.CredentialInitialiser;

/**
 * Starts the Apps Script replacement on a free port, points the app's Script client at it, puts
 * the stand-in Google account on the device and runs AsyncTasks inline.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected static final String ACCOUNT = "quizmaker@example.com";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ScriptServer server;

    @Before
    public void startServer() throws Exception {
        server = new ScriptServer(0);
        server.start();
        System.setProperty(CredentialInitialiser.ROOT_URL_PROPERTY, server.rootUrl());
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void signIn(String account) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(CredentialInitialiser.PREF_ACCOUNT_NAME, account).commit();
    }

    /** Runs a script function through the app's own Script client, as the signed-in account. */
    protected Object run(String function, Object... params) throws Exception {
        Operation op = CredentialInitialiser.initialiseCredentials(app).second.scripts()
                .run("YOUR_SCRIPT_ID", new ExecutionRequest().setFunction(function).setParameters(Arrays.asList(params))).execute();
        if (op.getError() != null) throw new AssertionError(op.getError().getDetails());
        return op.getResponse().get("result");
    }

    /** Makes a quiz with one item a type, returns its id; the link is run("smallInfo", id)[1]. */
    protected String makeQuiz(String name, boolean email) throws Exception {
        run("makeForm", "new:", "[{\"name\":\"" + name + "\",\"description\":\"\",\"email\":" + email + ",\"limit\":true,\"summary\":false,\"preview\":\"\"},"
                + "{\"type\":\"Short Answer\",\"title\":\"Capital of France\",\"desc\":\"\",\"id\":null,\"typedata\":{\"points\":\"0\"}},"
                + "{\"type\":\"Multiple Choice\",\"title\":\"2+2\",\"desc\":\"\",\"id\":null,\"typedata\":{\"points\":\"2\",\"cols\":[\"3\",\"4\",\"5\"],\"ans\":[false,true,false]}},"
                + "{\"type\":\"Checkboxes\",\"title\":\"Primes\",\"desc\":\"\",\"id\":null,\"typedata\":{\"points\":\"3\",\"cols\":[\"2\",\"4\",\"5\"],\"ans\":[true,false,true]}}]");
        java.util.List<?> forms = (java.util.List<?>) run("getForms");
        return (String) ((java.util.List<?>) forms.get(forms.size() - 1)).get(0);
    }

    /** Posts a respondent's answers to the quiz's published link; answers are name, value pairs. */
    protected int respond(String link, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(link.replace("viewform", "formResponse")).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    /** Lays the list out on a 1000 x 4000 px screen, so its rows exist as child views. */
    protected static <T extends View> T laidOut(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog on top, as a user would. */
    protected static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }
}
