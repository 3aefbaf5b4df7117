/*
 * Builds and shows a dialog that lets the user either pick an existing contact group from a
 * spinner or type a new group name, then reports the choice through GroupChoiceListener. All state
 * is static and shared between calls: show() dismisses any earlier dialog, resets the flags and
 * calls loadGroups(), which refills the group list the spinner adapter is built from. The OK
 * handler validates the choice and reports code 0, or code 1 when a move targets the current
 * group. Cancel, close and any other dismissal report code 1 with null group and name.
 */
package app.badge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.about.ScreenUtils;
import app.elements.ChannelElementFactory;
import app.contacts.ContactBook;
import elements.ElementCodec;
import elements.ElementCodec.ContactGroup;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

public class AddToContactsDialog
{
	/**
	 * Receives the outcome: resultCode 0 for a new target, 1 for cancel or same-group; group is
	 * set when picked from the list, groupName when typed.
	 */
	public interface GroupChoiceListener
	{
		public void
		onResult(int resultCode, ContactGroup group, String groupName);
	};
	
	/**
	 * Kept parallel to the spinner's name list: position i in the spinner is groups.get(i), and
	 * index 0 is a null placeholder whenever the list is non-empty.
	 */
	private static ArrayList<ContactGroup> groups =
		new ArrayList<ContactGroup>();
	
	/**
	 * Only one dialog exists at a time; show() dismisses the previous one before replacing this
	 * reference.
	 */
	private static Dialog dialog = null;
	private static boolean dropdownOpened = false;
	private static float textSize = 0.0f;
	/**
	 * Stays false until the spinner's first selection callback arrives, which is then swallowed so
	 * the programmatic selection is not treated as a user choice.
	 */
	private static boolean initialSelectionPending = false;
	
	/**
	 * Rebuilds the static list from every element the contact book collects, dropping nulls and
	 * elements for which isInContacts() or isHidden() is true. Every kept element is cast to
	 * ContactGroup.
	 */
	public static void loadGroups()
	{
		groups.clear();
		
		ContactBook contacts =
			ChannelElementFactory.getContactBook(-1);
		
		ArrayList<ElementCodec> grs =
			new ArrayList<ElementCodec>();
	
		contacts.collectElements(grs);

		Iterator<ElementCodec> cit
		= grs.iterator();
	
		if( cit != null )	
		{
			while( cit.hasNext() )
			{
				final ElementCodec c = cit.next();
				
				if( c == null )
					continue;
	
				if( c.isInContacts() || c.isHidden() )
					continue;
					
				if( c.getGroupType() == 1 )
				{
					// Other contacts
					c.setName("Прочие контакты");
				}
					
				groups.add((ContactGroup)c);
			}
		}
		
		// Sorting happens before the null placeholder is inserted, so the placeholder always stays
		// at index 0; an empty result gets no placeholder and stays empty.
		Collections.sort(groups, ElementCodec.nameComparator());
		
		// Index 0 is the "choose a group" placeholder
		if( !groups.isEmpty() ) groups.add(0, null);
	}
	
	/**
	 * Finds the list position of a group whose parent equals the argument or whose name equals the
	 * argument's name, first match winning. Returns 0 for a null argument or an empty list, and -1
	 * when nothing matches; e.g. [null, Friends, Work] and an element named Work gives 2.
	 */
	public static int
	indexOfContact(ElementCodec contactOrGroup)
	{
		int idx = 0;
		
		if( contactOrGroup == null )
			return idx;
		
		if( groups.size() == 0 )
			return idx;
		
		idx = -1;
		
		for( int i = 0 ; i < groups.size() ; ++i )
		{
			ElementCodec e = groups.get(i);
			
			// Skips the null placeholder at index 0, so a match is never 0 when the list is
			// non-empty.
			if( e == null
				|| e instanceof ContactGroup == false )
			{
				continue;
			}

			ContactGroup g =	
				(ContactGroup)e;

			if( g.parent != null && g.parent.equals(contactOrGroup) )
			{
				idx = i;
				break;
			}

			if( g.getName().equals(
				contactOrGroup.getName()))
			{
				idx = i;
				break;
			}
		}
		
		return idx;
	}
	
