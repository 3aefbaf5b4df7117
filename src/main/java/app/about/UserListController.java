/*
 * Shows the blacklisted users in a ListView and offers actions on each entry and on the whole
 * list. The constructor stores the activity, then bindViews stores the views and builds everything
 * once through setupViews. The items list instance is handed to the adapter and is afterwards only
 * refilled in place, never replaced. onResume and message 153 rebuild items from
 * AppUtils.blacklistIds on the UI thread, while messages 3 and 86 only ask the adapter to redraw.
 * updateVisibility toggles the empty view, the footer and the clear-all card from the item count.
 */
package app.about;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapters.BlacklistAdapter;
import app.badge.BackgroundUtils;
import app.badge.ContextMenu;
import app.badge.ListStyler;
import app.badge.ResourceUtils;
import app.badge.ViewUtils;

import app.elements.ChannelElementFactory;
import elements.Element;
import elements.ElementCodec;
import app.session.UserSession;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.DialogActivity;
import ru.talvovan.app_288000054416.R;
import ru.talvovan.app_288000054416.utils.AppUtils;
import ru.talvovan.app_288000054416.utils.ConfirmDialog;

public class UserListController {
	private ArrayList<ElementCodec> items = new ArrayList<ElementCodec>();


	// UI
	private BaseActivity activity;
	private ListView listView;
	private LinearLayout footerView;
	private LinearLayout clearAllContainer;
	private TextView clearAllButton;
	private LinearLayout emptyView;

	private LinearLayout titleContainer;
	private TextView titleView;

	// ADAPTER
	private BlacklistAdapter adapter;

	/**
	 * Always returns false, whatever the message.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 153: {
				reloadItems(true);
				break;
			}
			case 3:
			case 86: {
				if (this.adapter != null)
					this.adapter.notifyDataSetChanged();
				break;
			}
		}

		return false;
	}

	public void onPause() {
	}

	public void onResume() {
		reloadItems(true);
	}

	public void onDestroy() {
	}

	public void onStop() {
	}

	public UserListController(BaseActivity activity) {
		this.activity = activity;

	}

	/**
	 * Any view may be null; setupViews and updateVisibility check each one before use.
	 */
	public void bindViews(LinearLayout listFooter,
						  LinearLayout clearAllContainer,
						  TextView clearAllButton,
						  ListView listView,
						  LinearLayout emptyView,
						  LinearLayout listHeader,
						  TextView listTitle) {
		this.footerView = listFooter;
		this.clearAllContainer = clearAllContainer;
		this.clearAllButton = clearAllButton;
		this.listView = listView;
		this.emptyView = emptyView;
		this.titleContainer = listHeader;
		this.titleView = listTitle;

		setupViews();
	}

	/**
	 * Items are loaded synchronously before the adapter is created, so the list has its first
	 * contents when it is attached.
	 */
	private void setupViews() {
		reloadItems(false);

		adapter = new BlacklistAdapter(activity, items
				, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == null)
					return;
				Object tag = view.getTag();
				// Only views tagged with an ElementCodec open the info screen, and only when
				// BaseActivity.canNavigate allows navigation.
				if (tag == null || tag instanceof ElementCodec == false)
					return;
				if (!BaseActivity.canNavigate(activity))
					return;
				BaseActivity.openInfo(activity, (ElementCodec) tag);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == null)
					return;
				Object tag = view.getTag();
				if (tag == null || tag instanceof Element == false)
					return;
				if (!BaseActivity.canNavigate(activity))
					return;
				int uid = ((Element) tag).getUserId();
				BaseActivity.openMessages(activity, uid);
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (view == null)
					return;
				Object tag = view.getTag();
				if (tag == null || tag instanceof Element == false)
					return;

				// Builds the context menu from the tapped element; some items appear only when a
				// condition holds at the moment the menu opens.
				final Element element = (Element) tag;
				final int uid = element.getUserId();
				final ArrayList<ContextMenu.ContextMenuItem> menuItems = new ArrayList<ContextMenu.ContextMenuItem>();

