/*
 * Robolectric tests of TextEditorActivity opened from the intent FileIntents builds for a local
 * file entry. One test loads a file, replaces its text with shorter text, saves from the toolbar
 * and checks the bytes on disk; the other deletes the file after the intent is made and expects
 * the editor to close with the load-error toast.
 */
package com.sollavex.filemanager.viewer;

import android.content.Intent;
import android.widget.EditText;

import com.sollavex.filemanager.R;
import com.sollavex.filemanager.TestScreens;
import com.sollavex.filemanager.intents.FileIntents;
import com.sollavex.filemanager.intents.LocalFileInfo;
import com.sollavex.filemanager.texteditor.TextEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
/** The text editor: a text file opened from its intent, edited, saved back. */
@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {

    @Test
    public void opensEditsAndSavesBack() throws Exception {
        File file = ViewerFiles.write("Documents/notes.txt", "first line\nsecond line, longer");
        Intent intent = FileIntents.textEditorIntentForItem(RuntimeEnvironment.getApplication(),
                (LocalFileInfo) ViewerFiles.entry(file));
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().visible().get();
        EditText text = editor.findViewById(R.id.text_editor_text);
        // Loading runs asynchronously; the text field becoming enabled is what marks the content
        // as loaded.
        assertTrue("loaded", TestScreens.idleUntil(() -> text.isEnabled()));
        assertEquals("first line\nsecond line, longer", text.getText().toString());
        assertEquals("notes.txt", editor.getTitle().toString());

        text.setText("short");
        TestScreens.toolbarMenu(editor).performIdentifierAction(R.id.menu_save, 0);
        // The "Saved" toast is the sign that the write finished, so the looper runs until it
        // appears.
        assertTrue("saved", TestScreens.idleUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast())));
        // written over, no tail of the longer text left
        assertEquals("short", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileThatCannotBeReadClosesTheEditor() throws Exception {
        File file = ViewerFiles.write("Documents/gone.txt", "x");
        Intent intent = FileIntents.textEditorIntentForItem(RuntimeEnvironment.getApplication(),
                (LocalFileInfo) ViewerFiles.entry(file));
        // The file is deleted only after the intent is built, so the entry existed when the intent
        // was made and only the read fails.
        assertTrue(file.delete());
        // visible() is left out because only finishing and the toast are checked.
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        assertTrue(TestScreens.idleUntil(editor::isFinishing));
        assertEquals(editor.getString(R.string.error_file_load), ShadowToast.getTextOfLatestToast());
    }
}
