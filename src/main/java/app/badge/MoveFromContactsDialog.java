/*
 * Builds and shows a modal dialog where the user either deletes a contact or moves it to another
 * contact group, and reports the outcome through GroupChoiceListener.choose. The target group is
 * either picked in a spinner or typed as a new name. loadGroups fills the static groups list,
 * which both index lookups read. showMoveFromContactsDialog calls loadGroups and then builds a
 * names list at the same positions, so a spinner position indexes groups directly. The static
 * dialog field holds the one open dialog: each show dismisses the previous one, and the buttons
 * and the dismiss listener clear the field.
 */
package app.badge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.about.ScreenUtils;
import app.elements.ChannelElementFactory;
import app.contacts.ContactBook;
import elements.ElementCodec;
import elements.ElementCodec.ContactGroup;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class MoveFromContactsDialog
{
  /**
   * Per-dialog flags, reset on each show. firstSelectionSeen lets the selection listener skip the
   * first onItemSelected callback, which comes from the selection made in code rather than by the
   * user. spinnerOpened is set when the dropdown is opened from the arrow image or its row.
   */
  private static boolean spinnerOpened, firstSelectionSeen;

  /**
   * Base text size read on each show; the spinner items and the group-name field take their size
   * from it through ViewUtils.getListTextSize.
   */
  private static float captionTextSize;

  /**
   * The dialog currently shown, shared by the static code and the listeners; set to null whenever
   * this class's listeners dismiss it.
   */
  private static Dialog dialog;

  public interface GroupChoiceListener
  {
    /**
     * idx is -1 for cancel, close or an outside dismissal, and 0 for delete. For a move it is 1,
     * or -1 when the target matches the current group. chosenGroup is set for a spinner pick and
     * chosenName for a typed name, and the other one is null.
     */
    void choose(int idx, ElementCodec.ContactGroup chosenGroup, String chosenName);
  }

  /**
   * Visible contact groups, sorted by name, with a null placeholder at index 0 whenever at least
   * one group exists, and empty otherwise.
   */
  private static ArrayList<ElementCodec.ContactGroup> groups = new ArrayList<ElementCodec.ContactGroup>();

  /**
   * Rebuilds groups from the contact book fetched with -1. It skips null, deleted and hidden
   * elements, relabels the group whose getGroupType() is 1 with a fixed caption, sorts, then
   * prepends the placeholder. Example: four elements, one hidden, give count 3 and a list of size
   * 4 with null first. Every kept element is cast to ContactGroup, so a non-group element would
   * throw ClassCastException.
   */
  public static void loadGroups()
  {
    // Cleared first, so that repeated calls replace the list rather than append to it.
    groups.clear();

    ContactBook b = ChannelElementFactory.getContactBook(-1);

    ArrayList<ElementCodec> all = new ArrayList<ElementCodec>();

    b.collectElements(all);

    int count = 0;

    Iterator<ElementCodec> i = all.iterator();

    if (i != null)
    {
      while (i.hasNext())
      {
        ElementCodec o = i.next();

        if (o != null)
        {
          if (o.isDeleted() || o.isHidden())
          {
            continue;
          }
          if (o.getGroupType() == 1)
          {
            // The new name is set on the element itself before sorting, so it sorts and displays
            // under that caption.
            o.setName("Прочие контакты");
          }
          groups.add((ElementCodec.ContactGroup) o);
          count++;
        }
      }
    }
    // sort
    Collections.sort(groups, ElementCodec.nameComparator());
    // add empty item at top if anything's there
    if (count > 0)
    {
      // Inserted after sorting, so the comparator never receives null; with no visible groups the
      // list stays empty, with no placeholder.
      groups.add(0, null);
    }
  }

  /**
   * Returns the first position whose group has a parent equal to group or the same name as group,
   * or -1 if none matches. A null group or an empty list returns 0, the placeholder slot, not -1.
   * The null entry at index 0 is skipped.
   */
  public static int indexOfGroup(ElementCodec group)
  {
    if (group == null)
    {
      return 0;
    }
    else if (groups.size() == 0)
    {
      return 0;
    }
    int retval = -1;
    for (int i = 0; i < groups.size(); i++)
    {
      ElementCodec item = groups.get(i);
      if (item == null)
      {
      }
      else if (item instanceof ContactGroup)
      {
        ContactGroup gr = (ContactGroup) item;
        if (gr != null)
        {
          // && binds tighter than ||, so this reads as (parent set and equal) or (names equal). A
          // name match alone is enough, so two groups sharing a name resolve to the first in
          // sorted order.
          if (gr.parent != null && gr.parent.equals(group) || gr.getName().equals(group.getName()))
          {
            retval = i;
            break;
          }
        }
      }
    }

    return retval;
  }

  /**
   * Same scan as indexOfGroup, but it compares names only: a null name or an empty list gives 0,
   * and no match gives -1.
   */
  public static int indexOfGroupNamed(String name)
  {
    if (name == null)
    {
      return 0;
    }
    else if (groups.size() == 0)
    {
      return 0;
    }
    int retval = -1;
    for (int i = 0; i < groups.size(); i++)
    {
      ElementCodec item = groups.get(i);
      if (item == null)
      {
      }
      else if (item instanceof ContactGroup)
      {
        ContactGroup gr = (ContactGroup) item;
        if (gr.getName().equals(name))
        {
          retval = i;
          break;
        }
      }
    }

    return retval;
  }

  /**
   * Measures layout with UNSPECIFIED specs, which gives its natural height with no limit from the
   * parent. Both radio buttons and the name field then get that height, so the choice rows line up
   * with the spinner row. Returns at once if any argument is null.
   */
  public static void matchHeights(LinearLayout layout, EditText group, RadioButton rbFromList, RadioButton rbOther)
  {
    if (layout == null || group == null || rbFromList == null || rbOther == null)
    {
      return;
    }
    layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    int height = layout.getMeasuredHeight();
    rbOther.setHeight(height);
    rbFromList.setHeight(height);
    group.setHeight(height);
  }

  /**
   * Toggles cursor, focus and clicks together. The selection listener locks the name field after a
   * spinner pick, and a touch or click on the field unlocks it.
   */
  public static void setEditable(EditText edittext, boolean editable)
  {
    if (edittext == null)
    {
      return;
    }
    edittext.setCursorVisible(editable);
    edittext.setFocusable(editable);
    edittext.setFocusableInTouchMode(editable);
    edittext.setClickable(editable);
  }

  /**
   * position is the contact checked with containsUser on a spinner pick. item gives the fallback
   * name and lookup when currentGroup is null or not found. currentGroup sets the first selection
   * and marks a move to the same group. Runs on the UI thread, since it builds views.
   */
  public static void showMoveFromContactsDialog(final BaseActivity activity, int position, ElementCodec item, ElementCodec currentGroup, final GroupChoiceListener listener)
  {
    // Closes any dialog left by an earlier call and resets the flags, so that the first-selection
    // skip applies again.
    BaseActivity.dismissDialog(dialog);
    dialog = null;
    spinnerOpened = false;
    firstSelectionSeen = false;

    final RelativeLayout view = (RelativeLayout) BaseActivity.getInflater(activity).inflate(R.layout.move_from_contacts_dialog_layout, null);

    dialog = DialogFactory.createDialog(activity, view);

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    Window window = dialog.getWindow();

    // The transparent window lets the nine-patch sections below draw the whole dialog frame.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    captionTextSize = ScreenUtils.getBaseTextSize();

    int padding;
    NinePatchDrawable patch;
    LinearLayout layout = (LinearLayout) view.findViewById(R.id.moveFromContactsDialogTopPart);
    // Each frame section gets its own nine-patch. The caption gets 15dp bottom padding and the
    // middle section 10dp side padding.
    patch = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
    BackgroundUtils.setBackground(layout, patch);
    padding = ViewUtils.dpToPx(15, activity);
    layout = (LinearLayout) view.findViewById(R.id.moveFromContactsDialogCaptionLayout);
    patch = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
    BackgroundUtils.setBackground(layout, patch);
    layout.setPadding(0, 0, 0, padding);
    padding = ViewUtils.dpToPx(10, activity);
    layout = (LinearLayout) view.findViewById(R.id.moveFromContactsDialogMiddlePart);
    patch = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
    BackgroundUtils.setBackground(layout, patch);
    layout.setPadding(padding, 0, padding, 0);
    layout = (LinearLayout) view.findViewById(R.id.moveFromContactsDialogBottomPart);
    patch = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
    BackgroundUtils.setBackground(layout, patch);

    TextView captionText = (TextView) view.findViewById(R.id.moveFromContactsDialogCaptionText);
    ViewUtils.applyFont(captionText, activity);
    ViewUtils.setTextSize(captionText, captionTextSize);

    // Must run before names is built, since names mirrors groups position for position.
    loadGroups();

    final ArrayList<String> names = new ArrayList<String>();

    // Entry i holds the name of groups entry i, with an empty string for the null placeholder.
    for (int i = 0; i < groups.size(); i++)
    {
      ElementCodec groupItem = groups.get(i);

      if (groupItem != null)
      {
        names.add(groupItem.getName());
      }
      else
      {
        names.add("");
      }
    }
    // With no visible groups, names gets the prompt caption so the spinner has one item; groups
    // stays empty, so that item has no group behind it.
    final boolean nogroups = groups.size() == 0;
    // -1 means no group matched yet; it is set below from currentGroup, item or the default name.
    int chosenIndex = -1;

    if (nogroups)
    {
      names.add("Выберите группу");
    }
    // get pixel value converted
    final int itemPadding = ViewUtils.dpToPx(5, activity);

    final int itemTextSize = ViewUtils.getListTextSize((int) captionTextSize);

    // Position 0 is the placeholder. In the dropdown it becomes a zero-height GONE view, so it
    // cannot be picked from the list. In the closed spinner it shows the prompt in translucent
    // black (alpha 0x60, about 38%). Real items get a white background, the app font, 5dp padding
    // and opaque black text.
    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, names)
    {
      @Override
      public View getDropDownView(int position, View cnvtView, ViewGroup prnt)
      {
        View v;
        boolean isEmptyItem = position == 0;
        if (isEmptyItem)
        {
          TextView t = new TextView(getContext());
          t.setVisibility(View.GONE);
          t.setHeight(0);
          v = t;
          // Hide empty view
          v.setVisibility(View.GONE);
        }
        else
        {
          // Passing null instead of cnvtView keeps a recycled zero-height placeholder view from
          // being reused for a real row.
          v = super.getDropDownView(position, null, prnt);
          TextView t = (TextView) v;
          v.setBackgroundColor(Color.WHITE);
          ViewUtils.applyFont(t, activity);
          t.setPadding(itemPadding, itemPadding, t.getPaddingRight(), itemPadding);
          ViewUtils.setTextSize(t, itemTextSize);
        }
        return v;
      }

      @Override
      public View getView(int position, View cnvtView, ViewGroup prnt)
      {
        View v = super.getView(position, cnvtView, prnt);
        if (v == null)
        {
          return cnvtView;
        }
        TextView t = (TextView) v;
        v.setBackgroundColor(Color.WHITE);
        ViewUtils.applyFont(t, activity);
        t.setPadding(itemPadding, itemPadding, t.getPaddingRight(), itemPadding);
        ViewUtils.setTextSize(t, itemTextSize);
        boolean isEmptyItem = position == 0;
        String colorText = isEmptyItem ? "#60000000" : "#000000";
        if (isEmptyItem)
        {
          t.setText("Выберите группу");
        }
        t.setTextColor(Color.parseColor(colorText));
        return v;
      }
    };

    final LinearLayout chooseGroupLayout = (LinearLayout) view.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);

    // The group chooser stays hidden while the delete action is checked, which is the initial
    // state set below.
    chooseGroupLayout.setVisibility(View.GONE);

    final RadioButton rbFromList = (RadioButton) view.findViewById(R.id.moveFromContactsDialogRbFromList);
    final RadioButton rbOther = (RadioButton) view.findViewById(R.id.moveFromContactsDialogRbOther);

    rbOther.setText(StringUtils.getString(activity, R.string.add_to_contacts_dialog_new_group_chooser_caption));

    final RadioButton rbDeleteAction = (RadioButton) view.findViewById(R.id.moveFromContactsDialogActionDeleteRb);

    rbDeleteAction.setChecked(true);

    final RadioButton rbOtherGroupAction = (RadioButton) view.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);

    // Shared by both action radios: the chooser is shown only when delete is not checked.
    View.OnClickListener rbListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        boolean checked = rbDeleteAction != null && rbDeleteAction.isChecked();

        chooseGroupLayout.setVisibility(checked ? View.GONE : View.VISIBLE);
      }
    };

    rbDeleteAction.setOnClickListener(rbListener);

    rbOtherGroupAction.setOnClickListener(rbListener);

    final EditText groupNameEdit = (EditText) view.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
    ViewUtils.applyFont(groupNameEdit, activity);
    ViewUtils.setTextSize(groupNameEdit, itemTextSize);
    // Touching the name field selects the typed-name option and unlocks the field, undoing the
    // lock that a spinner pick applies.
    groupNameEdit.setOnTouchListener(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        if (rbOther != null && !rbOther.isChecked())
        {
          rbOther.setChecked(true);
        }
        setEditable(groupNameEdit, true);
        // return false so that the view can process the up/move/down touch event itself
        return false;
      }
    });
    groupNameEdit.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        setEditable(groupNameEdit, true);
      }
    });

    // Shared by the cancel and caption close buttons: reports -1 and hides the keyboard. It
    // removes the dismiss listener before dismissing, so onDismiss does not report -1 a second
    // time.
    View.OnClickListener closeListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (listener != null)
        {
          listener.choose(-1, null, null);
        }
        if (groupNameEdit != null)
        {
          BaseActivity.hideKeyboard(activity, groupNameEdit);
        }
        if (dialog != null)
        {
          dialog.setOnDismissListener(null);
        }
        BaseActivity.dismissDialog(dialog);
        dialog = null;
      }
    };

    ImageButton closeButton = (ImageButton) view.findViewById(R.id.moveFromContactsDialogBtnCancel);

    closeButton.setOnClickListener(closeListener);

    ImageButton closeCaptionButton = (ImageButton) view.findViewById(R.id.moveFromContactsDialogCaptionBtnClose);

    closeCaptionButton.setOnClickListener(closeListener);

    final LinearLayout spinnerLayout = (LinearLayout) view.findViewById(R.id.moveFromContactsDialogSpinnerLayout);

    final Spinner sp = (Spinner) view.findViewById(R.id.moveFromContactsDialogGroupSpinner);

    sp.setAdapter(adapter);

    // Opening spinner handling
    View.OnClickListener openSpinnerListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (sp != null)
        {
          // Opens the dropdown in code, so a tap on the arrow image or anywhere in the row acts
          // like a tap on the spinner.
          sp.performClick();
          spinnerOpened = true;
        }
      }
    };

    ImageView openSpinnerImage = (ImageView) view.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);

    if (openSpinnerImage != null)
    {
      openSpinnerImage.setOnClickListener(openSpinnerListener);
    }

    if (spinnerLayout != null)
    {
      spinnerLayout.setOnClickListener(openSpinnerListener);
    }

    int selectIndex = 0;

    String selectName = null;

    // currentGroup wins if it is found in groups. Otherwise item's name and lookup are used, and
    // if both fail the fixed default name is looked up. Example: currentGroup not found and item
    // null leave chosenIndex -1 and selectName null, so indexOfGroupNamed runs on the default
    // name.
    if (currentGroup != null && (chosenIndex = indexOfGroup(currentGroup)) >= 0)
    {
    }
    else if (position >= 0 && item != null)
    {
      // Item group name as chosen by default
      selectName = item.getName();
      chosenIndex = indexOfGroup(item);
    }
    if (chosenIndex < 0 && selectName == null)
    {
      selectName = "Мои контакты";
      chosenIndex = indexOfGroupNamed(selectName);
    }
    if (!nogroups)
    {
      sp.setSelection(chosenIndex);
      selectIndex = 1;
    }
    sp.setSelection(selectIndex);

    // Registered after the setSelection calls above. The spinner still reports that selection once
    // it lays out, and firstSelectionSeen swallows that callback. Later picks check the list
    // option, hide the keyboard and lock the name field.
    sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        if (!firstSelectionSeen)
        {
          firstSelectionSeen = true;

          return;
        }
        if (position >= 0)
        {
          if (rbFromList != null && !rbFromList.isChecked())
          {
            rbFromList.setChecked(true);
          }
          if (groupNameEdit != null)
          {
            BaseActivity.hideKeyboard(activity, groupNameEdit);

            setEditable(groupNameEdit, false);
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });

    // A match past the placeholder checks the list option; otherwise the typed-name option is
    // checked and the field is prefilled. Both radio changes are posted, so they run after this
    // setup finishes.
    if (chosenIndex > 0)
    {
      rbFromList.post(new Runnable()
      {
          @Override
          public void run()
          {
            if (rbFromList != null)
            {
              rbFromList.setChecked(true);
            }
            if (sp != null)
            {
              sp.requestFocus();
            }
          }
      });
    }
    else
    {
      // Prefills the default name when selectName is absent or already names a group. Otherwise
      // item's name is offered as the new group name, with the cursor at the end.
      if (selectName == null || names.contains(selectName))
      {
        groupNameEdit.setText("Мои контакты");
      }
      else
      {
        groupNameEdit.setText(selectName);
      }
      groupNameEdit.setSelection(groupNameEdit.getText().length());

      rbOther.post(new Runnable()
      {
        @Override
        public void run()
        {
          rbOther.setChecked(true);
        }
      });
    }

    final int _position = position;

    ImageButton okButton = (ImageButton) view.findViewById(R.id.moveFromContactsDialogBtnOk);

    // Each failed check shows a toast and returns before dismissal, so the dialog stays open for
    // the user to correct the input.
    okButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Delete reports 0, then hides the keyboard and closes the dialog like a move does (no
        // early return: the dialog would stay open).
        if (rbDeleteAction.isChecked())
        {
          if (listener != null)
          {
            listener.choose(0, null, null);

          }
        }
        else if (rbOtherGroupAction.isChecked())
        {
          String chosenName = null;

          ContactGroup chosenGroup = null;

          // Check which chosen
          if (rbFromList != null && rbFromList.isChecked())
          {
              int pos = sp.getSelectedItemPosition();
              // Position 0 is the null placeholder, so leaving it selected counts as no group
              // picked.
              chosenGroup = pos > 0 ? groups.get(pos) : null;

              if (chosenGroup == null)
              {
                Toast.makeText(activity, "Необходимо выбрать группу", Toast.LENGTH_LONG).show();

                return;
              }
          }
          else if (rbOther != null && rbOther.isChecked())
          {
              chosenName = groupNameEdit != null ? groupNameEdit.getText().toString() : null;
              if (StringUtils.isEmpty(chosenName))
              {
                Toast.makeText(activity, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();

                return;
              }
          }

          // group name already exists
          if (chosenName != null && names.contains(chosenName))
          {
            // names also holds the placeholder entries. With no groups, a typed name equal to the
            // prompt caption is rejected here too.
            Toast.makeText(activity, "Это название уже занято", Toast.LENGTH_LONG).show();

            return;
          }
          if (chosenGroup != null && chosenGroup.containsUser(_position))
          {
            // A picked group that already contains the contact at _position is refused.
            Toast.makeText(activity, "Пользователь уже в группе", Toast.LENGTH_LONG).show();

            return;
          }

          // -1 when the target is currentGroup, found by equals on the picked group or by the
          // typed name; 1 otherwise.
          int groupType;

          // group selected is the same as the group in which the contact was previously
          if (currentGroup != null && (currentGroup.equals(chosenGroup) || currentGroup.getName().equals(chosenName)))
          {
            groupType = -1;
          }
          else
          {
            groupType = 1;
          }
          // pass the chosen values to the listener
          if (listener != null)
          {
            listener.choose(groupType, chosenGroup, chosenName);
          }
        }
        // Reached after delete or a valid move. It hides the keyboard and detaches the dismiss
        // listener before dismissing, so onDismiss does not also report -1.
        if (groupNameEdit != null)
        {
          BaseActivity.hideKeyboard(activity, groupNameEdit);
        }
        if (dialog != null)
        {
          dialog.setOnDismissListener(null);
        }
        BaseActivity.dismissDialog(dialog);
        dialog = null;
      }
    });

    // Runs on a dismissal not made by the dialog's buttons, such as back or an outside touch: it
    // reports -1 and hides the keyboard.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialogInterface)
      {
          if(listener != null)
          {
            listener.choose(-1, null, null);
          }
          if(groupNameEdit != null)
          {
            BaseActivity.hideKeyboard(activity, groupNameEdit);
          }
          // Cleared only if the field still holds this dialog, since a later call may already have
          // stored a newer one.
          if(dialog == dialogInterface)
            dialog = null;
      }
    });

    // Last initialize and trigger measurement
    matchHeights(spinnerLayout, groupNameEdit, rbFromList, rbOther);

    // This last selection, made after the heights are matched, leaves the spinner on chosenIndex
    // rather than the selectIndex set earlier.
    if(!nogroups)
    {
      sp.setSelection(chosenIndex);
    }
    dialog.show();
  }
}
