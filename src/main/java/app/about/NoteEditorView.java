package app.about;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapters.ItemAdapter;
import app.adapters.NoteTextSource;
import app.badge.ReminderFormatter;
import app.adapters.SpinnerItem;

import app.badge.BackgroundUtils;
import app.badge.BadgeAnimations;
import app.badge.LinkMovement;
import app.badge.EventBus;
import app.badge.ReminderDialogs;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

import app.callbacks.ActivityCallback;

import core.IdFactory;
import core.UpdateCodes;
import app.session.TimeConverter;
import app.core.ServerResponse;
import app.session.UserSession;

import app.elements.ChannelElementFactory;
import elements.ElementCodec;

import data.AppDataCleaner;
import data.ReminderQueries;

import app.storage.DataSync;
import marks.MarksStore;

import app.text.HtmlUtils;
import app.text.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.utils.EditTextWithKeyPrelistener;

/**
 * Manages an HTML note editor experience including text display, formatting,
 * flags, and reminder settings.
 *
 * Responsibilities:
 * - Loading and displaying note content with HTML formatting
 * - Edit mode lifecycle (enter/exit edit mode, cursor management)
 * - Text saving and persistence via DataSync
 * - Flag (marker) management with popup UI
 * - Reminders settings with dialog-based UI
 * - UI state coordination and view binding
 */
public class NoteEditorView implements View.OnClickListener {

    // View references
    private EditTextWithKeyPrelistener noteEditor;
    private ScrollView scrollView;
    private LinearLayout backgroundLayout;
    private TextView statusView;
    private LinearLayout flagLayout;
    private ImageView flagImage;
    private TextView flagText;
    private ImageView flagDropdown;
    private LinearLayout reminderLayout;
    private ImageView reminderImage;
    private TextView reminderText;
    private ImageView reminderDropdown;
    private LinearLayout cancelAlarmLayout;
    private ImageView alarmIcon;
    private TextView cancelAlarmButton;
    private Spinner reminderSpinner;
    private Spinner flagSpinner;

    // Padded root layout
    private RelativeLayout paddedLayout = null;

    // State
    private BaseActivity activity = null;
    private Handler handler = null;
    private ActivityCallback callback = null;

    private int noteId = 0;
    private ElementCodec.Note note = null;

    private MarksStore.Marks flagStore = null;
    private MarksStore.Marks reminderStore = null;

    private ArrayList<SpinnerItem> flagItems = null;
    private ItemAdapter flagAdapter = null;
    private PopupWindow flagPopup = null;
    private int flagTouchCount = 0;
    private int pendingFlag = 0;

    private HashSet<String> markedWords = new HashSet<>();
    private ArrayList<SpinnerItem> reminderItems = null;
    private ItemAdapter reminderAdapter = null;

    // Edit mode state
    private boolean modified = false;
    private boolean isSaving = false;
    private boolean scrolledToTop = false;
    private boolean focusEnabled = false;

    // Cursor and touch tracking
    private int selectionStart = -1;
    private int selectionEnd = -1;
    private int touchOffset = -1;
    private float[] touchPosition = {-1f, -1f, 0f, 0f};

    /**
     * Creates a new NoteEditorView for the specified note.
     *
     * @param activity Parent BaseActivity
     * @param noteId ID of the note to display
     * @param callback Callback for note data changes
     */
    public NoteEditorView(final BaseActivity activity, int noteId, ActivityCallback callback) {
        this.activity = activity;
        this.noteId = noteId;
        this.handler = activity.getHandler();
        this.callback = callback;
        // Views do not exist yet. bindViews must be called before any method that uses the editor,
        // since reload and clampCursor dereference it.
        ensureNote();
    }

    // ==============================
    // Text extraction and formatting
    // ==============================

    private String getEditedText() {
        // Needs a non-null note; its only caller, saveIfChanged, checks that first.
        return StringUtils.encodeText(noteEditor.getText().toString(), this.note.format);
    }

    private String getEditedPlainText() {
        return StringUtils.toPlainText(noteEditor.getText());
    }

