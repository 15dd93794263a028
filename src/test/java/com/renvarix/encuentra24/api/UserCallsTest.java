/*
 * Runs the account, auth and profile calls against the local API server through the shared call
 * helper. Each test chains steps whose order matters, because server state and the session persist
 * between calls: sign-up opens the session that the user-info, JWT and logout calls then act on.
 * Reset links and phone codes are sent to the inbox and read back with lastMessage and a regular
 * expression before use. The first test changes ana's password, yet the second logs in with the
 * original one, so the tests expect the server state not to carry over from one test to the next.
 */
package com.renvarix.encuentra24.api;

import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.api.googlelogin.GoogleLoginRequest;
import com.renvarix.encuentra24.api.jwt.JwtParser;
import com.renvarix.encuentra24.api.jwt.JwtRequest;
import com.renvarix.encuentra24.api.jwt.JwtResult;
import com.renvarix.encuentra24.api.login.LoginRequest;
import com.renvarix.encuentra24.api.logout.LogoutRequest;
import com.renvarix.encuentra24.api.messages.list.MessageListParser;
import com.renvarix.encuentra24.api.messages.list.MessageListRequest;
import com.renvarix.encuentra24.api.messages.list.MessageListResponse;
import com.renvarix.encuentra24.api.notifications.NotificationsParser;
import com.renvarix.encuentra24.api.notifications.NotificationsResponse;
import com.renvarix.encuentra24.api.notifications.get.NotificationsGetRequest;
import com.renvarix.encuentra24.api.notifications.update.NotificationsUpdateRequest;
import com.renvarix.encuentra24.api.password.ForgotPasswordParser;
import com.renvarix.encuentra24.api.password.ForgotPasswordRequest;
import com.renvarix.encuentra24.api.password.OlxForgotPasswordParser;
import com.renvarix.encuentra24.api.password.ResetPasswordRequest;
import com.renvarix.encuentra24.api.password2.PasswordChangeRequest;
import com.renvarix.encuentra24.api.registercheck.RegisterCheckParser;
import com.renvarix.encuentra24.api.registercheck.RegisterCheckRequest;
import com.renvarix.encuentra24.api.registercheck.RegisterCheckResult;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.user.UserResult;
import com.renvarix.encuentra24.api.user.update.PutUserRequest;
import com.renvarix.encuentra24.api.useremail.UserEmailParser;
import com.renvarix.encuentra24.api.useremail.delete.UserEmailDeleteParser;
import com.renvarix.encuentra24.api.useremail.delete.UserEmailDeleteRequest;
import com.renvarix.encuentra24.api.useremail.edit.UserEmailEditRequest;
import com.renvarix.encuentra24.api.useremail.get.UserEmailGetParser;
import com.renvarix.encuentra24.api.useremail.get.UserEmailGetRequest;
import com.renvarix.encuentra24.api.useremail.get.UserEmailsResult;
import com.renvarix.encuentra24.api.userfields.UserFieldsParser;
import com.renvarix.encuentra24.api.userfields.UserFieldsResult;
import com.renvarix.encuentra24.api.userfields.fetch.UserFieldsRequest;
import com.renvarix.encuentra24.api.userinfo.UserInfoRequest;
import com.renvarix.encuentra24.model.Notification;
import com.renvarix.encuentra24.model.UserField;
import com.renvarix.encuentra24.model.UserPhone;
import com.renvarix.encuentra24.net.api.devicelogin.LoginResponse;
import com.renvarix.encuentra24.net.api.devicelogin.LoginResponseParser;
import com.renvarix.encuentra24.net.api.devicelogin.SubscribeDeviceRequest;
import com.renvarix.encuentra24.net.api.publicprofile.PublicProfileParser;
import com.renvarix.encuentra24.net.api.publicprofile.PublicProfileRequest;
import com.renvarix.encuentra24.net.api.publicprofile.PublicProfileResponse;
import com.renvarix.encuentra24.net.api.userphone.UserPhoneParser;
import com.renvarix.encuentra24.net.api.userphone.add.AddUserPhoneRequest;
import com.renvarix.encuentra24.net.api.userphone.add.UserPhoneListParser;
import com.renvarix.encuentra24.net.api.userphone.add.UserPhoneListResponse;
import com.renvarix.encuentra24.net.api.userphone.delete.DeleteUserPhoneParser;
import com.renvarix.encuentra24.net.api.userphone.delete.DeleteUserPhoneRequest;
import com.renvarix.encuentra24.net.api.userphone.edit.EditUserPhoneRequest;
import com.renvarix.encuentra24.net.api.userphone.list.ListUserPhonesRequest;
import com.renvarix.encuentra24.net.api.usersignup.PostUserRequest;
import com.renvarix.encuentra24.net.client.ApiRequest;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.subscriptions.json.SubscriptionsJsonBody;
import com.renvarix.encuentra24.subscriptions.response.SubscriptionListResult;
import com.renvarix.encuentra24.subscriptions.response.SubscriptionResponseParser;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.Jwt;

