/*
 * Hosts the notes desktop. onCreate builds a MessageCodes controller with callbacks for screen
 * size, opening a note, opening a note by id and element actions. It then binds the controller to
 * the tab host, tab strips, list, vertical pager and dots layout found in the inflated layout.
 * After that the controller handles the messages the base class leaves, configuration changes and
 * resume. openNote chooses between an error toast, OneNoteActivity and an external viewer by the
 * note's format and kind. saveState keeps only the tab name read from the extras.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import app.about.MessageCodes;

import app.adapters.NoteTextSource;

import app.badge.BundleUtils;

import app.callbacks.ActivityCallback;
import app.tabs.PointProvider;

import elements.ElementCodec;

import app.badge.Logger;

import app.text.StringUtils;

import ru.talvovan.app_288000054416.utils.VerticalViewPager;

/**
 * Вывод списка заметок (десктопа блокнота).
 */
public class NotesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Имя вкладки со всеми заметками.
     * @return all_notes
     */
    public static String defaultTabName() {
        // Fixed name of the tab that holds all notes; getTabName returns it.
        return "all_notes";
    }

    /**
     * Имя открываемой вкладки
     */
    private String tabName;

    /**
     * Контроллер окна заметок - старая версия
     */
    private MessageCodes representationController;

    /**
     * Запрос на открытие заметки
     * @param note заметка
     */
    private void openNote(NoteTextSource note) {
        // A null note is ignored with no message.
        if (note == null) {
            return;
        }
        // Stays null on success. Each failing branch sets it, and at most one toast is shown at
        // the end.
        String message = null;
        // Checks run in order: an unsupported format gives an error message, a non-browsable note
        // opens in OneNoteActivity, and any other note opens as a link.
        if (!NoteTextSource.isSupported(note.format, note.kind)) {
            message = "Формат " + NoteTextSource.formatName(note.format) + " не поддерживается";
        } else if (!NoteTextSource.isBrowsable(note.format, note.kind)) {
            // Открываем окно заметки
            openOneNote(note.id);
        } else {
            // Открываем ссылку заметки во внешнем приложении
            try {
                // The note's link is trimmed and made absolute before parsing. A failure here or
                // in starting the viewer is logged and reported with the raw link.
                String url = app.badge.ApiUrls.toAbsolute(
                        StringUtils.trim(NoteTextSource.linkFor(note.id))
                );
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                BaseActivity.startActivitySafe(this, intent, "na:note_url>" + url);
            } catch (Exception e) {
                Logger.logException(e);
                message = "Не удалось открыть ссылку \"" + NoteTextSource.linkFor(note.id) + "\"";
            }
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    // the tab this screen reports
    public String getTabName() {
        // Always reports the all-notes tab, not the tabName read from the extras.
        return defaultTabName();
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The title comes from a string resource, not from the current tab.
        setActionBarTitle(StringUtils.getString(this, R.string.action_notes_name));
        refreshActionBar();
    }

    /**
     * Открываем заметку по ИД
     */
    public void openOneNote(int note_id) {
        // Negative ids are ignored. No check is made here that the note exists.
        if (note_id >= 0) {
            // ничего не проверяя, сразу запускаем OneNoteActivity
            Intent intent = new Intent(this, OneNoteActivity.class);
            BundleUtils.putInt(intent, "note_id", note_id);
            BaseActivity.startActivitySafe(this, intent, "na:showOneNote>" + note_id);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; everything else goes to the controller, whose
        // result becomes the return value.
        boolean bHandled = super.handleMessage(msg);
        if (bHandled) {
            return true;
        }

        if (representationController != null) {
            return representationController.handle(msg);
        }

        // Reached only while no controller exists, that is, before onCreate has created it.
        Logger.warn("oldNotesRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (representationController != null) {
            // The new configuration is forwarded so the controller can re-lay out its tabs and
            // pages.
            representationController.onConfigChanged(newConfig);
        } else {
            Logger.warn("oldNotesRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = getInflater(this).inflate(R.layout.activity_noteslist, null);
        setContentView(rootView);
        Bundle extras = extras(savedInstanceState);
        if (extras != null) {
            // A missing key gives an empty name. With no extras at all tabName stays null, and
            // saveState stores that as an empty string.
            tabName = BundleUtils.getString(extras, "tab_name", "");
        }

        // The controller calls back into this activity for the screen size (getScreenSize), for
        // notes (openNote), for ids (openOneNote) and for element choices (postElementAction).
        representationController = new MessageCodes(this, new PointProvider() {
            @Override
            public Point getPoint() {
                return getScreenSize();
            }
        }, new MessageCodes.OpenNoteCallback() {
            @Override
            public void onOpenNote(NoteTextSource note) {
                openNote(note);
            }
        }, new MessageCodes.OpenIdCallback() {
            @Override
            public void onOpenNoteId(int noteId) {
                openOneNote(noteId);
            }
        }, new ActivityCallback() {
            @Override
            public void onElementSelected(ElementCodec element, int value) {
                postElementAction(element, value);
            }
        });
        // Находим элементы разметки и передаём их контроллеру
        HorizontalScrollView notePlainDesktopTabView = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);
        TabHost notesTabHost = (TabHost)rootView.findViewById(R.id.notesTabHost);
        LinearLayout noteDesktopTabsLayout = (LinearLayout)rootView.findViewById(R.id.noteDesktopsTabsLayout);
        HorizontalScrollView desktopTabsView = (HorizontalScrollView)rootView.findViewById(R.id.noteDesktopsTabsScrollView);
        ListView noteDesktopListView = (ListView) rootView.findViewById(R.id.notesDesktopListView);
        LinearLayout desktopLayout = (LinearLayout) rootView.findViewById(R.id.notesDesktopLayout);
        LinearLayout desktopDotsLayout = (LinearLayout)rootView.findViewById(R.id.notesDesktopDotsLayout);
        ViewPager2 pager = rootView.findViewById(R.id.sectorsViewPager);
        // The pager is configured before bind, so the controller receives it already set up.
        VerticalViewPager.configure(pager);
        // bind comes only after all lookups and after the controller exists; the lifecycle methods
        // below depend on that controller.
        representationController.bind(notesTabHost, noteDesktopTabsLayout, desktopTabsView,
                noteDesktopListView, notePlainDesktopTabView, pager, desktopLayout, desktopDotsLayout);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (representationController != null) {
            // Each resume lets the controller refresh what it shows.
            representationController.resume();
        } else {
            Logger.warn("oldNotesRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public String getDebugInfo() {
        return "NotesActivity";
    }

    @Override
    public void saveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        try {
            // A null tabName is stored as an empty string.
            BundleUtils.putString(bundle, "tab_name", StringUtils.orDefault(tabName, ""));
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void closeScreen() {
        // Closing this screen simply finishes the activity.
        finish();
    }
}
