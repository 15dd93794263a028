package com.renvarix.encuentra24.firebase;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.Encuentra24Application;
import com.renvarix.encuentra24.model.ChatPresence;
import com.renvarix.encuentra24.model.User;
import com.renvarix.encuentra24.network.PendingMessageSender;
import com.renvarix.encuentra24.utils.LoginUtils;

/**
 * Gestiona la autenticación con firebase, el token almacenado
 * y la presencia del usuario en el chat
 */
public class AuthManager {

    /**
     * Only a Context passed to the constructor that implements this interface receives changes;
     * any other context gets no callbacks.
     */
    public interface AuthChangeListener {
        void onUserChanged(FirebaseUser user);
    }

    private AuthChangeListener authListener;
    private boolean listening;
    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private String pushToken;
    private final FirebaseAuth.AuthStateListener authStateListener;


    public AuthManager(Context context) {
        if (context instanceof AuthChangeListener) {
            authListener = (AuthChangeListener) context;
        }

        // Kept in a final field so stopListening removes the same instance that startListening
        // added.
        authStateListener = (FirebaseAuth auth) -> onAuthStateChanged(auth);
    }

    private void onAuthStateChanged(FirebaseAuth auth){
        FirebaseUser user = auth.getCurrentUser();
        if(user != null) {
            // update the firebase realtime database to indicate that the user is online
            updatePresence(1, false,null);
        }

        // notificamos a quien está interesado por el evento de cambio de usuario que se ha logeado o deslogeado
        if (authListener != null) {
            authListener.onUserChanged(user);
        }
    }


    /**
     * Writes ChatPresence(status, now) under chat/v1_user/<id>/presence. With redirectLogin,
     * activity must be non-null. Without a current user it logs out at once, and with one it does
     * so in the write callback.
     */
    public void updatePresence(int status, boolean redirectLogin, Activity activity){
        // update the user's presence in the firebase realtime database
        User user = LoginUtils.getInstance().getCurrentUser();
        if(user != null) {
            FirebaseDatabase.getInstance()
                    .getReference()
                    .child("chat")
                    .child("v1_user")
                    .child(String.valueOf(user.getId()))
                    .child("presence")
                    .setValue(new ChatPresence(status, System.currentTimeMillis()), (error, ref) -> handlePresenceResult(redirectLogin, activity, error, ref));
        } else if(redirectLogin) {
            LoginUtils.getInstance().logout(activity);
            LoginUtils.restartApp(activity, false);
        }

    }

    /**
     * error and ref are not checked, so logout and restart happen whether or not the write
     * succeeded.
     */
    private static void handlePresenceResult(boolean redirectLogin, Activity activity, DatabaseError error, DatabaseReference ref){
        if(redirectLogin){
            FirebaseAuth.getInstance().signOut();

            LoginUtils.getInstance().logout(activity);
            LoginUtils.restartApp(activity, false);
        }
    }

    public void initSession(){
        PendingMessageSender.sendPendingMessages(Encuentra24Application.getAppContext());
    }


    /**
     * Almacena el token recibido del servicio para poder iniciar sesión
     */
    public void saveToken(String newToken){
        // pushToken lives only in this instance. A new AuthManager cannot use
        // signInWithStoredToken until saveToken is called, even though preferences hold the token.
        this.pushToken = newToken;
        AppPreferences.getInstance().setJwtToken(this.pushToken);
        AppPreferences.getInstance().setJwtTimestamp(System.currentTimeMillis());
    }

    /**
     * Devuelve el token JWT que guardamos almacenado localmente
     * @return Token de firebase
     */
    public String getStoredToken(){
        return AppPreferences.getInstance().getJwtToken();
    }


    /**
     * Nos ayuda a verificar si el token JWT ha expirado
     * @return true si el token ha expirado o no hay ninguno almacenado
     */
    public boolean isTokenExpired(){

        Long jwtTimestamp = AppPreferences.getInstance().getJwtTimestamp();
        // consideremos que el tiempo máximo de expiración son 60 min, pero
        // nos ajustamos para salir 60 segundos antes de que caduque
        long expiration = 3600000L - 60000L; // (60min * 60seg * 1000ms) - 60000ms
        // A missing timestamp counts as expired. A token saved at t expires after t + 3540000 ms,
        // i.e. 59 minutes.
        return (jwtTimestamp == null) || ((jwtTimestamp + expiration) < System.currentTimeMillis());
    }


    /**
     * Indica si hay un usuario autenticado
     */
    public boolean isLoggedIn(){
        return firebaseAuth.getCurrentUser() != null;
    }

    /**
     * Inicia sesión en firebase con el token almacenado
     */
    public void signInWithStoredToken(){
        /*
         * Si el token almacenado es válido, lo utilizamos para realizar el login al servicio de
         * autenticación de firebase con ese token
         */
        if(pushToken != null && !pushToken.isEmpty()) {
            FirebaseAuth.getInstance().signOut();
            firebaseAuth.signInWithCustomToken(pushToken);
        }

    }

    /**
     * Cierra la sesión de autenticación
     */
    public void signOut(){
        firebaseAuth.signOut();
    }

    /**
     * En cada ciclo de vida nos anotamos para recibir notificaciones de cambios de autenticación
     */
    public void startListening(){
        firebaseAuth.addAuthStateListener(authStateListener);
        listening = true;
    }

    /**
     * En cada ciclo de vida nos quitamos de la recepción de cambios de autenticación
     */
    public void stopListening(){
        // The listening flag makes repeated calls, or a call before startListening, do nothing.
        if ((authStateListener != null) && listening) {
            firebaseAuth.removeAuthStateListener(authStateListener);
            listening = false;
        }
    }
}
