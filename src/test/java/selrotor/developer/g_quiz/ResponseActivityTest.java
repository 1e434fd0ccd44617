/*
 * Tests the responses screen for a quiz that collects emails, with three answers posted to its
 * link in setup before the activity opens. The first fragment holds summary charts for the choice
 * questions, and the second holds the individual responses. The tests check chart counts and image
 * sharing, the per-response dialog with marks and wrap-around paging, CSV export followed by a
 * chooser to open the file, link sharing, and loading from the cached copy in preferences when
 * offline.
 */
package selrotor.developer.g_quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class ResponseActivityTest extends ServerTestBase {
    private String link;
    private ResponseActivity activity;

    @Before
    public void threeRespondentsAnswer() throws Exception {
        // FileProvider caches its roots statically; each test has its own data folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        signIn(ACCOUNT);
        String id = makeQuiz("Geography", true);
        link = (String) ((List<?>) run("smallInfo", id)).get(1);
        List<?> form = (List<?>) run("getFormStructure", id);
        // Entries 1 to 3 of the structure match the short answer, multiple choice and checkbox
        // questions made by makeQuiz. Each posted field is named "entry." plus that question's id.
        String sa = "entry." + ((Map<?, ?>) form.get(1)).get("id"), mc = "entry." + ((Map<?, ?>) form.get(2)).get("id"),
                cb = "entry." + ((Map<?, ?>) form.get(3)).get("id");
        // The quiz collects emails, so a post without emailAddress is refused with 400 and adds no
        // response.
        assertEquals(400, respond(link, sa, "Paris"));
        // "4" earns 2 points, and exactly 2 and 5 checked earns 3. Marks are therefore 2 + 3 = 5
        // here, 0 + 0 = 0 for the next respondent, and 2 + 0 = 2 for the last.
        respond(link, "emailAddress", "ann@example.com", sa, "Paris", mc, "4", cb, "2", cb, "5");
        respond(link, "emailAddress", "bob@example.com", sa, "Lyon", mc, "3", cb, "2");
        respond(link, "emailAddress", "cy@example.com", sa, "Paris", mc, "4", cb, "2", cb, "4");
        activity = Robolectric.buildActivity(ResponseActivity.class, new Intent().putExtra("id", id)).setup().get();
        idle();
    }

    private RecyclerView list(int tab) {
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(tab);
        return laidOut(fragment.getView().findViewById(R.id.list));
    }

    private static String legend(ViewGroup card, int option) {
        // Children 0 and 1 of a chart card come before the legends, so option n's legend is child
        // 2 + n, shown as the option text and its count in brackets.
        return ((TextView) card.getChildAt(2 + option).findViewById(R.id.legend_txt)).getText().toString();
    }

    @Test
    public void summaryChartsCountTheAnswersAndShareAsImages() {
        assertEquals("Responses: 3", activity.getSupportActionBar().getTitle());
        RecyclerView charts = list(0);
        // Only the two choice questions get a chart; the short answer has none.
        assertEquals(2, charts.getAdapter().getItemCount());
        ViewGroup pie = charts.getChildAt(0).findViewById(R.id.lin_par);
        assertEquals("1) 2+2", ((TextView) pie.findViewById(R.id.title)).getText().toString());
        assertEquals("3  [1]", legend(pie, 0));
        assertEquals("4  [2]", legend(pie, 1));
        // Answers 4, 3, 4 give option 3 once, 4 twice and 5 never.
        assertEquals("5  [0]", legend(pie, 2));
        ViewGroup bar = charts.getChildAt(1).findViewById(R.id.lin_par);
        assertEquals("2) Primes", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        assertEquals("2  [3]", legend(bar, 0));
        assertEquals("4  [1]", legend(bar, 1));
        // Every respondent checked 2, giving 3, while 4 and 5 were checked once each.
        assertEquals("5  [1]", legend(bar, 2));

        bar.findViewById(R.id.share).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The chart is written as images/image.png and shared as a PNG stream through the
        // FileProvider authority.
        assertEquals("content://example.developer.googleforms.fileprovider/images/image.png", image.toString());
        assertEquals("image/png", send.getType());

        // a row bound while its chart still sits on another row's holder
        RecyclerView.Adapter adapter = charts.getAdapter();
        RecyclerView.ViewHolder other = adapter.createViewHolder(charts, 0);
        // The chart view for a position is reused rather than rebuilt, so binding position 1 to a
        // fresh holder moves the same bar card into that holder's R.id.root as its first child.
        adapter.bindViewHolder(other, 1);
        assertEquals(bar, ((ViewGroup) other.itemView.findViewById(R.id.root)).getChildAt(0));
    }

    @Test
    public void individualResponsesShowMarksAndAnswersAndWrapAround() {
        RecyclerView responses = list(1);
        assertEquals(3, responses.getAdapter().getItemCount());
        View first = responses.getChildAt(0);
        assertEquals("1", ((TextView) first.findViewById(R.id.pos)).getText().toString());
        assertEquals("ann@example.com", ((TextView) first.findViewById(R.id.email)).getText().toString());

        // Tapping a row opens a dialog for that respondent, where the checkbox answer shows as its
        // options joined with ", ".
        first.performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.title).getRootView();
        TextView title = dialog.findViewById(R.id.title);
        assertEquals("Marks - 5", title.getText().toString());
        RecyclerView answers = laidOut(dialog.findViewById(R.id.list));
        assertEquals("Primes", ((TextView) answers.getChildAt(2).findViewById(R.id.ques)).getText().toString());
        assertEquals("2, 5", ((TextView) answers.getChildAt(2).findViewById(R.id.ans)).getText().toString());
        // Paging wraps: prev from the first response shows the last (marks 2), and two nexts from
        // there reach the first (5) and then the second (0).
        dialog.findViewById(R.id.prev).performClick();
        assertEquals("Marks - 2", title.getText().toString());
        dialog.findViewById(R.id.next).performClick();
        dialog.findViewById(R.id.next).performClick();
        assertEquals("Marks - 0", title.getText().toString());
    }

    @Test
    public void responsesExportAsCsvAndTheLinkIsShared() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.share);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.name_et).getRootView();
        EditText name = dialog.findViewById(R.id.name_et);
        assertEquals("Geography", name.getText().toString());
        Button save = dialog.findViewById(R.id.save_btn);
        save.performClick();
        // After the first save, the name field holds the full path of the written file. A second
        // press of the same button starts a chooser to open it as text/csv.
        String path = name.getText().toString();
        assertTrue(path, path.endsWith("Geography.csv"));
        // There is one column per question title, then Marks, and a checkbox answer is written as
        // its list text, such as [2, 5].
        assertEquals(List.of("\"Capital of France\",\"2+2\",\"Primes\",\"Marks\"",
                "\"Paris\",\"4\",\"[2, 5]\",\"5\"",
                "\"Lyon\",\"3\",\"[2]\",\"0\"",
                "\"Paris\",\"4\",\"[2, 4]\",\"2\""), Files.readAllLines(Paths.get(path)));
        save.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", open.getType());
        assertEquals("content://example.developer.googleforms.fileprovider/exports/Geography.csv", open.getDataString());

        shadowOf(activity).clickMenuItem(R.id.share_link);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cachedResponsesShowOfflineAndExport() throws Exception {
        // as a server sending scores as numbers leaves the cache: Gson reads them back as doubles
        app.getSharedPreferences("MYPREF", Context.MODE_PRIVATE).edit().putString("cached", "[[\"" + link + "\",\"Cached\"],"
                + "[\"Capital\",\"Short Answer\",{}],[[\"Paris\",1],\"ann@example.com\",\"t1\",1],[[\"Lyon\",0],\"\",\"t2\",0]]").commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(ResponseActivity.class, new Intent().putExtra("id", "cached")).setup().get();
        // Offline, the screen is built from the preference entry whose key is the quiz id, which
        // holds two responses.
        assertEquals("Responses: 2", activity.getSupportActionBar().getTitle());

        RecyclerView responses = list(1);
        RecyclerView.ViewHolder first = responses.findViewHolderForAdapterPosition(0);
        // The second cached response has an empty email, and binding it into the first row's
        // holder shows "Anonymous" instead.
        responses.getAdapter().bindViewHolder(first, 1);
        assertEquals("Anonymous", ((TextView) first.itemView.findViewById(R.id.email)).getText().toString());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.share);
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.name_et);
        name.getRootView().findViewById(R.id.save_btn).performClick();
        // Scores read back as doubles must still be exported as 1 and 0.
        assertEquals(List.of("\"Capital\",\"Marks\"", "\"Paris\",\"1\"", "\"Lyon\",\"0\""), Files.readAllLines(Paths.get(name.getText().toString())));
    }
}