import static com.renvarix.encuentra24.testing.ApiCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The users, auth and profile calls: the app's requests, client and parsers against the local API server. */
public class UserCallsTest extends AppTestCase {

    /**
     * Returns the text of the first inbox message of the logged-in user. Callers rely on the
     * message just sent being that first entry.
     */
    private static String lastMessage() {
        MessageListResponse inbox = call(new MessageListParser(), new MessageListRequest());
        return inbox.getMessages().get(0).getMessage();
    }

    @Test
    public void signUpLogInSessionAndPasswordCalls() {
        RegisterCheckResult unknown = call(new RegisterCheckParser(), new RegisterCheckRequest("nora@example.com", ""));
        assertTrue(unknown.isSuccess());
        assertFalse(unknown.getResult());
        assertTrue(((RegisterCheckResult) call(new RegisterCheckParser(), new RegisterCheckRequest("ana@example.com", ""))).getResult());

        PostUserRequest signUp = new PostUserRequest();
        signUp.setEmail("nora@example.com");
        signUp.setPassword("clave12");
        signUp.setFirstName("Nora");
        signUp.setPhone("00507 61112222");
        // The first sign-up returns the new account's id. Sending the same request again fails
        // with the server's duplicate-email error, keyed by "email".
        long id = ((UserResult) call(new UserParser(), signUp)).getUser().getId();
        assertEquals("Ya existe una cuenta con este e-mail", ((UserResult) call(new UserParser(), signUp)).getErrors().get("email"));
        // Sign-up leaves its session open, so user info returns the new account without a separate
        // login.
        UserResult me = call(new UserParser(), new UserInfoRequest());
        assertEquals(id, me.getUser().getId());
        assertEquals("nora@example.com", me.getUser().getEmail());
        JwtResult jwt = call(new JwtParser(), new JwtRequest());
        // The JWT's user id, decoded with the local server's Jwt helper, is the id of the new
        // account.
        assertEquals(String.valueOf(id), Jwt.uid(jwt.getToken()));

        call(new UserParser(), new LogoutRequest("push-token", null));
        // After logout, user info fails and the JWT request reports that a login is needed.
        assertFalse(call(new UserParser(), new UserInfoRequest()).isSuccess());
        JwtResult noSession = call(new JwtParser(), new JwtRequest());
        assertFalse(noSession.isSuccess());
        assertEquals("Debes iniciar sesión", noSession.getErrorMessage());

        // A wrong password is reported in the errors map under the key "password".
        assertEquals("La contraseña no es correcta",
                ((UserResult) call(new UserParser(), new LoginRequest("ana@example.com", "otra"))).getErrors().get("password"));
        AppPreferences.getInstance().setFeatureMobileLogin(true);
        // With the mobile-login feature on, ana's number 61234567 logs into account 501.
        assertEquals(501, ((UserResult) call(new UserParser(), new LoginRequest("61234567", "secreto1"))).getUser().getId());

        // forgotten password: the reset link goes to the inbox, the reset takes its id, ts and tk
        assertTrue(call(new OlxForgotPasswordParser(), new ForgotPasswordRequest("ana@example.com")).isSuccess());
        // Asking to recover the password of an unknown address fails. The earlier request for ana
        // put the reset link in her inbox.
        assertFalse(call(new OlxForgotPasswordParser(), new ForgotPasswordRequest("nadie@example.com")).isSuccess());
        // Captures id, ts and tk from the mailed link. The reset sends id and ts together with the
        // token.
        Matcher link = Pattern.compile("id=(\\d+)&ts=(\\d+)&tk=(\\w+)").matcher(lastMessage());
        assertTrue(link.find());
        // A wrong token "x" with the right id and ts is refused. The captured token succeeds, and
        // the new password then logs in.
        assertFalse(call(new ForgotPasswordParser(), new ResetPasswordRequest(link.group(1), link.group(2), "x", "nueva12")).isSuccess());
        assertTrue(call(new ForgotPasswordParser(), new ResetPasswordRequest(link.group(1), link.group(2), link.group(3), "nueva12")).isSuccess());
        assertTrue(call(new UserParser(), new LoginRequest("ana@example.com", "nueva12")).isSuccess());
        // A password change checks the current password: the old one fails, and the new one
        // returns account 501.
        assertEquals("La contraseña actual no es correcta",
                ((UserResult) call(new UserParser(), new PasswordChangeRequest("secreto1", "otra123"))).getErrorMessage());
        assertEquals(501, ((UserResult) call(new UserParser(), new PasswordChangeRequest("nueva12", "otra123"))).getUser().getId());

        // a sign-in token unknown to the server opens a new account, the same one each time
        long google = ((UserResult) call(new UserParser(), new GoogleLoginRequest("google-id-77"))).getUser().getId();
        // The same Google token returns the same id. The next line checks that this account is
        // neither ana (501) nor the one signed up above.
        assertEquals(google, ((UserResult) call(new UserParser(), new GoogleLoginRequest("google-id-77"))).getUser().getId());
        assertFalse(google == 501 || google == id);
    }

