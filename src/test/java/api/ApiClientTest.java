package api;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Test;

/** The app's form client against the backend stand-in. */
public class ApiClientTest {
    private static HashMap<String, String> form(String method) {
        HashMap<String, String> form = new HashMap<>();
        form.put("method", method);
        form.put("returnformat", "json");
        return form;
    }

    @Test
    public void bareHostIsPostedToTheFormEndpointAndAnUnknownMethodAnswersAnError() throws Exception {
        String host = BackendServer.start().host;

        String lookup = new ApiClient().sendRequest(host, form("iptocountrydir"));
        String unknown = new ApiClient().sendRequest(host, form("nosuchmethod"));

        assertTrue(lookup, lookup.contains("\"webservice\":\"" + host + "\""));
        assertTrue(unknown, unknown.contains("\"error\"") && !unknown.toLowerCase().contains("\"result\""));
    }

    @Test
    public void nothingListeningGivesNull() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNull(new ApiClient().sendRequest("https://127.0.0.1:" + port + "/lanvolia.cfc?", form("balance")));
    }
}
