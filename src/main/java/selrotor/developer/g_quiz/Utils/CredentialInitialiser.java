package selrotor.developer.g_quiz.Utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.script.Script;
import com.google.api.services.script.ScriptScopes;

import java.util.Arrays;

public class CredentialInitialiser {

    /** Default preferences key of the signed-in account's name. */
    public static final String PREF_ACCOUNT_NAME = "accountName";

    /** System property naming the Apps Script API's root URL; Google's by default. */
    public static final String ROOT_URL_PROPERTY = "script.root.url";

    private static final String[] SCOPES = {ScriptScopes.FORMS, ScriptScopes.DRIVE};

    /**
     * The credential of the remembered account and the Apps Script client that signs its calls
     * with it.
     */
    public static Pair<GoogleAccountCredential, Script> initialiseCredentials(Context context) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context.getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        String accountName = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACCOUNT_NAME, null);
        if (accountName != null) credential.setSelectedAccountName(accountName);
        Script service = new Script.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Script.DEFAULT_ROOT_URL))
                .setApplicationName("G-Quiz App")
                .build();
        return new Pair<>(credential, service);
    }
}
