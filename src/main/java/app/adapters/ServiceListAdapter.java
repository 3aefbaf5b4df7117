/*
 * Binds a mixed list of AppEntry and ForumItem objects to rows of service_item_layout, each with
 * an icon, a status image, an alarm badge, a name, a description, a bottom divider and a menu
 * button. getView reuses recycled rows through a ViewHolder kept in the view tag. It derives
 * element ids from the row object, builds an ElementCodec from them, and picks the icon, colors
 * and badges from that element. Click, icon, move and remove callbacks come from the constructor,
 * and the row object is set as the tag of the clicked views so those callbacks can read it back.
 * In simple mode the status image, alarm and menu are hidden.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.badge.BadgeAnimations;
import app.badge.BadgeLabel;
import app.badge.ContextMenu;
import app.badge.ContextMenu.ContextMenuItem;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;
import app.about.ScreenUtils;
import settings.AppSettings;
import app.elements.ChannelElementFactory;
import app.model.CurrentFolderProvider;
import elements.ElementCodec;
import app.core.ElementId;
import core.AppState;
import app.elements.FolderIcons;
import channels.ForumItem;
import app.badge.Logger;
import registry.AppRegistry.AppEntry;
import forums.ForumPinning;
import forums.ForumReadMarker;
import forums.ForumSubscription;
import app.text.StringUtils;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

public class ServiceListAdapter extends BaseMessageAdapter {
	/**
	 * Held as given, not copied, so getCount and getItem see changes the caller makes to this list
	 * the next time rows are bound.
	 */
	private List<Object> items;
	private final BaseActivity activity;

	View.OnClickListener itemClickListener;
	View.OnClickListener iconClickListener;

	private OnMoveListener moveListener;
	private OnRemoveListener removeListener;

	/**
	 * Passed unchanged to BadgeAnimations.updateTarget for each alarm badge; the adapter does not
	 * read it otherwise.
	 */
	private Object targetValue;

	/**
	 * Caches the child views of one inflated row so a recycled row skips the findViewById lookups.
	 * A field is null if the layout lacks that id; getView checks most of them but uses icon and
	 * status without a check.
	 */
	public static final class ViewHolder {
		ImageView icon;
		ImageView status;
		ImageView alarm;
		TextView name;
		TextView description;
		LinearLayout mainLayout;
		LinearLayout totalLayout;
		RelativeLayout menuLayout;
		ImageView menuImage;
		LinearLayout bottomLine;
		LinearLayout clickableLayout;
	}

	/**
	 * moveListener also decides whether the menu button shows at all: outside simple mode a null
	 * moveListener makes it GONE. A null removeListener only drops the remove action from the
	 * menu.
	 */
	public ServiceListAdapter(BaseActivity activity, List<Object> items, OnClickListener itemClickListener,
			OnMoveListener moveListener, OnRemoveListener removeListener, OnClickListener iconClickListener, Object targetValue) {
		super(activity, R.layout.service_item_layout);
		this.activity = activity;
		this.itemClickListener = itemClickListener;
		this.iconClickListener = iconClickListener;
		this.items = items;
		this.moveListener = moveListener;
		this.removeListener = removeListener;
		this.targetValue = targetValue;

	}

	/**
	 * Argument order is group then channel, but the factory takes channel then group; the menu
	 * calls this with entry.type and entry.id, giving create(id, type). If either id is negative,
	 * the method returns null without calling the factory.
	 */
	private ElementCodec findForum(int channelGroupId, int channelId) {
		ElementCodec forum = null;
		if (channelGroupId >= 0 && channelId >= 0) {
			forum = ChannelElementFactory.create(channelId, channelGroupId);
		}
		return forum;
	}


	/**
	 * Any non-null object gets an ElementId. Types other than AppEntry and ForumItem keep both
	 * fields at -1, so callers fall into the no-channel branches; only a null item gives null.
	 */
	private ElementId getIconIds(Object item) {
		if (item == null) return null;

		ElementId forumIds = new ElementId(-1, -1);

		if (item instanceof AppEntry) {
			forumIds.id = ((AppEntry)item).id;
			forumIds.kind = ((AppEntry)item).type;
		} else if (item instanceof ForumItem) {
			ForumItem mi = (ForumItem) item;
			forumIds.id = mi.getId();
			forumIds.kind = mi.getType();
		}

		return forumIds;
	}


	/**
	 * Returns null for null input and for types other than AppEntry and ForumItem; getView
	 * replaces null with an empty string.
	 */
	private String getName(Object item) {
		if(item==null) return null;

		String name = null;
		if (item instanceof AppEntry) {
			AppEntry ae = (AppEntry) item;
			name = ae.name;
		} else if (item instanceof ForumItem) {
			ForumItem mi = (ForumItem) item;
			name = mi.getTitle();
		}
		return name;
	}

	/**
	 * Only an AppEntry carries a ready element. ForumItem and other rows give null, so their icon
	 * comes from the ForumItem branch or from the factory-built element in getView.
	 */
	private ElementCodec getForum(Object item){
		if(item==null) return null;

		ElementCodec forum = null;
		if (item instanceof AppEntry) {
			AppEntry ae = (AppEntry) item;
			forum = ae.element;
		}
		return forum;
	}

	/**
	 * For an AppEntry the label is built from a freshly created element plus the entry's stored
	 * element, with "Сервис" as the fallback text. A ForumItem uses its own description, or the
	 * same fallback when it has none.
	 */
	private String getDescription(Object item) {
		if (item == null) return null;

		String description = null;
		if (item instanceof AppEntry) {
			AppEntry appEntry = (AppEntry) item;
			ElementCodec forum = ChannelElementFactory.create(appEntry.id, appEntry.type);
			Logger.debug(forum);
			Logger.debug(appEntry.element);
			description = BadgeLabel.createLabel(forum, appEntry.element, "Сервис").text;
		} else if (item instanceof ForumItem){
			ForumItem forumEntry = (ForumItem) item;
			description = StringUtils.orDefault(forumEntry.getDescription(), "Сервис");
		}

		return description;
	}

	/**
	 * Only an ElementCodec argument gets its own color; anything else, null included, gets the
	 * fixed default "#4653C8". The result goes to Color.parseColor, which throws
	 * IllegalArgumentException on a string it cannot parse.
	 */
	private String getTextColor(Object item) {

		return (item != null && item instanceof ElementCodec) ? ElementCodec.getTextColor((ElementCodec) item) : "#4653C8";
	}


	/**
	 * Returning false tells the ListView that rows may differ in whether they are enabled, so it
	 * asks per position instead of assuming every row is.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A null entry binds nothing and returns convertView as is, which is itself null when no
		// recycled row was offered.
		final Object item = getItem(position);
		if (item == null) {
			return convertView;
		}

		View view = convertView;
		ViewHolder holder = null;
		if (view == null) {
			LayoutInflater inflater = BaseActivity.getInflater(activity);
			// Passing false inflates with the parent's layout params but leaves attaching the row
			// to the ListView.
			view = inflater.inflate(R.layout.service_item_layout, parent, false);

			ImageView mainImg = (ImageView) view.findViewById(R.id.serviceItemIconImage);
			ImageView statusImg = (ImageView) view.findViewById(R.id.serviceItemStatusImage);
			ImageView alarmImg = (ImageView) view.findViewById(R.id.serviceItemAlarmAnimationImg);
			TextView nameTextView = (TextView) view.findViewById(R.id.serviceItemNameText);
			TextView descrTextView = (TextView) view.findViewById(R.id.serviceItemDescriptionText);
			LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.serviceItemMainLayout);
			LinearLayout totalLayout = (LinearLayout) view.findViewById(R.id.serviceItemTotalLayout);
			RelativeLayout menuLayout = (RelativeLayout) view.findViewById(R.id.serviceItemMenuLayout);
			ImageView menuImg = (ImageView) view.findViewById(R.id.serviceItemMenuImage);
			LinearLayout bottomLine = (LinearLayout) view.findViewById(R.id.serviceItemBottomLine);
			LinearLayout clickableLayout = (LinearLayout) view.findViewById(R.id.serviceItemClickableLayout);

			holder = new ViewHolder();
			holder.icon = mainImg;
			holder.status = statusImg;
			holder.alarm = alarmImg;
			holder.name = nameTextView;
			holder.description = descrTextView;
			holder.mainLayout = mainLayout;
			holder.totalLayout = totalLayout;
			holder.menuLayout = menuLayout;
			holder.menuImage = menuImg;
			holder.bottomLine = bottomLine;
			holder.clickableLayout = clickableLayout;

			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
		}


		// forum is the entry's stored element, while forum2 is built below from the entry's ids;
		// both feed the icon fallback order, and forum2 also sets the text color.
		ElementCodec forum = getForum(item);
		final ElementCodec forum2;
		ElementId ids = getIconIds(item);
		int channelId = -1;
		int channelGroupId = -1;
		if (ids != null) {
			channelId = ids.id;
			channelGroupId = ids.kind;
		}
		Object iconObj = null;
		if(item instanceof ForumItem) {
			forum2 = null;
			Drawable iconDrawable = FolderIcons.getIcon((ForumItem) item);
			iconObj = iconDrawable;
		} else if (channelId == -3) {
			forum2 = null;
			Drawable iconDrawable = ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_main_menu_item_apps*scale=1.5f");
			iconObj = iconDrawable;
		} else if(channelGroupId >= 0 && channelId >= 0 && item instanceof AppEntry) {
			forum2 = ChannelElementFactory.create(channelId, channelGroupId);
		} else {
			forum2 = null;
		}

		// Prefer the element's own icon, then the entry's element, then the element's default icon
		if (iconObj == null && forum2 != null) {
			String strIcon = forum2.getIconKey();
			if (strIcon != null && strIcon.length() > 0) {
				iconObj = ElementCodec.getIcon(forum2);
			}
		}

		if (iconObj == null && forum != null) {
			iconObj = ElementCodec.getIcon(forum);
		}

		if (iconObj == null && forum2 != null) {
			iconObj = ElementCodec.getIcon(forum2);
		}

		// Whatever its source, iconObj is cast to Drawable. The row object is set as the icon's
		// tag so iconClickListener can read which row was tapped.
		if (iconObj != null) {
			holder.icon.setImageDrawable((Drawable) iconObj);
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setTag(item);
			holder.icon.setOnClickListener(iconClickListener);
		} else {
			holder.icon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_empty"));
			// INVISIBLE rather than GONE keeps the icon's space, so the name and description stay
			// aligned with rows that have an icon.
			holder.icon.setVisibility(View.INVISIBLE);
		}

		if (AppState.isSimpleMode()) {
			holder.status.setVisibility(View.GONE);
		} else {
			// Built from the same ids as forum2, but also for ForumItem and -3 rows, where one or
			// both ids may be negative.
			ElementCodec forumEntry = ChannelElementFactory.create(channelId, channelGroupId);
			Drawable statusIcon = FolderIcons.getStatusIcon(forumEntry, false);
			holder.status.setImageDrawable(statusIcon);
			holder.status.setVisibility(View.VISIBLE);
			holder.status.setTag(item);
			holder.status.setOnClickListener(iconClickListener);
		}
		if (holder.alarm != null) {
			if (AppState.isSimpleMode()) {
				holder.alarm.setVisibility(View.GONE);
			} else {
				ElementCodec forumEntry = ChannelElementFactory.create(channelId, channelGroupId);
				// Mark kind 3 drives the alarm. A missing element counts as zero marks, so its
				// badge is hidden.
				int newUserMark = forumEntry == null ? 0 : forumEntry.getMarkCount(3);

				boolean animation = newUserMark > 0;
				if (animation) {
					// A result below zero leaves the alarm view untouched. Zero shows it and
					// starts the animation with its current drawable. Above zero first replaces
					// the drawable, then shows and animates it.
					int ret = BadgeAnimations.updateTarget(111, holder.alarm, true, "serviceInListAlarm", targetValue);
					if (ret >= 0) {
						if (ret > 0) {
							int offset = ViewUtils.dpToPx(3.0f, activity);
							// Example: if dpToPx returns 6, the string becomes
							// "@drawable;vmg_alarm_scale=3*ALIGN=TL|offsetx=6|offsety=6", so both
							// axes use the same pixel offset.
							String alarmDrwString = String.format("@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d",
									3, offset, offset);
							Drawable alarmDrw = ResourceUtils.getDrawable(alarmDrwString);
							holder.alarm.setImageDrawable(alarmDrw);
						}
						holder.alarm.setVisibility(View.VISIBLE);
						BaseActivity.startAlarmAnimation(holder.alarm);
					}
				} else {
					// Called with false to release the badge. Only a return of zero resets the
					// rotation below; the view is hidden either way.
					boolean notCurrentMark = BadgeAnimations.updateTarget(111, holder.alarm, false, "serviceInListAlarm", targetValue) == 0;

					// Reset the rotation left over from the alarm animation
					if (notCurrentMark) {
						holder.alarm.setPivotX(0.0f);
						holder.alarm.setPivotY(0.0f);
						holder.alarm.setRotation(0.0f);
					}

					holder.alarm.setVisibility(View.GONE);
				}
			}
		}

		// In simple mode the row object itself is tested, otherwise forum2. A row object that is
		// not an ElementCodec, or a null forum2 for ForumItem and -3 rows, takes the default
		// color.
		String textColor = getTextColor(AppState.isSimpleMode() ? item : forum2);

		if (holder.name != null) {
			// The empty-string default keeps name non-null, so the length check below can hide the
			// view, and a recycled row's old text is still overwritten.
			String name = StringUtils.orDefault(getName(item), "");
			ViewUtils.applyFont(holder.name, activity);
			ViewUtils.setTextSize(holder.name, ScreenUtils.getNameTextSize());
			holder.name.setSingleLine(true);
			holder.name.setEllipsize(TextUtils.TruncateAt.END);

			holder.name.setTextColor(Color.parseColor(textColor));
			holder.name.setText(name);
			holder.name.setVisibility(name.length() > 0 ? View.VISIBLE : View.INVISIBLE);

		}

		if (holder.description != null) {
			String descr = getDescription(item);
			ViewUtils.applyFont(holder.description, activity);
			ViewUtils.setTextSize(holder.description, ScreenUtils.getDescriptionTextSize());

			holder.description.setSingleLine(true);
			holder.description.setEllipsize(TextUtils.TruncateAt.END);

			holder.description.setTextColor(Color.parseColor(textColor));
			holder.description.setText(descr);
			holder.description.setVisibility(descr.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		}

		if (holder.mainLayout != null) {
			holder.mainLayout.setTag(item);
			// itemClickListener reads the row object back from this tag.
			holder.mainLayout.setOnClickListener(itemClickListener);
            holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}

		if (holder.totalLayout != null) {
			holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
		}

        if (holder.menuLayout != null && holder.menuImage != null) {
			if (AppState.isSimpleMode()) {
				holder.menuLayout.setVisibility(View.GONE);
			} else {
				// The tags let the shared listener below find the row object, whichever of the two
				// views was tapped.
				holder.menuLayout.setVisibility(moveListener == null ? View.GONE : View.VISIBLE);
				holder.menuLayout.setTag(item);
				holder.menuImage.setTag(item);

				// A new listener is made on each bind so it captures this row's position and item.
				// The move entries compare that position with the count read when the menu opens.
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view == null) return;

						Object obj = view.getTag();
						if (!(obj instanceof AppEntry)) return;

						final AppEntry entry = (AppEntry) obj;

						// The element for the tapped entry, or null when either of its ids is
						// negative. Most entries below need it, but the move entries do not.
						final ElementCodec forum = findForum(entry.type, entry.id);
						final boolean hasForum = forum != null;
						ArrayList<ContextMenuItem> contextItems = new ArrayList<ContextMenuItem>();

						// dir 0 moves up and is offered on every row but the first; dir 1 moves
						// down and is offered on every row but the last. Example: with 4 rows,
						// position 0 shows only down, position 3 only up, and positions 1 and 2
						// show both.
						if (position > 0) {
							ContextMenuItem ci = new ContextMenuItem("@drawable;vmg_empty",
									StringUtils.getString(R.string.action_move_application_up),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											moveListener.onMove(entry, 0);
										}
									}
							);
							contextItems.add(ci);
						}

						if (position < getCount() - 1) {
							ContextMenuItem ci = new ContextMenuItem("@drawable;vmg_empty",
									StringUtils.getString(R.string.action_move_application_down),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											moveListener.onMove(entry, 1);
										}
									}
							);
							contextItems.add(ci);
						}

						// The condition is checked when the menu is built and again in the click
						// handler, since the unread count may change while the menu is open.
						if (hasForum && ForumPinning.getUnreadCount(forum) > 0) {
							ContextMenuItem ci = new ContextMenuItem("@drawable;vmg_empty",
									StringUtils.getString(R.string.action_application_mark_forum_as_read),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (hasForum && ForumPinning.getUnreadCount(forum) > 0) {
												ForumReadMarker.markAllRead(forum);
											}
										}
									}
							);
							contextItems.add(ci);
						}

						// The entry with channel id -3 cannot be removed
						if (removeListener != null && item instanceof AppEntry && ((AppEntry) item).id != -3) {
							ContextMenuItem ci = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete",
									StringUtils.getString(R.string.action_remove_application),
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											removeListener.onRemove(entry, 0);
										}
									}
							);
							contextItems.add(ci);
						}

						// The open, files, marks and info handlers below also repeat their checks
						// at click time before acting.
						if (ForumSubscription.hasApplication(forum)) {
							ContextMenuItem ci = new ContextMenuItem(
									"@drawable;vmg_empty;vmg_main_menu_item_apps_inverted",
									StringUtils.getString(R.string.action_application_open),
									new OnClickListener() {
										@Override
										public void onClick(View view) {
											if (ForumSubscription.hasApplication(forum)) {
												BaseActivity.openApplication(forum, activity);
											}
										}
									}
							);
							contextItems.add(ci);
						}

						if (hasForum && forum.hasForum()) {
							ContextMenuItem ci = new ContextMenuItem(
									"@drawable;vmg_empty;vmg_forums_white",
									StringUtils.getString(R.string.action_application_forum),
									new OnClickListener() {
										@Override
										public void onClick(View view) {
											if (hasForum) {
												BaseActivity.openForum(activity, forum);
											}
										}
									}
							);
							contextItems.add(ci);
						}

						if (hasForum && BaseActivity.isDepartmentAccessible(forum.getId(), forum.getType())){
							// Label choice: an organization element gets "Файлы сообщества" when
							// either community or organization mode is on, and "Файлы организации"
							// otherwise. Any other element gets "Файлы отдела".
							String fileStr = CurrentFolderProvider.isOrganization(forum) ? (AppSettings.isCommunityMode() || AppSettings.isOrganizationMode()) ? "Файлы сообщества" : "Файлы организации" : "Файлы отдела";

							ContextMenuItem ci = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
									fileStr,
									new OnClickListener() {
										@Override
										public void onClick(View view) {
											if (hasForum && BaseActivity.isDepartmentAccessible(forum.getId(), forum.getType()))
												BaseActivity.openFiles(activity, forum, 1, null, null);
										}
									}
							);
							contextItems.add(ci);
						}

						// Marks and info need only an element, so every entry with non-negative
						// ids gets both.
						if (hasForum) {
							ContextMenuItem ci = new ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
									StringUtils.getString(R.string.action_application_marks),
									new OnClickListener() {
										@Override
										public void onClick(View view) {
											if (hasForum) {
												BaseActivity.openMarks(activity, forum, false);
											}
										}
									}
							);
							contextItems.add(ci);

							ci = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info",
									StringUtils.getString(R.string.action_application_info),
									new OnClickListener() {
										@Override
										public void onClick(View view) {
											if (hasForum) {
												BaseActivity.openInfo(activity, forum);
											}
										}
									}
							);
							contextItems.add(ci);
						}

						// The menu is anchored on the tapped view and sized against the activity's
						// screen size and menu dimensions.
						Point screenSize = activity.getScreenSize();

						ContextMenu.show(contextItems, activity, view, screenSize.x, screenSize.y,
								activity.getMenuWidth(), activity.getMenuHeight(), false);
					}
				};
				holder.menuLayout.setOnClickListener(listener);
				holder.menuImage.setOnClickListener(listener);
			}
		}

		if (holder.mainLayout != null) {

			final ImageView menuImg = holder.menuImage;

			// A long press on the row opens the same context menu by clicking the menu image. It
			// consumes the long press when the image took the click, so the row's click does not follow.
			holder.mainLayout.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return menuImg != null && menuImg.performClick();
				}
			});
		}

		boolean divider = position != getCount() - 1;
		if (holder.bottomLine != null){
			int iconWidth = ResourceUtils.getIconBox().width;

			// The divider starts past the icon: the icon box width plus 1 dp plus 10 dp. Example:
			// with a 96 px icon box and dpToPx giving 2 and 20, the margin is 118 px. The last row
			// has no divider.
			int leftMargin = iconWidth + ViewUtils.dpToPx(1, activity) + ViewUtils.dpToPx(10, activity);

			setLeftMargin(holder.bottomLine, leftMargin);
			holder.bottomLine.setVisibility(divider ? View.VISIBLE : View.GONE);
		}

		return view;
	}

	/**
	 * Casts to LinearLayout.LayoutParams, so the view must sit inside a LinearLayout or a
	 * ClassCastException follows. Each call resets the top, right and bottom margins to zero. A
	 * null view or null params leave it unchanged.
	 */
	private void setLeftMargin(LinearLayout v, int margin) {
		if (v != null) {
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)v.getLayoutParams();
			if (llp != null) {
				llp.setMargins(margin, 0, 0, 0);
			}
		}
	}

	/**
	 * In this adapter dir is 0 for the move-up item and 1 for the move-down item.
	 */
	public interface OnMoveListener{
		void onMove(AppEntry entry, int dir);
	}

	/**
	 * The adapter always passes action 0, from the remove menu item.
	 */
	public interface OnRemoveListener{
		void onRemove(AppEntry entry, int action);
	}
}
