/*
 * Shows a tab of services, built in forum mode from the session's forum items and otherwise from
 * the app entries in AppRegistry, which are then sorted by priority, rank and name. onCreateView
 * inflates the layout once and calls setupViews. setupViews wires the empty-state panel and
 * creates a ServiceListAdapter whose callbacks open, reorder, remove or inspect entries.
 * reloadServices refills the single shared services list that the adapter reads, while moves and
 * removals change that same list inside runnables posted to the list view and then notify the
 * adapter. Lifecycle callbacks and handleMessage decide when to reload data or merely refresh the
 * adapter, and tab events go to the hosting ContactsMainMenuActivity.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.ServiceListAdapter;
import app.badge.BundleUtils;
import app.badge.ListStyler;
import app.badge.Logger;
import app.badge.SessionManager;
import app.badge.ShareDialogs;
import app.badge.ViewUtils;
import app.about.ScreenUtils;
import elements.ElementCodec;
import app.elements.ChannelElementFactory;
import channels.ForumItem;
import app.contacts.BaseFragment;
import core.AppState;
import core.IdFactory;
import registry.AppRegistry;
import app.text.StringUtils;

import ru.talvovan.app_288000054416.utils.ConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ServicesFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set at the end of setupViews, so repeated calls return early. onCreateView clears it before
     * inflating a new root, so the new views get wired.
     */
    private boolean initialized = false;
	private ListView servicesView;
	/**
	 * Passed to the adapter as its backing list. reloadServices, onMove and onRemove change this
	 * same instance in place with clear, addAll and remove rather than replacing it, so the
	 * adapter always sees the current data.
	 */
	private List<Object> services = new ArrayList<Object>();
    private ServiceListAdapter adapter;
	private RelativeLayout noServicesLayout;
	private String tabName;

	/**
	 * The cast assumes the host activity is a ContactsMainMenuActivity. The "add service" controls
	 * in the empty state call this.
	 */
	private void openMainMenu() {
		ContactsMainMenuActivity activity = (ContactsMainMenuActivity) getActivity();
		activity.openMenu();
	}

    /**
     * Also returned by getScreenName.
     */
    public static String getTabId() {
        return "main:services";
    }

    /**
     * A null or empty list counts as having no services. Either view may still be null if
     * setupViews has not run yet, hence the separate checks.
     */
    private void updateEmptyState() {
	    final boolean hasServices = services != null && services.size() > 0;
	    // пустое состояние
        if (noServicesLayout != null) {
		    noServicesLayout.setVisibility(hasServices ? View.GONE : View.VISIBLE);
	    }
        if (servicesView != null) {
		    servicesView.setVisibility(hasServices ? View.VISIBLE: View.GONE);
	    }
	}

    /**
     * Puts higher priority first, then lower rank, then display name ignoring case. Example:
     * priorities 5 and 2 give priorityDif 3, returned as -3, so the priority-5 entry comes first.
     * Equal priorities with ranks 1 and 4 return -3, so rank 1 comes first. Nulls sort after
     * non-null values, and any pair that is not two AppEntry objects compares as equal.
     */
    public static final class ServiceOrderComparator implements Comparator<Object> {

        @Override
        public int compare(Object obj1, Object obj2) {
            if (obj1 == null && obj2 == null) {
                return 0;
            }
            if (obj2 == null) {
                return -1;
            }
            if (obj1 == null) {
                return 1;
            }
            if (obj1 instanceof AppRegistry.AppEntry
                && obj2 instanceof AppRegistry.AppEntry) {
                AppRegistry.AppEntry app1 = (AppRegistry.AppEntry) obj1;
                AppRegistry.AppEntry app2 = (AppRegistry.AppEntry) obj2;
                // если первый более приоритетный - выше в списке
                int priorityDif = app1.priority - app2.priority;
                if (priorityDif != 0) {
                    return -priorityDif; // чем выше priority, тем выше в списке
                } else {
                    // иначе по rank
                    int rankDif = app1.rank - app2.rank;
                    if (rankDif != 0) {
                        return rankDif;
                    } else {
                        // по алфавиту
                        String caption1 = app1.getDisplayName();
                        String caption2 = app2.getDisplayName();
                        int captionDif = caption1.compareToIgnoreCase(caption2);
                        return captionDif;
                    }
                }
            }
            // если не удалось сравнить - оставляем как есть
            return 0;
        }

    }

    /**
     * Stores the tab name under "tab_name", the key setupViews later reads back through
     * getBundleOrArgs.
     */
    public static ServicesFragment newInstance(String tabName) {
        Bundle arguments = new Bundle();
        arguments.putString("tab_name", tabName);
        ServicesFragment f = new ServicesFragment();
        f.setArguments(arguments);
        return f;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // The base class keeps the root view when the fragment's view is recreated. In that case
        // it is reused through resetView instead of being inflated again, so setupViews only runs
        // for a fresh root.
        if (getRootView() == null) {
		    View contentView = inflater.inflate(R.layout.fragment_services_list, container, false);
            initialized = false;
            setRootView(contentView);
		    setupViews(contentView, savedInstanceState);
        } else {
            resetView();
        }

		return getRootView();
	}

	/**
	 * Returns early when already initialized or when there is no view. Because initialized stays
	 * false in that case, a later call can still wire everything.
	 */
	public void setupViews(View contentView, Bundle savedState) {

        if (initialized) {
            return;
        }

        if (contentView == null) {
            return;
        }

        // Reads the tab name from whichever bundle getBundleOrArgs returns for the saved state. A
        // missing key gives an empty string.
        Bundle arguments = getBundleOrArgs(savedState);
        if (arguments != null) {
		    tabName = BundleUtils.getString(arguments, "tab_name", "");
        }

		// найдем view-компоненты
		servicesView = (ListView) contentView.findViewById(R.id.servicesView);
		servicesView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        servicesView.setBackgroundColor(Color.parseColor("#F3F4F7"));
		ListStyler.apply(servicesView, getMainActivity(), true);
		noServicesLayout = (RelativeLayout) contentView.findViewById(R.id.noServicesLayout);

        LinearLayout noServicesCaptionViewLayout = (LinearLayout) contentView.findViewById(R.id.servicesNoServicesCaptionViewLayout);
        TextView noServicesCaptionView = (TextView) contentView.findViewById(R.id.servicesNoServicesCaptionView);
        ViewUtils.prepareView(noServicesCaptionView, getMainActivity());
        float fontScale = ScreenUtils.getTextScale();
	    ViewUtils.setTextScale(noServicesCaptionView, fontScale);
        noServicesCaptionView.setIncludeFontPadding(false);
        ViewUtils.applyFont(noServicesCaptionView, getMainActivity());
        // The padding on every side equals the caption's text size in pixels; for example, 42px
        // text gives 42px padding all round.
        int p9 = (int) noServicesCaptionView.getTextSize();
        noServicesCaptionViewLayout.setPadding(p9, p9, p9, p9);
	    noServicesCaptionViewLayout.setBackground(null);

        LinearLayout noServicesAddServiceLayout = (LinearLayout) contentView.findViewById(R.id.servicesNoServicesAddServiceLayout);
	    TextView noServicesAddServiceText = (TextView) contentView.findViewById(R.id.servicesNoServicesAddServiceText);
        ViewUtils.prepareView(noServicesAddServiceText, getMainActivity());
        ViewUtils.setTextScale(noServicesAddServiceText, fontScale);
		noServicesAddServiceText.setIncludeFontPadding(false);
	    // Vertical padding is half the text size and horizontal padding twice that. For example,
	    // 40px text gives 20px at the top and bottom and 40px at the left and right.
	    int paddingY = (int) (noServicesAddServiceText.getTextSize() * 0.5f);
        int paddingX = paddingY * 2;
        noServicesAddServiceLayout.setPadding(paddingX, paddingY, paddingX, paddingY);

	    // One listener is attached to both the layout and its text, so a tap on either opens the
	    // main menu.
	    OnClickListener onAddServiceClickListener = new OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    openMainMenu();
		    }
	    };
	    noServicesAddServiceLayout.setOnClickListener(onAddServiceClickListener);
	    noServicesAddServiceText.setOnClickListener(onAddServiceClickListener);

	    // начально скрываем, потом по условиям покажем
		noServicesLayout.setVisibility(View.GONE);

		// список сервисов
        reloadServices(false);
		// The adapter receives a row tap handler that launches the web app, a move listener, a
		// remove listener, a second click handler that opens the element by type and id, and this
		// fragment as a plain click listener.
		adapter = new ServiceListAdapter(getMainActivity(),
				services,
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each row's model object travels in the view tag. Null tags and
						// unrecognised types are ignored.
						Object data = view.getTag();
						if (data == null) {
							return;
						}
						String title;
						String startUrl;
						String ownUrls;
						String idsString;
						Intent appIntent;
						if (data instanceof AppRegistry.AppEntry) {
							final AppRegistry.AppEntry app = (AppRegistry.AppEntry) data;
							// An entry with an action runs it instead of opening any URL.
							if (app.action != null) {
								// выполняем действие
								app.action.perform(getMainActivity());
								return;
							}
							title = app.name;
							startUrl = app.startUrl;
							ownUrls = app.ownUrls;
							// Builds "type:id"; for example, type 2 and id 17 give "2:17".
							idsString = String.format("%d:%d", app.type, app.id);
							// WebAppUrlActivity is launched only for a non-empty start URL.
							// Otherwise the user sees a toast and a warning is logged.
							if (startUrl != null && startUrl.length() > 0) {
								appIntent = new Intent(getMainActivity(), WebAppUrlActivity.class);
								// Null values become empty strings, so every extra is present on
								// the intent.
								BundleUtils.putString(appIntent, "web_app_title_param", StringUtils.orDefault(title, ""));
								BundleUtils.putString(appIntent, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
								BundleUtils.putString(appIntent, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
								BundleUtils.putString(appIntent, "web_app_element_ids_param", StringUtils.orDefault(idsString, ""));
								BaseActivity.startFragmentActivity(ServicesFragment.this, appIntent, "sf:start_app");
							} else {
								String caption = String.format("Не задана стартовая ссылка для сервиса (%d:%d)", app.id, app.type);
								Toast.makeText(getMainActivity(), caption, Toast.LENGTH_LONG).show();
								Logger.warn("Services", "! no startUrl for " + app.toString());
							}
						} else if (data instanceof ForumItem) {
							final ForumItem fi = (ForumItem) data;
							title = fi.getTitle();
							startUrl = fi.getStartUrl();
							// Forum items carry no own URLs, so that extra is always empty for
							// them.
							ownUrls = "";
							idsString = String.format("%d:%d", fi.getType(), fi.getId());
							if (startUrl != null && startUrl.length() > 0) {
								appIntent = new Intent(getMainActivity(), WebAppUrlActivity.class);
								BundleUtils.putString(appIntent, "web_app_title_param", StringUtils.orDefault(title, ""));
								BundleUtils.putString(appIntent, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
								BundleUtils.putString(appIntent, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
								BundleUtils.putString(appIntent, "web_app_element_ids_param", StringUtils.orDefault(idsString, ""));
								BaseActivity.startFragmentActivity(ServicesFragment.this, appIntent, "sf:start_app");
							} else {
								String caption = String.format("Не задана стартовая ссылка для сервиса (%d:%d)", fi.getId(), fi.getType());
								Toast.makeText(getMainActivity(), caption, Toast.LENGTH_LONG).show();
								Logger.warn("Services", "! no startUrl for " + fi.toString());
							}
						} else {
							return;
						}
					}
				},
				new ServiceListAdapter.OnMoveListener() {
					@Override
					public void onMove(final AppRegistry.AppEntry app, final int direction) {
                        // Reordering applies only to app entries and is disabled in forum mode.
                        if (AppState.isForumMode()) {
						    return;
					    }
                        if (services == null || app == null) {
						    return;
                        }
                        // проверим возможность перемещения
                        int appIndex = services.indexOf(app);
                        int newIndex = appIndex;
                        if (appIndex >= 0) {
                            newIndex = (direction == 0)
                                ? appIndex - 1
                                : appIndex + 1;
                        }
                        // Works on a copy, so services stays unchanged until the posted runnable
                        // swaps in the new order.
                        ArrayList<Object> newAppList = new ArrayList<Object>();
                        newAppList.addAll(services);
                        if (newIndex < 0 || newIndex >= newAppList.size()) {
                            return;
                        }
                        // перемещаемую запись достаем
                        // флажок - в конец списка, если двигаем на последнее место
                        boolean toTail = newIndex == newAppList.size() - 1;
                        newAppList.remove(app);
                        if (toTail) {
                            newAppList.add(app);
                        } else {
                            // иначе вставляем, вытесняя другую запись
                            newAppList.add(newIndex, app);
                        }
                        // новый порядок для списка сервисов
                        AppRegistry.saveOrder(newAppList);
                        // обновляем список и адаптер через очередь view
                        if (servicesView != null && adapter != null) {
                            // Posting keeps the list change and the adapter notification together
                            // on the view's queue.
                            servicesView.post(new Runnable() {
                                @Override
                                public void run() {
                                    services.clear();
                                    services.addAll(newAppList);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
					}
				},
				new ServiceListAdapter.OnRemoveListener() {
					@Override
					public void onRemove(final AppRegistry.AppEntry app, final int direction) {
                        if (AppState.isForumMode()) {
						    return;
                        }
						if (app == null) {
							return;
						}
						// Only direction 0 asks for confirmation; other values do nothing.
						if (direction == 0) {
                            ConfirmDialog dialog;
                            BaseActivity activity;
                            ConfirmDialog.ConfirmDialogListener listener;
                            // Both branches build the same dialog, and only result 2 removes the
                            // entry. For id -3 the entry is also removed from AppRegistry; for
                            // other entries the channel subscription is switched off through
                            // ShareDialogs.
                            if (app.id == -3) {
                                dialog = new ConfirmDialog("Сервисы", "Удалить сервис?",
                                    2, -1);
                                activity = getMainActivity();
                                listener = new ConfirmDialog.ConfirmDialogListener() {
                                    @Override
                                    public void onResult(ConfirmDialog dialog, int buttonPressed) {
                                        if (buttonPressed == 2) {
                                            if (servicesView != null && adapter != null) {
                                                servicesView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AppRegistry.removeApp(app);
                                                        services.remove(app);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                };
                            } else {
                                dialog = new ConfirmDialog("Сервисы", "Удалить сервис?",
                                    2, -1);
                                activity = getMainActivity();
                                listener = new ConfirmDialog.ConfirmDialogListener() {
                                    @Override
                                    public void onResult(ConfirmDialog dialog, int buttonPressed) {
                                        if (buttonPressed == 2) {
                                            // The element is created before the post, and the
                                            // subscription toggle runs outside the runnable. The
                                            // unsubscribe therefore happens even when the view or
                                            // adapter is null and the row stays on screen.
                                            ElementCodec element = ChannelElementFactory.create(app.id, app.type);
                                            if (servicesView != null && adapter != null) {
                                                servicesView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        services.remove(app);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                            ShareDialogs.toggleChannelSubscription(element, getMainActivity(), false, "Сервисы", true);
                                        }
                                    }
                                };
                            }
                            // Shows whichever dialog and listener were chosen above through
                            // DialogActivity.
                            DialogActivity.showDialog(activity, dialog, listener, false);
					    }
					}
				},
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the element only when both type and id are non-negative. Unknown
						// tag types leave id at -1, so nothing opens.
						if (view == null) {
							return;
						}
						Object data = view.getTag();
						if (data == null) {
							return;
						}
						// по тегу определяем тип и id элемента
						int type = -1;
						int id;
						if (data instanceof AppRegistry.AppEntry) {
							AppRegistry.AppEntry app = (AppRegistry.AppEntry) data;
							type = app.type;
							id = app.id;
						} else if (data instanceof ForumItem) {
							ForumItem fi = (ForumItem) data;
							type = fi.getType();
							id = fi.getId();
						} else {
							id = -1;
						}
						if (type >= 0 && id >= 0) {
							BaseActivity.openElement(getMainActivity(), id, type);
						}
					}
				},
                this);

		servicesView.setDivider(null);

		servicesView.setAdapter(adapter);

		((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "services_create");

        // Set only after the adapter is attached, so the early returns above leave the fragment
        // able to set up later.
        initialized = true;
	}

    /**
     * Runs the notify through runOnUi and does nothing while the adapter has not been created.
     */
    public void refreshAdapter() {
        BaseActivity.runOnUi(getMainActivity(), new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "services_resume");
		// зачитываем сервисы
		reloadServices(true);
		if (AppState.isForumMode()) {
			// In forum mode a session refresh is always requested on resume, because hasChanges is
			// fixed to true.
			boolean hasChanges = true;
			SessionManager.setRefreshNeeded(hasChanges);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "services_start");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The inner trace call runs first, and its result becomes the second argument of the outer
		// call.
		Logger.trace("SF.onActivityCreated<", Logger.trace("SF.onActivityCreated>", 0L));
	}

    /**
     * Builds a new list, then replaces the contents of services in place and updates the empty
     * state. In forum mode the forum items are added in the order the session returns, unsorted.
     * Otherwise, non-null AppEntry objects from the registry set are collected; entries without
     * names are logged but kept. The saved order is applied, and the comparator then sorts them.
     * Because Collections.sort is stable, entries equal in priority, rank and name keep the order
     * that applyOrder left.
     */
    private void reloadServices(final boolean reloadUi) {
        // зачитываем данные
        BaseActivity.runInFragment(this, new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> newServiceList = new ArrayList<Object>();

                if (AppState.isForumMode()) {
                    // получаем список форумов-каналов
                    ArrayList<ForumItem> forumItems = SessionManager.getForumItems();
                    // добавляем их к списку объектов для отрисовки
                    if (forumItems != null) {
                        newServiceList.addAll(forumItems);
                    }
                } else {
                    // зачитываем список сервисов из списка доступных приложений
                    HashSet<Object> appSet = AppRegistry.getApps();

                    if (appSet != null && appSet.size() > 0) {
                        Iterator it = appSet.iterator();
                        while (it.hasNext()) {
                            Object appObj = it.next();
                            if (appObj != null && appObj instanceof AppRegistry.AppEntry) {
                                AppRegistry.AppEntry app = (AppRegistry.AppEntry) appObj;
                                if (app.name == null || app.name.length() == 0) {
                                    Logger.warn("Services", String.format("no name of app for %d:%d", app.id, app.type));
                                }
                                newServiceList.add(appObj);

                                Logger.debug("Services", "added app -> " + app.toString());
                            }
                        }
                    }

                    AppRegistry.applyOrder(newServiceList);

                    // применяем сортировку
                    ServiceOrderComparator comparator = new ServiceOrderComparator();
                    Collections.sort(newServiceList, comparator);
                }

                // обновляем общий список данных
                services.clear();
                services.addAll(newServiceList);

                updateEmptyState();

                // The adapter is notified only when the caller asked for it and the adapter
                // exists.
                if (reloadUi && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

	@Override
	public void saveFragmentState(Bundle savedState) {
		// A null bundle is ignored, and any exception while storing is swallowed, so saving state
		// never throws from here.
		if (savedState == null) {
			return;
		}
		try {
			BundleUtils.putString(savedState, "tab_name", StringUtils.orDefault(tabName, ""));
		} catch (Exception e) {
		}
	}

	@Override
	protected void onRestoreViewState(Bundle savedValue) {
		super.onRestoreViewState(savedValue);
		if (savedValue == null) {
			return;
		}
		BundleUtils.BundleValue value;
        // tabName is passed as the fallback, and the field changes only when the key was actually
        // found.
        value = BundleUtils.getValue(savedValue, "tab_name", tabName);
        if (value != null && value.found) {
            tabName = value.value;
        }
	}

	@Override
	public String getScreenName() {
		return getTabId();
	}

	@Override
	public String describe() {
		return "ServicesFragment";
	}

    /**
     * The adapter receives this fragment as a click listener, but clicks that reach this method
     * have no effect.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees each message first; if it handled the message, this method stops
        // there.
        if (super.handleMessage(msg)) {
            return true;
        }

        switch (msg.what) {
            case 66: {
                // Message 66 triggers a reload only when arg1 equals IdFactory.SOURCE_ID or 333.
                // Any other source is ignored.
                if (msg.arg1 != IdFactory.SOURCE_ID) {
                    if (msg.arg1 != 333) {
                        break;
                    }
                }
                reloadServices(true);
                break;
            }
            // These messages only redraw rows from the current data without rereading it.
            case 64:
            case 65:
            case 67:
            case 86:
            case 192: {
                refreshAdapter();
                break;
            }
            // Message 185 reloads only in forum mode.
            case 185: {
		        if (AppState.isForumMode()) {
			        reloadServices(true);
		        }
				break;
            }
            // Message 3 always reloads with an adapter notification.
            case 3: {
                reloadServices(true);
                break;
            }
        }

        // Returns false even for messages handled above, so only the base class's result can
        // report a message as consumed.
        return false;
    }

}
