/*
 * Base fragment that ties its lifecycle to a BaseActivity host and to shared registries. onResume
 * registers the recorded ClipboardManager tasks and listeners and the EventBus subscriptions,
 * reports the active screen and visibility, and starts a layout listener that detects the keyboard
 * from a height gap. onPause undoes each registration, stops registered animations and hides the
 * keyboard. Saving runs through the saveFragmentState and restoreFragmentState hooks. A bundle
 * given to setSavedState is handed once to onRestoreViewState at the next resume. Handler messages
 * with what 20 that match the fragment tag switch onLoadingChanged.
 */
package app.contacts;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.badge.CacheManager;
import app.badge.ClipboardManager;
import app.badge.DisplayUtils;
import app.badge.EventBus;
import app.badge.Logger;
import app.badge.NetworkStats;
import app.badge.ViewUtils;

import elements.ElementCodec;

import core.SystemUtils;

import ru.talvovan.app_288000054416.ApplicationCustom;
import ru.talvovan.app_288000054416.BaseActivity;
import ru.talvovan.app_288000054416.NotificationResponseActivity;

public class BaseFragment extends Fragment implements Handler.Callback {

    /**
     * When true, onPause and onStop do not report the fragment as invisible to the host activity.
     */
    protected boolean keepAlive = false;
    /**
     * Last keyboard state seen by the layout listener. Callbacks fire only when it changes, and it
     * is reset to false on pause and stop.
     */
    public boolean keyboardShown = false;

    public interface ActionListener { public void onAction();}
    public interface TextListener { public void onText(String text);}

    /**
     * Strong reference set in onViewCreated and read only by the layout listener; getRootView uses
     * rootViewRef instead. The two are set separately and both cleared in onDestroyView.
     */
    private View rootView = null;
    public boolean resumed = false;
    /**
     * When notifyOnStart is true, onStart and onResume pass the screen name and notifyEnabled to
     * NotificationResponseActivity.setActiveScreen.
     */
    public boolean notifyOnStart = true;
    public boolean notifyEnabled = true;
    /**
     * Created lazily and then reused, so the same instance that was added to the view tree can
     * later be removed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;
    /**
     * These sets keep their entries across pauses: each entry is registered on every resume and
     * unregistered on every pause.
     */
    private Set<ClipboardManager.RegisteredTask> pendingCallbacks;
    private Set<ClipboardManager.RegisteredListener> pendingListeners;
    /**
     * Each pair holds an EventBus event id and a runnable; setTasksActive subscribes or
     * unsubscribes every pair.
     */
    private ArrayList<Pair<Integer, Runnable>> pendingTasks = null;

    /**
     * Makes savedState one-shot, so it reaches onRestoreViewState at only one resume.
     */
    private void clearSavedState() {
        savedState = null;
    }

    /**
     * Objects grouped by key, passed to BaseActivity.stopAnimations on pause and then dropped, so
     * a registration lasts only until the next pause.
     */
    private HashMap<Integer, HashSet<Object>> registeredObjects = null;


    private WeakReference<View> rootViewRef = null;
    private TextListener textListener = null;
    private ActionListener actionListener = null;

    private boolean isPaused  = false;
    /**
     * Set by onPause so the onStop that follows does not hide the keyboard a second time; onStop
     * clears it.
     */
    private boolean skipStop = false;
    private Bundle savedState = null;
    /**
     * Result of restoreFragmentState in onCreate; false when there was no saved state or the hook
     * returned false.
     */
    private boolean hasLoadedState = false;


    /**
     * Saves the state of the fragment into the given bundle.
     * Has to be overriden in fragments that keep a state.
     *
     * @param savedInstanceState - bundle to save the state into
     */
    public void saveFragmentState(Bundle savedInstanceState){}

    /**
     * Receives the bundle given to setSavedState, or null, once per resume and before the fragment
     * is marked resumed.
     */
    protected void onRestoreViewState(Bundle savedInstanceState){}


