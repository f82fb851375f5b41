/*
 * Tests the notes pages through MainActivity: the list sc_notes, the single note sc_note, and the
 * editor sc_edit_note. Tapping a row puts its id in @property.note, which the note page reads. The
 * editor's fields are bound both ways to @property.noteTitle and @property.noteContent. Going back
 * from the editor adds the note to the list and saves it, so it is still there after AppState is
 * cleared and the app starts again. The h800dp qualifier gives a screen tall enough for all rows
 * to be laid out, which getChildAt(3) relies on.
 */
package com.ralrorio.baseproject.gui;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.metta.elsecretodelaleydeatraccion.MainActivity;
import com.metta.elsecretodelaleydeatraccion.R;
import com.ralrorio.baseproject.app.data.AppState;
import com.ralrorio.baseproject.app.data.PropertyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class NotesTest {

    MainActivity activity;

    @Before
    public void start() {
        AppState.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Navigation posts the adapter's binding, so the main Looper is idled before the list is
     * returned with its rows.
     */
    RecyclerView openNotes() {
        activity.goTo("sc_notes");
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.notesList);
    }

    /**
     * Reads the text of the TextView with the given id inside a row or page view.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsTheShippedNotes() {
        RecyclerView list = openNotes();
        // Three notes are shipped, in record order, and the first note's title and date fill its
        // row.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("First note", text(list.getChildAt(0), R.id.itemTitle));
        assertEquals("2026-12-01", text(list.getChildAt(0), R.id.itemDate));
        assertEquals("Goals", text(list.getChildAt(2), R.id.itemTitle));
    }

    @Test
    public void tappingANoteShowsIt() {
        // Tapping the second row sets @property.note to "n2" and opens sc_note, whose title, date
        // and content all resolve through that property.
        openNotes().getChildAt(1).performClick();
        assertEquals("sc_note", activity.currentPage.getName());
        assertEquals("n2", PropertyManager.get("@property.note"));
        assertEquals("Gratitude", text(activity.currentFragment.getView(), R.id.noteTitle));
        assertEquals("2026-12-02", text(activity.currentFragment.getView(), R.id.noteDate));
        assertEquals(PropertyManager.get("@database.sc_notes.n2.content"), text(activity.currentFragment.getView(), R.id.noteContent));

        // Back from a note returns to the list page.
        activity.onBackPressed();
        assertEquals("sc_notes", activity.currentPage.getName());
    }

    @Test
    public void anAddedNoteIsListedAndSurvivesANewStart() {
        // A stale title is set before the editor opens. The blank fields below show that opening
        // the add screen resets both edit properties.
        PropertyManager.set("@property.noteTitle", "left over");
        openNotes();
        activity.findViewById(R.id.addNoteButton).performClick();
        assertEquals("sc_edit_note", activity.currentPage.getName());
        EditText title = activity.findViewById(R.id.inputNoteTitle_edittext);
        EditText content = activity.findViewById(R.id.inputNoteContent_edittext);
        assertEquals("", title.getText().toString());
        assertEquals("", content.getText().toString());

        title.setText("Holidays");
        content.setText("Book the train");
        // Back from the editor stores the note. The list grows from 3 to 4, and the new note is
        // last, at index 3.
        activity.onBackPressed();
        assertEquals("sc_notes", activity.currentPage.getName());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.notesList);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Holidays", text(list.getChildAt(3), R.id.itemTitle));

        // A new start reads the notes saved under files/data.
        AppState.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = openNotes();
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(3).performClick();
        assertEquals("Book the train", text(activity.currentFragment.getView(), R.id.noteContent));
    }

    @Test
    public void theEditFieldsFollowTheirProperties() {
        activity.goTo("sc_edit_note");
        EditText title = activity.findViewById(R.id.inputNoteTitle_edittext);
        title.setText("Plans");
        // The caret is at offset 2, and a later set that is long enough keeps it there.
        title.setSelection(2);
        assertEquals("Plans", PropertyManager.get("@property.noteTitle"));

        PropertyManager.set("@property.noteTitle", "Plans for May");
        assertEquals("Plans for May", title.getText().toString());
        assertEquals(2, title.getSelectionEnd());
        // A value shorter than the caret offset puts the caret at its end, and typing is stored again.
        title.setSelection(title.length());
        // The caret was at 13, the end of "Plans for May". "Hi" has only 2 characters, so the
        // caret is clamped to 2.
        PropertyManager.set("@property.noteTitle", "Hi");
        assertEquals(2, title.getSelectionEnd());
        // Typing a number stores a number.
        title.setText("42");
        // assertEquals boxes 42 and compares it to Integer 42, so the stored value must be an
        // Integer, not the text "42".
        assertEquals(42, PropertyManager.get("@property.noteTitle"));

        EditText content = activity.findViewById(R.id.inputNoteContent_edittext);
        content.setText("Buy bread");
        // The caret goes to 9, the end of "Buy bread". The later "Go" is only 2 long, and typing
        // "Walk" after it must still be written back to the property.
        content.setSelection(9);
        PropertyManager.set("@property.noteContent", "Go");
        content.setText("Walk");
        assertEquals("Walk", PropertyManager.get("@property.noteContent"));
    }
}
