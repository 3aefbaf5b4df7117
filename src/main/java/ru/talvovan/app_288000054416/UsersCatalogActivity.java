/*
 * Hosts the user directory screen and hands its views and lifecycle to a UserCatalogController.
 * onCreate reads three optional extras: a default group element key, an element key to scroll to
 * first, and the number of groups to show on start (-1 if absent). Each key is decoded and becomes
 * an element only when valid. These values go to the controller's constructor, and the inflated
 * views go to bindViews. Messages, start, resume, pause, stop and communications changes are
 * forwarded, and saveState writes back only the default group key.
 */
package ru.talvovan.app_288000054416;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import controllers.UserCatalogController;

import app.elements.ChannelElementFactory;
import app.core.ElementId;
import elements.ElementCodec;

import app.badge.BundleUtils;
import app.badge.ViewUtils;

import app.badge.Logger;

import java.util.HashMap;

public class UsersCatalogActivity extends BaseActivity implements View.OnClickListener {

  private UserCatalogController catalogController;

  /**
   * Null unless the intent carries a valid default group key.
   */
  private ElementCodec defaultGroupElement=null;
  private ElementCodec initialScrollElement=null;
  /**
   * -1 when the extra is absent or there is no intent.
   */
  private int groupsToShowOnStart=-1;

  @Override
  public void		invalidateActionBar()
  {
    super.invalidateActionBar();
    setActionBarTitle("Справочник");
    refreshActionBar();
  }

  @Override
  public void	setCommunicationsRequired(boolean requiresCommunications)
  {
    // Calls made before the controller exists are dropped without logging, unlike the other
    // forwards.
    if (catalogController!=null) {
      catalogController.setCommunicationsRequired(requiresCommunications);
    }
  }

  @Override
  public boolean	handleMessage(Message msg)
  {
    // The base class handles a message first; unhandled ones go to the controller, and false is
    // returned if the controller was never created.
    if (super.handleMessage(msg)) return true;
    if (catalogController!=null) {
      return catalogController.handleMessage(msg);
    } else {
      Logger.logMissing("userCatalogRepresentationController","handleMessage");
      return false;
    }
  }

  @Override
  public void	onClick(View v)
  {
  }

  @Override
 	protected void	onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    LayoutInflater inflater=getInflater(this);
    View view=inflater.inflate(R.layout.activity_users_catalog,(ViewGroup)null);
    setContentView(view);

    Intent intent=getIntent();

    defaultGroupElement=null;
    initialScrollElement=null;
    groupsToShowOnStart=-1;
    HashMap<Integer, Boolean> groupsToShowInitially=new HashMap<Integer, Boolean>();

    if (intent!=null) {
      ElementId key;
      // A missing extra yields an empty string. decode and isValidKey decide whether it names an
      // element, and an invalid key leaves the field null.
      String elementKey=BundleUtils.getStringExtra(intent,"USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT","");
      key=ElementCodec.decode(elementKey);
      if (ElementCodec.isValidKey(key)) {
        // The element is rebuilt from the decoded id and kind through the channel element factory.
        defaultGroupElement=ChannelElementFactory.create(key.id,key.kind);
      }
      elementKey=BundleUtils.getStringExtra(intent,"USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO","");
      key=ElementCodec.decode(elementKey);
      if (ElementCodec.isValidKey(key)) {
        initialScrollElement=ChannelElementFactory.create(key.id,key.kind);
      }
      groupsToShowOnStart=BundleUtils.getIntExtra(intent,"USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START",-1);
    }

    // These lookups go through the activity, which works because setContentView has already
    // attached the inflated view.
    LinearLayout catBtnSearch=(LinearLayout)findViewById(R.id.usersCatalogBtnSearch);
    ImageView catGlobalSearch=(ImageView)findViewById(R.id.usersCatalogGlobalSearchBtn);
    ImageView catImgSearch=(ImageView)findViewById(R.id.usersCatalogImgSearch);
    EditText catSearchText=(EditText)findViewById(R.id.usersCatalogSearchText);
    ImageView catSearchTextClear=(ImageView)findViewById(R.id.usersCatalogSearchTextClearImage);
    ViewUtils.applyFont(catSearchText);