    /**
     * This method has to be overriden in fragment to restore its state
     * from the saved bundle
     *
     * @param restoredFragment - bundle with the saved state
     * @return - true if we successfully restored fragment
     */
    public boolean restoreFragmentState(Bundle restoredFragment){
        // The default reports failure, so hasLoadedState stays false unless a subclass overrides
        // this.
        return ( false );
    }

    public String getScreenName() {
        return (this.getClass().getSimpleName());
    }

    public Point getScreenSize() {
        try {
            Activity activity = getActivity();
            return (DisplayUtils.getActivityDisplaySize(activity));
        }
        catch (Exception e){
            Logger.logException(e);
            // Falls back to a zero size when the display size can't be read, for example when
            // DisplayUtils throws.
            return (new Point(0,0));
        }
    }

    public static String describeFragment(Fragment f){
        // A null fragment gives "fragment_is_null"; a BaseFragment uses its overridable
        // describe(); any other fragment uses toString().
        if ( null == f) return ( "fragment_is_null" );
        else if ( f instanceof BaseFragment ) return ( ((BaseFragment)f).describe() );
        else return ( f.toString() );
    }

    public String describe() {
        return ( toString() );
    }

    public Handler getHandler(){
        // Null when there is no host or the host is not a BaseActivity.
        if ( getActivity() instanceof BaseActivity)
            return ( ((BaseActivity)getActivity()).getHandler() );
        return ( null );
    }

    public String getFragmentTag() {
        // Used to match loading messages and to cancel NetworkStats requests, so overriding it
        // changes both.
        return ( toString() );
    }

    public BaseActivity getMainActivity(){
        FragmentActivity f = getActivity();
        if ( null == f ) return ( null );
        if ( f instanceof BaseActivity ) return ( (BaseActivity) f );
        return ( null );
    }

    public Bundle getBundleOrArgs(Bundle bundle){
        // Saved state wins; otherwise the arguments are returned, and those can also be null.
        return ( bundle == null ? getArguments() : bundle );
    }

