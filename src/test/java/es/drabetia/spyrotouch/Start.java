package es.drabetia.spyrotouch;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app as a device runs it, under Robolectric, with the page's part played from a
 * JSON file, run by `mvn -q test -Dtest=Start -Dsteps=FILE` with the stubs running. Each step is
 * [action, args], or {"file": "<docId>/<attachId>", "text": "..."} to place a file in the app's
 * offline_attachments folder as the page's file plugin does. Prints every message the page receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Page page = new Page();
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("steps")))));
        int printed = 0;
        for (int i = 0; i < steps.length(); i++) {
            if (steps.get(i) instanceof JSONObject) {
                JSONObject step = steps.getJSONObject(i);
                System.out.println("-> file " + page.placeFile(step.getString("file"), step.getString("text")));
                continue;
            }
            JSONArray call = steps.getJSONArray(i);
            System.out.println("-> " + call.getString(0) + " " + call.get(1));
            page.exec(call.getString(0), call.get(1).toString());
            if (call.getString(0).equals("initSync")) {
                page.awaitSyncEnd();
            }
            for (; printed < page.received.size(); printed++) {
                System.out.println("<- " + page.received.get(printed));
            }
        }
    }
}
