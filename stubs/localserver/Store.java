/*
 * Part of the local stand-in for the app's backend (see LocalApiServer): the in-memory data,
 * seeded from localserver/data.json, and the rules the endpoints share (ad search and sort,
 * ad and user records as the app reads them, positions and credits, phone numbers, uploads).
 * Dates go out as Unix seconds. Keys starting with "_" are the server's own and never go out.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class Store {
    static final long DAY = 86400;

    static class Upload {
        final String mime;
        final byte[] bytes;

        Upload(String mime, byte[] bytes) {
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    final JsonObject seed;
    final JsonObject categories;
    final JsonObject regions;
    final Map<Long, JsonObject> users = new LinkedHashMap<>();
    final Map<Long, JsonObject> ads = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    /** Push token → {deviceid, countryid, userid, subs:{id: active}}. */
    final Map<String, JsonObject> devices = new HashMap<>();
    /** Inbox messages, each with "_to" (user id). */
    final List<JsonObject> messages = new ArrayList<>();
    final List<JsonObject> payments = new ArrayList<>();
    final List<JsonObject> creditLog = new ArrayList<>();
    /** What users sent that only a person would read: reports, contact forms, inspection requests. */
    final List<JsonObject> inbox = new ArrayList<>();
    final Map<String, JsonObject> chatRooms = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 2000;

    Store() throws IOException {
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        categories = seed.getAsJsonObject("categories");
        regions = seed.getAsJsonObject("regions");
        long now = now();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            u.addProperty("_created", now - u.get("_since").getAsLong() * DAY);
            for (String k : new String[]{"_favorites", "_business"})
                if (!u.has(k))
                    u.add(k, new JsonArray());
            for (JsonElement phone : u.getAsJsonArray("_phones"))
                formatPhone(phone.getAsJsonObject());
            users.put(u.get("id").getAsLong(), u);
        }
        for (JsonElement e : seed.getAsJsonArray("ads")) {
            JsonObject ad = e.getAsJsonObject().deepCopy();
            long id = ad.get("id").getAsLong();
            long created = now - ad.get("_age").getAsLong() * DAY;
            ad.addProperty("datecreated", String.valueOf(created));
            ad.addProperty("dateupdated", String.valueOf(created));
            ad.addProperty("dateexpire", String.valueOf(created + plan(ad, str(ad, "adplan")).get("exp_days").getAsLong() * DAY));
            JsonArray images = new JsonArray();
            for (int i = 1; i <= ad.get("_img").getAsInt(); i++)
                images.add("/img/normal/ad" + id + "-" + i + ".png");
            ad.add("images", images);
            if (!ad.has("adstatus"))
                ad.addProperty("adstatus", "ad active");
            if (!ad.has("approveduser"))
                ad.addProperty("approveduser", true);
            newAd(ad, id);
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject ad = m.has("ad") ? ads.get(m.get("ad").getAsLong()) : null;
            JsonObject msg = message(m.get("to").getAsLong(), m.get("isadmin").getAsBoolean(), str(m, "subject"), str(m, "message"), ad,
                    m.has("from") ? m.getAsJsonObject("from") : null);
            msg.addProperty("sent", now - m.get("_age").getAsLong() * DAY);
        }
        for (JsonElement e : seed.getAsJsonArray("payments")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("cdate", dateTime(now - p.get("_age").getAsLong() * DAY));
            p.addProperty("tx_id", "TX" + (++nextId));
            p.addProperty("_user", p.remove("userid").getAsLong());
            payments.add(0, p);
        }
        for (JsonElement e : seed.getAsJsonArray("credithistory")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("date", dateTime(now - c.get("_age").getAsLong() * DAY));
            c.addProperty("_user", c.remove("userid").getAsLong());
            creditLog.add(0, c);
        }
    }

    /** The fields every ad record carries besides its own values. */
    void newAd(JsonObject ad, long id) {
        ad.addProperty("id", id);
        ad.addProperty("uuid", UUID.nameUUIDFromBytes(("ad" + id).getBytes(StandardCharsets.UTF_8)).toString());
        ad.addProperty("fieldset", str(cat(str(ad, "categoryslug")), "fieldset"));
        ad.addProperty("adhaschat", true);
        ad.addProperty("contactemail", true);
        if (!ad.has("_positions"))
            ad.add("_positions", new JsonArray());
        // every ad stands on the map: one without its own place stands at its region's
        JsonObject region = regions.getAsJsonObject(str(ad, "regionslug"));
        if (!ad.has("lat") && region != null) {
            ad.add("lat", region.get("lat"));
            ad.add("lon", region.get("lon"));
        }
        JsonObject stats = new JsonObject();
        for (String k : new String[]{"adview", "favorite", "chat", "call", "message"}) {
            JsonObject count = new JsonObject();
            count.addProperty("count", 0);
            stats.add(k, count);
        }
        ad.add("statistics", stats);
        ad.add("_views", new JsonObject());
        ads.put(id, ad);
        for (JsonObject u : users.values())
            if (contains(u.getAsJsonArray("_favorites"), String.valueOf(id)))
                count(ad, "favorite", 1);
    }

    long newId() {
        return ++nextId;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String date(long seconds) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new java.util.Date(seconds * 1000));
    }

    /** Payments and credit movements carry the time too. */
    static String dateTime(long seconds) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new java.util.Date(seconds * 1000));
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    String newSession(long userId) {
        String t = token();
        sessions.put(t, userId);
        return t;
    }

    // ---------------------------------------------------------------- answers

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        return o;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = ok();
        o.add("data", data);
        return o;
    }

    static JsonObject error(String field, String message) {
        JsonObject errors = new JsonObject();
        errors.addProperty(field, message);
        return errors(errors);
    }

    static JsonObject errors(JsonElement errors) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.add("errors", errors);
        return o;
    }

    static JsonObject errorList(String message) {
        JsonArray list = new JsonArray();
        list.add(message);
        return errors(list);
    }

    static LocalApiServer.Fail fail(String field, String message) {
        return new LocalApiServer.Fail(error(field, message));
    }

    // ---------------------------------------------------------------- JSON helpers

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull())
            return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a)
            if (e.getAsString().equals(value))
                return true;
        return false;
    }

    static void remove(JsonArray a, String value) {
        for (int i = a.size() - 1; i >= 0; i--)
            if (a.get(i).getAsString().equals(value))
                a.remove(i);
    }

    /** A value as a list: the items of an array, or the one non-empty string. */
    static List<String> values(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray())
                out.add(item.getAsString());
        } else if (e != null && e.isJsonPrimitive() && !e.getAsString().isEmpty()) {
            out.add(e.getAsString());
        }
        return out;
    }

    static boolean validEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    }

    // ---------------------------------------------------------------- countries, trees

    JsonObject country(String id) {
        for (JsonElement c : seed.getAsJsonArray("countries"))
            if (str(c.getAsJsonObject(), "countryid").equals(id))
                return c.getAsJsonObject();
        return null;
    }

    /** Units of the currency per US dollar (1 for an unknown one). */
    double rate(String currency) {
        for (JsonElement c : seed.getAsJsonArray("countries"))
            for (JsonElement cur : c.getAsJsonObject().getAsJsonArray("currency"))
                if (str(cur.getAsJsonObject(), "id").equals(currency))
                    return num(str(cur.getAsJsonObject(), "rate"));
        return 1;
    }

    JsonObject cat(String slug) {
        return categories.getAsJsonObject(slug);
    }

    /** True when the slug is the ancestor itself or lies below it in the tree. */
    static boolean under(JsonObject tree, String slug, String ancestor) {
        for (String s = slug; tree.has(s); s = str(tree.getAsJsonObject(s), "parent"))
            if (s.equals(ancestor))
                return true;
        return false;
    }

    String rootCategory(String slug) {
        String s = slug;
        while (categories.has(s) && !str(cat(s), "parent").equals("0"))
            s = str(cat(s), "parent");
        return s;
    }

    String countrySlug(String countryId) {
        JsonObject c = country(countryId);
        return (c == null ? "panama" : str(c, "slug")) + "-es";
    }

    // ---------------------------------------------------------------- users

    JsonObject user(long id) {
        return users.get(id);
    }

    /** The user whose login e-mail or login phone is the given text. */
    JsonObject userByLogin(String login) {
        String digits = login.replaceAll("[^0-9]", "");
        for (JsonObject u : users.values()) {
            for (JsonElement e : u.getAsJsonArray("_emails"))
                if (e.getAsJsonObject().get("is_login").getAsInt() == 1 && str(e.getAsJsonObject(), "email").equalsIgnoreCase(login.trim()))
                    return u;
            for (JsonElement e : u.getAsJsonArray("_phones")) {
                String full = phoneId(e.getAsJsonObject());
                if (e.getAsJsonObject().get("is_login").getAsBoolean() && digits.length() >= 7 && full.endsWith(digits))
                    return u;
            }
        }
        return null;
    }

    JsonObject userByEmail(String email) {
        for (JsonObject u : users.values())
            for (JsonElement e : u.getAsJsonArray("_emails"))
                if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(email.trim()))
                    return u;
        return null;
    }

    JsonObject newUser(String countryId) {
        JsonObject u = new JsonObject();
        long id = newId();
        u.addProperty("id", id);
        u.addProperty("countryid", (long) num(countryId.isEmpty() ? "934" : countryId));
        u.addProperty("memberplan", "free");
        u.addProperty("confirmed", false);
        u.addProperty("credits", 0);
        u.addProperty("_created", now());
        for (String k : new String[]{"_emails", "_phones", "_favorites", "_business"})
            u.add(k, new JsonArray());
        users.put(id, u);
        message(id, true, "Bienvenida", "<p>Gracias por registrarte.</p>", null, null);
        return u;
    }

    /** The user record as the app reads it (UserParser), with the values worked out from the data. */
    JsonObject userOut(JsonObject u) {
        JsonObject o = u.deepCopy();
        JsonObject login = null;
        for (JsonElement e : u.getAsJsonArray("_phones"))
            if (e.getAsJsonObject().get("is_login").getAsBoolean())
                login = e.getAsJsonObject();
        o.addProperty("phonelogin", login == null ? "" : "00" + str(login, "numbercountry") + " " + str(login, "numberarea") + str(login, "numberlocal"));
        o.addProperty("phoneloginconfirmed", login != null && login.get("confirmed").getAsBoolean());
        o.addProperty("lacksbasicinfo", str(u, "uf_fname").isEmpty() || str(u, "uf_phone").isEmpty());
        o.addProperty("memberplanlink", "https://www.listings.example/" + countrySlug(str(u, "countryid")) + "/user/plan");
        JsonArray dialogs = new JsonArray();
        if (u.has("memberexpires") && u.get("memberexpires").getAsLong() < now())
            dialogs.add(dialog("user.plan.expired", "Tu membresía ha vencido"));
        if (login != null && !login.get("confirmed").getAsBoolean())
            dialogs.add(dialog("user.mobile.confirm", "Confirma tu número de teléfono"));
        for (JsonElement e : u.getAsJsonArray("_emails"))
            if (e.getAsJsonObject().get("is_login").getAsInt() == 1 && e.getAsJsonObject().get("confirmed").getAsInt() == 0)
                dialogs.add(dialog("user.email.confirm", "Confirma tu e-mail " + str(e.getAsJsonObject(), "email")));
        o.add("dialogs", dialogs);
        return o;
    }

    private static JsonObject dialog(String type, String text) {
        JsonObject d = new JsonObject();
        d.addProperty("type", type);
        d.addProperty("text1", text);
        return d;
    }

    String fullName(JsonObject u) {
        return (str(u, "uf_fname") + " " + str(u, "uf_lname")).trim();
    }

    /** Puts a message in the user's inbox (what the site would e-mail). */
    JsonObject message(long to, boolean admin, String subject, String html, JsonObject ad, JsonObject from) {
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(newId()));
        m.addProperty("_to", to);
        m.addProperty("isadmin", admin);
        m.addProperty("subject", subject);
        m.addProperty("message", html);
        m.addProperty("isread", false);
        m.addProperty("sent", now());
        if (ad != null) {
            JsonObject a = new JsonObject();
            a.addProperty("id", str(ad, "id"));
            a.addProperty("link", link(ad));
            a.addProperty("title", title(ad));
            m.add("ad", a);
        }
        JsonObject f = from == null ? new JsonObject() : from.deepCopy();
        if (admin)
            f.addProperty("name", "Clasificados");
        if (ad != null && ad.getAsJsonArray("images").size() > 0)
            f.add("adimage", ad.getAsJsonArray("images").get(0));
        m.add("from", f);
        messages.add(0, m);
        return m;
    }

    // ---------------------------------------------------------------- phones

    /** Splits "00<country code><number>" by the country prefixes the server knows; null if none fits. */
    JsonObject parsePhone(String text) {
        String digits = text.replaceAll("[^0-9]", "");
        if (!digits.startsWith("00"))
            return null;
        String best = null;
        for (JsonElement c : seed.getAsJsonArray("countries")) {
            String cc = str(c.getAsJsonObject(), "prefix").substring(2);
            if (digits.startsWith("00" + cc) && (best == null || cc.length() > best.length()))
                best = cc;
        }
        String rest = best == null ? "" : digits.substring(2 + best.length());
        if (rest.length() < 7 || rest.length() > 10)
            return null;
        JsonObject p = new JsonObject();
        p.addProperty("numbercountry", best);
        p.addProperty("numberarea", rest.substring(0, 1));
        p.addProperty("numberlocal", rest.substring(1));
        p.addProperty("is_mobile", rest.length() == 8 && "678".indexOf(rest.charAt(0)) >= 0);
        p.addProperty("is_default", false);
        p.addProperty("is_login", false);
        p.addProperty("confirmed", false);
        return formatPhone(p);
    }

    static JsonObject formatPhone(JsonObject p) {
        String rest = str(p, "numberarea") + str(p, "numberlocal");
        int cut = rest.length() - 4;
        p.addProperty("numberformatted", "+" + str(p, "numbercountry") + " " + rest.substring(0, cut) + "-" + rest.substring(cut));
        return p;
    }

    static String phoneId(JsonObject p) {
        return "00" + str(p, "numbercountry") + str(p, "numberarea") + str(p, "numberlocal");
    }

    /**
     * Phones in ad records travel encoded (the app's PhoneUtils.decodePhone reads them): a marker
     * char in '#'..'-', then '(' + n (n in 1..10), then each char shifted by its index.
     */
    static String encodePhone(String phone) {
        if (phone.isEmpty())
            return "";
        char marker = '(';
        int n = 3;
        StringBuilder sb = new StringBuilder().append(marker).append((char) ('(' + n));
        for (int i = 0; i < phone.length(); i++)
            sb.append((char) (phone.charAt(i) - 28 + marker + i + 1 - n));
        return sb.toString();
    }

    /** The plain phone of an encoded one, or the text itself when it is not encoded. */
    static String decodePhone(String text) {
        if (text.length() < 3 || text.charAt(0) < '#' || text.charAt(0) > '-' || text.charAt(1) - '(' < 1 || text.charAt(1) - '(' > 10)
            return text;
        int marker = text.charAt(0);
        int n = text.charAt(1) - '(';
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < text.length(); i++)
            sb.append((char) (text.charAt(i) + 28 - marker - (i - 2) - 1 + n));
        return sb.toString();
    }

    // ---------------------------------------------------------------- uploads

    /** Keeps the bytes of a data URI ("data:<mime>;base64,<...>") and returns its image path. */
    String upload(String dataUri, String dir) {
        if (dataUri.contains("/img/"))
            return dataUri.substring(dataUri.indexOf("/img/"));
        int comma = dataUri.indexOf(',');
        byte[] bytes = Base64.getDecoder().decode(dataUri.substring(comma + 1).trim());
        String mime = dataUri.startsWith("data:") && dataUri.indexOf(';') > 5 ? dataUri.substring(5, dataUri.indexOf(';')) : "null";
        if (!mime.startsWith("image/"))
            mime = bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' ? "image/png" : "image/jpeg";
        String name = "u" + newId() + (mime.equals("image/png") ? ".png" : ".jpg");
        uploads.put(name, new Upload(mime, bytes));
        return "/img/" + dir + "/" + name;
    }

    // ---------------------------------------------------------------- ads

    /** Ads past their expiry date turn expired (run before each call). */
    void refresh() {
        long now = now();
        for (JsonObject ad : ads.values())
            if (str(ad, "adstatus").equals("ad active") && num(str(ad, "dateexpire")) < now)
                ad.addProperty("adstatus", "ad expired");
    }

    static String title(JsonObject ad) {
        String f = str(ad, "fieldset");
        return f.equals("auto") ? (str(ad, "f_make") + " " + str(ad, "f_model") + " " + str(ad, "f_year")).trim() : str(ad, "f_title");
    }

    String link(JsonObject ad) {
        return "https://www.classifieds.example/" + countrySlug(str(ad, "countryid")) + "/" + str(ad, "categoryslug") + "/" + str(ad, "uuid");
    }

    double price(JsonObject ad) {
        return num(str(ad, ad.has("f_rent") ? "f_rent" : "f_price"));
    }

    double usd(JsonObject ad) {
        return price(ad) / rate(str(ad, "f_currency"));
    }

    static void count(JsonObject ad, String stat, int delta) {
        JsonObject c = ad.getAsJsonObject("statistics").getAsJsonObject(stat);
        c.addProperty("count", c.get("count").getAsInt() + delta);
    }

    boolean isPublic(JsonObject ad) {
        return str(ad, "adstatus").equals("ad active");
    }

    /** The ad record as the app reads it (model.Ad), with the values worked out from the data. */
    JsonObject adOut(JsonObject ad) {
        JsonObject o = ad.deepCopy();
        JsonObject c = cat(str(ad, "categoryslug"));
        o.addProperty("categoryname", str(c, "name"));
        o.addProperty("regionname", str(regions.getAsJsonObject(str(ad, "regionslug")), "name"));
        o.addProperty("link", link(ad));
        o.addProperty("usdprice", (int) Math.round(usd(ad)));
        o.addProperty("maximages", plan(ad, str(ad, "adplan")).get("max_images").getAsInt());
        JsonObject owner = user((long) num(str(ad, "userid")));
        if (owner != null) {
            o.addProperty("userimage", str(owner, "uf_photo"));
            o.addProperty("companyphoto", str(owner, "uf_logo"));
            o.addProperty("FirstName", str(owner, "uf_fname"));
            o.addProperty("LastName", str(owner, "uf_lname"));
            o.addProperty("userhaschat", true);
        }
        for (String k : new String[]{"f_phone", "f_phone2"})
            if (ad.has(k))
                o.addProperty(k, encodePhone(str(ad, k)));
        for (String k : new String[]{"caninspectcar", "canvaluate"})
            if (!ad.has(k))
                o.add(k, JsonNull.INSTANCE);
        if (ad.has("f_phone"))
            o.addProperty("f_phone_ismobile", isMobile(str(ad, "f_phone")));
        if (ad.has("f_phone2"))
            o.addProperty("f_phone2_ismobile", isMobile(str(ad, "f_phone2")));
        JsonArray positions = ad.getAsJsonArray("_positions");
        if (positions.size() > 0) {
            JsonObject pending = new JsonObject();
            JsonArray details = new JsonArray();
            double amount = 0;
            for (JsonElement id : positions) {
                JsonObject pos = position(ad, id.getAsString());
                JsonObject item = new JsonObject();
                item.addProperty("id", id.getAsString());
                item.addProperty("descr", str(pos, pos.has("descr") ? "descr" : "name"));
                item.addProperty("fee", pos.get("fee").getAsDouble());
                details.add(item);
                amount += pos.get("fee").getAsDouble();
            }
            pending.addProperty("link", "https://www.classifieds.example/" + countrySlug(str(ad, "countryid")) + "/payment/" + str(ad, "id"));
            pending.addProperty("amount", amount);
            pending.add("details", details);
            o.add("pending", pending);
        }
        return o;
    }

    private boolean isMobile(String phone) {
        JsonObject p = parsePhone(phone);
        return p == null || p.get("is_mobile").getAsBoolean();
    }

    // ---------------------------------------------------------------- plans, options, credits

    JsonArray plans(String categorySlug) {
        JsonObject all = seed.getAsJsonObject("plans");
        String root = rootCategory(categorySlug);
        return all.getAsJsonArray(all.has(root) ? root : "*");
    }

    JsonObject plan(JsonObject ad, String id) {
        JsonArray list = plans(str(ad, "categoryslug"));
        for (JsonElement p : list)
            if (str(p.getAsJsonObject(), "plan").equals(id))
                return p.getAsJsonObject();
        return list.get(0).getAsJsonObject();
    }

    /** A plan or option item by id ("plan"/"exp_days" for a plan, "flag" for a highlight), or null. */
    JsonObject position(JsonObject ad, String id) {
        for (JsonElement p : plans(str(ad, "categoryslug")))
            if (str(p.getAsJsonObject(), "plan").equals(id))
                return p.getAsJsonObject();
        for (JsonElement option : seed.getAsJsonArray("options"))
            for (JsonElement item : option.getAsJsonObject().getAsJsonArray("items"))
                if (str(item.getAsJsonObject(), "id").equals(id))
                    return item.getAsJsonObject();
        return null;
    }

    /** Puts paid (or free) positions into force on the ad and makes it active. */
    void apply(JsonObject ad, List<String> ids) {
        long now = now();
        for (String id : ids) {
            JsonObject pos = position(ad, id);
            if (pos == null)
                continue;
            if (pos.has("plan")) {
                ad.addProperty("adplan", id);
                ad.addProperty("dateexpire", String.valueOf(now + pos.get("exp_days").getAsLong() * DAY));
            } else if (pos.has("flag")) {
                for (String f : new String[]{"featured", "featuredgold", "featuredplat", "featuredsuper"})
                    ad.remove(f);
                ad.addProperty(str(pos, "flag"), "true");
            } else {
                ad.addProperty("dateupdated", String.valueOf(now));
            }
            remove(ad.getAsJsonArray("_positions"), id);
        }
        if (ad.getAsJsonArray("_positions").size() == 0 && !str(ad, "adstatus").equals("ad disabled")) {
            ad.addProperty("adstatus", "ad active");
            if (num(str(ad, "dateexpire")) < now)
                ad.addProperty("dateexpire", String.valueOf(now + plan(ad, str(ad, "adplan")).get("exp_days").getAsLong() * DAY));
        }
    }

    /** Takes credits from the user (error answer when the balance is short) and logs it. */
    void charge(JsonObject u, double amount, String adId, String descr) {
        double balance = u.get("credits").getAsDouble();
        if (balance < amount)
            throw fail("credits", "No tienes créditos suficientes");
        u.addProperty("credits", balance - amount);
        JsonObject c = new JsonObject();
        c.addProperty("_user", u.get("id").getAsLong());
        c.addProperty("date", dateTime(now()));
        c.addProperty("adid", adId);
        c.addProperty("description", descr);
        c.addProperty("debit", amount);
        c.addProperty("credit", 0);
        creditLog.add(0, c);
        logPayment(u, adId, descr, "credits", amount);
    }

    JsonObject logPayment(JsonObject u, String linkId, String descr, String type, double amount) {
        JsonObject p = new JsonObject();
        p.addProperty("_user", u.get("id").getAsLong());
        p.addProperty("link_id", linkId);
        p.addProperty("cdate", dateTime(now()));
        p.addProperty("amount", amount);
        p.addProperty("descr", descr);
        p.addProperty("type", type);
        p.addProperty("tx_id", "TX" + newId());
        payments.add(0, p);
        return p;
    }

    // ---------------------------------------------------------------- search

    /** Distance in km between two points. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The public ads matching the request: countryid, categoryslug, regionslug and the "search"
     * text of the app's Filter ("key.value|key.value": keyword.<words>, ranges "from-to", lists
     * "a,b", withcat "a,b" for the ads under any of these categories, checkbox "on", dlat/dlng
     * for the distance, f_currency for the price range), sorted by sortBy/sortDir. With dlat/dlng
     * each record gets "_dist" (km).
     */
    List<JsonObject> search(LocalApiServer.Req r) {
        Map<String, String> terms = new LinkedHashMap<>();
        for (String part : r.s("search").split("\\|")) {
            int dot = part.indexOf('.');
            if (dot > 0)
                terms.put(part.substring(0, dot), part.substring(dot + 1));
        }
        // withcat names the categories searched, in the category's place
        String category = terms.containsKey("withcat") ? "" : r.has("categoryslug") ? r.s("categoryslug") : terms.getOrDefault("category", "");
        String currency = terms.getOrDefault("f_currency", "");
        boolean near = terms.containsKey("dlat") && terms.containsKey("dlng");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ad : ads.values()) {
            if (!isPublic(ad) || (r.has("countryid") && !str(ad, "countryid").equals(r.s("countryid"))))
                continue;
            if (!category.isEmpty() && !under(categories, str(ad, "categoryslug"), category))
                continue;
            if (r.has("regionslug") && !under(regions, str(ad, "regionslug"), r.s("regionslug")))
                continue;
            boolean match = true;
            for (Map.Entry<String, String> t : terms.entrySet())
                match &= matches(ad, t.getKey(), t.getValue(), currency);
            if (!match)
                continue;
            JsonObject hit = ad;
            if (near) {
                hit = ad.deepCopy();
                hit.addProperty("_dist", km(num(terms.get("dlat")), num(terms.get("dlng")), num(str(ad, "lat")), num(str(ad, "lon"))));
                hit.addProperty("dist", String.format(Locale.ROOT, "%.1f", hit.get("_dist").getAsDouble()));
            }
            out.add(hit);
        }
        String by = r.has("sortBy") ? r.s("sortBy") : "dateupdated";
        Comparator<JsonObject> order;
        if (by.equals("f_price") || by.equals("f_rent"))
            order = Comparator.comparingDouble(this::usd);
        else if (by.equals("f_dist"))
            order = Comparator.comparingDouble(ad -> ad.has("_dist") ? ad.get("_dist").getAsDouble() : 0);
        else
            order = Comparator.comparingDouble(ad -> {
                double n = num(str(ad, by));
                return Double.isNaN(n) ? 0 : n;
            });
        if ((r.has("sortDir") ? r.s("sortDir") : r.has("sortBy") ? "asc" : "desc").equalsIgnoreCase("desc"))
            order = order.reversed();
        out.sort(order);
        return out;
    }

    private boolean matches(JsonObject ad, String key, String value, String currency) {
        switch (key) {
            case "keyword":
                String text = (title(ad) + " " + str(ad, "f_title") + " " + str(ad, "f_descr") + " " + str(cat(str(ad, "categoryslug")), "name")).toLowerCase(Locale.ROOT);
                for (String word : value.toLowerCase(Locale.ROOT).split("\\s+"))
                    if (!text.contains(word))
                        return false;
                return true;
            case "withcat":
                for (String slug : value.split(","))
                    if (under(categories, str(ad, "categoryslug"), slug.trim()))
                        return true;
                return false;
            case "dlat":
            case "dlng":
            case "f_currency":
            case "category":
                return true;
            default:
                break;
        }
        List<String> have = values(ad.get(key));
        if (value.equals("on"))
            return !have.isEmpty() && !have.get(0).equals("false") && !have.get(0).equals("0");
        if (value.matches("[0-9.]*-[0-9.]*") && value.length() > 1) {
            String[] range = value.split("-", -1);
            double n = (key.equals("f_price") || key.equals("f_rent")) && !currency.isEmpty() ? usd(ad) * rate(currency)
                    : have.isEmpty() ? Double.NaN : num(have.get(0));
            return !Double.isNaN(n) && (range[0].isEmpty() || n >= num(range[0])) && (range[1].isEmpty() || n <= num(range[1]));
        }
        for (String v : value.split(","))
            for (String h : have)
                if (h.equalsIgnoreCase(v.trim()))
                    return true;
        return false;
    }

    /**
     * The list envelope AdListParser reads, for one page of the ads. A search (withExtras: sort,
     * filter, infocards, ad slots) puts the Plat+ ads first; favorites and other id lists come in
     * their own order.
     */
    JsonObject page(LocalApiServer.Req r, List<JsonObject> found, boolean withExtras) {
        int perPage = Math.max(1, r.i("per_page", 20));
        int pages = Math.max(1, (found.size() + perPage - 1) / perPage);
        int page = Math.min(Math.max(1, r.i("page", 1)), pages);
        JsonArray records = new JsonArray();
        for (JsonObject ad : found.subList(Math.min(found.size(), (page - 1) * perPage), Math.min(found.size(), page * perPage)))
            records.add(adOut(ad));
        JsonObject o = new JsonObject();
        o.addProperty("superfeatfirst", withExtras);
        o.add("records", records);
        JsonObject state = new JsonObject();
        state.addProperty("currentPage", page);
        state.addProperty("totalPages", pages);
        state.addProperty("totalRecords", found.size());
        state.addProperty("pageSize", perPage);
        o.add("state", state);
        if (withExtras) {
            JsonObject sort = new JsonObject();
            JsonArray sorts = seed.getAsJsonArray("sorts");
            JsonObject active = sorts.get(0).getAsJsonObject();
            for (JsonElement s : sorts)
                if (str(s.getAsJsonObject(), "sortBy").equals(r.s("sortBy")) && str(s.getAsJsonObject(), "sortDir").equals(r.s("sortDir")))
                    active = s.getAsJsonObject();
            sort.add("active", active);
            sort.add("fields", sorts);
            o.add("sort", sort);
            o.add("filter", r.has("categoryslug") ? searchFields(str(cat(r.s("categoryslug")), "fieldset"), r.s("countryid")) : new JsonArray());
            if (page == 1) {
                o.add("infocards", seed.getAsJsonArray("infocards"));
                o.add("banners", seed.getAsJsonArray("banners"));
                o.add("banners_melsadex", seed.getAsJsonArray("banners_melsadex"));
            }
        }
        return o;
    }

    /** The search fields of a fieldset, with the country's currencies and the make → model lists filled in. */
    JsonArray searchFields(String fieldset, String countryId) {
        JsonArray fields = seed.getAsJsonObject("searchfields").getAsJsonArray(fieldset);
        JsonArray out = new JsonArray();
        if (fields == null)
            return out;
        JsonObject c = country(countryId.isEmpty() ? "934" : countryId);
        for (JsonElement e : fields) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            if (str(f, "data").equals("CURRENCIES")) {
                JsonObject data = new JsonObject();
                for (JsonElement cur : c.getAsJsonArray("currency")) {
                    JsonObject range = seed.getAsJsonObject("pricerange").deepCopy();
                    double rate = num(str(cur.getAsJsonObject(), "rate"));
                    range.addProperty("to", Math.round(range.get("to").getAsDouble() * rate));
                    range.addProperty("step", Math.round(range.get("step").getAsDouble() * rate));
                    data.add(str(cur.getAsJsonObject(), "id"), range);
                }
                f.add("data", data);
            }
            if (f.has("subdata") && str(f.getAsJsonObject("subdata"), "data").equals("MODELS")) {
                JsonArray makes = new JsonArray();
                for (Map.Entry<String, JsonElement> make : seed.getAsJsonObject("makes").entrySet()) {
                    JsonObject m = new JsonObject();
                    m.addProperty("val", make.getKey());
                    m.addProperty("logo", "/img/logo/" + make.getKey() + ".png");
                    m.add("data", choices(make.getValue().getAsJsonObject().getAsJsonObject("models")));
                    makes.add(m);
                }
                f.getAsJsonObject("subdata").add("data", makes);
            }
            out.add(f);
        }
        return out;
    }

    /** {"key":"label",…} as [{"val","label"},…]. */
    static JsonArray choices(JsonObject map) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : map.entrySet()) {
            JsonObject c = new JsonObject();
            c.addProperty("val", e.getKey());
            c.addProperty("label", e.getValue().isJsonObject() ? str(e.getValue().getAsJsonObject(), "label") : e.getValue().getAsString());
            out.add(c);
        }
        return out;
    }
}
