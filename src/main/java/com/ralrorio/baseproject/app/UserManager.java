/*
 * Runs sign-up, login, password reset and logout from a JSON argument whose "provider" picks the
 * backend. Only "firebase" is acted on, and FirebaseUserManager.init runs before every such
 * operation except logout. Email and password entries are property keys resolved through
 * PropertyManager. Each backend outcome maps to an optional handler value in the argument, which
 * is wrapped in an Event with no caller and executed; an absent handler makes that outcome do
 * nothing. Errors while reading the argument are logged and end the call.
 */
package com.ralrorio.baseproject.app;

import android.content.Context;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.app.firebase.FirebaseUserManager;
import com.metta.elsecretodelaleydeatraccion.CustomApplication;

import org.json.JSONObject;

/**
 * This class provides the methods for authenticating users.
 */
public class UserManager {

    /**
     * Creates a new account with the following supported fields
     * @param argument {
     *             "email":"",
     *             "pass":"",
     *             "onvalid":"",
     *             "oninvalid":"",
     *             "onexists":"",
     *             "onweakpassword":"",
     *             "provider":"firebase"
     * }
     * @param context
     */
    public static void signup(JSONObject argument, final Context context) {
        try {
            // getString throws when "provider" is absent, so a missing provider ends in the catch
            // below; "email" and "pass" are required the same way here.
            String provider = argument.getString("provider");
            final String email = PropertyManager.get(argument.getString("email")).toString();
            final String pass = PropertyManager.get(argument.getString("pass")).toString();

            // Read with opt, so each handler may be missing; the listener captures them for the
            // later callback.
            final Object onvalid = argument.opt("onvalid");
            final Object oninvalid = argument.opt("oninvalid");
            final Object onexists = argument.opt("onexists");
            final Object onweakpassword = argument.opt("onweakpassword");

            if (provider == null)
                return;

            if (provider.equals("firebase")) {
                FirebaseUserManager.init();
                // The sign-up runs against the application's current activity; the passed context
                // is only given to the Events.
                FirebaseUserManager.signup(email, pass, CustomApplication.instance.currentActivity, new SignupListener() {
                    @Override
                    public void onAccountCreated() {
                        if (onvalid != null) {
                            Event onValidEvent = new Event(onvalid, null, context);
                            onValidEvent.execute(null);
                        }
                    }

                    @Override
                    public void onEmailExists() {
                        // An existing email falls back to the oninvalid handler when no onexists
                        // handler is given.
                        if (onexists != null) {
                            Event onExistsEvent = new Event(onexists, null, context);
                            onExistsEvent.execute(null);
                        }
                        else
                            onError();
                    }

                    @Override
                    public void onError() {
                        if (oninvalid != null) {
                            Event onInvalidEvent = new Event(oninvalid, null, context);
                            onInvalidEvent.execute(null);
                        }
                    }

                    @Override
                    public void onWeakPassword() {
                        // Unlike an existing email, a weak password with no handler of its own
                        // runs nothing.
                        if (onweakpassword != null) {
                            Event onWeakpasswordEvent = new Event(onweakpassword, null, context);
                            onWeakpasswordEvent.execute(null);
                        }
                    }
                });
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Signs out only when provider is "firebase"; no handlers are run.
     */
    public static void logout(JSONObject argument) {
        try {
            String provider = argument.getString("provider");

            if (provider == null)
                return;

            if (provider.equals("firebase")) {
                FirebaseUserManager.logout();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Login and password reset share the argument. "forgot" set to true sends a reset email
     * instead of signing in, and onvalid and oninvalid serve both flows. Email and pass are
     * optional and stay null when absent.
     */
    public static void login(JSONObject argument, final Context context) {
        try {
            String provider = argument.getString("provider");
            String email = null;
            String pass = null;
            if (argument.has("email"))
                email = PropertyManager.get(argument.getString("email")).toString();
            if (argument.has("pass"))
                pass = PropertyManager.get(argument.getString("pass")).toString();

            final Object onvalid = argument.opt("onvalid");
            final Object oninvalid = argument.opt("oninvalid");

            if (provider == null)
                return;

            if (provider.equals("firebase")) {
                FirebaseUserManager.init();
                if (argument.optBoolean("forgot", false))
                    FirebaseUserManager.forgotPassword(email, new UserManager.ForgotPasswordListener() {
                        @Override
                        public void onEmailSent() {
                            if (onvalid != null) {
                                Event onValidEvent = new Event(onvalid, null, context);
                                onValidEvent.execute(null);
                            }
                        }

                        @Override
                        public void onError() {
                            if (oninvalid != null) {
                                Event onInvalidEvent = new Event(oninvalid, null, context);
                                onInvalidEvent.execute(null);
                            }
                        }
                    });
                else
                    FirebaseUserManager.login(email, pass, CustomApplication.instance.currentActivity, new SigninListener() {
                        @Override
                        public void onLoggedIn() {
                            if (onvalid != null) {
                                Event onValidEvent = new Event(onvalid, null, context);
                                onValidEvent.execute(null);
                            }
                        }

                        @Override
                        public void onError() {
                            if (oninvalid != null) {
                                Event onInvalidEvent = new Event(oninvalid, null, context);
                                onInvalidEvent.execute(null);
                            }
                        }
                    });
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Outcomes of a sign-up attempt, each routed by signup to its handler.
     */
    public interface SignupListener {
        public void onAccountCreated();
        public void onEmailExists();
        public void onError();
        public void onWeakPassword();
    }

    /**
     * Outcomes of a login attempt.
     */
    public interface SigninListener {
        public void onLoggedIn();
        public void onError();
    }

    /**
     * Outcomes of a password-reset request.
     */
    public interface ForgotPasswordListener {
        public void onEmailSent();
        public void onError();
    }
}
