package es.drabetia.spyrotouch;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/** Another client of the remote database (the CouchDB-style stub), as the server side of a test. */
public class Couch {

    /** The response body of a request to the remote database, error bodies included. */
    public static String request(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Page.COUCH_URL + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** A new empty database, named for this test alone. */
    public static String newDatabase() throws IOException {
        String name = "test-" + UUID.randomUUID();
        request("PUT", "/" + name, null);
        return name;
    }
}