				if (AppUtils.checkBlacklist(element.getUserId()) > 0) {
					menuItems.add(new ContextMenu.ContextMenuItem(
							"@drawable;vmg_empty;vmg_context_menu_black_list"
							, "Убрать из черного списка"
							, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The blacklist is checked again at tap time, since it may change
							// between opening the menu and choosing the item.
							if (AppUtils.checkBlacklist(element.getUserId()) > 0) {
								// Убрать из черного списка
								DialogActivity.showDialog(activity
										, new ConfirmDialog("\"Черный список\""
												, "Убрать пользователя из черного списка?"
												, 2
												, -3)
										, new ConfirmDialog.ConfirmDialogListener() {
											@Override
											public void onResult(ConfirmDialog dlg, int result) {
												// Result 2 is the same value passed as the dialog's
												// third argument; any other result leaves the
												// blacklist untouched.
												if (result == 2)
													AppUtils.setBlacklisted(element.getUserId(), false);
											}
										}, false);
							}
						}
					}));
				}
				menuItems.add(new ContextMenu.ContextMenuItem(
						"@drawable;vmg_empty;vmg_new_messages"
						, StringUtils.getString(R.string.action_messages_name)
						, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BaseActivity.openMessages(activity, element.getUserId());
					}
				}));
				if (((Element) tag).hasForum()) {
					menuItems.add(new ContextMenu.ContextMenuItem(
							"@drawable;vmg_empty;vmg_forums_white"
							, StringUtils.getString(R.string.action_show_user_forum)
							, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							BaseActivity.openForum(activity, element);
						}
					}));
				}
				menuItems.add(new ContextMenu.ContextMenuItem(
						"@drawable;vmg_empty;vmg_main_menu_item_marks_group"
						, StringUtils.getString(R.string.action_show_user_marks)
						, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BaseActivity.openMarks(activity, element, false);
					}
				}));
				menuItems.add(new ContextMenu.ContextMenuItem(
						"@drawable;vmg_empty;vmg_context_menu_info"
						, StringUtils.getString(R.string.action_show_user_info)
						, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						BaseActivity.openInfo(activity, element);
					}
				}));
				// The complaint entry is offered only for a positive id other than the signed-in
				// user, and the same check is repeated on click.
				if (uid > 0 && uid != UserSession.getCurrentUserId()) {
					menuItems.add(new ContextMenu.ContextMenuItem(
							"@drawable;vmg_empty;vmg_context_menu_complaint"
							, StringUtils.getString(R.string.action_user_complain)
							, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (uid > 0 && uid != UserSession.getCurrentUserId())
								AppUtils.complainAboutUser(activity, element, true, null, "ms_user");
						}
					}));
				}

				// The menu is bounded by the full screen size.
				Point fs = activity.getScreenSize();
				int maxW = fs.x;
				int maxH = fs.y;
				ContextMenu.show(menuItems, activity, view, maxW, maxH, activity.getMenuWidth(), activity.getMenuHeight(), false);
			}
		});


		if (this.listView != null) {
			this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			this.listView.setScrollbarFadingEnabled(false);
			this.listView.setDivider(null);
			ListStyler.apply(listView, this.activity, true);
			this.listView.setAdapter(adapter);
		}

		if (this.clearAllButton != null) {

			{
				Drawable d_bg = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
				if (d_bg != null) {
					// Copying through the constant state and calling mutate gives this button its
					// own drawable, so recoloring does not change other views that use the same
					// resource.
					Drawable d_btn = d_bg.getConstantState().newDrawable().mutate();
					BackgroundUtils.setBackground(clearAllButton, d_btn);

					// The copy is taken from the background just set and is cast to
					// GradientDrawable, so the button resource must be a shape drawable for
					// setColor to work.
					Drawable d_btn2 = clearAllButton.getBackground().getConstantState().newDrawable().mutate();
					((GradientDrawable)d_btn2).setColor(
							ResourceUtils.getColor(activity, R.color.talvovanNavigationColor)
					);
					BackgroundUtils.setBackground(clearAllButton, d_btn2);
				}
			}

			ViewUtils.applyFont(clearAllButton, activity);

			clearAllButton.setTextColor(Color.parseColor("#FFFFFF"));
			float k = ScreenUtils.getTextSize();
			ViewUtils.setTextSize(clearAllButton, k);
			clearAllButton.setTypeface(clearAllButton.getTypeface(), Typeface.BOLD);

			View.OnClickListener clearCB = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Убрать всех из ЧС
					DialogActivity.showDialog(activity
							, new ConfirmDialog("\"Черный список\""
									, "Убрать всех пользователей из черного списка?"
									, 2
									, -3)
							, new ConfirmDialog.ConfirmDialogListener() {
								@Override
								public void onResult(ConfirmDialog dlg, int result) {
									if (result == 2)
										AppUtils.clearBlacklist();
								}
							}, false);
				}
			};
			this.clearAllButton.setOnClickListener(clearCB);
			// The container gets the same listener, so tapping anywhere on the card asks for the
			// same confirmation.
			if (this.clearAllContainer != null)
				this.clearAllContainer.setOnClickListener(clearCB);

			// Gives 5 dp of vertical padding and 20 dp of horizontal padding.
			int p = ViewUtils.dpToPx(5f, activity);
			clearAllButton.setPadding(p * 4, p, p * 4, p);
		}

		if (titleView != null) {
			ViewUtils.applyFont(titleView, this.activity);
			float k = ScreenUtils.getTextSize();
			ViewUtils.setTextSize(titleView, k);
			titleView.setIncludeFontPadding(false);
			ViewUtils.applyTextColor(titleView, this.activity);
		}
		// The header padding equals the title's text size in pixels on every side, or 0 when there
		// is no title view.
		int p = 0;
		if (titleView != null)
			p = (int)this.titleView.getTextSize();
		if (titleContainer != null) {
			titleContainer.setPadding(p, p, p, p);
			titleContainer.setBackground(null);
		}

		updateVisibility();
	}


	/**
	 * One item shows the list and footer but hides the clear-all card, which needs at least two
	 * items; zero items show only the empty view.
	 */
	private void updateVisibility() {
		boolean hasValues = items.size() > 0;
		boolean showClearCard = items.size() > 1;
		if (emptyView != null)
			emptyView.setVisibility(hasValues ? View.GONE : View.VISIBLE);
		if (clearAllContainer != null)
			clearAllContainer.setVisibility(showClearCard ? View.VISIBLE : View.GONE);
		if (footerView != null)
			footerView.setVisibility(hasValues ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds new elements from a snapshot of the shared id list and skips null ids. With
	 * autoRefresh the swap, the adapter refresh and the visibility update are posted to the UI
	 * thread. Without it, items are replaced directly and no refresh is sent; setupViews uses that
	 * path before the adapter exists.
	 */
	private void reloadItems(boolean autoRefresh) {
		final ArrayList<ElementCodec> newItems = new ArrayList<ElementCodec>();
		ArrayList<Integer> sourceValues = new ArrayList<Integer>();
		ArrayList<Integer> valuesCopy = AppUtils.blacklistIds;
		if (valuesCopy != null)
			sourceValues.addAll(valuesCopy);
		{
			if (sourceValues.size() > 0) {
				for (Integer v : sourceValues) {
					if (v == null)
						continue;
					ElementCodec i = ChannelElementFactory.create(v, 2);
					newItems.add(i);
				}
			}
		}
		if (autoRefresh) {
			BaseActivity.runOnUi(activity, new Runnable() {
				@Override
				public void run() {
					items.clear();
					items.addAll(newItems);
					if (adapter != null)
						adapter.notifyDataSetChanged();
					updateVisibility();
				}
			});
		} else {
			items.clear();
			items.addAll(newItems);
			updateVisibility();
		}
	}
}
