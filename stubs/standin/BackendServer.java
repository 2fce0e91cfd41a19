// Stand-in for the app's backend server: temporary users and their tokens, the user of a token,
// the dress list, the VIP combos, orders and pay-failure reports, and the age transform,
// answered from what it is sent and from backend.json.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BackendServer extends JsonServer {
    private final JsonObject data;
    private final Map<String, JsonObject> users = new HashMap<>();
    private int orders;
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
            case "/vip/combos":
                JsonObject vip = new JsonObject();
                vip.add("combos", data.get("combos"));
                return result(0, vip);
            case "/order/alipay":
            case "/order/wx":
                return order(path, body);
            case "/pay/fail":
                return result(0, new JsonObject());
            case "/age/transform":
                return ageTransform(body);
            default:
                return null;
        }
    }

    /** An order for the combo sent: status 0 with what the pay app needs, or status 1 for no such combo. */
    private JsonObject order(String path, JsonObject body) {
        JsonObject order = new JsonObject();
        for (JsonElement combo : data.getAsJsonArray("combos")) {
            JsonObject c = combo.getAsJsonObject();
            if (c.get("id").getAsInt() != body.get("combo_id").getAsInt()) continue;
            String orderNo = "VIP" + (++orders);
            order.addProperty("status", 0);
            order.addProperty("msg", "ok");
            order.addProperty("order_no", orderNo);
            order.addProperty("name", text(c, "name"));
            order.addProperty("price", text(c, "real_price"));
            if (path.endsWith("alipay")) {
                order.addProperty("sign", "out_trade_no=" + orderNo + "&total_amount=" + text(c, "real_price")
                        + "&sign_goods_id=" + (body.get("discount").getAsBoolean() ? text(body, "sign_goods_id") : "0"));
            } else {
                order.addProperty("prepay_id", "wx" + orderNo);
            }
            return result(0, order);
        }
        order.addProperty("status", 1);
        order.addProperty("msg", "套餐不存在");
        return result(0, order);
    }

    /**
     * A plain stand-in for the face-age transform (no served package ages a face): the photo is
     * faded towards grey, the more the older the age asked for. A photo that does not decode
     * answers error 1001.
     */
    private static JsonObject ageTransform(JsonObject body) {
        try {
            BufferedImage photo = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(text(body, "image"))));
            if (photo == null) return result(1001, null);
            float fade = Math.min(body.get("age").getAsInt(), 100) / 100f;
            BufferedImage out = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < photo.getHeight(); y++) {
                for (int x = 0; x < photo.getWidth(); x++) {
                    int rgb = photo.getRGB(x, y);
                    int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                    int grey = (r * 30 + g * 59 + b * 11) / 100;
                    out.setRGB(x, y, mix(r, grey, fade) << 16 | mix(g, grey, fade) << 8 | mix(b, grey, fade));
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(out, "png", png);
            JsonObject data = new JsonObject();
            data.addProperty("image", Base64.getEncoder().encodeToString(png.toByteArray()));
            return result(0, data);
        } catch (IOException | IllegalArgumentException e) {
            return result(1001, null);
        }
    }

    private static int mix(int from, int to, float amount) {
        return Math.round(from + (to - from) * amount);
    }

    protected static JsonObject result(int code, JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", code == 0 ? "ok" : "error " + code);
        if (data != null) out.add("data", data);
        return out;
    }
}
