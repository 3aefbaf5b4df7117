/*
 * Shows one element's live status text in a collapsible, size-limited area and keeps that
 * element's identity across saved state. onCreateView inflates the layout once and bindViews
 * decodes the element from saved state or arguments and caches the live-status views. onResume and
 * configuration changes call updateLiveStatus, which builds one shared runnable and posts it on
 * the status layout. The runnable fetches the status text, computes height limits and passes them
 * with the expanded flag to LiveStatusHelper, whose toggle listener flips the flag and reruns the
 * update. saveFragmentState writes the element back as an encoded string.
 */
package app.contacts;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.about.ScreenUtils;
import app.badge.LiveStatusHelper;
import app.badge.ViewUtils;
import app.badge.BundleUtils;
import elements.ElementCodec;
import app.core.ElementId;
import app.badge.Logger;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.R;

public class OneElementMessagesFragment extends BaseFragment implements View.OnClickListener
{
	private ScrollView scrollView;

	private LinearLayout liveStatusLayout;
	private TextView liveStatusText;
	private RelativeLayout liveStatusBtnLayout;
	private ImageView liveStatusBtnImg;

	/**
	 * Both stay -1 when no element could be decoded, and bindViews resets them before each decode.
	 */
	private int elementType = -1;
	private int elementId = -1;
	/**
	 * Cleared on stop and whenever the helper reports that the content fits.
	 */
	private boolean expanded = false;

	/**
	 * Lets bindViews run only once per root view; onCreateView sets it false before binding a
	 * freshly inflated layout.
	 */
	private boolean viewBound = false;

	/**
	 * Built lazily on the first update and reused by every later one.
	 */
	public Runnable updateRunnable = null;

	private String getStatusText()
	{
		// The factory is called once for the type check and again for the cast; any result that is
		// not an Element yields null.
		return (app.elements.ChannelElementFactory.create(elementId, elementType) instanceof elements.Element) ? ((elements.Element) app.elements.ChannelElementFactory.create(elementId, elementType)).getStatusInfo().text : null;
	}

	public static String messagesKey(int elementType, int elementId)
	{
		// For example, type 3 and id 7 give "3:7=messages", which getScreenName returns.
		return String.format("%d:%d=messages", elementType, elementId);
	}