    @Test
    public void profileFieldsPhonesEmailsSubscriptionsAndDevices() throws Exception {
        // Logs in as ana. The result is not asserted, and every later call acts on this session.
        call(new UserParser(), new LoginRequest("ana@example.com", "secreto1"));

        UserFieldsResult fields = call(new UserFieldsParser(), new UserFieldsRequest());
        // The third profile field has the phone type.
        assertEquals(UserField.TYPE_PHONE, fields.getFields().get(2).getType());
        Map<String, Object> edit = new HashMap<>();
        edit.put("uf_phone", "123");
        // An invalid phone "123" is reported under the key uf_phone.
        assertEquals("uf_phone", ((UserResult) call(new UserParser(), new PutUserRequest(edit))).getErrors().keySet().iterator().next());
        // The same map is reused: uf_phone is overwritten with a valid number, and two more fields
        // are added.
        edit.put("uf_phone", "00507 61234567");
        edit.put("uf_lname", "Pérez Díaz");
        edit.put("uf_interests", new ArrayList<>(java.util.Arrays.asList("autos", "empleos")));
        UserResult edited = call(new UserParser(), new PutUserRequest(edit));
        // The full name joins the first name Ana with the new uf_lname. The list field comes back
        // as a JSON array string.
        assertEquals("Ana Pérez Díaz", edited.getUser().getFullName());
        assertEquals("[\"autos\",\"empleos\"]", edited.getUser().getField("uf_interests"));

        // phones: add, confirm by the code sent, make default, delete
        assertTrue(call(new UserPhoneParser(), new AddUserPhoneRequest("0050762223333")).isSuccess());
        // Adding the same number a second time returns the duplicate-phone error.
        assertEquals("Este teléfono ya está en tu cuenta", call(new UserPhoneParser(), new AddUserPhoneRequest("0050762223333")).getErrorMessage());
        EditUserPhoneRequest confirm = new EditUserPhoneRequest("0050762223333");
        // confirm() makes the server send a four-digit code to the inbox, which the pattern below
        // reads back.
        confirm.confirm();
        call(new UserPhoneParser(), confirm);
        Matcher code = Pattern.compile("tu código es (\\d{4})").matcher(lastMessage());
        assertTrue(code.find());
        EditUserPhoneRequest wrongCode = new EditUserPhoneRequest("0050762223333");
        // Prefixing "x" makes the code wrong, so the error path is exercised before the real code
        // is sent.
        wrongCode.verifyCode("x" + code.group(1));
        assertEquals("El código no es correcto", call(new UserPhoneParser(), wrongCode).getErrorMessage());
        EditUserPhoneRequest verify = new EditUserPhoneRequest("0050762223333");
        verify.verifyCode(code.group(1));
        assertTrue(call(new UserPhoneParser(), verify).isSuccess());
        EditUserPhoneRequest makeDefault = new EditUserPhoneRequest("0050762223333");
        // markDefault moves the default flag to the added phone. The listing below shows it was
        // taken from the original phone.
        makeDefault.markDefault();
        call(new UserPhoneParser(), makeDefault);
        UserPhoneListResponse phones = call(new UserPhoneListParser(), new ListUserPhonesRequest(true));
        // The list allows up to 3 phones and holds 2. The added phone is second and is confirmed
        // and default.
        assertEquals(3, phones.getLimit());
        assertEquals(2, phones.getPhones().size());
        UserPhone added = phones.getPhones().get(1);
        assertEquals("0050762223333", added.getNumberId());
        assertTrue(added.isConfirmed() && added.isDefaultPhone() && !phones.getPhones().get(0).isDefaultPhone());
        // Deleting the original number fails, while deleting the added one succeeds.
        assertFalse(call(new DeleteUserPhoneParser(), new DeleteUserPhoneRequest("0050761234567")).isSuccess());
        assertTrue(call(new DeleteUserPhoneParser(), new DeleteUserPhoneRequest("0050762223333")).isSuccess());

        // e-mails: add (as the profile screen builds it), login only once confirmed, delete
        ApiRequest addEmail = new ApiRequest();
        // A raw ApiRequest is built the way the profile screen builds it. Its URL host is replaced
        // by the base URL, as RequestRulesTest shows, so only the path matters.
        addEmail.setMethod("POST");
        addEmail.setUrl("https://www.classifieds.example/api.php/v1/user/email");
        addEmail.setServiceName("USER_EMAIL_POST");
        addEmail.addParam("email", "ana.trabajo@example.com");
        assertTrue(call(new UserEmailParser(), addEmail).isSuccess());
        // Sending the same request object again fails, because the address is already in use.
        assertEquals("Este e-mail ya está en uso", call(new UserEmailParser(), addEmail).getErrorMessage());
        UserEmailEditRequest setLogin = new UserEmailEditRequest("ana.trabajo@example.com");
        setLogin.sendSetLogin();
        // Making an unconfirmed address the login address is refused.
        assertEquals("Primero confirma este e-mail", call(new UserEmailGetParser(), setLogin).getErrorMessage());
        UserEmailsResult emails = call(new UserEmailGetParser(), new UserEmailGetRequest(false));
        assertEquals(2, emails.getEmails().size());
        // With the flag false both addresses are listed. With true only one is.
        assertEquals(1, ((UserEmailsResult) call(new UserEmailGetParser(), new UserEmailGetRequest(true))).getEmails().size());
        assertFalse(call(new UserEmailDeleteParser(), new UserEmailDeleteRequest("ana@example.com")).isSuccess());
        assertTrue(call(new UserEmailDeleteParser(), new UserEmailDeleteRequest("ana.trabajo@example.com")).isSuccess());

        // e-mail subscriptions (the screen's GET, and its PUT body)
        SubscriptionsJsonBody put = new SubscriptionsJsonBody();
        // The PUT body carries a single address for newsletter and a JSON array for searchalerts.
        // The second subscription returned is the multi-address one.
        put.setMethod("PUT");
        put.setUrl("https://www.classifieds.example/api.php/v1/user/subscription");
        put.setServiceName("USER_SUBSCRIPTIONS_PUT");
        put.addSubscription("newsletter", "ana@example.com");
        put.addSubscription("searchalerts", new JSONArray().put("ana@example.com"));
        SubscriptionListResult subscriptions = call(new SubscriptionResponseParser(), put);
        assertEquals("[ana@example.com]", subscriptions.getSubscriptions().get(1).getEmail().toString());
        assertTrue(subscriptions.getSubscriptions().get(1).isMulti());
        // Adding newsletter again with an address that is not on the account makes the server
        // reject the whole body.
        put.addSubscription("newsletter", "otra@example.com");
        assertEquals("El e-mail otra@example.com no es de tu cuenta", call(new SubscriptionResponseParser(), put).getErrorMessage());

        // push subscriptions of a device, and the device moving to a new token
        NotificationsResponse types = call(new NotificationsParser(), new NotificationsGetRequest("tok1"));
        // The third notification type of device token tok1 is switched off, and the change is
        // saved before the token changes.
        ArrayList<Notification> choice = types.getNotifications();
        choice.get(2).setActive(false);
        NotificationsUpdateRequest update = new NotificationsUpdateRequest("tok1");
        update.setSubscriptions(choice);
        call(new NotificationsParser(), update);
        // Moves the device from tok1 to tok2. The user id comes back as the string "501".
        LoginResponse device = call(new LoginResponseParser(), new SubscribeDeviceRequest("tok2", "tok1", "device-1"));
        assertEquals("501", device.getUserId());
        // Read under tok2, the saved choices carried over: "promo" is still off and the second
        // type is still on.
        ArrayList<Notification> moved = ((NotificationsResponse) call(new NotificationsParser(), new NotificationsGetRequest("tok2"))).getNotifications();
        assertEquals("promo", moved.get(2).getId());
        assertFalse(moved.get(2).isActive());
        assertTrue(moved.get(1).isActive());
    }

    @Test
    public void publicProfileCountsTheUsersPublicAds() {
        // User 502 is a business profile with 2 images and 5 public ads. An id with no user fails.
        PublicProfileResponse carlos = call(new PublicProfileParser(), new PublicProfileRequest(502));
        assertEquals("Autos Mora", carlos.getProfile().getName());
        assertTrue(carlos.getProfile().isBusiness());
        assertEquals(2, carlos.getProfile().getBusinessImages().size());
        assertEquals(5, carlos.getProfile().getAdCount());
        ServiceResponse nobody = call(new PublicProfileParser(), new PublicProfileRequest(9));
        assertFalse(nobody.isSuccess());
    }
}
