/*
 * Tests account, share and Firestore content steps run through Event on the main activity. The run
 * helper fills the email and pass properties and builds a single step whose four outcome branches
 * each set @property.result to their own name. It reads the result right after execute, so the
 * branch must be reached within that call, and one assertion then shows which outcome fired. The
 * sign-up and log-in tests rely on accounts made earlier in the same method. The log-out check
 * reads FirebaseUserManager.currentUser.
 */
package com.ralrorio.baseproject.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.metta.elsecretodelaleydeatraccion.CustomApplication;
import com.metta.elsecretodelaleydeatraccion.MainActivity;
import com.ralrorio.baseproject.app.content.ContentLoader;
import com.ralrorio.baseproject.app.content.ShareManager;
import com.ralrorio.baseproject.app.data.AppState;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.app.firebase.FirebaseUserManager;
import com.ralrorio.baseproject.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    MainActivity activity;

    @Before
    public void start() {
        AppState.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs a step of the given function with each outcome setting @property.result to its name.
     */
    Object run(String function, String email, String pass, String extra) throws Exception {
        PropertyManager.set("@property.email", email);
        PropertyManager.set("@property.pass", pass);
        // Reset to null so that a step reaching no outcome gives null, not the previous call's
        // result.
        PropertyManager.set("@property.result", null);
        // org.json accepts single quotes. extra is spliced in raw, so it must start with a comma,
        // as ",'forgot':true" does.
        JSONObject step = new JSONObject("{'provider':'firebase','email':'@property.email','pass':'@property.pass'" + extra + "}");
        step.put("function", function);
        // Each outcome key holds a nested set step. For example, a signup that finds the email
        // taken runs onexists, which stores "onexists".
        for (String outcome : new String[]{"onvalid", "oninvalid", "onexists", "onweakpassword"})
            step.put(outcome, new JSONObject().put("function", "set").put("key", "@property.result").put("value", outcome));
        new Event(step, activity, activity).execute(null);
        return PropertyManager.get("@property.result");
    }

    @Test
    public void signUp() throws Exception {
        assertEquals("onvalid", run("signup", "ana@example.org", "secret1", ""));
        // The same email a second time gives onexists. A three-letter password gives
        // onweakpassword, and an address without @ gives oninvalid.
        assertEquals("onexists", run("signup", "ana@example.org", "secret1", ""));
        assertEquals("onweakpassword", run("signup", "bea@example.org", "abc", ""));
        assertEquals("oninvalid", run("signup", "bea.example.org", "secret1", ""));
    }

    @Test
    public void logInResetAndLogOut() throws Exception {
        run("signup", "carl@example.org", "secret2", "");
        assertEquals("onvalid", run("login", "carl@example.org", "secret2", ""));
        assertEquals("oninvalid", run("login", "carl@example.org", "wrong", ""));
        // With forgot true the password is not checked: a known email gives onvalid and an unknown
        // one gives oninvalid.
        assertEquals("onvalid", run("login", "carl@example.org", "", ",'forgot':true"));
        assertEquals("oninvalid", run("login", "nobody@example.org", "", ",'forgot':true"));

        // Logs in again so that currentUser holds this email just before the logout step.
        run("login", "carl@example.org", "secret2", "");
        assertEquals("carl@example.org", FirebaseUserManager.currentUser);
        new Event("{'function':'logout','provider':'firebase'}", activity, activity).execute(null);
        assertNull(FirebaseUserManager.currentUser);
    }

    @Test
    public void shareSendsTheResolvedText() throws Exception {
        // As on a device: nothing takes the stream intent, and the chooser takes the plain one.
        shadowOf(CustomApplication.instance).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);

        PropertyManager.set("@property.quote", "Think well");
        new Event("{'function':'share','content':'@property.quote'}", activity, activity).execute(null);
        Intent started = shadowOf(CustomApplication.instance).getNextStartedActivity();
        // The started intent is the chooser. The send intent it wraps comes from EXTRA_INTENT, and
        // its text is the value of the property named as content.
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Think well", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPictureIsSharedAsAStream() {
        ShareManager.shareBinary("content://pictures/red.jpg");
        Intent started = shadowOf(CustomApplication.instance).getNextStartedActivity();
        // Here the started intent itself carries the URI as EXTRA_STREAM.
        assertEquals(Uri.parse("content://pictures/red.jpg"), started.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void firestoreContentShowsTheValueAtItsPath() {
        // Firestore content is read from firestore.json under localPath, so it is written before
        // the loader runs. The path quotes/today after the prefix selects the nested value.
        Util.saveToDisk(CustomApplication.instance.localPath + "/firestore.json", "{\"quotes\":{\"today\":\"Be kind\"}}");
        TextView text = new TextView(activity);
        // The text is expected to be set inside add, since the assertion follows with no waiting.
        ContentLoader.add("quote", "@firebase.firestore.quotes/today", text);
        assertEquals("Be kind", text.getText().toString());
    }
}
