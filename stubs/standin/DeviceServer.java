// Stand-in for the device-id SDK's server (selviria.device.DeviceApi): issues and keeps udis,
// keeps each device's channel qid, anchor and state, and answers the six calls from them.
package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DeviceServer extends JsonServer {
    private static final class Device {
        String qid = "";
        // The qid last handed to the device: sent back as request_qid
        String delivered = "";
        int anchor;
        int state = 1;
    }

    private final Map<String, Device> devices = new HashMap<>();

    private Device device(String udi) {
        return devices.computeIfAbsent(udi, k -> new Device());
    }

    /** The channel the server attributes to a device from now on. */
    public synchronized void setQid(String udi, String qid) {
        device(udi).qid = qid;
    }

    public synchronized void setState(String udi, int state) {
        device(udi).state = state;
    }

    @Override
    protected JsonObject answer(String path, JsonObject body) {
        String udi = text(body, "udi");
        if (path.endsWith("/device/udi") && udi.isEmpty()) udi = UUID.randomUUID().toString();
        Device device = device(udi);
        JsonObject out = new JsonObject();
        JsonObject data = new JsonObject();
        if (path.endsWith("/device/udi") || path.endsWith("/device/details") || path.endsWith("/device/start")) {
            data.addProperty("udi", udi);
            data.addProperty(path.endsWith("/device/details") ? "qid" : "channel", device.qid);
            data.addProperty("request_qid", device.delivered);
            device.delivered = device.qid;
            if (path.endsWith("/device/start")) {
                data.addProperty("state", device.state);
                data.addProperty("detect", "1.0");
            }
            out.addProperty("error_code", 0);
            out.add("data", data);
        } else if (path.endsWith("/sync") || path.endsWith("/info") || path.endsWith("/pull")) {
            if (body.has("anchor")) device.anchor = Math.max(device.anchor, body.get("anchor").getAsInt());
            out.addProperty("code", 0);
            out.addProperty("msg", "ok");
        } else {
            return null;
        }
        return out;
    }
}