	/**
	 * Same search by exact, case-sensitive name only, with the same 0 and -1 results.
	 */
	public static int
	indexOfGroupName(String groupName)
	{
		int idx = 0;
		
		if( groupName == null )
			return idx;
		
		if( groups.size() == 0 )
			return idx;
		
		idx = -1;
		
		for( int i = 0 ; i < groups.size() ; ++i )
		{
			ElementCodec e = groups.get(i);
			
			if( e == null
				|| e instanceof ContactGroup == false )
			{
				continue;
			}

			ContactGroup g =	
				(ContactGroup)e;

			if( g.getName().equals(
				groupName) )
			{
				idx = i;
				break;
			}
		}
		
		return idx;
	}
	
	/**
	 * Measures the spinner row with no size limit and applies that height to both radio buttons
	 * and the text field so the two choice rows line up.
	 */
	public static void
	matchHeights(
		LinearLayout spinnerLayout,
		EditText groupNameEdit,
		RadioButton rbFromList,
		RadioButton rbOther)
	{
		if( spinnerLayout == null
			|| groupNameEdit == null
			|| rbFromList == null
			|| rbOther == null )
		{
			return;
		}

		spinnerLayout.measure(
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		int h = spinnerLayout.getMeasuredHeight();

		rbOther.setHeight(h);
		rbFromList.setHeight(h);
		groupNameEdit.setHeight(h);
	}
	
	/**
	 * Toggles cursor, focus and clickability together; the text itself is left unchanged.
	 */
	public static void setEditable(EditText v, boolean editable)
	{
		if( v == null )
			return;
		
		v.setCursorVisible(editable);
		v.setFocusable(editable);
		v.setFocusableInTouchMode(editable);
		v.setClickable(editable);
	}
	
	public static void show(
		final BaseActivity activity,
		final int userID,
		final ElementCodec contactOrGroup,
		final ElementCodec group,
		final GroupChoiceListener lis,
		final int mode)
	{
		BaseActivity.dismissDialog(dialog);
		dialog = null;
		
		dropdownOpened = false;
		initialSelectionPending = false;
		
		RelativeLayout contentView =
			(RelativeLayout)BaseActivity.getInflater(activity).
				inflate(R.layout.add_to_contacts_dialog_layout, null);

		dialog = DialogFactory.createDialog(activity, contentView);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the nine-patch backgrounds set below form the
		// visible frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
		
		textSize = ScreenUtils.getTextSize();
		
		// Dropdown items, the error caption and the text field use this scaled size, while the
		// caption uses the unscaled textSize.
		final int textSizeScaled = ViewUtils.scaleTextSize(
			(int)textSize);
		
		LinearLayout topPart = (LinearLayout)contentView.
			findViewById(R.id.addToContactsDialogTopPart);
		
		NinePatchDrawable npd =
			(NinePatchDrawable)ResourceUtils
				.getDrawable(activity, R.mipmap.login_top);
		
		BackgroundUtils.setBackground(topPart, npd);
		
		final int indentSize = ViewUtils.dpToPx(15.0f, activity);
		
		LinearLayout middlePart = (LinearLayout)contentView.
			findViewById(R.id.addToContactsDialogCaptionLayout);
		
		NinePatchDrawable npdContent =
			(NinePatchDrawable)ResourceUtils
				.getDrawable(activity, R.mipmap.login_top_content);
		
		BackgroundUtils.setBackground(middlePart, npdContent);
		middlePart.setPadding(0, 0, 0, indentSize);
		
		final int bodyPaddingH = ViewUtils.dpToPx(10.0f, activity);
		
		middlePart = (LinearLayout)contentView.
			findViewById(R.id.addToContactsDialogMiddlePart);
		
		npdContent =
			(NinePatchDrawable)ResourceUtils
				.getDrawable(activity, R.mipmap.login_bottom_content);
		
		BackgroundUtils.setBackground(middlePart, npdContent);
		middlePart.setPadding(bodyPaddingH, 0, bodyPaddingH, 0);
		
		LinearLayout bottomPart = (LinearLayout)contentView.
			findViewById(R.id.addToContactsDialogBottomPart);
		
		npd = (NinePatchDrawable)ResourceUtils
			.getDrawable(activity, R.mipmap.login_bottom);
		
		BackgroundUtils.setBackground(bottomPart, npd);
		
		TextView tvCaption =
			(TextView)contentView.findViewById(R.id.addToContactsDialogCaptionText);

		ViewUtils.applyFont(tvCaption, activity);
		ViewUtils.setTextSize(tvCaption, textSize);
			
		String caption =
			mode == 0
				? "Добавить в группу контактов"
				: "Переместить в группу контактов";
		
		tvCaption.setText(caption);
		
		loadGroups();
		
		// Parallel to groups: the null placeholder becomes an empty string so positions match.
		ArrayList<String> groupNames =
			new ArrayList<String>();
		
		for( int i = 0 ; i < groups.size() ; ++i )
		{
			ContactGroup g =
				groups.get(i);
			
			groupNames.add( g != null ? g.getName() : "" );
		}
		
		final boolean emptyList =
			( groups.size() == 0 );
		
		// With no groups, the spinner still needs one entry, so the placeholder text becomes the
		// sole item; groups stays empty, so position 0 has no matching group.
		if( emptyList )
		{
			groupNames.add("Выберите группу");
		}
		
		final int dropdownItemPaddingH = ViewUtils.dpToPx(
			5.0f, activity);

		ArrayAdapter<String> groupSpinnerAdapter =
			new ArrayAdapter<String>( activity,
				android.R.layout.simple_spinner_item, groupNames)
		{
			@Override
			public View
			getDropDownView(int position,
				View convertView, ViewGroup parent)
			{
				// Position 0 is the placeholder, hidden in the dropdown as a zero-height view.
				final boolean defaultChoice = ( position == 0 );

				View v;
				
				if( defaultChoice )
				{
					// The placeholder item is hidden in the dropdown
					android.widget.TextView tv =
						new android.widget.TextView( this.getContext() );
					
					tv.setVisibility(View.GONE);
					tv.setHeight(0);
					v = tv;

					v.setVisibility(View.GONE);
				}
				else
				{
					// Passing null instead of convertView forces a fresh view, so a recycled
					// hidden placeholder is never reused for a visible row.
					v = super.
						getDropDownView(position, null, parent);
					
					android.widget.TextView itemText =
						(android.widget.TextView)v;
						
					v.setBackgroundColor(0xFFFFFFFF);
					
					ViewUtils.applyFont( itemText, activity);
					
					itemText.setPadding(
						dropdownItemPaddingH, dropdownItemPaddingH,
						itemText.getPaddingRight(), dropdownItemPaddingH);
					
					ViewUtils.setTextSize(itemText, (float)textSizeScaled);
				}
					
				return v;
			}
			
			@Override
			public View
			getView(int position, View convertView, ViewGroup parent)
			{
				View v = super.
					getView(position, convertView, parent);
				
				if( v == null )
					return convertView;

				android.widget.TextView itemText =
					(android.widget.TextView)v;
					
				v.setBackgroundColor(0xFFFFFFFF);

				ViewUtils.applyFont( itemText, activity);
				
				itemText.setPadding(
					dropdownItemPaddingH, dropdownItemPaddingH,
					itemText.getPaddingRight(), dropdownItemPaddingH);
				
				ViewUtils.setTextSize(itemText, (float)textSizeScaled);
				
				String color = "#000000";
				
				// The collapsed spinner at position 0 shows the prompt in translucent black as a
				// hint instead of the empty placeholder name.
				if( position == 0 )
				{
					color = "#60000000";
					itemText.setText("Выберите группу");
				}
				
				itemText.setTextColor(
					android.graphics.Color.parseColor(color));
				
				return v;
			}
		};
		
		final RadioButton rbFromList =
			(RadioButton)contentView.findViewById(R.id.addToContactsDialogRbFromList);
		
		final RadioButton rbOther =
			(RadioButton)contentView.findViewById(R.id.addToContactsDialogRbOther);
				
		final LinearLayout errorLayout =
			(LinearLayout)contentView.findViewById(R.id.addToContactsDialogErrorLayout);
		
		final TextView errorCaption =
			(TextView)contentView.findViewById(R.id.addToContactsDialogErrorCaption);
		
		ViewUtils.applyFont( errorCaption, activity);
		
		ViewUtils.setTextSize(errorCaption,
			(float)textSizeScaled);
		
		errorLayout.setVisibility(View.GONE);

		final EditText groupNameEdit =
			(EditText)contentView.findViewById(R.id.addToContactsDialogGroupNameEdit);
		
		ViewUtils.applyFont( groupNameEdit, activity);
		
		ViewUtils.setTextSize(groupNameEdit,
			(float)textSizeScaled);
		
		// Touching the field switches the choice to a typed name and clears any error; returning
		// false lets the EditText still handle the touch itself for focus and cursor placement.
		groupNameEdit.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if( rbOther != null )
				{
					if( rbOther.isChecked() == false )
					{
						showError(false, errorLayout, errorCaption, "");
						rbOther.setChecked(true);
					}
				}
				
				setEditable(groupNameEdit, true);
				
				return false;
			}
		});
		
		groupNameEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( rbOther != null )
				{
					if( rbOther.isChecked() == false )
					{
						showError(false, errorLayout, errorCaption, "");
						rbOther.setChecked(true);
					}
				}
				
				setEditable(groupNameEdit, true);
			}
		});
		
		groupNameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				showError(false, errorLayout, errorCaption, "");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// Do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Do nothing
			}
		});

		LinearLayout spinnerLayout =
			(LinearLayout)contentView.findViewById(R.id.addToContactsDialogSpinnerLayout);
		
		final Spinner spGroups =
			(Spinner)contentView.findViewById(R.id.addToContactsDialogGroupSpinner);

		spGroups.setAdapter(groupSpinnerAdapter);
		
		// Lets the arrow image and the whole row open the dropdown, not only the spinner itself.
		final View.OnClickListener spinnerOpener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( spGroups != null )
				{
					spGroups.performClick();					
					dropdownOpened = true;
				}
			}
		};

		ImageView iv =
			(ImageView)contentView.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);
		
		if( iv != null )
		{
			iv.setOnClickListener(spinnerOpener);
		}

		if( spinnerLayout != null )
			spinnerLayout.setOnClickListener(spinnerOpener);

		ImageButton btnOK =
			(ImageButton)contentView.findViewById(R.id.addToContactsDialogBtnOk);
		
		btnOK.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				String name = null;
				ContactGroup g = null;
				
				if( rbFromList != null && rbFromList.isChecked() )
				{
					// Position 0 is the placeholder, so only sel > 0 yields a group; otherwise g
					// stays null and an error is shown.
					final int sel = spGroups.getSelectedItemPosition();
					
					if( sel > 0 )
						g = groups.get(sel);
					
					if( g == null )
					{
						showError(true, errorLayout, errorCaption,
							"Необходимо выбрать группу");
						
						return;
					}
				}
				else
				{
					if( rbOther!= null && rbOther.isChecked() )
					{
						if( groupNameEdit != null )
							name = groupNameEdit.getText().toString();
						
						if( StringUtils.isEmpty(name) )
						{
							showError(true, errorLayout, errorCaption,
								"Необходимо ввести название группы");

							return;
						}
					}
				}
				
				// In add mode a typed name must not equal any spinner entry, compared exactly,
				// which also covers the empty placeholder string.
				if( mode == 0 )
				{
					// When adding, a new group name must differ
					// from any existing group name
					
					if( name != null && name.length() > 0 )
					{
						if( groupNames.contains(name) == true )
						{
							showError(true, errorLayout, errorCaption,
							"Это название уже занято");
							
							return;
						}
					}
				}
				
				// A picked group that already contains this user is rejected with an error.
				if( g != null && g.containsUser(userID) == true )
				{
					showError(true, errorLayout, errorCaption,
					"Пользователь уже в группе");

					return;
				}
				
				// In move mode, choosing the group the user is already in yields code 1; e.g.
				// moving from Work and picking Work in the list matches by equals(g) and reports
				// onResult(1, g, null). A picked group has name null, so the name test only
				// applies to typed names.
				final boolean sameGroup =
					( mode == 1 && group != null &&
						( group.equals(g) || group.getName().equals(name) == true ) );
				
				if( lis != null )
					lis.onResult(sameGroup ? 1 : 0, g, name);
				
				if( groupNameEdit != null )
					BaseActivity.hideKeyboard(activity, groupNameEdit);
				
				// Clearing the dismiss listener first stops onDismiss from reporting a second
				// result with code 1 after this one.
				if( dialog != null )
					dialog.setOnDismissListener(null);
				
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		});
		
		// With no groups, only the typed-name choice is usable.
		if( emptyList == true )
		{
			rbFromList.setEnabled(false);
			spGroups.setEnabled(false);
		}
		
		View.OnClickListener cancelListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( lis != null )
					lis.onResult(1, null, null);
				
				if( groupNameEdit != null )
					BaseActivity.hideKeyboard(activity, groupNameEdit);

				if( dialog != null )
					dialog.setOnDismissListener(null);

				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		};
		
		ImageButton btnCancel =
			(ImageButton)contentView.findViewById(R.id.addToContactsDialogBtnCancel);
		
		btnCancel.setOnClickListener(cancelListener);
		
		btnCancel = (ImageButton)contentView.findViewById(R.id.addToContactsDialogCaptionBtnClose);
		btnCancel.setOnClickListener(cancelListener);
		
		// Initial selection: in add mode the given group is tried first, and a hit (>= 0) skips
		// the name search. Otherwise, for userID >= 0, the contact's own name and position are
		// used; if that still fails and no name was taken, the default group name is looked up.
		int selectedIdx = -1;
		String s = null;
		
		boolean searchByName = true;
		
		if( mode == 0 )
		{
			// Add to contacts
			
			if( group != null )
			{
				selectedIdx = indexOfContact(group);
				
				if( selectedIdx >= 0 )
					searchByName = false;
			}
		}
		
		if( searchByName == true )
		{
			if( userID >= 0 && contactOrGroup != null )
			{
				s = contactOrGroup.getName();
				selectedIdx = indexOfContact(contactOrGroup);
			}
		}
		
		if( selectedIdx < 0 && s == null )
		{
			s = "Мои контакты";
			selectedIdx = indexOfGroupName(s);
		}
		
		// The last setSelection call before show() decides which item the spinner displays.
		if( emptyList == true )
		{
			spGroups.setSelection(0);
		}
		else
		{
			spGroups.setSelection(selectedIdx);
			spGroups.setSelection(1);
		}

		spGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void
			onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
			{
				// The first callback comes from the initial selection
				if( initialSelectionPending == false )
				{
					initialSelectionPending = true;
					return;
				}
				
				showError(false, errorLayout, errorCaption, "");
				
				if( position >= 0 )
				{
					// A real user pick switches to list mode, hides the keyboard and locks the
					// text field until it is touched again.
					if( rbFromList != null && rbFromList.isChecked() == false )
					{
						showError(false, errorLayout, errorCaption, "");
						rbFromList.setChecked(true);
					}
					
					if( groupNameEdit != null )
					{
						BaseActivity.hideKeyboard(activity, groupNameEdit);
						setEditable(groupNameEdit, false);
					}
				}
			}

			@Override
			public void
			onNothingSelected(AdapterView<?> parent)
			{
				showError(false, errorLayout, errorCaption, "");
			}
		});
		
		// Index 0 is the placeholder and -1 means not found, so only a real group position selects
		// list mode. post() defers the check until the views are attached.
		if( selectedIdx > 0 )
		{
			rbFromList.post(new Runnable()
			{
				@Override
				public void run()
				{
					if( rbFromList != null )
					{
						rbFromList.setChecked(true);
					}
					
					if( spGroups != null )
						spGroups.requestFocus();
				}
			});
		}
		else
		{
			// Pre-fills the text field with the found name only if it is not already a spinner
			// entry, else with the default name, and puts the cursor at the end.
			if( s != null && groupNames.contains(s) == false )
				groupNameEdit.setText(s);
			else
				groupNameEdit.setText("Мои контакты");
			
			groupNameEdit.setSelection(
				groupNameEdit.getText().length());
			
			rbOther.post(new Runnable()
			{
				@Override
				public void run()
				{
					rbOther.setChecked(true);
				}
			});
		}
				
		// This runs on any dismissal other than OK or cancel, including back press, and reports code 1.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if( lis != null )
					lis.onResult(1, null, null);
				
				if( groupNameEdit != null )
					BaseActivity.hideKeyboard(activity, groupNameEdit);				
			}
		});

		// Called after all view setup, just before the dialog is shown, so the spinner row is
		// measured with its content in place.
		matchHeights( spinnerLayout, groupNameEdit,
			rbFromList, rbOther);

		if( emptyList == false )
		{
			spGroups.setSelection(selectedIdx);
		}
		
		dialog.show();
	}
	
	/**
	 * Shows or hides the error row with the given text; callers pass an empty string to hide it,
	 * and a null text or view leaves everything unchanged.
	 */
	public static void
	showError(
		final boolean show,
		final LinearLayout errorLayout,
		final TextView errorCaption,
		final String text)
	{
		if( errorLayout == null
			|| errorCaption == null
			|| text == null )
			return;
		
		errorCaption.setText(text);
		errorLayout.setVisibility(show == true ? View.VISIBLE : View.GONE);
	}
}
