/*
 * Tests the gallery page and ContentLoader. ContentLoader fills a view from a named source: a URL,
 * a @property key or a @database path. Images go into an ImageView, text into a TextView, and a
 * URI into a VideoView. Downloaded bodies are written to a cache file named after the content id.
 * Results reach views through the main thread, so the tests idle the main Looper, or wait on
 * AppState.await, before they inspect a view.
 */
package com.ralrorio.baseproject.gui;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.metta.elsecretodelaleydeatraccion.CustomApplication;
import com.metta.elsecretodelaleydeatraccion.MainActivity;
import com.metta.elsecretodelaleydeatraccion.R;
import com.ralrorio.baseproject.app.content.ContentLoader;
import com.ralrorio.baseproject.app.data.AppState;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    MainActivity activity;

    @Before
    public void start() {
        AppState.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theGridShowsEachPictureAndATapShowsItBig() {
        activity.goTo("sc_gallery");
        // Idling runs the work the page posted, such as binding the adapter and loading images,
        // before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.galleryGrid);
        // The sc_gallery records hold four pictures, laid out three to a row.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Child 3 is the fourth picture, alone on the second row, so this checks that rows past
        // the first are bound as well.
        assertNotNull(((ImageView) grid.getChildAt(3).findViewById(R.id.itemImage)).getDrawable());

        // Tapping the second cell selects record p2. Its image is copied into @property.picture,
        // and the app moves to sc_gallery_pic, whose big view draws that picture.
        grid.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sc_gallery_pic", activity.currentPage.getName());
        assertEquals(PropertyManager.get("@database.sc_gallery.p2.image"), PropertyManager.get("@property.picture"));
        assertNotNull(((ImageView) activity.findViewById(R.id.galleryPicBig)).getDrawable());
    }

    @Test
    public void contentFromAUrlIsCachedThenShown() throws Exception {
        // MockWebServer answers requests in the order they were enqueued, one response each. The
        // add calls below must come in the same order: red.png, red.bin, red2.png, hello.txt,
        // late.txt.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(Util.readFile(activity.getAssets().open("gallery/red.png")))));
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody("?"));
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png; charset=UTF-8")
                .setBody(new Buffer().write(Util.readFile(activity.getAssets().open("gallery/red.png")))));
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("Hello"));
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain").setBody("Too late"));
        server.start();
        final ImageView image = new ImageView(activity);
        final TextView text = new TextView(activity);
        TextView late = new TextView(activity);
        // Each download is cached under localPath/cache in a file named after its content id, such
        // as "picture".
        File cache = new File(CustomApplication.instance.localPath + "/cache");

        ContentLoader.add("picture", server.url("/red.png").toString(), image);
        // The download runs off the main thread, so the test polls until the drawable appears
        // instead of idling once.
        assertTrue(AppState.await(() -> image.getDrawable() != null));
        assertTrue(new File(cache, "picture").exists());

        // A type that an image does not take leaves the picture as it is; a type with parameters is shown.
        ContentLoader.add("picture", server.url("/red.bin").toString(), image);
        // An octet-stream body changes nothing visible, so the test waits on the server's request
        // count, here 2, to know the response was handled.
        assertTrue(AppState.await(() -> server.getRequestCount() == 2));
        final ImageView second = new ImageView(activity);
        ContentLoader.add("second", server.url("/red2.png").toString(), second);
        assertTrue(AppState.await(() -> second.getDrawable() != null));
        assertNotNull(image.getDrawable());
        // Cache files must be named only after content ids; no file may be named "null".
        assertFalse(new File(cache, "null").exists());

        ContentLoader.add("greeting", server.url("/hello.txt").toString(), text);
        // A text/plain body is set as a TextView's text.
        assertTrue(AppState.await(() -> text.getText().toString().equals("Hello")));

        // A cancelled content draws nothing when its result comes in.
        ContentLoader.add("late", server.url("/late.txt").toString(), late);
        ContentLoader.cancel("late");
        assertTrue(AppState.await(() -> new File(cache, "late").exists()));
        // Idling runs any result already posted, so an empty text here shows that the cancelled
        // content really drew nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", late.getText().toString());
        server.shutdown();
    }

    @Test
    public void contentFromPropertiesAndDatabases() {
        TextView caption = new TextView(activity);
        PropertyManager.set("@property.caption", "first");
        // A @property source keeps the view bound to the key, so the later set of "second" updates
        // the caption without another add.
        ContentLoader.add("caption", "@property.caption", caption);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first", caption.getText().toString());
        PropertyManager.set("@property.caption", "second");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("second", caption.getText().toString());

        TextView title = new TextView(activity);
        // A database path is resolved and shown: record n3's title is "Goals".
        ContentLoader.add("title", "@database.sc_notes.n3.title", title);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Goals", title.getText().toString());

        VideoView video = new VideoView(activity);
        PropertyManager.set("@property.clip", "content://clips/1");
        // For a VideoView, the resolved value is used as the video URI.
        ContentLoader.add("clip", "@property.clip", video);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("content://clips/1", shadowOf(video).getVideoURIString());

        ImageView unset = new ImageView(activity);
        // An unset property leaves the ImageView without a drawable and raises no error.
        ContentLoader.add("unset", "@property.none", unset);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(unset.getDrawable());
    }
}
