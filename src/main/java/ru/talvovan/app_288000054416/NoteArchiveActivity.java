/*
 * Shows the change history of one note as an expandable list. onCreate reads the note id from the
 * extras or saved state, resolves the note for the action bar title and builds the adapter over
 * the shared archiveItems list. It then calls loadNotes, which queries the database and swaps the
 * rows into that list on the UI thread. handleMessage repeats the title refresh and the reload
 * when a message with what 3 and arg1 -10 matches this note. saveState writes the id back so a
 * recreated screen reopens the same history.
 */
package ru.talvovan.app_288000054416;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.adapters.NoteArchiveAdapter;
import app.adapters.NoteArchiveItem;
import app.adapters.NoteTextSource;

import app.badge.BundleUtils;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

import app.elements.ChannelElementFactory;
import elements.ElementCodec;

import data.AppDataCleaner;
import data.ReminderQueries;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Экран истории изменений заметки
 */
public class NoteArchiveActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Held per instance of this screen. onCreate resets it to -1 before
     * reading the extras, and saveState writes it back under "note_id".
     */
    private int noteId; // ИД заметки, -1 если не передан

    /**
     * Resolved by loadNote in onCreate. It stays null when the id is negative or no element is
     * found; then the title is not replaced and handleMessage ignores every update.
     */
    private NoteTextSource note = null;

    private NoteArchiveAdapter adapter = null;

    /**
     * The adapter is built over this very list, so it must be changed in place with clear/addAll
     * rather than replaced, or the ListView would keep showing the old list.
     */
    private List<NoteArchiveItem> archiveItems = new ArrayList<NoteArchiveItem>();

    private void loadNotes() {
        // Rows are collected into a local list first, so the shared archiveItems list is only
        // touched inside the UI-thread runnable.
        final List<NoteArchiveItem> items = new ArrayList<NoteArchiveItem>();
        // Загрузка из базы
        String sql = ReminderQueries.queries.forNote(noteId);
        Cursor cursor = null;
        try {
            cursor = AppDataCleaner.query(sql);
            // A null cursor or an empty result leaves items empty, and the runnable below then
            // still clears the visible list.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // Each row becomes one item built from columns 1, 6 and 8 of the result, so
                    // the column order of the query built above must stay in step with these
                    // indexes.
                    items.add(new NoteArchiveItem(cursor.getInt(1), cursor.getString(6), cursor.getString(8)));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Обновляем список в UI-потоке
        BaseActivity.runOnUi(this, new Runnable() {
            @Override
            public void run() {
                // синхронизируем видимые данные
                archiveItems.clear();
                archiveItems.addAll(items);
                // Guards against the runnable running while no adapter has been created yet.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        if (note != null) {
            // The prefixed title is shortened by StringUtils.shorten with a limit of 20 and the
            // marker "<~>", so a long note title does not overflow the bar.
            setActionBarTitle(StringUtils.shorten("История изменений " + note.title, "<~>", 20));
        }
        refreshActionBar();
    }

    public NoteTextSource loadNote(int note_id) {
        NoteTextSource result = null;
        // A negative id skips the lookup. The element is requested with kind -10, the same value
        // handleMessage expects in arg1.
        if (note_id >= 0 && ChannelElementFactory.create(note_id, -10) != null) {
            // create is called a second time to get the object itself, which is cast to
            // ElementCodec.Note.
            ElementCodec.Note theNote = (ElementCodec.Note) ChannelElementFactory.create(note_id, -10);
            result = new NoteTextSource(noteId, theNote.format, theNote.kind, theNote.title);
        }
        return result;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; only messages it does not consume reach the note
        // check.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (msg.what == 3) {
            // Only kind -10 updates whose payload matches the current note refresh the title and
            // reload the history. The method still returns false, so the message is never reported
            // as consumed.
            if (msg.arg1 == -10 && note != null && note.note != null
                    && msg.obj != null && ElementCodec.matches(msg.obj, note.note)) {
                invalidateActionBar();
                loadNotes();
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = getInflater(this).inflate(R.layout.activity_note_archive, null);
        setContentView(rootView);
        // Reset before reading the extras, so a missing bundle or key leaves -1, which loadNote
        // treats as no note.
        noteId = -1;
        Bundle extras = extras(savedInstanceState);
        if (extras != null) {
            noteId = BundleUtils.getInt(extras, "note_id", -1);
        }
        note = loadNote(noteId);
        // The adapter receives this listener for clicks inside rows; only clicks on an ImageView
        // toggle anything.
        adapter = new NoteArchiveAdapter(this, archiveItems, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // открываем/закрываем описание
                if (v instanceof ImageView) {
                    // Climbs two levels from the arrow to the row view, where the content layout
                    // is looked up. A different nesting in the row layout would make findViewById
                    // miss, and the click would do nothing.
                    View parent = (View)v.getParent();
                    if (parent != null) {
                        parent = (View)parent.getParent();
                    }
                    if (parent != null) {
                        LinearLayout contentLayout = (LinearLayout)parent.findViewById(R.id.noteArchiveItemContentLayout);
                        if (contentLayout != null) {
                            // Переключаем видимость
                            boolean isVisible = contentLayout.getVisibility() == View.VISIBLE;
                            // When the content is visible it is about to be hidden, so the
                            // "_right" arrow is chosen; otherwise the "_down" arrow is chosen.
                            String resName = "@drawable;vmg_contact_group" + (isVisible? "_right" : "_down");
                            // The icon is resized to half the standard icon box on every toggle,
                            // the row's 24 dp arrow at the default text scale.
                            int w = (int)(ResourceUtils.getIconBox().width * 0.5f);
                            int h = (int)(ResourceUtils.getIconBox().height * 0.5f);
                            ImageView imageView = (ImageView)v;
                            ViewUtils.setSize(imageView, w, h);
                            imageView.setImageDrawable(ResourceUtils.getDrawable(resName));
                            // GONE also drops the space the content takes in the row, so the row
                            // shrinks when collapsed.
                            contentLayout.setVisibility(
                                    isVisible? View.GONE : View.VISIBLE
                            );
                        }
                    }

                }
            }
        });
        ((android.widget.ListView) rootView.findViewById(R.id.noteArchiveListView)).setAdapter(adapter);
        // Runs after setAdapter, so the posted update finds the adapter and notifies it.
        loadNotes();
    }

    @Override
    public void saveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            // Any exception from the put is swallowed, so saving state never interrupts the
            // lifecycle.
            BundleUtils.putInt(bundle, "note_id", noteId);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public String getDebugInfo() {
        // Falls back to "no_info" when no note was resolved.
        return String.format("NoteArchiveActivity>%s", (note != null? note.describe() : "no_info"));
    }
}