    ExpandableListView availableUsersExpandableListView=(ExpandableListView)(view.findViewById(R.id.usersCatalogAvailableUsersListView));
    ExpandableListView availableUsersFromDBExpandableListView=(ExpandableListView)(view.findViewById(R.id.usersCatalogAvailableUsersFromDBListView));
    ListView currentSearchListView=(ListView)(view.findViewById(R.id.usersCatalogCurrentSearchListView));

    LinearLayout nothingAvailableLayout=(LinearLayout)(view.findViewById(R.id.usersCatalogNothingAvailableLayout));
    LinearLayout nothingAvailableCaptionLayout=(LinearLayout)(view.findViewById(R.id.usersCatalogNothingAvailableCaptionLayout));
    TextView nothingAvailableCaptionTextView=(TextView)(view.findViewById(R.id.usersCatalogNothingAvailableCaption));
    ViewUtils.applyFont(nothingAvailableCaptionTextView);

    HorizontalScrollView filtersCBScroll=(HorizontalScrollView)(view.findViewById(R.id.usersCatalogFiltersCBScroll));
    LinearLayout filtersCBLayout=(LinearLayout)(view.findViewById(R.id.usersCatalogFiltersCBLayout));

    LinearLayout preloaderLay=(LinearLayout)(view.findViewById(R.id.usersCatalogActivityPreloaderLayout));
    ImageView preloaderImg=(ImageView)(view.findViewById(R.id.usersCatalogActivityPreloaderImageView));

    // The callbacks object is empty, so the controller gets no hooks back into this activity.
    // Start-up options enter here, and the views are bound in the next call.
    catalogController=new UserCatalogController(this,new UserCatalogController.Callbacks() {
    },defaultGroupElement,initialScrollElement,groupsToShowOnStart);

    // Argument order must match the controller's bindViews signature.
    catalogController.bindViews(nothingAvailableLayout,nothingAvailableCaptionTextView,availableUsersExpandableListView,availableUsersFromDBExpandableListView,currentSearchListView,catGlobalSearch,catSearchText,catSearchTextClear,catBtnSearch,catImgSearch,nothingAvailableCaptionLayout,filtersCBScroll,filtersCBLayout,preloaderLay,preloaderImg);
  }

  @Override
  public void	onPause()
  {
    super.onPause();
    if (catalogController!=null) {
      catalogController.onPause();
    } else {
      Logger.logMissing("userCatalogRepresentationController","onPause");
    }
  }

  @Override
  public void	onResume()
  {
    super.onResume();
    // Resume, start and stop each run the base class first, then the controller, and log a miss if
    // the controller is absent.
    if (catalogController!=null) catalogController.onResume(); else Logger.logMissing("userCatalogRepresentationController","onResume");
  }

  @Override
  public void	onStart()
  {
    super.onStart();
    if (catalogController!=null) catalogController.onStart(); else Logger.logMissing("userCatalogRepresentationController","onStart");
  }

  @Override
  public void	onStop()
  {
    super.onStop();
    if (catalogController!=null) catalogController.onStop(); else Logger.logMissing("userCatalogRepresentationController","onStop");
  }

  @Override
  public void	saveState(Bundle data)
  {
    // With no bundle there is nothing to write.
    if (data==null) return;
    try {
      // Only the default group is saved; the scroll target and the group count are not.
      if (defaultGroupElement!=null) {
        // Produces type, colon, then id; for example, type 3 and id 42 give "3:42". The %s
        // receives the ':' character boxed as a Character.
        String elementKey=String.format("%d%s%d",defaultGroupElement.getType(),':',defaultGroupElement.getId());
        BundleUtils.putString(data,"USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT",elementKey);
      }
    } catch (Exception e) {
    }
  }

  @Override
  public String	getDebugInfo()
  { 
    return "UsersCatalogActivity";
 	} 

}
