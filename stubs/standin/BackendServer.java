// Stand-in for the app's backend server: temporary users and their tokens, the user of a token
// and the dress list, answered from what it is sent and from its data file (backend.json).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BackendServer extends JsonServer {
    private final JsonObject data;
    private final Map<String, JsonObject> users = new HashMap<>();
    /** While set, no temporary user is given (the backend is failing). */
    public volatile boolean refuseUsers;

    public BackendServer() {
        data = JsonParser.parseReader(new InputStreamReader(
                BackendServer.class.getResourceAsStream("backend.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Override
    protected JsonObject answer(String path, JsonObject body) {
        JsonObject user = users.get(text(body, "token"));
        switch (path) {
            case "/user/temp":
                if (refuseUsers) return result(500, null);
                user = new JsonObject();
                user.addProperty("token", UUID.randomUUID().toString());
                user.addProperty("tourist", true);
                user.addProperty("vip", false);
                user.add("switches", data.get("switches"));
                users.put(user.get("token").getAsString(), user);
                return result(0, user);
            case "/user/info":
                return user == null ? result(401, null) : result(0, user);
            case "/dress/list":
                JsonObject list = new JsonObject();
                list.add("list", data.get("dress"));
                return result(0, list);
            default:
                return null;
        }
    }

    protected static JsonObject result(int code, JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", code == 0 ? "ok" : "error " + code);
        if (data != null) out.add("data", data);
        return out;
    }
}
