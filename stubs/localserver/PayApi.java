/*
 * Part of the local stand-in for the app's backend (see LocalApiServer): plans, options, credits
 * and payments. Paying with credits checks the balance, deducts it and puts the bought positions
 * into force. No card or bank payment can be made here: those orders answer unpaid (status
 * "pending", nothing bought) and stay so.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import localserver.LocalApiServer.Req;

import static localserver.Store.error;
import static localserver.Store.str;

class PayApi {

    static void register(LocalApiServer s) {
        s.on("GET", "/ad/plan", r -> r.db.plans(r.s("categoryslug")));
        s.on("GET", "/ad/option", r -> r.db.seed.getAsJsonArray("options"));
        s.on("GET", "/ad/payment", PayApi::methods);
        s.on("POST", "/ad/pay", PayApi::payAd);
        s.on("POST", "/user/pay", PayApi::payUser);
        s.on("GET", "/user/plan", r -> r.db.seed.getAsJsonArray("userplans"));
        s.on("GET", "/user/plancredits", r -> {
            JsonObject o = new JsonObject();
            o.add("plans", r.db.seed.getAsJsonArray("creditplans"));
            return o;
        });
        s.on("GET", "/user/paymentlog", PayApi::paymentLog);
        s.on("GET", "/user/credithistory", PayApi::creditHistory);
    }

    private static JsonElement methods(Req r) {
        JsonObject u = r.user();
        JsonArray out = new JsonArray();
        for (JsonElement m : r.db.seed.getAsJsonArray("paymentmethods")) {
            JsonObject o = m.getAsJsonObject().deepCopy();
            o.addProperty("amount", o.get("id").getAsString().equals("credits") && u != null ? u.get("credits").getAsDouble() : 0);
            out.add(o);
        }
        return out;
    }

    private static boolean knownMethod(Req r, String method) {
        for (JsonElement m : r.db.seed.getAsJsonArray("paymentmethods"))
            if (str(m.getAsJsonObject(), "id").equals(method))
                return true;
        return false;
    }

    /** The AdPay answer: order data, and for an unpaid order how to pay it. */
    private static JsonObject adPay(Req r, JsonObject u, String status, String adId, String details, double amount, String method) {
        JsonObject info = new JsonObject();
        String order = String.valueOf(r.db.newId());
        info.addProperty("id", order);
        info.addProperty("order_id", "ORD-" + order);
        info.addProperty("details", details);
        info.addProperty("amount", amount);
        info.addProperty("odate", Store.date(Store.now()));
        info.addProperty("userid", str(u, "id"));
        info.addProperty("adid", adId);
        info.addProperty("ttype", method);
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("client_secret", "");
        o.addProperty("itbm", str(u, "countryid").equals("934") ? Math.round(amount * r.db.seed.get("itbm").getAsDouble() * 100) / 100.0 : 0);
        o.addProperty("content", status.equals("ok") ? "<p>Pago recibido: " + details + ".</p>"
                : String.format(Locale.ROOT, "<p>Orden ORD-%s por US$ %.2f pendiente de pago (%s). Se activará cuando recibamos el pago.</p>", order, amount, method));
        o.add("adinfo", info);
        return o;
    }

    private static JsonElement payAd(Req r) {
        JsonObject u = r.needUser();
        JsonObject ad = AdApi.own(r, r.l("adid"));
        String method = r.s("paymentmethod");
        if (!knownMethod(r, method))
            return error("paymentmethod", "Elige un medio de pago");
        List<String> ids = r.list("positionids");
        if (ids.isEmpty())
            ids = Store.values(ad.getAsJsonArray("_positions"));
        if (ids.isEmpty())
            return error("positionids", "No hay nada pendiente de pago");
        double amount = 0;
        List<String> names = new ArrayList<>();
        for (String id : ids) {
            JsonObject pos = r.db.position(ad, id);
            if (pos == null)
                return error("positionids", "Opción desconocida: " + id);
            amount += pos.get("fee").getAsDouble();
            names.add(str(pos, pos.has("descr") ? "descr" : "name"));
        }
        String details = String.join(", ", names);
        if (!method.equals("credits")) {
            AdApi.order(r, ad, ids);
            JsonObject o = adPay(r, u, "pending", str(ad, "id"), details, amount, method);
            o.addProperty("adstatus", str(ad, "adstatus"));
            return o;
        }
        r.db.charge(u, amount, str(ad, "id"), details);
        r.db.apply(ad, ids);
        JsonObject o = adPay(r, u, "ok", str(ad, "id"), details, amount, method);
        o.addProperty("adstatus", str(ad, "adstatus"));
        return o;
    }

    /** A membership plan (free ones need no payment) or a credit package. */
    private static JsonElement payUser(Req r) {
        JsonObject u = r.needUser();
        String method = r.s("paymentmethod");
        String id = r.s("positionid");
        JsonObject plan = null;
        for (JsonElement g : r.db.seed.getAsJsonArray("userplans"))
            for (JsonElement p : g.getAsJsonObject().getAsJsonArray("plans"))
                if (str(p.getAsJsonObject(), "plan").equals(id))
                    plan = p.getAsJsonObject();
        JsonObject credits = null;
        for (JsonElement c : r.db.seed.getAsJsonArray("creditplans"))
            if (str(c.getAsJsonObject(), "id").equals(id))
                credits = c.getAsJsonObject();
        if (plan == null && credits == null)
            return error("positionid", "Plan desconocido");
        double fee = (plan != null ? plan : credits).get("fee").getAsDouble();
        String details = plan != null ? "Membresía " + str(plan, "name") : str(credits, "amount") + " créditos";
        if (fee > 0 && !knownMethod(r, method))
            return error("paymentmethod", "Elige un medio de pago");
        if (fee > 0 && credits != null && method.equals("credits"))
            return error("paymentmethod", "Los créditos no se compran con créditos");
        if (fee > 0 && !method.equals("credits"))
            return adPay(r, u, "pending", "", details, fee, method);
        if (fee > 0)
            r.db.charge(u, fee, "", details);
        u.addProperty("memberplan", id);
        u.addProperty("memberexpires", Store.now() + r.db.seed.get("memberdays").getAsLong() * Store.DAY);
        return adPay(r, u, "ok", "", details, fee, fee > 0 ? method : "free");
    }

    private static JsonElement paymentLog(Req r) {
        long me = r.needUser().get("id").getAsLong();
        JsonArray mine = new JsonArray();
        for (JsonObject p : r.db.payments)
            if (p.get("_user").getAsLong() == me)
                mine.add(p);
        int pages = Math.max(1, (mine.size() + 19) / 20), page = Math.min(Math.max(1, r.i("page", 1)), pages);
        JsonArray records = new JsonArray();
        for (int i = (page - 1) * 20; i < Math.min(mine.size(), page * 20); i++)
            records.add(mine.get(i));
        JsonObject state = new JsonObject();
        state.addProperty("currentPage", page);
        state.addProperty("totalPages", pages);
        state.addProperty("totalRecords", mine.size());
        state.addProperty("pageSize", 20);
        JsonObject o = new JsonObject();
        o.add("records", records);
        o.add("state", state);
        return o;
    }

    private static JsonElement creditHistory(Req r) {
        JsonObject u = r.needUser();
        double paid = 0, bought = 0;
        JsonArray mine = new JsonArray();
        for (JsonObject c : r.db.creditLog)
            if (c.get("_user").getAsLong() == u.get("id").getAsLong()) {
                mine.add(c);
                paid += c.get("debit").getAsDouble();
                bought += c.get("credit").getAsDouble();
            }
        int pages = Math.max(1, (mine.size() + 19) / 20), page = Math.min(Math.max(1, r.i("page", 1)), pages);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * 20; i < Math.min(mine.size(), page * 20); i++)
            items.add(mine.get(i));
        JsonObject sum = new JsonObject();
        sum.addProperty("paid", paid);
        sum.addProperty("bought", bought);
        JsonObject result = new JsonObject();
        result.addProperty("max_page", pages);
        result.add("items", items);
        JsonObject o = new JsonObject();
        o.add("sum", sum);
        o.addProperty("credits", u.get("credits").getAsDouble());
        o.add("result", result);
        return o;
    }
}
