/*
 * Part of the local stand-in for the app's backend (see LocalApiServer): the ad endpoints.
 * Lists, one ad, map, related ads, suggestions, favorites, contact and job applications,
 * reports, and the owner's side: my ads, post, edit, pause, delete, repost, position, views.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import localserver.LocalApiServer.Req;

import static localserver.Store.error;
import static localserver.Store.errors;
import static localserver.Store.fail;
import static localserver.Store.num;
import static localserver.Store.ok;
import static localserver.Store.str;

class AdApi {
    private static final List<String> REPORT_TYPES = Arrays.asList("wrong category", "spam", "sold/rent", "other bad content", "porno");
    private static final String[][] STATUSES = {{"active", "ad active"}, {"pending", "payment pending"}, {"expired", "ad expired"},
            {"disabled", "ad disabled"}, {"review", "ad abused"}, {"draft", "ad draft"}};

    static void register(LocalApiServer s) {
        s.on("GET", "/list", AdApi::list);
        s.on("GET", "/list/index", AdApi::userList);
        s.on("GET", "/list/map", AdApi::map);
        s.on("GET", "/list/related", AdApi::related);
        s.on("GET", "/ad/keywordsuggestion", AdApi::keywords);
        s.on("*", "/ad/categorysuggest", AdApi::categorySuggest);
        s.on("*", "/ad/favorite", AdApi::favorites);
        s.on("GET", "/ad/adcontact", AdApi::contactFields);
        s.on("POST", "/ad/adcontact", AdApi::contact);
        s.on("POST", "/ad/flag", AdApi::flag);
        s.on("GET", "/ad/index", r -> mine(r, ""));
        s.on("GET", "/ad", r -> mine(r, r.s("filter")));
        s.on("POST", "/ad", AdApi::post);
        s.on("PUT", "/ad", AdApi::edit);
        s.on("DELETE", "/ad", AdApi::delete);
        s.on("GET", "/ad/position", r -> position(r, own(r, r.l("adid"))));
        s.on("*", "/ad/repost", AdApi::repost);
        s.on("GET", "/ad/deletionprice", AdApi::deletionPrice);
        s.on("GET", "/ad/chartview", AdApi::chart);
        s.on("*", "/ad/track", AdApi::track);
    }

    /** The ad of the logged-in user, or the error answer. */
    static JsonObject own(Req r, long id) {
        JsonObject u = r.needUser();
        JsonObject ad = r.db.ads.get(id);
        if (ad == null)
            throw fail("adid", "El anuncio no existe");
        if (!str(ad, "userid").equals(str(u, "id")))
            throw fail("adid", "El anuncio no es tuyo");
        return ad;
    }

    private static JsonElement list(Req r) {
        if (r.p.has("id"))
            return single(r);
        if (r.p.has("ids")) {
            List<JsonObject> found = new ArrayList<>();
            for (String id : r.s("ids").split(",")) {
                JsonObject ad = r.db.ads.get((long) num(id.isEmpty() ? "0" : id));
                if (ad != null && r.db.isPublic(ad))
                    found.add(ad);
            }
            return r.db.page(r, found, false);
        }
        return r.db.page(r, r.db.search(r), true);
    }

    /** One ad by id or uuid: any public ad, or one of the caller's own; each view is counted. */
    private static JsonElement single(Req r) {
        JsonObject ad = r.db.ads.get((long) num(r.s("id")));
        if (ad == null)
            for (JsonObject a : r.db.ads.values())
                if (str(a, "uuid").equals(r.s("id")))
                    ad = a;
        JsonObject u = r.user();
        boolean mine = ad != null && u != null && str(ad, "userid").equals(str(u, "id"));
        if (ad == null || !(mine || r.db.isPublic(ad)))
            return error("id", "El anuncio no existe o ya no está publicado");
        if (!mine) {
            Store.count(ad, "adview", 1);
            JsonObject day = ad.getAsJsonObject("_views").getAsJsonObject(Store.date(Store.now()));
            if (day == null) {
                day = new JsonObject();
                day.addProperty("nrml", 0);
                day.addProperty("feat", 0);
                ad.getAsJsonObject("_views").add(Store.date(Store.now()), day);
            }
            String kind = featured(ad) ? "feat" : "nrml";
            day.addProperty(kind, day.get(kind).getAsInt() + 1);
        }
        return r.db.adOut(ad);
    }

    static boolean featured(JsonObject ad) {
        return ad.has("featured") || ad.has("featuredgold") || ad.has("featuredplat") || ad.has("featuredsuper");
    }

    private static JsonElement userList(Req r) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject ad : r.db.search(r))
            if (str(ad, "userid").equals(r.s("userid")))
                found.add(ad);
        return r.db.page(r, found, false);
    }

    static String priceText(Req r, JsonObject ad) {
        double p = r.db.price(ad);
        return Double.isNaN(p) ? "" : String.format(Locale.ROOT, "%s %,.0f", str(ad, "f_currency"), p);
    }

    static String firstImage(JsonObject ad) {
        JsonArray images = ad.getAsJsonArray("images");
        return images.size() == 0 ? "" : images.get(0).getAsString();
    }

    /** Ads with a position inside the box (llat/llng north-east corner, ulat/ulng south-west). */
    private static JsonElement map(Req r) {
        JsonArray data = new JsonArray();
        int total = 0;
        for (JsonObject ad : r.db.search(r)) {
            double lat = num(str(ad, "lat")), lng = num(str(ad, "lon"));
            if (Double.isNaN(lat))
                continue;
            total++;
            if (r.has("llat") && (lat > r.d("llat") || lat < r.d("ulat") || lng > r.d("llng") || lng < r.d("ulng")))
                continue;
            JsonObject m = new JsonObject();
            m.addProperty("lid", str(ad, "id"));
            m.addProperty("lat", lat);
            m.addProperty("lng", lng);
            m.addProperty("fea", ad.has("featured"));
            m.addProperty("feg", ad.has("featuredgold"));
            m.addProperty("fep", ad.has("featuredplat"));
            m.addProperty("fes", ad.has("featuredsuper"));
            m.addProperty("lin", r.db.link(ad));
            m.addProperty("tit", Store.title(ad));
            m.addProperty("des", str(ad, "f_descr"));
            m.addProperty("pri", ad.has("f_price") ? priceText(r, ad) : "");
            m.addProperty("ren", ad.has("f_rent") ? priceText(r, ad) : "");
            m.addProperty("img", firstImage(ad));
            data.add(m);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.addProperty("total", total);
        o.addProperty("count", data.size());
        return o;
    }

    /** Up to six public ads of the same category and country, nearest in price first. */
    private static JsonElement related(Req r) {
        JsonObject ad = r.db.ads.get(r.l("adid"));
        if (ad == null)
            return error("adid", "El anuncio no existe");
        List<JsonObject> same = new ArrayList<>();
        for (JsonObject a : r.db.ads.values())
            if (a != ad && r.db.isPublic(a) && str(a, "categoryslug").equals(str(ad, "categoryslug")) && str(a, "countryid").equals(str(ad, "countryid")))
                same.add(a);
        same.sort((a, b) -> Double.compare(Math.abs(r.db.usd(a) - r.db.usd(ad)), Math.abs(r.db.usd(b) - r.db.usd(ad))));
        JsonArray out = new JsonArray();
        for (JsonObject a : same.subList(0, Math.min(6, same.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", a.get("id").getAsLong());
            o.addProperty("img", firstImage(a));
            o.addProperty("title", Store.title(a));
            o.addProperty("price", priceText(r, a));
            String[][] keys = {{"used", "used"}, {"rooms", "f_rooms"}, {"square", "f_square"}, {"descr", "f_descr"}, {"fuel", "f_fuel"}, {"mileage", "f_mileage"},
                    {"year", "f_year"}, {"position", "f_position"}, {"company", "f_company"}, {"lotsize", "f_lotsize"}};
            for (String[] k : keys)
                o.addProperty(k[0], str(a, k[1]));
            o.addProperty("category", str(r.db.cat(str(a, "categoryslug")), "name"));
            out.add(o);
        }
        return out;
    }

    private static JsonElement keywords(Req r) {
        String term = r.s("term").trim().toLowerCase(Locale.ROOT);
        Set<String> words = new LinkedHashSet<>();
        Map<String, String> cats = new LinkedHashMap<>();
        if (term.length() >= 2)
            for (JsonObject ad : r.db.search(r)) {
                String title = Store.title(ad).toLowerCase(Locale.ROOT);
                if (!title.contains(term) && !str(ad, "f_descr").toLowerCase(Locale.ROOT).contains(term))
                    continue;
                if (title.contains(term) && words.size() < 8)
                    words.add(title);
                cats.put(str(ad, "categoryslug"), str(r.db.cat(str(ad, "categoryslug")), "name"));
            }
        JsonArray keyword = new JsonArray();
        words.forEach(keyword::add);
        JsonArray category = new JsonArray();
        for (Map.Entry<String, String> c : cats.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("label", c.getValue());
            o.addProperty("value", c.getKey());
            category.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("keyword", keyword);
        o.add("category", category);
        return o;
    }

    /**
     * Leaf categories for an ad title ("q"): each word scores in a category once per ad there that
     * holds it, and twice when the category name holds it. Answer: the best three, as
     * {"catslugs":[{"categories":[top slug … leaf slug],"name","percent"}…]}.
     */
    private static JsonElement categorySuggest(Req r) {
        Map<String, Integer> score = new LinkedHashMap<>();
        int sum = 0;
        for (String word : r.s("q").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() < 3)
                continue;
            for (Map.Entry<String, JsonElement> c : r.db.categories.entrySet()) {
                JsonObject cat = c.getValue().getAsJsonObject();
                if (!cat.get("isleaf").getAsBoolean())
                    continue;
                int n = str(cat, "name").toLowerCase(Locale.ROOT).contains(word) ? 2 : 0;
                for (JsonObject ad : r.db.ads.values())
                    if (str(ad, "categoryslug").equals(c.getKey()) && (Store.title(ad) + " " + str(ad, "f_descr")).toLowerCase(Locale.ROOT).contains(word))
                        n++;
                if (n > 0)
                    score.merge(c.getKey(), n, Integer::sum);
                sum += n;
            }
        }
        List<Map.Entry<String, Integer>> best = new ArrayList<>(score.entrySet());
        best.sort((a, b) -> b.getValue() - a.getValue());
        JsonArray suggestions = new JsonArray();
        for (Map.Entry<String, Integer> e : best.subList(0, Math.min(3, best.size()))) {
            JsonArray path = new JsonArray();
            for (String s = e.getKey(); r.db.categories.has(s); s = str(r.db.cat(s), "parent"))
                path.add(s);
            JsonArray categories = new JsonArray();
            for (int i = path.size() - 1; i >= 0; i--)
                categories.add(path.get(i));
            JsonObject c = new JsonObject();
            c.add("categories", categories);
            c.addProperty("name", str(r.db.cat(e.getKey()), "name"));
            c.addProperty("percent", Math.round(e.getValue() * 100f / sum));
            suggestions.add(c);
        }
        JsonObject o = new JsonObject();
        o.add("catslugs", suggestions);
        return o;
    }

    private static JsonElement favorites(Req r) {
        JsonObject u = r.needUser();
        JsonArray favs = u.getAsJsonArray("_favorites");
        if (r.method.equals("GET")) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement id : favs) {
                JsonObject ad = r.db.ads.get(id.getAsLong());
                if (ad != null && r.db.isPublic(ad))
                    found.add(ad);
            }
            return r.db.page(r, found, false);
        }
        JsonObject ad = r.db.ads.get(r.l("adid"));
        if (ad == null)
            return error("adid", "El anuncio no existe");
        boolean had = Store.contains(favs, r.s("adid"));
        if (r.method.equals("POST") && !had) {
            favs.add(r.s("adid"));
            Store.count(ad, "favorite", 1);
        } else if (r.method.equals("DELETE") && had) {
            Store.remove(favs, r.s("adid"));
            Store.count(ad, "favorite", -1);
        }
        return ok();
    }

    /** Contact fields of an ad: for a job offer, the application form with its extra fields. */
    private static JsonArray applicationFields(Req r, JsonObject ad) {
        JsonArray all = r.db.seed.getAsJsonArray("jobcontactfields");
        if (str(ad, "fieldset").equals("job"))
            return all;
        JsonArray plain = new JsonArray();
        for (int i = 0; i < 4; i++)
            plain.add(all.get(i));
        return plain;
    }

    private static JsonElement contactFields(Req r) {
        r.needUser();
        JsonObject ad = r.db.ads.get(r.l("adid"));
        return ad == null ? error("adid", "El anuncio no existe") : applicationFields(r, ad);
    }

    /** A message to the seller (or a job application) goes to the seller's inbox; answers "ok". */
    private static JsonElement contact(Req r) {
        JsonObject ad = r.db.ads.get(r.l("adid"));
        if (ad == null || !r.db.isPublic(ad))
            return error("adid", "El anuncio no existe o ya no está publicado");
        JsonArray fields = applicationFields(r, ad);
        JsonObject errs = check(r, fields);
        if (errs.size() > 0)
            return errors(errs);
        StringBuilder html = new StringBuilder("<p>" + r.s("message") + "</p>");
        for (JsonElement f : fields) {
            String name = str(f.getAsJsonObject(), "name");
            if (name.startsWith("f_") && r.has(name))
                html.append("<p>").append(str(f.getAsJsonObject(), "label")).append(": ").append(r.s(name)).append("</p>");
        }
        JsonElement file = r.j("file");
        if (file != null && file.isJsonObject())
            html.append("<p><a href=\"").append(str(file.getAsJsonObject(), "pathsrc")).append("\">").append(str(file.getAsJsonObject(), "filename")).append("</a></p>");
        JsonObject from = new JsonObject();
        from.addProperty("name", r.s("name"));
        from.addProperty("email", r.s("fromemail"));
        from.addProperty("phone", r.s("phone"));
        boolean job = str(ad, "fieldset").equals("job");
        r.db.message((long) num(str(ad, "userid")), false, (job ? "Postulación: " : "Consulta: ") + Store.title(ad), html.toString(), ad, from);
        Store.count(ad, "message", 1);
        return new JsonPrimitive("ok");
    }

    /**
     * Checks the request against field definitions (AdField shape): required, number, e-mail,
     * phone ("00<country code> <number>"). Returns {name: message} for the ones that fail.
     */
    static JsonObject check(Req r, JsonArray fields) {
        JsonObject errs = new JsonObject();
        for (JsonElement e : fields) {
            JsonObject f = e.getAsJsonObject();
            String name = str(f, "name"), type = str(f, "type");
            String v = Store.decodePhone(r.s(name)).trim();
            if (v.equals("[]"))
                v = "";
            if (v.isEmpty()) {
                if (f.get("required").getAsBoolean())
                    errs.addProperty(name, "Este campo es obligatorio");
            } else if (type.equals("number") && Double.isNaN(num(v))) {
                errs.addProperty(name, "Debe ser un número");
            } else if ((type.equals("email") || name.equals("fromemail")) && !Store.validEmail(v)) {
                errs.addProperty(name, "El e-mail no es válido");
            } else if (name.startsWith("f_phone") && r.db.parsePhone(v) == null) {
                errs.addProperty(name, "El teléfono no es válido (código de país 00… y número)");
            }
        }
        return errs;
    }

    /** Stores the request's values of the given fields on the ad (empty values remove the field). */
    private static void store(Req r, JsonObject ad, JsonArray fields) {
        for (JsonElement e : fields) {
            String name = str(e.getAsJsonObject(), "name");
            JsonElement v = r.j(name);
            if (v == null)
                continue;
            if (v.isJsonArray()) {
                ad.add(name, v);
            } else if (r.s(name).isEmpty() || r.s(name).equals("-")) {
                ad.remove(name);
            } else {
                ad.addProperty(name, Store.decodePhone(r.s(name)));
            }
        }
    }

    private static JsonArray allFields(Req r, String fieldset) {
        JsonArray all = new JsonArray();
        JsonArray own = r.db.seed.getAsJsonObject("fieldsets").getAsJsonArray(fieldset);
        if (own != null)
            all.addAll(own);
        all.addAll(r.db.seed.getAsJsonArray("contactfields"));
        return all;
    }

    private static JsonElement flag(Req r) {
        JsonObject ad = r.db.ads.get(r.l("adid"));
        if (ad == null)
            return error("adid", "El anuncio no existe");
        if (!REPORT_TYPES.contains(r.s("type")))
            return error("type", "Elige un motivo");
        if (r.has("email") && !Store.validEmail(r.s("email")))
            return error("email", "El e-mail no es válido");
        JsonObject report = r.p.deepCopy();
        report.addProperty("_kind", "flag");
        r.db.inbox.add(report);
        int reports = 0;
        for (JsonObject o : r.db.inbox)
            if (str(o, "_kind").equals("flag") && str(o, "adid").equals(r.s("adid")))
                reports++;
        if (reports >= 3 && r.db.isPublic(ad))
            ad.addProperty("adstatus", "ad abused");
        return ok();
    }

    /** A call, SMS or WhatsApp contact ("type") counted on the ad's statistics. */
    private static JsonElement track(Req r) {
        JsonObject ad = r.db.ads.get(r.l("adid"));
        if (ad == null)
            return error("adid", "El anuncio no existe");
        Store.count(ad, "call", 1);
        return ok();
    }

    private static String status(JsonObject ad) {
        for (String[] s : STATUSES)
            if (s[1].equals(str(ad, "adstatus")))
                return s[0];
        return "active";
    }

    /** The caller's ads with the count per status; a filter (active, …, featured) picks one status. */
    private static JsonElement mine(Req r, String filter) {
        JsonObject u = r.needUser();
        JsonObject total = new JsonObject();
        for (String[] s : STATUSES)
            total.addProperty(s[0], 0);
        total.addProperty("featured", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject ad : r.db.ads.values()) {
            if (!str(ad, "userid").equals(str(u, "id")) || (r.has("countryid") && !str(ad, "countryid").equals(r.s("countryid"))))
                continue;
            String st = status(ad);
            total.addProperty(st, total.get(st).getAsInt() + 1);
            boolean feat = st.equals("active") && featured(ad);
            if (feat)
                total.addProperty("featured", total.get("featured").getAsInt() + 1);
            if (filter.isEmpty() || filter.equals(st) || (filter.equals("featured") && feat))
                found.add(ad);
        }
        found.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        JsonObject o = r.db.page(r, found, false);
        o.add("total", total);
        o.addProperty("filter", filter);
        return o;
    }

    /**
     * POST /ad: test=true checks the ad's fields, test="contact" the contact fields (a passed check
     * answers its categoryslug and fieldset); without test the whole ad is checked and stored.
     * Positions with a fee wait for payment ("payment pending").
     */
    private static JsonElement post(Req r) {
        JsonObject u = r.needUser();
        JsonObject errs = new JsonObject();
        JsonObject cat = r.db.cat(r.s("categoryslug"));
        JsonObject region = r.db.regions.getAsJsonObject(r.s("regionslug"));
        String test = r.s("test");
        if (cat == null || !cat.get("isleaf").getAsBoolean())
            errs.addProperty("categoryslug", "Elige una categoría");
        if (!test.equals("contact") && (region == null || !str(region, "country").equals(r.s("countryid"))))
            errs.addProperty("regionslug", "Elige una ubicación");
        String fieldset = str(cat, "fieldset");
        JsonArray own = r.db.seed.getAsJsonObject("fieldsets").getAsJsonArray(fieldset);
        if (own != null && !test.equals("contact"))
            errs = merge(errs, check(r, own));
        if (!test.equals("true"))
            errs = merge(errs, check(r, r.db.seed.getAsJsonArray("contactfields")));
        JsonObject ad = new JsonObject();
        ad.addProperty("categoryslug", r.s("categoryslug"));
        if (errs.size() == 0 && !test.equals("contact")) {
            int max = r.db.plan(ad, r.s("adplan")).get("max_images").getAsInt();
            if (r.list("images").size() > max)
                errs.addProperty("images", "Este plan permite " + max + " fotos");
        }
        if (errs.size() > 0)
            return errors(errs);
        if (!test.isEmpty() && !test.equals("false")) {
            // the post-ad screens' parser takes a checked ad as one that names its fieldset
            JsonObject checked = ok();
            checked.addProperty("categoryslug", r.s("categoryslug"));
            checked.addProperty("fieldset", fieldset);
            return checked;
        }
        long now = Store.now();
        ad.addProperty("userid", str(u, "id"));
        ad.addProperty("countryid", r.s("countryid"));
        ad.addProperty("regionslug", r.s("regionslug"));
        ad.addProperty("adplan", str(r.db.plan(ad, r.s("adplan")), "plan"));
        ad.addProperty("datecreated", String.valueOf(now));
        ad.addProperty("dateupdated", String.valueOf(now));
        ad.addProperty("dateexpire", String.valueOf(now));
        ad.addProperty("approveduser", true);
        ad.addProperty("adstatus", "ad draft");
        if (r.has("lat") && r.has("lon")) {
            ad.addProperty("lat", r.d("lat"));
            ad.addProperty("lon", r.d("lon"));
        }
        store(r, ad, allFields(r, fieldset));
        JsonArray images = new JsonArray();
        for (String image : r.list("images"))
            images.add(r.db.upload(image, "normal"));
        ad.add("images", images);
        r.db.newAd(ad, r.db.newId());
        List<String> positions = new ArrayList<>(r.list("positionids"));
        if (!positions.contains(str(ad, "adplan")))
            positions.add(0, str(ad, "adplan"));
        order(r, ad, positions);
        return r.db.adOut(ad);
    }

    private static JsonObject merge(JsonObject a, JsonObject b) {
        for (Map.Entry<String, JsonElement> e : b.entrySet())
            a.add(e.getKey(), e.getValue());
        return a;
    }

    /** Free positions take effect at once; those with a fee wait for payment. */
    static void order(Req r, JsonObject ad, List<String> ids) {
        List<String> free = new ArrayList<>();
        JsonArray pending = ad.getAsJsonArray("_positions");
        for (String id : ids) {
            JsonObject pos = r.db.position(ad, id);
            if (pos == null || (pos.has("enabled") && !pos.get("enabled").getAsBoolean()))
                throw fail("positionids", "Opción desconocida: " + id);
            if (pos.get("fee").getAsDouble() == 0)
                free.add(id);
            else if (!Store.contains(pending, id))
                pending.add(id);
        }
        if (!free.isEmpty())
            r.db.apply(ad, free);
        if (pending.size() > 0 && !str(ad, "adstatus").equals("ad disabled"))
            ad.addProperty("adstatus", "payment pending");
    }

    /** PUT /ad: the owner's edit; approveduser false pauses (paid highlights cost disablecost), true reactivates. */
    private static JsonElement edit(Req r) {
        JsonObject u = r.needUser();
        JsonObject ad = own(r, r.l("id"));
        String slug = r.has("categoryslug") ? r.s("categoryslug") : str(ad, "categoryslug");
        JsonObject cat = r.db.cat(slug);
        if (cat == null || !cat.get("isleaf").getAsBoolean())
            return error("categoryslug", "Elige una categoría");
        if (r.has("regionslug") && !r.db.regions.has(r.s("regionslug")))
            return error("regionslug", "Elige una ubicación");
        JsonArray fields = allFields(r, str(cat, "fieldset"));
        JsonObject errs = check(r, fields);
        if (errs.size() > 0)
            return errors(errs);
        boolean pause = r.p.has("approveduser") && !r.yes("approveduser") && ad.get("approveduser").getAsBoolean();
        if (pause && featured(ad) && r.db.isPublic(ad))
            r.db.charge(u, r.db.seed.get("disablecost").getAsDouble(), str(ad, "id"), "Pausar anuncio destacado");
        ad.addProperty("categoryslug", slug);
        ad.addProperty("fieldset", str(cat, "fieldset"));
        if (r.has("regionslug"))
            ad.addProperty("regionslug", r.s("regionslug"));
        if (r.has("lat") && r.has("lon")) {
            ad.addProperty("lat", r.d("lat"));
            ad.addProperty("lon", r.d("lon"));
        }
        store(r, ad, fields);
        JsonArray images = ad.getAsJsonArray("images");
        for (int i = images.size() - 1; i >= 0 && r.has("imgRemove"); i--)
            if (images.get(i).getAsString().endsWith("/" + r.s("imgRemove")))
                images.remove(i);
        for (String image : r.list("images"))
            if (image.startsWith("data:"))
                images.add(r.db.upload(image, "normal"));
        ad.addProperty("dateupdated", String.valueOf(Store.now()));
        if (pause) {
            ad.addProperty("approveduser", false);
            ad.addProperty("adstatus", "ad disabled");
        } else if (r.p.has("approveduser") && r.yes("approveduser") && !ad.get("approveduser").getAsBoolean()) {
            ad.addProperty("approveduser", true);
            ad.addProperty("adstatus", num(str(ad, "dateexpire")) < Store.now() ? "ad expired" : "ad active");
        }
        order(r, ad, r.list("positionids"));
        return r.db.adOut(ad);
    }

    private static JsonElement delete(Req r) {
        JsonObject ad = own(r, r.l("id"));
        r.db.ads.remove(ad.get("id").getAsLong());
        for (JsonObject u : r.db.users.values())
            Store.remove(u.getAsJsonArray("_favorites"), str(ad, "id"));
        return new JsonPrimitive("");
    }

    /** The ad's place (1 = first) in its category's public list, 0 when it is not listed. */
    private static JsonElement position(Req r, JsonObject ad) {
        int place = 0, i = 0;
        for (JsonObject a : r.db.ads.values())
            if (r.db.isPublic(a) && str(a, "categoryslug").equals(str(ad, "categoryslug")) && str(a, "countryid").equals(str(ad, "countryid"))
                    && num(str(a, "dateupdated")) >= num(str(ad, "dateupdated")))
                i++;
        if (r.db.isPublic(ad))
            place = i;
        JsonObject o = new JsonObject();
        o.addProperty("position", place);
        return o;
    }

    /**
     * GET: the repost form and the cost of one repost. POST with fields: reposts now (charged in
     * credits, the cost for each of the "hours", new price if given; "hours" keep automatic
     * reposts on: status active/inactive). POST with
     * changestatus=<highlight id>: orders that highlight and answers its cost.
     */
    private static JsonElement repost(Req r) {
        JsonObject ad = own(r, r.l("adid"));
        double cost = r.db.seed.get("repostcost").getAsDouble();
        if (r.method.equals("GET")) {
            JsonObject fields = r.db.seed.getAsJsonObject("repostfields").deepCopy();
            fields.getAsJsonObject("f_price").addProperty("value", str(ad, "f_price"));
            JsonObject saved = ad.has("_repost") ? ad.getAsJsonObject("_repost") : new JsonObject();
            fields.getAsJsonObject("hours").add("value", saved.has("hours") ? saved.get("hours") : new JsonArray());
            JsonObject o = new JsonObject();
            o.add("fields", fields);
            o.addProperty("cost", cost);
            return o;
        }
        JsonObject o = new JsonObject();
        if (r.has("changestatus")) {
            JsonObject pos = r.db.position(ad, r.s("changestatus"));
            if (pos == null)
                return error("changestatus", "Opción desconocida");
            order(r, ad, List.of(r.s("changestatus")));
            o.addProperty("cost", pos.get("fee").getAsDouble());
            return o;
        }
        if (!r.db.isPublic(ad))
            return error("adid", "Solo un anuncio activo se puede reposicionar");
        JsonObject saved = new JsonObject();
        saved.add("hours", new JsonArray());
        for (String h : r.list("hours"))
            saved.getAsJsonArray("hours").add(h);
        r.db.charge(r.needUser(), cost * saved.getAsJsonArray("hours").size(), str(ad, "id"), "Reposicionar anuncio");
        if (r.has("f_price"))
            ad.addProperty("f_price", r.s("f_price"));
        ad.add("_repost", saved);
        ad.addProperty("dateupdated", String.valueOf(Store.now()));
        o.addProperty("status", saved.getAsJsonArray("hours").size() > 0 ? "active" : "inactive");
        return o;
    }

    private static JsonElement deletionPrice(Req r) {
        JsonObject ad = own(r, r.l("adid"));
        JsonObject u = r.needUser();
        boolean paid = featured(ad) && r.db.isPublic(ad);
        JsonObject o = new JsonObject();
        o.addProperty("cost", paid ? r.db.seed.get("disablecost").getAsDouble() : 0);
        o.addProperty("message", paid ? "Tu anuncio tiene un destacado activo: pausarlo cuesta créditos." : "Tu anuncio se pausará y podrás reactivarlo cuando quieras.");
        o.addProperty("credits", str(u, "credits"));
        return o;
    }

    /** Views per day (nrml while plain, feat while highlighted) from "from" to "to" (yyyy-MM-dd), default the last 7 days. */
    private static JsonElement chart(Req r) {
        JsonObject ad = own(r, r.l("adid"));
        long to = Store.now(), from = to - 6 * Store.DAY;
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            if (r.has("from"))
                from = f.parse(r.s("from")).getTime() / 1000;
            if (r.has("to"))
                to = f.parse(r.s("to")).getTime() / 1000;
        } catch (java.text.ParseException e) {
            return error("from", "Fecha no válida");
        }
        JsonArray out = new JsonArray();
        for (long t = from; t <= to && out.size() < 366; t += Store.DAY) {
            JsonObject day = ad.getAsJsonObject("_views").getAsJsonObject(Store.date(t));
            JsonObject v = new JsonObject();
            v.addProperty("date", Store.date(t));
            v.addProperty("nrml", day == null ? 0 : day.get("nrml").getAsInt());
            v.addProperty("feat", day == null ? 0 : day.get("feat").getAsInt());
            out.add(v);
        }
        return out;
    }
}