    /**
     * Loads store managers, configures text editor and platform interaction hooks.
     */
    private void setupViews() {
        flagStore = MarksStore.getMarks(IdFactory.create(3, 65));
        reminderStore = MarksStore.getMarks(IdFactory.create(3, 67));
        int iPadding = ViewUtils.dpToPx(5f, activity);
        paddedLayout.setPadding(iPadding, 0, (iPadding - 5), iPadding);
        ensureNote();
        ViewUtils.applyEditStyle(noteEditor);
        setEditable(noteEditor, false);
        BackgroundUtils.setBackground(noteEditor, null);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollbarFadingEnabled(false);
        noteEditor.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view) {
                if (isEditing())
                    return;
                // The offset is recorded at ACTION_DOWN by the touch listener below. It is -1
                // before any touch, and then the previous selection is kept.
                int textOffset = (int) touchPosition[3];
                if (textOffset >= 0) {
                    selectionStart = textOffset;
                    selectionEnd = textOffset;
                }
                setEditMode(true);
                noteEditor.requestFocus();
                BaseActivity.showKeyboard(activity, noteEditor);
            }
        });
        noteEditor.setOnTouchListener(new android.view.View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchPosition[0] = motionEvent.getRawX();
                    touchPosition[1] = motionEvent.getRawY();
                    touchPosition[2] = noteEditor.getScrollY();
                    touchOffset = noteEditor.getOffsetForPosition(motionEvent.getX(), motionEvent.getY());
                    touchPosition[3] = touchOffset;
                }
                // Returning false lets the EditText and the click listener still get the event.
                return false;
            }
        });
        noteEditor.setOnKeyPreListener(new EditTextWithKeyPrelistener.OnKeyPreListener() {

            public boolean onKeyPre(EditText editText, int keyCode, KeyEvent event) {
                // The Back key leaves edit mode and is consumed here
                if (editText == null || editText != noteEditor || keyCode != KeyEvent.KEYCODE_BACK)
                    return false;
                setEditMode(false);
                saveNote();
                return true;
            }
        });

        // Track image spans cut by a change and remove what is left of them afterwards
        noteEditor.addTextChangedListener(new TextWatcher() {

            private final ArrayList<ImageSpan> removedSpans = new ArrayList<>();

            public void afterTextChanged(Editable editable) {
                Editable text = noteEditor.getEditableText();
                // Iterates over a copy because text.delete below re-enters this watcher, and its
                // beforeTextChanged may add to removedSpans mid-loop. A span that was already
                // removed reports -1 for both ends, so the start == end check skips it, as it does
                // a span with no characters left.
                for (ImageSpan span : (ArrayList<ImageSpan>) removedSpans.clone()) {
                    int start = text.getSpanStart(span);
                    int end = text.getSpanEnd(span);
                    text.removeSpan(span);
                    if (start == end)
                        continue;
                    text.delete(start, end);
                }
                // Cleared only after the loop. Spans queued by nested calls from text.delete were
                // already handled by the nested afterTextChanged.
                this.removedSpans.clear();
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // A pure insertion replaces nothing, so it cannot cut an image span.
                if (count <= 0)
                    return;
                int end = start + count;
                Spanned text = noteEditor.getEditableText();
                for (ImageSpan span : text.getSpans(start, end, ImageSpan.class)) {
                    int spanStart = text.getSpanStart(span);
                    int spanEnd = text.getSpanEnd(span);
                    // getSpans also returns spans that only touch the ends of the range. Those
                    // keep all their characters and are left alone: deleting 3..5 leaves a span at
                    // 5..6 intact.
                    if (spanStart >= end || spanEnd <= start)
                        continue;
                    this.removedSpans.add(span);
                }
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                modified = true;
            }
        });

        // Styling and initial UI state for flag/reminder rows
        ViewUtils.setTextSize(flagText, activity, 1.5f * ViewUtils.baseTextSize);
        flagDropdown.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        ViewUtils.setTextSize(reminderText, activity, 1.5f * ViewUtils.baseTextSize);
        reminderDropdown.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        flagLayout.setVisibility(View.GONE);
        reminderLayout.setVisibility(View.GONE);
        cancelAlarmLayout.setVisibility(View.GONE);
        flagLayout.setOnClickListener(this);
        flagImage.setOnClickListener(this);
        flagText.setOnClickListener(this);
        flagDropdown.setOnClickListener(this);
        reminderLayout.setOnClickListener(this);
        reminderImage.setOnClickListener(this);
        reminderText.setOnClickListener(this);
        reminderDropdown.setOnClickListener(this);
        cancelAlarmButton.setOnClickListener(this);
        ViewUtils.applyButtonStyle(cancelAlarmButton);

        // Build the flag spinner
        flagItems = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            flagItems.add(new SpinnerItem(FlagResources.getFlagName(i), FlagResources.getFlagIcon(i, false), false, FlagResources.getFlagIcon(i, false), false));
        }
        flagAdapter = new ItemAdapter(activity, flagItems, activity);
        flagSpinner.setAdapter(flagAdapter);
        // Count user touches so that programmatic selections are ignored
        flagSpinner.setOnTouchListener(new android.view.View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Counts every touch event rather than taps, so one tap adds several.
                // onItemSelected fires only when the position changes, so touching the already
                // selected item leaves the count above zero.
                flagTouchCount++;
                return false;
            }
        });
        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Ignore selections made without a user touch
                if (flagTouchCount <= 0)
                    return;
                // Zeroed before setFlagSelection, so the setSelection it makes is not taken as
                // another user choice.
                flagTouchCount = 0;
                setFlagSelection(position);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });
        flagSpinner.setVisibility(View.VISIBLE);

        // Initial reminder spinner (placeholder + loaded alarm later)
        reminderItems = new ArrayList<>();
        reminderItems.add(new SpinnerItem("Не установлен", FlagResources.getReminderIcon(false, true), false, FlagResources.getReminderIcon(false, true), false));
        reminderItems.add(new SpinnerItem("Установлен", FlagResources.getReminderIcon(true, true), false, FlagResources.getReminderIcon(true, true), false));
        reminderItems.add(new SpinnerItem("Активен", FlagResources.getReminderIcon(true, true), true, FlagResources.getReminderIcon(true, true), true));
        reminderAdapter = new ItemAdapter(activity, reminderItems, activity);
        reminderSpinner.setAdapter(reminderAdapter);
        reminderSpinner.setVisibility(View.VISIBLE);
        // Force dialog instead of dropdown list: intercept ACTION_UP and open picker
        reminderSpinner.setClickable(false);
        reminderSpinner.setOnTouchListener(new android.view.View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    int current = getReminderSelection();
                    ReminderDialogs.showNewReminderDialog(activity, current, null, false, new ReminderDialogs.ReminderCallback() {

                        public void onResult(int action, int minutes, String label) {
                            // Action 0 sets the chosen time and 1 clears it. Any other action
                            // leaves the reminder unchanged.
                            switch (action) {
                                case 0:
                                    setReminder(minutes);
                                    break;

                                case 1:
                                    setReminder(-1);
                                    break;
                            }
                        }

                    });
                }
                // Returning true consumes every event, ACTION_DOWN included, so the spinner's own
                // dropdown never opens.
                return true;
            }
        });
        // Give both spinners the height of the taller one
        Point flagSize = ItemAdapter.measureItems(flagItems, activity, true, activity);
        Point reminderSize = ItemAdapter.measureItems(reminderItems, activity, true, activity);
        // Measured from the three placeholder items. The reload below replaces them with one
        // formatted item, and the height is not measured again.
        int iNeededHeight = Math.max(flagSize.y, reminderSize.y);
        LinearLayout.LayoutParams flagParams = (LinearLayout.LayoutParams) flagSpinner.getLayoutParams();
        flagParams.height = iNeededHeight;
        flagSpinner.setLayoutParams(flagParams);
        flagParams = (LinearLayout.LayoutParams) reminderSpinner.getLayoutParams();
        flagParams.height = iNeededHeight;
        reminderSpinner.setLayoutParams(flagParams);
        // Runs last because setReminder and setFlagSelection write into the reminder items,
        // adapters and spinners built above.
        reload(true);
    }

    /**
     * Shows the note content in the editor.
     *
     * @param moveCursor Whether to move the cursor to the end
     */
    private void refreshContent(boolean moveCursor) {
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        ensureNote();
        if (backgroundLayout != null && this.note != null) {
            String layoutBgColor = this.note.getBackgroundColor();
            // An empty colour string leaves the current background unchanged.
            if (layoutBgColor.length() > 0) {
                backgroundLayout.setBackgroundColor(Color.parseColor(layoutBgColor));
            }
        }
        if (note != null) {
            noteEditor.setText(formatText(noteEditor));
            modified = false;
            // setText runs in both modes, so link handling is reapplied to match the current mode.
            if (!isEditing()) {
                noteEditor.setLinksClickable(true);
                noteEditor.setMovementMethod(LinkMovement.getInstance(activity));
            } else {
                noteEditor.setLinksClickable(false);
                noteEditor.setMovementMethod(null);
            }
            noteEditor.setLinkTextColor(Color.parseColor("#002880"));
            if (moveCursor) {
                // The end position takes effect only when setEditable(true) next posts the
                // selection.
                selectionStart = selectionEnd = noteEditor.getText().length();
            }
        } else {
            noteEditor.setText("Не задан id заметки");
        }
    }

    /**
     * Load saved preferences (flag, reminder) for this note.
     */
    private void loadSettings() {
        int savedReminderMinutes = -1;
        if (reminderStore != null) {
            String minutesStr = reminderStore.getValue(String.valueOf(noteId), "");
            // An empty or unparsable entry gives 0, which clears the reminder below. Values that
            // setReminder wrote through Logger.toStored are read back through Logger.fromStored.
            savedReminderMinutes = StringUtils.parseIntOrDefault(minutesStr, 0);
            if (savedReminderMinutes > 0) {
                savedReminderMinutes = (int) TimeConverter.fromStored(savedReminderMinutes);
            }
        }
        // Clearing also writes an empty string back to the store during load.
        setReminder(savedReminderMinutes);
        int flagPosition = -1;
        if (flagStore != null) {
            String codes = flagStore.getValue(String.valueOf(noteId), "");
            // Only the first ';'-separated token counts. An empty or unparsable entry gives -1,
            // which shows the first flag but stores an empty string.
            flagPosition = StringUtils.parseIntOrDefault((new StringUtils.Tokenizer(codes)).next(";"), -1);
        }
        setFlagSelection(flagPosition);
    }

    /**
     * Saves note content if modified to persistent storage.
     *
     * @return true if changes were saved, false otherwise
     */
    private boolean saveIfChanged() {
        if (note != null) {
            String editedText = getEditedPlainText();
            // The save is skipped when the text was not changed since it was loaded or saved, or
            // when the plain editor text equals getSavedText(). Otherwise a full save request is enqueued.
            if (modified && !getSavedText().equals(editedText)) {
                modified = false;
                String htmlEncoded = getEditedText();
                int elementId = note.getId();
                long timeSpent = UserSession.currentTime();
                // The time is sent relative to a fixed base and narrowed to int in the request.
                timeSpent -= 1262304000;
                // Type 13 sends 1 and every other type sends 3.
                int privateFlag = ((note.kind == 13) ? 1 : 3);
                // Marking the in-memory note as encoding 1 makes later getSavedText calls skip
                // convertLegacy.
                note.encoding = 1;
                note.encodedText = htmlEncoded;
                // The request is only queued here. saveNote asks DataSync for a sync only after a
                // true result.
                AppDataCleaner.enqueue(ReminderQueries.NoteSaveRequest.create(elementId, (int) timeSpent, privateFlag, 1, editedText.length(), htmlEncoded, editedText));
                return true;
            }
        }
        return false;
    }

    /**
     * Store flag code selection (empty string clears) and refresh UI.
     *
     * @param flagIndex Zero-based flag ordinal
     */
    private void setFlagSelection(int flagIndex) {
        if (flagSpinner == null)
            return;
        // A negative index means no flag: the spinner shows position 0, the store gets an empty
        // string and the tag keeps "-1". Valid flags are 0..4, matching the five spinner items and
        // the five popup rows.
        int spinnerIndex = (flagIndex >= 0) ? flagIndex : 0;
        String flagStr = (flagIndex >= 0) ? String.valueOf(flagIndex) : "";
        flagSpinner.setTag(String.valueOf(flagIndex));
        flagSpinner.setSelection(spinnerIndex);
        if (flagStore != null) {
            flagStore.beginEdit();
            flagStore.putString(String.valueOf(noteId), flagStr);
            flagStore.endEdit();
        }
    }

    /**
     * Set/clear reminder (positive time in seconds sets it, <=0 clears) and update UI.
     *
     * @param reminderMinutes Reminder time in seconds or -1/0 to clear
     */
    private void setReminder(int reminderMinutes) {
        if (reminderSpinner == null)
            return;
        // Despite its name, the value is an absolute time in seconds, since it is compared below
        // with the current epoch second. A value 60 s in the past shows the cancel row; one in the
        // future hides it. Zero or negative clears the reminder and stores an empty string.
        boolean hasReminder = reminderMinutes > 0;
        String alarmValue = (reminderMinutes > 0) ? String.valueOf(TimeConverter.toStored(reminderMinutes)) : "";
        // After this the spinner always holds a single item, replacing the three placeholders
        // built in setupViews.
        reminderItems.clear();
        reminderItems.add(!hasReminder ? 
                new SpinnerItem("Не установлен", FlagResources.getReminderIcon(false, false), false, FlagResources.getReminderIcon(false, false), false) : 
                    new SpinnerItem(ReminderFormatter.format(reminderMinutes, true), FlagResources.getReminderIcon(true, true), false, FlagResources.getReminderIcon(true, true), false)
                );
        if (reminderAdapter != null) {
            reminderAdapter.notifyDataSetChanged();
        }
        // The tag keeps the raw seconds value (0 when cleared), and getReminderSelection reads it
        // back for the dialog.
        reminderSpinner.setTag(String.valueOf((reminderMinutes > 0) ? reminderMinutes : 0));
        if (reminderStore != null) {
            reminderStore.beginEdit();
            reminderStore.putString(String.valueOf(noteId), alarmValue);
            reminderStore.endEdit();
        }
        // The cancel row appears only once a set reminder time has been reached.
        boolean cancelAlarmVisible = reminderMinutes > 0 && reminderMinutes <= (int) (System.currentTimeMillis() / 1000);
        setAlarmVisible(cancelAlarmVisible);
    }

    /**
     * Animate or hide the alarm/cancel row depending on visibility.
     *
     * @param visible true to show (with animation), false to hide
     */
    private void setAlarmVisible(boolean visible) {
        if (cancelAlarmLayout == null || alarmIcon == null)
            return;
        if (visible) {
            int iAnimRes = BadgeAnimations.updateTarget(111, alarmIcon, true, "oneNoteAlarm", activity);
            // A negative result neither shows nor animates the icon, but the row below still
            // becomes visible.
            if (iAnimRes >= 0) {
                if (iAnimRes > 0) {
                    alarmIcon.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                }
                BaseActivity.startAlarmAnimation(alarmIcon);
                alarmIcon.setVisibility(View.VISIBLE);
            }
        } else {
            int iAnimRes = BadgeAnimations.updateTarget(111, alarmIcon, false, "oneNoteAlarm", activity);
            if (iAnimRes == 0) {
                alarmIcon.setPivotX(0f);
                alarmIcon.setPivotY(0f);
                alarmIcon.setRotation(0f);
            }
            alarmIcon.setVisibility(View.GONE);
        }

        // Show/hide the container row
        cancelAlarmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes the flag popup and optionally opens a new one anchored under the flag image.
     *
     * @param show true to open, false to only close
     */
    private void showFlagPopup(boolean show) {
        // Any open popup is dismissed first, so at most one exists. With false the method only
        // closes it.
        BaseActivity.dismissPopup(flagPopup);
        flagPopup = null;
        if (!show)
            return;
        if (flagImage != null) {
            BaseActivity pageContext = activity;
            LinearLayout layout = new LinearLayout(pageContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
            addFlagItem(pageContext, layout, 0);
            addFlagItem(pageContext, layout, 1);
            addFlagItem(pageContext, layout, 2);
            addFlagItem(pageContext, layout, 3);
            addFlagItem(pageContext, layout, 4);
            int[] iLocation = new int[2];
            flagImage.getLocationOnScreen(iLocation);
            flagImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            flagPopup = new PopupWindow(pageContext);
            flagPopup.setContentView(layout);
            flagPopup.setBackgroundDrawable(ResourceUtils.getDrawable(android.R.color.white));
            flagPopup.setWidth(LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            flagPopup.setHeight(LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            // Outside touches dismiss the popup; on older platform versions this works only with a
            // background drawable, which is set above.
            flagPopup.setOutsideTouchable(true);
            flagPopup.showAsDropDown(flagImage);
        }
    }

    // Adds a row for a flag to the popup menu; selecting it stores the flag via setFlagSelection and closes the popup.
    private void addFlagItem(Context context, LinearLayout layout, int flagIndex) {
        if (layout == null || context == null)
            return;
        LayoutInflater inflater = BaseActivity.getInflater(context);
        View item = inflater.inflate(R.layout.mark_filter_item_layout, null, false);
        ImageView icon = (ImageView) item.findViewById(R.id.markFilterImg);
        ImageView newImage = (ImageView) item.findViewById(R.id.markFilterAnimatedImg);
        TextView textView = (TextView) item.findViewById(R.id.markFilterText);
        LinearLayout rootViewLayout = (LinearLayout) item.findViewById(R.id.markFilterTotalLayout);
        icon.setImageDrawable(ResourceUtils.getDrawable(FlagResources.getFlagIcon(flagIndex, false)));
        newImage.setVisibility(View.GONE);
        ViewUtils.setTextSize(textView, context, 1.5f * ViewUtils.baseTextSize);
        textView.setText(FlagResources.getFlagName(flagIndex));
        textView.setPadding(0, 0, ViewUtils.dpToPx(5f, context), 0);
        rootViewLayout.setTag(String.valueOf(flagIndex));
        rootViewLayout.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View view) {
                // The tag is set to the row's index in this method. A missing tag falls back to
                // flag 0.
                String flagStr = (String) view.getTag();
                int markIndex = ((flagStr == null) ? 0 : StringUtils.parseIntOrDefault(flagStr, 0));
                setFlagSelection(markIndex);
                showFlagPopup(false);
            }
        });
        layout.addView(rootViewLayout);
    }

    // Returns the reminder kept in the reminder spinner's tag (0 when unset or negative).
    private int getReminderSelection() {
        // A missing or negative tag gives 0.
        int iSel = ((reminderSpinner != null) ? StringUtils.getTagInt(reminderSpinner, 0) : 0);
        return (iSel >= 0) ? iSel : 0;
    }

    /**
     * Returns the saved text content from the data store.
     *
     * @return Note text in HTML format
     */
    public String getSavedText() {
        String noteText = NoteTextSource.getText(noteId);
        // Only encoding 0 goes through convertLegacy, and saveIfChanged sets encoding to 1.
        if (note != null && note.encoding == 0) {
            noteText = HtmlUtils.convertLegacy(noteText);
        }
        return noteText;
    }

    /**
     * Formats the saved note text for display using the TextView's text size.
     *
     * @param textView TextView whose text size is used
     * @return Formatted content
     */
    public CharSequence formatText(TextView textView) {
        return StringUtils.formatHtml(getSavedText(), textView.getTextSize(), markedWords);
    }

    /**
     * Binds view references from the container's layout and performs initial setup.
     *
     * @param noteEditor Main note text editor
     * @param scrollView Scroll view containing the editor
     * @param backgroundLayout Background layout for color highlight
     * @param statusView Status text view
     * @param flagLayout Container for flag controls
     * @param flagImage Flag dropdown image button
     * @param flagText Flag label text view
     * @param flagDropdown Flag dropdown arrow
     * @param reminderLayout Container for reminder controls
     * @param reminderImage Reminder dropdown image button
     * @param reminderText Reminder label text view
     * @param reminderDropdown Reminder dropdown arrow
     * @param cancelAlarmLayout Container for cancel-alarm control
     * @param alarmIcon Alarm icon image
     * @param cancelAlarmButton Cancel alarm button
     * @param paddedLayout Root padded layout
     * @param reminderSpinner Reminder selector spinner
     * @param flagSpinner Flag selector spinner
     */
    public void bindViews(
        EditTextWithKeyPrelistener noteEditor,
        ScrollView scrollView,
        LinearLayout backgroundLayout,
        TextView statusView,
        LinearLayout flagLayout,
        ImageView flagImage,
        TextView flagText,
        ImageView flagDropdown,
        LinearLayout reminderLayout,
        ImageView reminderImage,
        TextView reminderText,
        ImageView reminderDropdown,
        LinearLayout cancelAlarmLayout,
        ImageView alarmIcon,
        TextView cancelAlarmButton,
        RelativeLayout paddedLayout,
        Spinner reminderSpinner,
        Spinner flagSpinner
    ) {
        this.noteEditor = noteEditor;
        this.scrollView = scrollView;
        this.backgroundLayout = backgroundLayout;
        this.statusView = statusView;
        this.flagLayout = flagLayout;
        this.flagImage = flagImage;
        this.flagText = flagText;
        this.flagDropdown = flagDropdown;
        this.reminderLayout = reminderLayout;
        this.reminderImage = reminderImage;
        this.reminderText = reminderText;
        this.reminderDropdown = reminderDropdown;
        this.cancelAlarmLayout = cancelAlarmLayout;
        this.alarmIcon = alarmIcon;
        this.cancelAlarmButton = cancelAlarmButton;
        this.paddedLayout = paddedLayout;
        this.reminderSpinner = reminderSpinner;
        this.flagSpinner = flagSpinner;
        setupViews();
    }

    // ========================
    // Edit mode lifecycle
    // ========================

    /**
     * Ensures the internal note reference is initialized, loading it from the data store if necessary.
     */
    public void ensureNote() {
        // Loads at most once. With noteId <= 0 or no element found, note stays null and
        // refreshContent shows a placeholder message.
        if (note == null && noteId > 0) {
            note = (ElementCodec.Note) ChannelElementFactory.create(noteId, -10);
        }
    }

    /**
     * Reloads note content from the data store. Closes the host activity if the note is marked as deleted.
     *
     * @param moveCursor whether to place the cursor at the end of the document
     */
    public void reload(boolean moveCursor) {
        ensureNote();
        // finish() does not return from here, so settings and content still load.
        if (note != null && note.isDeleted()) {
            if (activity != null) {
                activity.finish();
            }
        }
        loadSettings();
        refreshContent(moveCursor);
    }

    /**
     * Clamps a cursor position to the valid text range.
     *
     * @param cursorPos proposed cursor position
     * @return clamped cursor position
     */
    public int clampCursor(int cursorPos) {
        // With 10 characters of text, -3 gives 0 and 15 gives 10.
        if (cursorPos < 0)
            return 0;
        int textLen = noteEditor.getText().toString().length();
        if (cursorPos > textLen)
            return textLen;
        return cursorPos;
    }

    /**
     * Returns whether the editor is currently in edit mode.
     *
     * @return true if in edit mode, false otherwise
     */
    public boolean isEditing() {
        return focusEnabled;
    }

    /**
     * Configures an EditText view for editable or read-only state.
     *
     * @param editText the EditText to configure
     * @param isEditable whether the EditText should be editable
     */
    public void setEditable(final EditText editText, boolean isEditable) {
        if (editText == null)
            return;
        editText.setCursorVisible(isEditable);
        editText.setFocusable(isEditable);
        editText.setFocusableInTouchMode(isEditable);
        editText.setClickable(isEditable);
        if (isEditable) {
            // Posted so the selection is applied after the caller's focus request. clampCursor
            // keeps an old offset within the current text.
            editText.post(new Runnable() {

                public void run() {
                    if (editText != null) {
                        selectionStart = clampCursor(selectionStart);
                        selectionEnd = selectionStart;
                        editText.setSelection(selectionStart, selectionEnd);
                    }
                }
            });
        } else if (touchOffset >= 0) {
            selectionStart = selectionEnd = clampCursor(touchOffset);
            touchOffset = -1;
        }
    }


    /**
     * Saves the note and requests a sync when it changed.
     */
    public void saveNote() {
        if (saveIfChanged()) {
            DataSync.requestSync();
        }
    }

    /**
     * Toggles edit mode. In edit mode, text is editable; in read mode, links are clickable.
     *
     * @param enabled true to enable edit mode, false for read mode
     */
    public void setEditMode(boolean enabled) {
        if (noteEditor != null) {
            // The view changes are posted, but focusEnabled is set at once below, so isEditing()
            // reports the new mode before the views actually switch.
            noteEditor.post(enabled ? 
                    // edit mode: links off, text selectable, keyboard shown
                    new Runnable() {
                        public void run() {
                            if (noteEditor != null) {
                                // Dropped so that only touches made while editing become the
                                // cursor kept when edit mode is left.
                                touchOffset = -1;
                                noteEditor.setLinksClickable(false);
                                noteEditor.setMovementMethod(null);
                                noteEditor.setLinkTextColor(Color.parseColor("#002880"));
                                noteEditor.setTextIsSelectable(true);
                                setEditable(noteEditor, true);
                                noteEditor.requestFocus();
                                BaseActivity.showKeyboard(activity, noteEditor);
                            }
                        }
                    } : 
                        // read mode: links clickable, editing off, keyboard hidden
                        new Runnable() {

                        public void run() {
                            if (noteEditor != null) {
                                noteEditor.setLinksClickable(true);
                                noteEditor.setMovementMethod(LinkMovement.getInstance(activity));
                                noteEditor.setLinkTextColor(Color.parseColor("#002880"));
                                setEditable(noteEditor, false);
                                noteEditor.setTextIsSelectable(false);
                                BaseActivity.hideKeyboard(activity, noteEditor);
                            }
                        }
                    });
        }
        focusEnabled = enabled;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.oneNoteActivityFlagLayout:
            case R.id.oneNoteActivityFlagImage:
            case R.id.oneNoteActivityFlagText:
            case R.id.oneNoteActivityFlagDropdown:
                showFlagPopup(true);
                break;

            case R.id.oneNoteActivityReminderLayout:
            case R.id.oneNoteActivityReminderImage:
            case R.id.oneNoteActivityReminderText:
            case R.id.oneNoteActivityReminderDropdown:
                    ReminderDialogs.showNewReminderDialog(
                            activity, 
                            getReminderSelection(),
                            null,
                            false,
                            new ReminderDialogs.ReminderCallback() {
                                public void onResult(int action, int minutes, String label) {
                                    switch (action) {
                                        case 0:
                                            setReminder(minutes);
                                            break;
                                        case 1:
                                            setReminder(-1);
                                            break;
                                    }
                                }
                            });
                    break;
            case R.id.oneNoteActivityCancelAlarmBtn:
                setReminder(-1);
                break;
        }
    }

    // ========================
    // Data change notification
    // ========================

    /**
     * Notifies the activity listener that data has changed.
     */
    public void notifyListener() {
        if (callback != null) {
            callback.onElementSelected(note, -1);
        }
    }

    // ========================
    // Message handling
    // ========================

    /**
     * Handles data store messages relevant to this controller.
     *
     * @param message incoming message
     * @return true if the message was consumed, false otherwise
     */
    public boolean handleMessage(Message message) {
        // Only message 15 answered for this handler returns true. Every other message is left for
        // other handlers as well.
        switch (message.what) {
            // 3 and 15 break out of the switch and reach the arg1 == -10 check below.
            case 3:
                break;
            case 15:
                if (message.obj instanceof ServerResponse && ((ServerResponse) message.obj).getHandler() == handler) {
                    ServerResponse serverResponse = (ServerResponse) message.obj;
                    Toast toast = (serverResponse.code == 0) ? 
                            Toast.makeText(activity, "заметка сохранена на сервере", Toast.LENGTH_SHORT) : 
                                Toast.makeText(activity, "ошибка. " + serverResponse.getErrorText(), Toast.LENGTH_SHORT);
                    toast.show();
                    return true;
                }
                break;
            case 66:
                // 65 and 67 are the same values passed to IdFactory.makeId for the flag and
                // reminder stores.
                if (message.arg1 == 66 || message.arg1 == 67 || message.arg1 == 65) {
                    EventBus.sendDelayed(UpdateCodes.REFRESH_MESSAGE, 400);
                }
                return false;
            case 67:
            case UpdateCodes.REFRESH_MESSAGE:
            case 95:
                // Passing false keeps the current selection fields instead of moving the cursor to
                // the end. While a changed text is being edited, only the settings are reloaded so
                // the typed text is kept.
                if (isEditing() && modified)
                    loadSettings();
                else
                    reload(false);
                return false;
            default:
                return false;
        }
        // Messages 3 and 15 about note elements schedule a refresh
        if (message.arg1 == -10) {
            EventBus.sendDelayed(UpdateCodes.REFRESH_MESSAGE, 400);
        }
        return false;
    }

    // ========================
    // UI updates
    // ========================

    /**
     * Updates the action bar title when a note is loaded.
     */
    public void updateActionBar() {
        if (activity != null && note != null) {
            String actionBarTitle = "Заметка";
            activity.setActionBarTitle(actionBarTitle);
            activity.refreshActionBar();
        }
    }

    // ========================
    // Lifecycle helpers
    // ========================

    /**
     * Saves the note.
     */
    public void saveOnPause() {
        saveNote();
    }

    /**
     * Resets internal state and reloads the note from the data store.
     */
    public void resetAndReload() {
        // Clears a count that a tap on the current flag may have left, so reload's setSelection is
        // not taken as a user choice.
        flagTouchCount = 0;
        reload(true);
    }

    /**
     * Scrolls the note view to the top once.
     *
     * @param force when true, scrolls if this has not been done yet
     */
    public void scrollToTop(boolean force) {
        // With force false nothing happens. scrolledToTop is set only when the scroll actually
        // runs, so each call made before then queues another scroll.
        if (force && !scrolledToTop) {
            BaseActivity.runOnUi(activity, new Runnable() {

                public void run() {
                    if (noteEditor != null && scrollView != null) {
                        noteEditor.post(new Runnable() {

                            public void run() {
                                if (scrollView != null) {
                                    scrollView.scrollTo(0, 0);
                                    scrolledToTop = true;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

}