	private void updateLiveStatus()
	{
		if (updateRunnable == null)
		{
			updateRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					String statusText = getStatusText();

					int w = ViewUtils.dpToPx(10.0F, getContext());
					Point screenSize = getScreenSize();
					// On a 1080x1920 screen the portrait limit is the width, 1080, and the
					// landscape limit is half the height, 960.
					int portraitMaxH = screenSize.x;
					int landscapeMaxH = screenSize.y / 2;

					SpannableStringBuilder ssb = null;
					// With no status text, a null builder is passed to the helper.
					if (statusText != null)
					{
						ssb = new SpannableStringBuilder(statusText);
					}
					LiveStatusHelper.LiveStatusResult result = LiveStatusHelper.apply(scrollView,
							liveStatusLayout,
							liveStatusText,
							liveStatusBtnLayout,
							liveStatusBtnImg,
							ssb,
							true, portraitMaxH, landscapeMaxH, w, expanded, new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// Flips the state, then reposts the whole update so the helper
									// redraws with it.
									expanded = !expanded;
									updateLiveStatus();
								}
							});
					// Adopts the helper's expanded result, but forces it back to false when the
					// content fits, so a later toggle starts from collapsed.
					expanded = result.expanded;
					if (result.contentFits)
					{
						expanded = false;
					}

				}
			};
		}
		// Skipped before bindViews has found the layout; posting queues the update on the view's
		// message queue instead of running it inline.
		if (liveStatusLayout != null)
		{
			liveStatusLayout.post(new Runnable()
			{
				@Override
				public void run()
				{
					BaseActivity.runInFragment(OneElementMessagesFragment.this, updateRunnable);
				}
			});
		}
	}

	public void bindViews(View rv, Bundle savedInstanceState)
	{
		if (viewBound)
		{
			return;
		}
		if (rv == null)
		{
			return;
		}

		// Reset first, so a missing bundle leaves the fragment with no element rather than a stale
		// one.
		elementId = -1;
		elementType = -1;

		Bundle bundle = getBundleOrArgs(savedInstanceState);
		if (bundle != null)
		{
			// A missing key yields an empty string, which is still passed to the decoder.
			String s = BundleUtils.getString(bundle, "bundle_param_element", "");
			ElementId elementIdObj = ElementCodec.decode(s);
			elementType = elementIdObj.kind;
			elementId = elementIdObj.id;
		}

		LinearLayout noMessagesCaptionViewLayout = rv.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
		TextView noMessagesCaptionView = rv.findViewById(R.id.oneElementNoMessagesCaptionView);
		ViewUtils.applyFont(noMessagesCaptionView, getMainActivity());
		ViewUtils.setTextSize(noMessagesCaptionView, ScreenUtils.getBaseTextSize());
		noMessagesCaptionView.setIncludeFontPadding(false);
		ViewUtils.applyTextColor(noMessagesCaptionView, getMainActivity());

		// The padding on each side equals the caption's text size in pixels.
		int d = (int) noMessagesCaptionView.getTextSize();
		noMessagesCaptionViewLayout.setPadding(d, d, d, d);
		noMessagesCaptionViewLayout.setBackground(null);

		noMessagesCaptionView.setText("Сообщения недоступны");
		noMessagesCaptionViewLayout.setVisibility(View.GONE);

		scrollView = rv.findViewById(R.id.oneElementMessagesLiveStatusScrollView);

		liveStatusLayout = rv.findViewById(R.id.oneElementMessagesLiveStatusLayout);
		liveStatusText = rv.findViewById(R.id.oneElementMessagesLiveStatusText);
		ViewUtils.prepareView(liveStatusText);
		liveStatusBtnLayout = rv.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
		liveStatusBtnImg = rv.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);
		if (liveStatusLayout != null)
		{
			// Hidden at bind time, before any status update has run.
			liveStatusLayout.setVisibility(View.GONE);
		}

		viewBound = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Start and end timing marks
		Logger.trace("OEMF.onActivityCreated<", Logger.trace("OEMF.onActivityCreated>", 0L));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rv;
		View v = getRootView();
		if (v == null)
		{
			// Not attached to the container here, because the fragment returns the view itself.
			rv = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);
			viewBound = false;
			setRootView(rv);
			bindViews(rv, savedInstanceState);
		}
		else
		{
			// Reuses the root view that already exists instead of inflating again.
			resetView();
		}
		return getRootView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		notifyTextListener(getTag());
		updateLiveStatus();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		notifyTextListener(getTag());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Stopping collapses the status area, so the next resume shows it collapsed.
		expanded = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		updateLiveStatus();
	}

	@Override
	public void onClick(View v)
	{
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// The base class handles messages first; this fragment defines no codes of its own, so
		// anything left over returns false.
		if (super.handleMessage(msg))
		{
			return true;
		}
		else
		{
			int what = msg.what;
			switch (what)
			{
				default:
					return false;
			}
		}
	}

	@Override
	public void saveFragmentState(Bundle state)
	{
		if (state == null)
		{
			return;
		}
		try
		{
			// If encoding throws, the exception is swallowed and the state is left without the
			// element key.
			BundleUtils.putString(state, "bundle_param_element", ElementCodec.encode(elementType, elementId));
		}
		catch (Exception ignored)
		{

		}
	}

	@Override
	public String getScreenName()
	{
		return messagesKey(elementType, elementId);
	}

	@Override
	public String describe()
	{
		// For type 3 and id 7 this gives "OneElementMessagesFragment>element=3:7".
		return String.format("OneElementMessagesFragment>%s", String.format("element=%d:%d", elementType, elementId));
	}
}
