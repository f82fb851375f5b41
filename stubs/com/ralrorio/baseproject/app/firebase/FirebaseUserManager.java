/*
 * STAND-IN for Firebase Authentication, which no package registry here serves. It keeps accounts
 * in memory for as long as the process lives; nothing reaches a sign-in server.
 */
package com.ralrorio.baseproject.app.firebase;

import android.app.Activity;

import com.ralrorio.baseproject.app.UserManager;

import java.util.HashMap;

public class FirebaseUserManager {

    /**
     * Passwords by email.
     */
    static HashMap<String, String> accounts;
    /**
     * The email of the signed-in user, or null.
     */
    public static String currentUser;

    public static void init() {
        if (accounts == null)
            accounts = new HashMap<>();
    }

    public static void signup(String email, String pass, Activity activity, UserManager.SignupListener listener) {
        if (!email.contains("@"))
            listener.onError();
        else if (accounts.containsKey(email))
            listener.onEmailExists();
        else if (pass.length() < 6)
            listener.onWeakPassword();
        else {
            accounts.put(email, pass);
            currentUser = email;
            listener.onAccountCreated();
        }
    }

    public static void login(String email, String pass, Activity activity, UserManager.SigninListener listener) {
        if (email != null && pass != null && pass.equals(accounts.get(email))) {
            currentUser = email;
            listener.onLoggedIn();
        }
        else
            listener.onError();
    }

    /**
     * Sends no mail: a known email counts as sent.
     */
    public static void forgotPassword(String email, UserManager.ForgotPasswordListener listener) {
        if (email != null && accounts.containsKey(email))
            listener.onEmailSent();
        else
            listener.onError();
    }

    public static void logout() {
        currentUser = null;
    }
}
