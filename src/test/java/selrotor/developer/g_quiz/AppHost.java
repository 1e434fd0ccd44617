/*
 * Registers an account and grants GET_ACCOUNTS before the activity starts, so chooseAccount can
 * open the picker directly. It answers the picker request if one was made, then pumps the main
 * looper so the list request's result can arrive. Finally it lays the window out at a fixed pixel
 * size, prints the visible texts in tree order and draws the window into a bitmap.
 */
package selrotor.developer.g_quiz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host that starts the app: Robolectric is the device. It puts a stand-in Google account
 * (-Daccount) on it, launches MainActivity against the running Apps Script replacement
 * (-Dscript.root.url), picks that account when asked, prints what the first screen shows and
 * writes it as a PNG (-Dscreenshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        // Can be overridden; the same name is registered and then returned from the picker, so the
        // credential selects an account that AccountManager knows.
        String account = System.getProperty("account", "quizmaker@example.com");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(account, "com.google"));
        // Granted before launch, so chooseAccount goes straight to the picker instead of the
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null when a remembered account skipped the picker; then no result is sent.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        if (chooser != null) {
            System.out.println("Asked for a Google account; choosing " + account);
            // Goes through onActivityResult, which saves the name and starts the list request.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        }
        // About five seconds in all (100 rounds of 50 ms); each idle runs callbacks posted
        // meanwhile, such as AsyncTask results from worker threads.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View decor = activity.getWindow().getDecorView();
        // 1080x1920 pixels is 360x640dp at xxhdpi's factor of 3, matching the @Config qualifiers.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        System.out.println("The first screen shows:");
        print(decor);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The file's parent directory must already exist, or FileOutputStream throws.
        File out = new File(System.getProperty("screenshot", "target/main-screen.png"));
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Depth-first walk; a hidden view returns at once, so its whole subtree is skipped.
     */
    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
