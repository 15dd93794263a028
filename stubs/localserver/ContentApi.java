/*
 * Part of the local stand-in for the app's backend (see LocalApiServer): countries, features,
 * content boxes, deep-link resolution (/content/urlinfo), category and region trees with counts,
 * search and ad fields, contact form, market statistics, car inspection and property valuation
 * forms, and the chat calls (the messages themselves go into the chat database: ChatDatabase).
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import localserver.LocalApiServer.Req;

import static localserver.Store.error;
import static localserver.Store.errors;
import static localserver.Store.num;
import static localserver.Store.ok;
import static localserver.Store.str;

class ContentApi {

    static void register(LocalApiServer s) {
        s.on("GET", "/user/country", r -> r.db.seed.getAsJsonArray("countries"));
        s.on("*", "/content/features", r -> r.db.seed.getAsJsonObject("features"));
        s.on("*", "/content/boxes", ContentApi::box);
        s.on("*", "/content/urlinfo", ContentApi::urlInfo);
        s.on("GET", "/ad/category", r -> tree(r, r.db.categories, true));
        s.on("GET", "/ad/region", r -> tree(r, r.db.regions, false));
        s.on("*", "/list/searchfields", ContentApi::searchFields);
        s.on("GET", "/ad/fieldsdetail", r -> fields(r, r.db.seed.getAsJsonObject("fieldsets").getAsJsonArray(r.s("fieldset"))));
        s.on("GET", "/ad/fieldscontact", r -> r.db.seed.getAsJsonArray("contactfields"));
        s.on("GET", "/ad/fieldoption", ContentApi::fieldOption);
        s.on("POST", "/user/contact", ContentApi::contactUs);
        s.on("GET", "/stat/graph", ContentApi::statFields);
        s.on("POST", "/stat/graph", ContentApi::statGraph);
        s.on("GET", "/stat/catmenu", ContentApi::statCategories);
        s.on("GET", "/stat/modelmenu", ContentApi::statModels);
        s.on("GET", "/stat/statsforad", ContentApi::statsForAd);
        s.on("*", "/ad/carinspection", r -> form(r, "caninspectcar"));
        s.on("*", "/ad/realestatevaluation", r -> form(r, "canvaluate"));
        s.on("*", "/chat/message", ContentApi::chat);
        s.on("POST", "/chat/blockuser", ContentApi::blockUser);
    }

    /** GET /content/boxes?name=<box>: {"content": html}. */
    private static JsonElement box(Req r) {
        JsonObject boxes = r.db.seed.getAsJsonObject("boxes");
        if (!boxes.has(r.s("name")))
            return error("name", "Contenido desconocido");
        JsonObject o = new JsonObject();
        o.add("content", boxes.get(r.s("name")));
        return o;
    }

    /**
     * GET /content/urlinfo?url=<link>: the DeepLink object for a link of the site. Paths, after an
     * optional "<country>-es|en" segment: the patterns of data.json "urlviews" ("{x}" segments
     * become keys), "<category>", "<category>/<region>", "<category>/<ad uuid>" (a gone ad gives
     * the list with "addeleted"), or a content box name. Query params go along (q, sort and dir
     * under "urlparams"). Opening an e-mail confirmation link confirms that e-mail.
     */
    private static JsonElement urlInfo(Req r) {
        URI uri;
        try {
            uri = URI.create(r.s("url").trim());
        } catch (IllegalArgumentException e) {
            return error("url", "Enlace no válido");
        }
        String[] segs = uri.getPath() == null ? new String[0] : uri.getPath().replaceAll("^/+|/+$", "").split("/+");
        JsonObject d = new JsonObject();
        int from = 0;
        if (segs.length > 0 && segs[0].matches(".+-(es|en)"))
            for (JsonElement c : r.db.seed.getAsJsonArray("countries"))
                if (segs[0].startsWith(str(c.getAsJsonObject(), "slug") + "-")) {
                    d.addProperty("countryslug", segs[0]);
                    from = 1;
                }
        int n = segs.length == 1 && segs[0].isEmpty() ? 0 : segs.length - from;
        for (Map.Entry<String, JsonElement> v : r.db.seed.getAsJsonObject("urlviews").entrySet()) {
            String[] pattern = v.getKey().isEmpty() ? new String[0] : v.getKey().split("/");
            boolean match = pattern.length == n;
            for (int i = 0; match && i < n; i++)
                match = pattern[i].startsWith("{") || pattern[i].equals(segs[from + i]);
            if (match && !d.has("view")) {
                d.addProperty("view", v.getValue().getAsString());
                for (int i = 0; i < n; i++)
                    if (pattern[i].startsWith("{"))
                        d.addProperty(pattern[i].substring(1, pattern[i].length() - 1), segs[from + i]);
            }
        }
        if (!d.has("view") && n > 0 && n <= 2 && r.db.categories.has(segs[from])) {
            d.addProperty("view", "AD_LIST_NORMAL");
            d.addProperty("categoryslug", segs[from]);
            if (n == 2 && r.db.regions.has(segs[from + 1])) {
                d.addProperty("regionslug", segs[from + 1]);
            } else if (n == 2) {
                for (JsonObject ad : r.db.ads.values())
                    if (str(ad, "uuid").equals(segs[from + 1]) && r.db.isPublic(ad)) {
                        d.addProperty("view", "AD_DETAIL");
                        d.addProperty("uuid", str(ad, "uuid"));
                        d.addProperty("id", str(ad, "id"));
                    }
                if (!d.has("uuid"))
                    d.addProperty("addeleted", segs[from]);
            }
        }
        if (!d.has("view") && n == 1 && r.db.seed.getAsJsonObject("boxes").has(segs[from])) {
            d.addProperty("view", "CONTENT_VIEW");
            d.addProperty("contentslug", segs[from]);
        }
        if (!d.has("view"))
            return error("url", "Enlace desconocido");
        JsonObject urlParams = new JsonObject();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            String k = pair.substring(0, eq), v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (k.equals("q") || k.equals("sort") || k.equals("dir"))
                urlParams.addProperty(k, v);
            else if (!d.has(k))
                d.addProperty(k, k.equals("search") ? pair.substring(eq + 1) : v);
        }
        if (urlParams.size() > 0)
            d.add("urlparams", urlParams);
        if (str(d, "view").equals("EMAIL_CONFIRMED"))
            for (JsonObject u : r.db.users.values())
                for (JsonElement e : u.getAsJsonArray("_emails"))
                    if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(str(d, "email")) && str(e.getAsJsonObject(), "_code").equals(str(d, "tk"))) {
                        e.getAsJsonObject().addProperty("confirmed", 1);
                        e.getAsJsonObject().remove("_code");
                    }
        return d;
    }

    /** A tree as TreeDropDownParser reads it: {parent: {slug: record}}, "0" the top; categories count their public ads per country. */
    private static JsonElement tree(Req r, JsonObject items, boolean categories) {
        JsonObject out = new JsonObject();
        out.add("0", new JsonObject());
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            JsonObject rec = e.getValue().getAsJsonObject().deepCopy();
            if (!categories && r.has("countryid") && !str(rec, "country").equals(r.s("countryid")))
                continue;
            if (categories) {
                JsonObject cntries = new JsonObject();
                for (JsonElement c : r.db.seed.getAsJsonArray("countries")) {
                    int count = 0;
                    for (JsonObject ad : r.db.ads.values())
                        if (r.db.isPublic(ad) && str(ad, "countryid").equals(str(c.getAsJsonObject(), "countryid")) && Store.under(items, str(ad, "categoryslug"), e.getKey()))
                            count++;
                    JsonObject cnt = new JsonObject();
                    cnt.addProperty("cnt", String.format(java.util.Locale.ROOT, "%,d", count).replace(',', '\''));
                    cntries.add(str(c.getAsJsonObject(), "countryid"), cnt);
                }
                rec.add("cntries", cntries);
            }
            String parent = str(rec, "parent");
            if (!out.has(parent))
                out.add(parent, new JsonObject());
            out.getAsJsonObject(parent).add(e.getKey(), rec);
        }
        return out;
    }

    /** {fieldset: [SearchField…]} for every fieldset ("cars" needs nothing apart: the make → model lists are always in). */
    private static JsonElement searchFields(Req r) {
        JsonObject out = new JsonObject();
        for (String fieldset : r.db.seed.getAsJsonObject("searchfields").keySet())
            out.add(fieldset, r.db.searchFields(fieldset, r.s("countryid")));
        return out;
    }

    /** AdFields with the makes and the country's currencies filled in. */
    private static JsonElement fields(Req r, JsonArray fields) {
        if (fields == null)
            return error("fieldset", "Tipo de anuncio desconocido");
        JsonObject c = r.db.country(r.has("countryid") ? r.s("countryid") : "934");
        JsonArray out = new JsonArray();
        for (JsonElement e : fields) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            if (str(f, "choices").equals("MAKES"))
                f.add("choices", Store.choices(r.db.seed.getAsJsonObject("makes")));
            if (str(f, "choices").equals("CURRENCIES")) {
                JsonArray choices = new JsonArray();
                for (JsonElement cur : c.getAsJsonArray("currency")) {
                    JsonObject ch = new JsonObject();
                    ch.addProperty("val", str(cur.getAsJsonObject(), "id"));
                    ch.addProperty("label", str(cur.getAsJsonObject(), "name"));
                    choices.add(ch);
                }
                f.add("choices", choices);
            }
            out.add(f);
        }
        return out;
    }

    /** Options of a dependent dropdown: the models (field f_model) of a make (q). */
    private static JsonElement fieldOption(Req r) {
        JsonObject make = r.db.seed.getAsJsonObject("makes").getAsJsonObject(r.s("q"));
        if (!r.s("field").equals("f_model") || make == null)
            return new JsonArray();
        JsonArray out = Store.choices(make.getAsJsonObject("models"));
        for (JsonElement o : out)
            o.getAsJsonObject().addProperty("logo", "");
        return out;
    }

    private static JsonElement contactUs(Req r) {
        JsonObject errs = new JsonObject();
        if (!r.has("fromname"))
            errs.addProperty("fromname", "Introduce tu nombre");
        if (!Store.validEmail(r.s("fromemail")))
            errs.addProperty("fromemail", "El e-mail no es válido");
        if (!r.has("message"))
            errs.addProperty("message", "Escribe tu mensaje");
        if (errs.size() > 0)
            return errors(errs);
        JsonObject sent = r.p.deepCopy();
        sent.addProperty("_kind", r.yes("israting") ? "rating" : "contact");
        r.db.inbox.add(sent);
        return ok();
    }

    private static JsonObject statType(Req r) {
        r.needUser();
        JsonObject fields = r.db.seed.getAsJsonObject("statfields").getAsJsonObject(r.s("type"));
        if (fields == null)
            throw Store.fail("type", "Tipo de estadística desconocido");
        fields = fields.deepCopy();
        for (Map.Entry<String, JsonElement> f : fields.entrySet())
            if (str(f.getValue().getAsJsonObject(), "options").equals("MAKES")) {
                JsonObject options = new JsonObject();
                for (Map.Entry<String, JsonElement> m : r.db.seed.getAsJsonObject("makes").entrySet())
                    options.addProperty(m.getKey(), str(m.getValue().getAsJsonObject(), "label"));
                f.getValue().getAsJsonObject().add("options", options);
            }
        return fields;
    }

    private static JsonElement statFields(Req r) {
        JsonObject o = new JsonObject();
        o.add("fields", statType(r));
        return o;
    }

    /** Average price in US$ per month of creation of the ads matching the fields, as [["yyyy-MM", value]…]. */
    private static JsonElement statGraph(Req r) {
        JsonObject fields = statType(r);
        for (Map.Entry<String, JsonElement> f : fields.entrySet())
            if (f.getValue().getAsJsonObject().get("required").getAsBoolean() && !r.has(f.getKey()))
                return error(f.getKey(), "Este campo es obligatorio");
        String fieldset = r.s("type").equals("car") ? "auto" : "property";
        Map<String, double[]> months = new TreeMap<>();
        for (JsonObject ad : r.db.ads.values()) {
            if (!str(ad, "fieldset").equals(fieldset) || str(ad, "adstatus").equals("ad draft") || (r.has("countryid") && !str(ad, "countryid").equals(r.s("countryid"))))
                continue;
            if (r.has("region") && !Store.under(r.db.regions, str(ad, "regionslug"), r.s("region")))
                continue;
            if (r.has("f_model") && !str(ad, "f_model").equals(r.s("f_model")))
                continue;
            boolean match = true;
            for (String key : fields.keySet()) {
                JsonElement v = r.j(key);
                if (v == null || !r.has(key))
                    continue;
                if (v.isJsonObject()) {
                    double n = num(str(ad, key));
                    match &= !Double.isNaN(n) && n >= num(str(v.getAsJsonObject(), "from")) && n <= num(str(v.getAsJsonObject(), "to"));
                } else {
                    match &= key.equals("categoryslug") ? Store.under(r.db.categories, str(ad, key), r.s(key)) : str(ad, key).equals(r.s(key));
                }
            }
            if (!match)
                continue;
            double[] sum = months.computeIfAbsent(Store.date((long) num(str(ad, "datecreated"))).substring(0, 7), k -> new double[2]);
            sum[0] += r.db.usd(ad);
            sum[1]++;
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, double[]> m : months.entrySet()) {
            JsonArray point = new JsonArray();
            point.add(m.getKey());
            point.add(Math.round(m.getValue()[0] / m.getValue()[1]));
            data.add(point);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    /** Property categories with public ads in the region, grouped under their parent's name. */
    private static JsonElement statCategories(Req r) {
        r.needUser();
        JsonObject out = new JsonObject();
        for (JsonObject ad : r.db.ads.values()) {
            JsonObject cat = r.db.cat(str(ad, "categoryslug"));
            if (!r.db.isPublic(ad) || !str(ad, "fieldset").equals("property") || (r.has("countryid") && !str(ad, "countryid").equals(r.s("countryid")))
                    || (r.has("regionslug") && !Store.under(r.db.regions, str(ad, "regionslug"), r.s("regionslug"))))
                continue;
            String group = str(r.db.cat(str(cat, "parent")), "name");
            if (!out.has(group))
                out.add(group, new JsonObject());
            out.getAsJsonObject(group).addProperty(str(ad, "categoryslug"), str(cat, "name"));
        }
        return out.size() == 0 ? new JsonArray() : out;
    }

    private static JsonElement statModels(Req r) {
        r.needUser();
        JsonObject make = r.db.seed.getAsJsonObject("makes").getAsJsonObject(r.s("make"));
        return make == null ? new JsonArray() : make.getAsJsonObject("models");
    }

    /**
     * Price chart of an ad's market: "current" = average US$ price per month of creation (keyed by
     * the month's first day, yyyy-MM-dd) of the ads of its category in its country, "build" = the
     * same within its region.
     */
    private static JsonElement statsForAd(Req r) {
        JsonObject ad = r.db.ads.get(r.l("adid"));
        if (ad == null)
            return error("adid", "El anuncio no existe");
        Map<String, double[]> all = new TreeMap<>(), local = new TreeMap<>();
        for (JsonObject a : r.db.ads.values()) {
            if (!str(a, "categoryslug").equals(str(ad, "categoryslug")) || !str(a, "countryid").equals(str(ad, "countryid")) || str(a, "adstatus").equals("ad draft"))
                continue;
            String month = Store.date((long) num(str(a, "datecreated"))).substring(0, 7) + "-01";
            for (Map<String, double[]> m : str(a, "regionslug").equals(str(ad, "regionslug")) ? java.util.List.of(all, local) : java.util.List.of(all)) {
                double[] sum = m.computeIfAbsent(month, k -> new double[2]);
                sum[0] += r.db.usd(a);
                sum[1]++;
            }
        }
        JsonObject o = new JsonObject();
        o.add("build", averages(local));
        o.add("current", averages(all));
        return o;
    }

    private static JsonObject averages(Map<String, double[]> months) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, double[]> m : months.entrySet())
            o.addProperty(m.getKey(), Math.round(m.getValue()[0] / m.getValue()[1]));
        return o;
    }

    /**
     * Car inspection / property valuation (the ad's caninspectcar / canvaluate names the form;
     * "type" is the kind asked for, diagnose or detail): GET {"fields":{…}, "price": fee}; POST
     * checks the required fields and files the request, with a confirmation in the caller's inbox.
     */
    private static JsonElement form(Req r, String adKey) {
        JsonObject ad = r.db.ads.get(r.l("adid"));
        if (ad == null || !r.db.isPublic(ad))
            return error("adid", "El anuncio no existe o ya no está publicado");
        JsonObject form = r.db.seed.getAsJsonObject("forms").getAsJsonObject(str(ad, adKey));
        if (form == null)
            return error("type", "Este anuncio no ofrece este servicio");
        JsonObject fields = form.getAsJsonObject("fields");
        if (r.method.equals("GET")) {
            JsonObject o = new JsonObject();
            o.add("fields", fields);
            o.add("price", form.get("price"));
            return o;
        }
        JsonObject errs = new JsonObject();
        for (Map.Entry<String, JsonElement> f : fields.entrySet())
            if (f.getValue().getAsJsonObject().get("required").getAsBoolean() && !r.has(f.getKey()))
                errs.addProperty(f.getKey(), "Este campo es obligatorio");
        if (errs.size() > 0)
            return errors(errs);
        JsonObject request = r.p.deepCopy();
        request.addProperty("_kind", adKey);
        r.db.inbox.add(request);
        JsonObject u = r.user();
        if (u != null)
            r.db.message(u.get("id").getAsLong(), true, "Solicitud recibida", "<p>Te contactaremos al " + r.s("phone") + " para coordinar.</p>", ad, null);
        return ok();
    }

    /**
     * Chat rooms. POST (adid, msgtype, message, jwt) opens the buyer's room for the ad; PUT (roomid,
     * msgtype, message, jwt or userid) posts in it; DELETE (userid, roomid) leaves it. Answers
     * {"status":"ok","roomid":…}. Messages, rooms and the users' room lists go into the chat
     * database (ChatDatabase), where the app reads them.
     */
    private static JsonElement chat(Req r) {
        String uid = r.has("jwt") ? Jwt.uid(r.s("jwt")) : r.s("userid");
        if (uid == null || r.db.user((long) num(uid.isEmpty() ? "0" : uid)) == null)
            return error("jwt", "Sesión de chat no válida");
        JsonObject room;
        if (r.method.equals("POST")) {
            JsonObject ad = r.db.ads.get(r.l("adid"));
            if (ad == null || !r.db.isPublic(ad))
                return error("adid", "El anuncio no existe o ya no está publicado");
            if (str(ad, "userid").equals(uid))
                return error("adid", "Es tu propio anuncio");
            if (!r.has("message"))
                return error("message", "Escribe un mensaje");
            room = chatRoom(r.db, ad, uid);
        } else {
            room = r.db.chatRooms.get(r.s("roomid"));
            if (room == null || !Store.contains(room.getAsJsonArray("members"), uid))
                return error("roomid", "El chat no existe");
            if (r.method.equals("PUT") && room.has("blocked"))
                return error("roomid", "Este chat está bloqueado");
            if (r.method.equals("DELETE")) {
                room.addProperty("left_" + uid, true);
                ChatDatabase.leave(room, uid);
            }
        }
        if (!r.method.equals("DELETE"))
            post(r.db, room, "http://" + r.host, uid, r.i("msgtype", 1), r.s("message"), Store.now());
        JsonObject o = ok();
        o.addProperty("roomid", str(room, "roomid"));
        o.addProperty("message", r.method.equals("DELETE") ? "Chat borrado" : "");
        return o;
    }

    /** The buyer's room for the ad ("<adid>_<buyer>"), opened when there is none. */
    private static JsonObject chatRoom(Store db, JsonObject ad, String buyer) {
        String id = str(ad, "id") + "_" + buyer;
        JsonObject room = db.chatRooms.get(id);
        if (room == null) {
            room = new JsonObject();
            room.addProperty("roomid", id);
            room.addProperty("adid", str(ad, "id"));
            JsonArray members = new JsonArray();
            members.add(buyer);
            members.add(str(ad, "userid"));
            room.add("members", members);
            db.chatRooms.put(id, room);
            Store.count(ad, "chat", 1);
        }
        return room;
    }

    /** A message of the user into the room, sent at the time (s): the room keeps it as its last, the chat database gets it. */
    private static void post(Store db, JsonObject room, String base, String uid, int msgType, String message, long time) {
        boolean created = !room.has("lastmessage");
        room.addProperty("lastmessage", message);
        room.addProperty("msgtype", String.valueOf(msgType));
        if (!uid.equals(room.getAsJsonArray("members").get(0).getAsString()))
            room.addProperty("answered", true);
        ChatDatabase.message(db, room, base, uid, msgType, message, created, time);
    }

    /** The seed's chats (data.json "chats": ad, buyer, text messages with "_age" in hours), for a server at this base URL. */
    static void seedChats(Store db, String base) {
        for (JsonElement e : db.seed.getAsJsonArray("chats")) {
            JsonObject chat = e.getAsJsonObject();
            JsonObject room = chatRoom(db, db.ads.get(chat.get("ad").getAsLong()), str(chat, "buyer"));
            for (JsonElement m : chat.getAsJsonArray("messages"))
                post(db, room, base, str(m.getAsJsonObject(), "from"), 1, str(m.getAsJsonObject(), "text"), Store.now() - m.getAsJsonObject().get("_age").getAsLong() * 3600);
        }
    }

    private static JsonElement blockUser(Req r) {
        JsonObject room = r.db.chatRooms.get(r.s("roomid"));
        if (room == null || !Store.contains(room.getAsJsonArray("members"), r.s("userid")))
            return error("roomid", "El chat no existe");
        room.addProperty("blocked", r.s("userid"));
        return ok();
    }
}