    private void setLayoutListenerEnabled(boolean enabled){
        if ( globalLayoutListener == null ) {
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (rootView != null) {
                        // Difference between the whole window's root view and this fragment's
                        // view. Example: a 1920 px window with a 1100 px fragment gives 820; if
                        // 200 dp comes to 400 px, that counts as the keyboard being shown.
                        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                        if (heightDiff > ViewUtils.dpToPx(200.0F, ApplicationCustom.getAppContext())) { // if more than 200 dp, its probably a keyboard...
                            // Only a change of state fires a callback; repeated layouts in the
                            // same state return here.
                            if(keyboardShown) return;
                            onKeyboardShown(heightDiff);
                            keyboardShown = true;
                        }else{
                            if(!keyboardShown) return;
                            onKeyboardHidden(heightDiff);
                            keyboardShown = false;
                        }

                    }
                }
            };
        }

        // rootView is null before onViewCreated and after onDestroyView, so there is nothing to
        // attach to or detach from.
        if ( rootView != null && globalLayoutListener != null ) {
            if ( enabled ) rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            else {
                // Below API 16 the older removal method name is used; from 16 on, the newer one.
                if ( !SystemUtils.isSdkAtLeast(16) ) rootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
                else rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            }
        }
    }

    public View getRootView() {
        // Null before setRootView, after onDestroyView, or once the view has been
        // garbage-collected.
        if ( null == rootViewRef ) return ( null );
        return ( rootViewRef.get() );
    }

    public boolean isHandlingBack() { return ( false ); }

    
    @Override
    public boolean handleMessage(Message msg) {
        // With what 20, a null obj reports loading finished but returns false so the message stays
        // unconsumed. A String equal to the fragment tag sets loading from arg2: 0 gives
        // onLoadingChanged(true), any other value false, and the message is consumed. Anything
        // else is left alone.
        switch (msg.what){
            case 20:
                if (msg.obj == null){
                    onLoadingChanged(false);
                    return ( false );
                } else if ((msg.obj instanceof String) && ((String)msg.obj).equals(getFragmentTag()))
                    onLoadingChanged(msg.arg2 == 0);
                else return ( false );
                return ( true );
            default:
        }
        return ( false );
    }

    public void onLoadingChanged(final boolean loading) {}


    @Override
    public void onPause() {
        isPaused = true;
        Logger.event("EVENT", "onPause:" + this);
        resumed = false;
        if ( !keepAlive ) notifyVisibility(false);
        setTasksActive(false);
        // The map is handed over and then dropped, so registerObject after this pause starts a
        // new, empty map.
        BaseActivity.stopAnimations(registeredObjects, "bf.onpause");
        registeredObjects = null;
        // Callbacks are registered again in onResume.
        if ( pendingCallbacks != null )
            for ( ClipboardManager.RegisteredTask r : pendingCallbacks )
                if ( r != null ) ClipboardManager.unregisterTask(r.codec, r.operation, -1);
        // Listeners are removed with the same target, operation and handler used when registering
        // them in onResume.
        if ( pendingListeners != null )
            for ( ClipboardManager.RegisteredListener r : pendingListeners )
                if ( r != null ) ClipboardManager.unregisterListener(r.getTarget(), r.operation, r.handler);
        hideKeyboard();
        // Marks that the keyboard was already hidden here, so the onStop that follows skips hiding
        // it again.
        skipStop = true;
        // Cancels network work tagged with this fragment and resets the loading state, so nothing
        // stays in a loading state while paused.
        NetworkStats.cancel(getFragmentTag());
        onLoadingChanged(false);
        keyboardShown = false;
        setLayoutListenerEnabled(false);
        super.onPause();
    }

    public void hideKeyboard(){
        // Uses the window token of the focused view; does nothing with no host or no focused view.
        Activity activity = getActivity();
        if ( null == activity ) return;
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        isPaused = false;
        Logger.event("EVENT", "onResume:" + this);
        super.onResume();

        SystemUtils.onFragmentResumed();

        // Delivers the bundle from setSavedState and then clears it, so each setSavedState reaches
        // exactly one resume and later resumes get null.
        onRestoreViewState(savedState);
        clearSavedState();
        
        if ( notifyOnStart ) NotificationResponseActivity.setActiveScreen(getScreenName(), notifyEnabled);
        resumed = true;
        CacheManager.refresh();
        notifyVisibility(true);
        // Tasks recorded by addPendingTask are registered again on each resume, because the set
        // keeps them after onPause unregisters them.
        if ( pendingCallbacks != null )
            for ( ClipboardManager.RegisteredTask r : pendingCallbacks )
                if ( r != null ) ClipboardManager.registerTask(r.codec, r.operation);
        if ( pendingListeners != null )
            for ( ClipboardManager.RegisteredListener r : pendingListeners )
                if ( r != null ) ClipboardManager.registerListener(r.getTarget(), r.operation, r.handler);
        setTasksActive(true);
        setLayoutListenerEnabled(true);
    }

    public void runActionListener(){
        if ( null != actionListener ) actionListener.onAction();
    }

    public void onRefresh() {}

    /** Lays the fragment's views out and draws them again (after their contents changed). */
    public void refreshView(View view) {
        if (view != null) {
            view.invalidate();
            view.requestLayout();
        }
    }

    /** Called when the page becomes the current one of a tab screen. */
    public void onPostResume() {}

    public void notifyTextListener(String text){
        if ( null != textListener ) textListener.onText(text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            Logger.debug("BF", String.format("%s>save_state", toString()));
            // Subclass state is written after the framework state; exceptions are swallowed so a
            // failing subclass can't break saving.
            saveFragmentState(outState);
        } catch (Exception e){ }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasLoadedState = false;

        if ( savedInstanceState != null ) {
            Logger.debug("BF", String.format("%s>load_state", toString()));
            // Runs only when the system supplies saved state; the hook's result is stored in
            // hasLoadedState.
            hasLoadedState = restoreFragmentState(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        isPaused = false;
        Logger.event("EVENT", "onStart:" + this);
        super.onStart();
        // onStart also reports the active screen and visibility, so when start and resume both run
        // these are reported twice.
        if ( notifyOnStart ) NotificationResponseActivity.setActiveScreen(getScreenName(), notifyEnabled);
        CacheManager.refresh();
        notifyVisibility(true);
    }

    @Override
    public void onStop() {
        isPaused = true;
        Logger.event("EVENT", "onStop:" + this);
        if ( !keepAlive ) notifyVisibility(false);
        // After onPause the keyboard was already hidden, so only a stop without a preceding pause
        // hides it here.
        if ( skipStop ) skipStop = false;
        else hideKeyboard();
        keyboardShown = false;
        setLayoutListenerEnabled(false);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only the strong field is set here; getRootView depends on subclasses calling
        // setRootView, as AllMarksFragment does in onCreateView.
        rootView = view;
        super.onViewCreated(view, savedInstanceState);

        setLayoutListenerEnabled(true);
    }

    /**
     * The task is only recorded here. It takes effect at the next onResume, and onPause undoes it.
     */
    protected void addPendingTask(ElementCodec codec, int operation){
        if ( pendingCallbacks == null ) pendingCallbacks = new HashSet<>();
        // Every call adds a new RegisteredTask; nothing is registered with ClipboardManager until
        // the next onResume.
        ClipboardManager.RegisteredTask r = new ClipboardManager.RegisteredTask(codec, operation, 0L, -1);
        pendingCallbacks.add(r);
    }

    /**
     * Clears all children of the root view's current parent so the root view can be attached to a
     * new container; errors are logged, not thrown.
     */
    public void resetView() {
        try {
            View v = getRootView();
            if (v == null) return;
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeAllViews();
        } catch (Exception e) {
            Logger.logException(e);
            Logger.warn("BFRAGM", String.format("%s invalidateTotalView e=%s",
                    toString(), e.getMessage()));
        }
    }

    @Override
    public void onDestroyView() {
        // Both references are cleared, so the next onCreateView finds no root view and inflates a
        // new one.
        rootViewRef = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void notifyVisibility(boolean visible){
        Activity activity = getActivity();
        // Forwarded only when the host is a BaseActivity; otherwise visibility is not reported.
        if ( activity instanceof BaseActivity ) ((BaseActivity)activity).setFragmentVisible(this, visible);
    }

    public void setActionListener(ActionListener l){ actionListener = l; }
    public void setTextListener(TextListener l){ textListener = l; }
    public void setSavedState(Bundle savedState){ this.savedState = savedState; }
    /**
     * Held weakly, so getRootView returns null once nothing else keeps the view alive.
     */
    public void setRootView(View rootView){ rootViewRef = new WeakReference<>(rootView); }
    public void onKeyboardShown(int height) {}
    public void onKeyboardHidden(int height) {}

    public void setTasksActive(boolean active){
        // No-op when there are no tasks; null entries are skipped.
        if ( pendingTasks == null || pendingTasks.size() == 0 ) return;
        Iterator<Pair<Integer, Runnable>> iterator = pendingTasks.iterator();
        if ( iterator == null ) return;
        Pair<Integer, Runnable> next = null;
        while ( iterator.hasNext() ){
            next = iterator.next();
            if ( next == null ) continue;
            int what = next.first;
            Runnable runnable = next.second;
            if ( active ) EventBus.subscribe(what, runnable);
            else EventBus.unsubscribe(what, runnable);
        }
    }

    public void registerObject(int key, Object value, boolean register){
        // Null values are ignored. Sets are created per key on first use, and the key's set is
        // stored back after each add (register true) or remove (register false).
        if ( value == null ) return;
        if ( registeredObjects == null ) registeredObjects = new HashMap<>();
        HashSet<Object> tmpList = registeredObjects.get(key);
        if ( tmpList == null ) tmpList = new HashSet<>();
        if ( registeredObjects != null )
            synchronized ( registeredObjects ){
                if ( register ) tmpList.add(value);
                else tmpList.remove(value);
                registeredObjects.put(key, tmpList);
            }
    }
}
