/*
 * Part of the local stand-in for the app's backend (see LocalApiServer): the /user endpoints.
 * Accounts, sessions, the sign-in stand-ins' tokens (Google "code", Facebook "at": opaque ids
 * mapped to an account, created on first use), the chat JWT, profile, phones, e-mails,
 * subscriptions, push devices, inbox messages and business images.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import localserver.LocalApiServer.Req;

import static localserver.Store.error;
import static localserver.Store.errors;
import static localserver.Store.fail;
import static localserver.Store.ok;
import static localserver.Store.str;

class UserApi {

    static void register(LocalApiServer s) {
        s.on("POST", "/user/login", UserApi::login);
        s.on("*", "/user/google", r -> social(r, "_google", r.s("code")));
        s.on("*", "/user/facebook", r -> social(r, "_facebook", r.s("at")));
        s.on("POST", "/user", UserApi::signUp);
        s.on("GET", "/user/isregistered", UserApi::isRegistered);
        s.on("GET", "/user/jwt", UserApi::jwt);
        s.on("POST", "/user/logout", UserApi::logout);
        s.on("POST", "/user/forgot", UserApi::forgot);
        s.on("POST", "/user/olxclaim", UserApi::forgot);
        s.on("POST", "/user/resetpassword", UserApi::resetPassword);
        s.on("POST", "/user/password", UserApi::changePassword);
        s.on("GET", "/user", r -> r.db.userOut(r.needUser()));
        s.on("PUT", "/user", UserApi::putUser);
        s.on("GET", "/user/fields", r -> r.db.seed.getAsJsonArray("userfields"));
        s.on("GET", "/user/publicprofile", UserApi::publicProfile);
        s.on("POST", "/user/subscribedevice", UserApi::subscribeDevice);
        s.on("GET", "/user/notificationsubscriptiontype", UserApi::notifications);
        s.on("POST", "/user/notificationsubscriptiontype", UserApi::notifications);
        s.on("GET", "/user/subscription", UserApi::subscriptions);
        s.on("PUT", "/user/subscription", UserApi::subscriptions);
        s.on("*", "/user/email", UserApi::emails);
        s.on("*", "/user/phone", UserApi::phones);
        s.on("*", "/user/businessimage", UserApi::businessImages);
        s.on("GET", "/user/message", UserApi::messages);
        s.on("PUT", "/user/message", UserApi::readMessage);
    }

    /** Session, push token and the user record: the answer of every way in. */
    private static JsonElement enter(Req r, JsonObject u) {
        r.login(u);
        if (r.has("token"))
            device(r).addProperty("userid", u.get("id").getAsLong());
        return r.db.userOut(u);
    }

    private static JsonObject device(Req r) {
        JsonObject d = r.db.devices.computeIfAbsent(r.s("token"), t -> {
            JsonObject n = new JsonObject();
            n.add("subs", new JsonObject());
            return n;
        });
        if (r.has("deviceid"))
            d.addProperty("deviceid", r.s("deviceid"));
        if (r.has("countryid"))
            d.addProperty("countryid", r.s("countryid"));
        return d;
    }

    private static JsonElement login(Req r) {
        String login = r.has("emailormobile") ? r.s("emailormobile") : r.s("email");
        if (login.isEmpty())
            return error("email", "Introduce tu e-mail o tu teléfono");
        if (!r.has("password"))
            return error("password", "Introduce tu contraseña");
        JsonObject u = r.db.userByLogin(login);
        if (u == null)
            return error("email", "No existe una cuenta con estos datos");
        if (!str(u, "_password").equals(r.s("password")))
            return error("password", "La contraseña no es correcta");
        return enter(r, u);
    }

    private static JsonElement social(Req r, String key, String id) {
        if (id.isEmpty())
            return error("login", "Falta el token de acceso");
        for (JsonObject u : r.db.users.values())
            if (str(u, key).equals(id))
                return enter(r, u);
        JsonObject u = r.db.newUser(r.s("countryid"));
        u.addProperty(key, id);
        u.addProperty("confirmed", true);
        return enter(r, u);
    }

    private static JsonElement signUp(Req r) {
        JsonObject errs = new JsonObject();
        String email = r.s("email").trim();
        JsonObject phone = r.db.parsePhone(r.s("uf_phone"));
        if (!r.yes("tac"))
            errs.addProperty("tac", "Debes aceptar los términos de uso");
        if (!email.isEmpty() && !Store.validEmail(email))
            errs.addProperty("email", "El e-mail no es válido");
        else if (!email.isEmpty() && r.db.userByEmail(email) != null)
            errs.addProperty("email", "Ya existe una cuenta con este e-mail");
        else if (!email.equals(r.s("email_repeat").trim()))
            errs.addProperty("email", "Los e-mails no coinciden");
        if (r.s("pwd").length() < 6)
            errs.addProperty("password", "La contraseña debe tener al menos 6 caracteres");
        else if (!r.s("pwd").equals(r.s("pwd_repeat")))
            errs.addProperty("password", "Las contraseñas no coinciden");
        if (!r.has("uf_fname"))
            errs.addProperty("uf_fname", "Introduce tu nombre");
        if (phone == null && (email.isEmpty() || r.has("uf_phone")))
            errs.addProperty("uf_phone", "El teléfono no es válido (código de país 00… y número)");
        else if (phone != null && email.isEmpty() && r.db.userByLogin(Store.phoneId(phone)) != null)
            errs.addProperty("uf_phone", "Ya existe una cuenta con este teléfono");
        if (errs.size() > 0)
            return errors(errs);
        JsonObject u = r.db.newUser(r.s("countryid"));
        u.addProperty("_password", r.s("pwd"));
        u.addProperty("uf_fname", r.s("uf_fname"));
        if (phone != null) {
            u.addProperty("uf_phone", r.s("uf_phone"));
            phone.addProperty("is_default", true);
            phone.addProperty("is_login", email.isEmpty());
            u.getAsJsonArray("_phones").add(phone);
        }
        if (!email.isEmpty()) {
            u.addProperty("email", email);
            u.getAsJsonArray("_emails").add(email(email, true));
        }
        return enter(r, u);
    }

    private static JsonObject email(String address, boolean login) {
        JsonObject e = new JsonObject();
        e.addProperty("email", address);
        e.addProperty("isBlocked", 0);
        e.addProperty("confirmed", 0);
        e.addProperty("default", login ? 1 : 0);
        e.addProperty("is_login", login ? 1 : 0);
        return e;
    }

    private static JsonElement isRegistered(Req r) {
        JsonObject u = r.has("email") ? r.db.userByEmail(r.s("email")) : r.has("mobile") ? r.db.userByLogin(r.s("mobile")) : null;
        JsonObject o = new JsonObject();
        o.addProperty("result", u != null);
        o.add("email", r.has("email") ? new JsonPrimitive(r.s("email")) : null);
        o.add("mobile", r.has("mobile") ? new JsonPrimitive(r.s("mobile")) : null);
        o.addProperty("text", u != null ? "<p>Ya tienes una cuenta: escribe tu contraseña.</p>"
                : "<p>Crearemos tu cuenta: elige una contraseña de al menos 6 caracteres.</p>");
        return o;
    }

    /** The chat token (see Jwt) as a bare JSON string; without a session the array error form. */
    private static JsonElement jwt(Req r) {
        JsonObject u = r.user();
        if (u == null)
            return Store.errorList("Debes iniciar sesión");
        return new JsonPrimitive(Jwt.sign(str(u, "id")));
    }

    private static JsonElement logout(Req r) {
        if (r.session != null)
            r.db.sessions.remove(r.session);
        if (r.has("token"))
            device(r).remove("userid");
        r.setCookies.add("session=; Path=/; Max-Age=0");
        return ok();
    }

    /** Sends the reset link to the account's inbox; answers the address it went to. */
    private static JsonElement forgot(Req r) {
        String login = r.has("emailormobile") ? r.s("emailormobile") : r.s("email");
        JsonObject u = r.db.userByLogin(login);
        if (u == null)
            u = r.db.userByEmail(login);
        if (u == null)
            return error("email", "No existe una cuenta con estos datos");
        String ts = String.valueOf(Store.now());
        String tk = r.db.token();
        u.addProperty("_reset", ts + ":" + tk);
        String link = "https://www.marketplace.example/" + r.db.countrySlug(str(u, "countryid")) + "/user/resetpassword?id=" + str(u, "id")
                + "&ts=" + ts + "&tk=" + tk;
        r.db.message(u.get("id").getAsLong(), true, "Restablecer contraseña",
                "<p>Para elegir una contraseña nueva abre <a href=\"" + link + "\">" + link + "</a></p>", null, null);
        return new JsonPrimitive(login.contains("@") ? login : str(u, "email").isEmpty() ? login : str(u, "email"));
    }

    private static JsonElement resetPassword(Req r) {
        JsonObject u = r.db.user(r.l("id"));
        if (u == null || !str(u, "_reset").equals(r.s("ts") + ":" + r.s("tk")) || Store.now() - r.l("ts") > Store.DAY)
            return error("tk", "El enlace no es válido o ha caducado");
        if (r.s("newpassword").length() < 6)
            return error("newpassword", "La contraseña debe tener al menos 6 caracteres");
        u.addProperty("_password", r.s("newpassword"));
        u.remove("_reset");
        return ok();
    }

    private static JsonElement changePassword(Req r) {
        JsonObject u = r.needUser();
        if (!str(u, "_password").equals(r.s("oldpassword")))
            return error("oldpassword", "La contraseña actual no es correcta");
        if (r.s("newpassword").length() < 6)
            return error("newpassword", "La contraseña debe tener al menos 6 caracteres");
        u.addProperty("_password", r.s("newpassword"));
        return r.db.userOut(u);
    }

    private static JsonElement putUser(Req r) {
        JsonObject u = r.needUser();
        JsonObject errs = new JsonObject();
        for (JsonElement e : r.db.seed.getAsJsonArray("userfields")) {
            JsonObject f = e.getAsJsonObject();
            String name = str(f, "name");
            if (!r.p.has(name))
                continue;
            if (f.get("required").getAsBoolean() && !r.has(name))
                errs.addProperty(name, "Este campo es obligatorio");
            else if (name.startsWith("uf_phone") && r.has(name) && r.db.parsePhone(r.s(name)) == null)
                errs.addProperty(name, "El teléfono no es válido (código de país 00… y número)");
        }
        if (errs.size() > 0)
            return errors(errs);
        for (JsonElement e : r.db.seed.getAsJsonArray("userfields")) {
            String name = str(e.getAsJsonObject(), "name");
            JsonElement v = r.j(name);
            if (v != null)
                u.add(name, v.isJsonArray() ? v : new JsonPrimitive(r.s(name)));
        }
        for (String image : new String[]{"uf_photo", "uf_logo"})
            if (r.s(image).startsWith("data:"))
                u.addProperty(image, r.db.upload(r.s(image), "avatar"));
        return r.db.userOut(u);
    }

    private static JsonElement publicProfile(Req r) {
        JsonObject u = r.db.user(r.l("userid"));
        if (u == null)
            return error("userid", "El usuario no existe");
        int count = 0;
        for (JsonObject ad : r.db.ads.values())
            if (r.db.isPublic(ad) && str(ad, "userid").equals(str(u, "id")))
                count++;
        JsonObject p = new JsonObject();
        p.addProperty("id", str(u, "id"));
        p.addProperty("verified", u.get("confirmed").getAsBoolean() ? 1 : 0);
        p.addProperty("fb_verified", u.has("_facebook") ? 1 : 0);
        p.addProperty("title", str(u, "uf_company").isEmpty() ? r.db.fullName(u) : str(u, "uf_company"));
        p.addProperty("member_since", Store.date(u.get("_created").getAsLong()));
        p.addProperty("phone", str(u, "uf_phone"));
        p.addProperty("city", str(r.db.country(str(u, "countryid")), "name"));
        p.addProperty("web", str(u, "uf_url"));
        p.addProperty("realtor_num", str(u, "_realtor"));
        p.addProperty("rating", completion(r, u));
        p.addProperty("photo", str(u, "uf_photo"));
        p.addProperty("logo", str(u, "uf_logo"));
        p.addProperty("adcount", count);
        p.addProperty("isbusiness", !str(u, "uf_company").isEmpty());
        JsonObject o = new JsonObject();
        o.add("user", p);
        o.add("businessimages", u.getAsJsonArray("_business"));
        o.addProperty("biurl", "");
        return o;
    }

    /** How complete the profile is, in percent: its photo and the user fields filled in. */
    private static int completion(Req r, JsonObject u) {
        int filled = str(u, "uf_photo").isEmpty() ? 0 : 1, all = 1;
        for (JsonElement f : r.db.seed.getAsJsonArray("userfields")) {
            String value = str(u, str(f.getAsJsonObject(), "name"));
            filled += value.isEmpty() || value.equals("[]") ? 0 : 1;
            all++;
        }
        return 100 * filled / all;
    }

    private static JsonElement subscribeDevice(Req r) {
        if (!r.has("token"))
            return error("token", "Falta el token del dispositivo");
        if (r.has("oldtoken") && r.db.devices.containsKey(r.s("oldtoken")))
            r.db.devices.put(r.s("token"), r.db.devices.remove(r.s("oldtoken")));
        JsonObject d = device(r);
        JsonObject u = r.user();
        if (u != null)
            d.addProperty("userid", u.get("id").getAsLong());
        JsonObject o = new JsonObject();
        o.addProperty("status", "true");
        o.addProperty("userid", str(d, "userid"));
        return o;
    }

    /** Push subscription types with this device's choices; POST stores the "subscriptions" list. */
    private static JsonElement notifications(Req r) {
        if (!r.has("token"))
            return error("token", "Falta el token del dispositivo");
        JsonObject subs = device(r).getAsJsonObject("subs");
        JsonArray types = r.db.seed.getAsJsonArray("notifications");
        if (r.method.equals("POST")) {
            JsonElement sent = r.j("subscriptions");
            if (sent != null && sent.isJsonArray())
                for (JsonElement e : sent.getAsJsonArray())
                    for (JsonElement t : types)
                        if (str(t.getAsJsonObject(), "id").equals(str(e.getAsJsonObject(), "id")) && t.getAsJsonObject().get("canuserdisable").getAsBoolean())
                            subs.addProperty(str(t.getAsJsonObject(), "id"), e.getAsJsonObject().get("active").getAsBoolean());
        }
        JsonArray out = new JsonArray();
        for (JsonElement t : types) {
            JsonObject n = t.getAsJsonObject().deepCopy();
            n.addProperty("active", !subs.has(str(n, "id")) || subs.get(str(n, "id")).getAsBoolean());
            out.add(n);
        }
        JsonObject o = new JsonObject();
        o.add("subscriptions", out);
        return o;
    }

    /** E-mail subscriptions: each type holds one of the user's e-mails ("" = none) or, multi, a list. */
    private static JsonElement subscriptions(Req r) {
        JsonObject u = r.needUser();
        if (!u.has("_subs"))
            u.add("_subs", new JsonObject());
        JsonObject mine = u.getAsJsonObject("_subs");
        JsonObject types = r.db.seed.getAsJsonObject("subscriptions");
        if (r.method.equals("PUT")) {
            JsonElement sent = r.j("subscriptions");
            if (sent == null || !sent.isJsonObject())
                return error("subscriptions", "Faltan las suscripciones");
            for (Map.Entry<String, JsonElement> e : sent.getAsJsonObject().entrySet()) {
                if (!types.has(e.getKey()))
                    return error(e.getKey(), "Suscripción desconocida");
                for (String address : Store.values(e.getValue()))
                    if (!ownEmail(u, address))
                        return error(e.getKey(), "El e-mail " + address + " no es de tu cuenta");
                mine.add(e.getKey(), e.getValue());
            }
        }
        JsonObject data = new JsonObject();
        for (Map.Entry<String, JsonElement> t : types.entrySet()) {
            JsonObject s = t.getValue().getAsJsonObject().deepCopy();
            s.add("email", mine.has(t.getKey()) ? mine.get(t.getKey()) : s.get("ismulti").getAsBoolean() ? new JsonArray() : new JsonPrimitive(""));
            data.add(t.getKey(), s);
        }
        return ok(data);
    }

    private static boolean ownEmail(JsonObject u, String address) {
        for (JsonElement e : u.getAsJsonArray("_emails"))
            if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(address))
                return true;
        return false;
    }

    private static JsonElement emails(Req r) {
        JsonObject u = r.needUser();
        JsonArray list = u.getAsJsonArray("_emails");
        JsonObject found = null;
        for (JsonElement e : list)
            if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(r.s("email").trim()))
                found = e.getAsJsonObject();
        switch (r.method) {
            case "POST":
                if (!Store.validEmail(r.s("email")))
                    return error("email", "El e-mail no es válido");
                if (r.db.userByEmail(r.s("email")) != null)
                    return error("email", "Este e-mail ya está en uso");
                if (list.size() >= 3)
                    return error("email", "Has llegado al máximo de e-mails");
                JsonObject added = email(r.s("email").trim(), false);
                String tk = r.db.token();
                added.addProperty("_code", tk);
                list.add(added);
                String link = "https://www.marketplace.example/" + r.db.countrySlug(str(u, "countryid")) + "/user/confirmemail?email=" + str(added, "email") + "&tk=" + tk;
                r.db.message(u.get("id").getAsLong(), true, "Confirma tu e-mail", "<p>Confirma " + str(added, "email") + " abriendo <a href=\"" + link + "\">" + link + "</a></p>", null, null);
                return ok(added);
            case "PUT":
                if (found == null)
                    return error("email", "El e-mail no es de tu cuenta");
                if (!r.s("cmd").equals("setlogin"))
                    return error("cmd", "Orden desconocida");
                if (found.get("confirmed").getAsInt() == 0)
                    return error("email", "Primero confirma este e-mail");
                for (JsonElement e : list) {
                    e.getAsJsonObject().addProperty("is_login", e == found ? 1 : 0);
                    e.getAsJsonObject().addProperty("default", e == found ? 1 : 0);
                }
                u.addProperty("email", str(found, "email"));
                break;
            case "DELETE":
                if (found == null)
                    return error("email", "El e-mail no es de tu cuenta");
                if (found.get("is_login").getAsInt() == 1)
                    return error("email", "No puedes borrar el e-mail con el que entras");
                list.remove(found);
                return new JsonPrimitive("");
            default:
                break;
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : list)
            if (!r.yes("loginallowed") || e.getAsJsonObject().get("confirmed").getAsInt() == 1)
                out.add(e);
        JsonObject data = new JsonObject();
        data.add("emails", out);
        data.addProperty("maxcount", 3);
        return ok(data);
    }

    private static JsonElement phones(Req r) {
        JsonObject u = r.needUser();
        JsonArray list = u.getAsJsonArray("_phones");
        JsonObject found = null;
        for (JsonElement e : list)
            if (Store.phoneId(e.getAsJsonObject()).equals(r.s("phonenumber").replaceAll("[^0-9]", "")))
                found = e.getAsJsonObject();
        if (r.method.equals("GET")) {
            JsonArray out = new JsonArray();
            for (JsonElement e : list)
                if (!r.yes("loginallowed") || (e.getAsJsonObject().get("is_mobile").getAsBoolean() && e.getAsJsonObject().get("confirmed").getAsBoolean()))
                    out.add(e);
            JsonObject data = new JsonObject();
            data.add("phones", out);
            data.addProperty("maxcount", "3");
            return ok(data);
        }
        if (r.method.equals("POST")) {
            JsonObject phone = r.db.parsePhone(r.s("phonenumber"));
            if (phone == null)
                return error("phonenumber", "El teléfono no es válido (código de país 00… y número)");
            if (found != null)
                return error("phonenumber", "Este teléfono ya está en tu cuenta");
            if (list.size() >= 3)
                return error("phonenumber", "Has llegado al máximo de teléfonos");
            phone.addProperty("is_default", list.size() == 0);
            list.add(phone);
            return ok(phone);
        }
        if (found == null)
            return error("phonenumber", "El teléfono no es de tu cuenta");
        if (r.method.equals("DELETE")) {
            if (found.get("is_login").getAsBoolean())
                return error("phonenumber", "No puedes borrar el teléfono con el que entras");
            list.remove(found);
            return new JsonPrimitive("");
        }
        switch (r.s("cmd")) {
            case "setdefault":
            case "setlogin":
                if (r.s("cmd").equals("setlogin") && !(found.get("confirmed").getAsBoolean() && found.get("is_mobile").getAsBoolean()))
                    return error("phonenumber", "Solo un móvil confirmado puede servir para entrar");
                String key = r.s("cmd").equals("setlogin") ? "is_login" : "is_default";
                for (JsonElement e : list)
                    e.getAsJsonObject().addProperty(key, e == found);
                break;
            case "confirm":
                String code = String.format("%04d", (int) (Math.random() * 10000));
                found.addProperty("_code", code);
                r.db.message(u.get("id").getAsLong(), true, "Código de confirmación", "<p>SMS a " + str(found, "numberformatted") + ": tu código es " + code + "</p>", null, null);
                break;
            case "confirm_verify":
                if (!r.has("code") || !r.s("code").equals(str(found, "_code")))
                    return error("code", "El código no es correcto");
                found.addProperty("confirmed", true);
                found.remove("_code");
                break;
            default:
                return error("cmd", "Orden desconocida");
        }
        return ok(found);
    }

    /** Business images: list, add (data URI, optional pos), swap two by file name, delete by name. */
    private static JsonElement businessImages(Req r) {
        JsonArray list = r.needUser().getAsJsonArray("_business");
        switch (r.method) {
            case "POST":
                if (!r.s("image").startsWith("data:"))
                    return error("image", "Falta la imagen");
                String path = r.db.upload(r.s("image"), "normal");
                JsonArray copy = new JsonArray();
                for (int i = 0; i < list.size(); i++) {
                    if (i == r.i("pos", list.size()))
                        copy.add(path);
                    copy.add(list.get(i));
                }
                if (copy.size() == list.size())
                    copy.add(path);
                while (list.size() > 0)
                    list.remove(0);
                list.addAll(copy);
                break;
            case "PATCH":
                int a = index(list, r.list("swap").size() == 2 ? r.list("swap").get(0) : ""), b = index(list, r.list("swap").size() == 2 ? r.list("swap").get(1) : "");
                if (a < 0 || b < 0)
                    return error("swap", "Imagen desconocida");
                JsonElement t = list.get(a);
                list.set(a, list.get(b));
                list.set(b, t);
                break;
            case "DELETE":
                int i = index(list, r.s("imagename"));
                if (i < 0)
                    return error("imagename", "Imagen desconocida");
                list.remove(i);
                break;
            default:
                break;
        }
        JsonObject o = new JsonObject();
        o.add("images", list);
        return o;
    }

    private static int index(JsonArray list, String name) {
        for (int i = 0; i < list.size(); i++)
            if (!name.isEmpty() && list.get(i).getAsString().endsWith("/" + name))
                return i;
        return -1;
    }

    private static JsonElement messages(Req r) {
        long me = r.needUser().get("id").getAsLong();
        JsonArray records = new JsonArray();
        for (JsonObject m : r.db.messages) {
            if (m.get("_to").getAsLong() != me)
                continue;
            if (r.has("id") && str(m, "id").equals(r.s("id")))
                return m;
            records.add(m);
        }
        if (r.has("id"))
            return error("id", "El mensaje no existe");
        int perPage = Math.max(1, r.i("per_page", 20));
        int pages = Math.max(1, (records.size() + perPage - 1) / perPage);
        int page = Math.min(Math.max(1, r.i("page", 1)), pages);
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(records.size(), page * perPage); i++)
            slice.add(records.get(i));
        JsonObject state = new JsonObject();
        state.addProperty("currentPage", page);
        state.addProperty("totalPages", pages);
        state.addProperty("totalRecords", records.size());
        state.addProperty("pageSize", perPage);
        JsonObject o = new JsonObject();
        o.add("records", slice);
        o.add("state", state);
        return o;
    }

    private static JsonElement readMessage(Req r) {
        long me = r.needUser().get("id").getAsLong();
        for (JsonObject m : r.db.messages)
            if (m.get("_to").getAsLong() == me && str(m, "id").equals(r.s("id"))) {
                m.addProperty("isread", !r.p.has("isread") || r.yes("isread"));
                return m;
            }
        throw fail("id", "El mensaje no existe");
    }
}
