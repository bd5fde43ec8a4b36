/*
 * Watches window-state changes through accessibility and reacts when a window of the resolved
 * default home app's package appears: it waits 350 ms for the burst of events to pass, then asks
 * HomeOverridePolicy whether to start TvActivity as home. The connected instance is kept in a
 * static field, so the static helpers called from activities reach it only while it is connected.
 * The same events feed ParentalTimer with the foreground package and BackReturnPolicy with window
 * changes. An app opened through externalOpened is tracked until this app's own window returns. A
 * short list of recent window names backs a diagnostics text.
 */
package local.tvmorph.tv;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import java.util.ArrayDeque;

/**
 * Uses Accessibility only as a local foreground-window observer. When the target launcher becomes
 * active, it starts TvActivity as a normal Activity.
 */
public final class HomeOverrideService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onDestroy; the static helpers copy it to a local
     * once, so a later clear cannot null it mid-use.
     */
    private static HomeOverrideService active;
    /**
     * Static and shared, so access goes through synchronized static methods; it holds at most
     * eight entries.
     */
    private static final ArrayDeque<String> recentWindows = new ArrayDeque<>();
    private final Handler homeHandler=new Handler(Looper.getMainLooper());
    /**
     * At most one delayed launch check is queued; cancelPendingHome removes it before a new one is
     * posted.
     */
    private Runnable pendingHome;
    /**
     * Screen off puts the parental timer to sleep; registered in onServiceConnected and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver screenOff=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){if(Intent.ACTION_SCREEN_OFF.equals(i.getAction()))ParentalTimer.sleep();}};
    /**
     * Resolved in configure; null when no home resolves, which stops onAccessibilityEvent before
     * any launch check.
     */
    private ComponentName target;
    private HomeOverridePolicy policy = new HomeOverridePolicy();
    /**
     * Package started through externalOpened; empty means no return is being tracked.
     */
    private String returnPackage="";
    private BackReturnPolicy backReturn=new BackReturnPolicy();
    /**
     * Set once a window of returnPackage appears, so only a later window of this app, not the
     * launch itself, ends the tracking.
     */
    private boolean returnSeenTarget;
    private void cancelPendingHome(){if(pendingHome!=null)homeHandler.removeCallbacks(pendingHome);pendingHome=null;}

    /**
     * Consecutive duplicates and this app's own windows are skipped: events A, A, B store A then
     * B.
     */
    private static synchronized void rememberWindow(AccessibilityEvent e){
        if(e.getPackageName()==null||e.getClassName()==null)return;
        String w=e.getPackageName()+"/"+e.getClassName();
        if(w.startsWith("local.tvmorph.tv/")||w.equals(recentWindows.peekLast()))return;
        if(recentWindows.size()>=8)recentWindows.removeFirst();
        recentWindows.addLast(w);
    }
    static synchronized String diagnostics(Context c){
        ComponentName h=home(c);StringBuilder b=new StringBuilder("Service running: ").append(running())
            .append("\nHome: ").append(h==null?"unknown":h.flattenToShortString()).append("\nRecent windows (oldest first):");
        for(String w:recentWindows)b.append("\n\n").append(w);
        if(recentWindows.isEmpty())b.append("\nNo window events received yet.");return b.toString();
    }
    /**
     * With MATCH_DEFAULT_ONLY and no default chosen, the system resolves to its chooser in package
     * "android", which is reported here as unknown (null).
     */
    static ComponentName home(Context c){
        try{Intent i=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo r=c.getPackageManager().resolveActivity(i,PackageManager.MATCH_DEFAULT_ONLY);
            if(r!=null&&r.activityInfo!=null&&!r.activityInfo.packageName.equals("android"))return new ComponentName(r.activityInfo.packageName,r.activityInfo.name);
        }catch(RuntimeException ignored){}
        return null;
    }
    /**
     * Counts the launched package for the parental timer only while the service is connected;
     * resolution failures are ignored.
     */
    static void externalForeground(Context c,Intent i){
        if(active==null)return;
        try{ResolveInfo r=c.getPackageManager().resolveActivity(i,0);
            if(r!=null&&r.activityInfo!=null)ParentalTimer.window(c,r.activityInfo.packageName);
        }catch(RuntimeException ignored){}
    }
    static boolean running(){return active!=null;}

    /**
     * Checks that this exact service class of this package is enabled in settings; running()
     * instead tells whether it is connected now.
     */
    static boolean granted(Context c){
        AccessibilityManager m=(AccessibilityManager)c.getSystemService(ACCESSIBILITY_SERVICE);
        if(m==null)return false;
        for(AccessibilityServiceInfo s:m.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)){
            ResolveInfo r=s.getResolveInfo();
            if(r!=null&&r.serviceInfo!=null&&r.serviceInfo.packageName.equals(c.getPackageName())&&r.serviceInfo.name.equals(HomeOverrideService.class.getName()))return true;
        }return false;
    }

    /**
     * True when any enabled accessibility service belongs to one fixed other package.
     */
    static boolean projectivyEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(ACCESSIBILITY_SERVICE);
        if (manager == null) return false;
        for (AccessibilityServiceInfo service : manager.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            ResolveInfo info = service.getResolveInfo();
            if (info != null && info.serviceInfo != null
                    && info.serviceInfo.packageName.equals("com.spocky.projengmenu")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fresh policy objects drop launch-throttle state and any armed back-return; configure then
     * re-reads the home app and the returnExternal preference.
     */
    static void refresh(){
        HomeOverrideService s=active;
        if(s!=null){s.policy=new HomeOverridePolicy();s.backReturn=new BackReturnPolicy();s.returnPackage="";s.configure();}
    }

    /**
     * After 1800 ms the policy is told the activity settled, but only if the same service instance
     * is still connected and the activity is alive with window focus.
     */
    static void settled(Activity activity){
        HomeOverrideService s=active;
        if(s!=null)new Handler(Looper.getMainLooper()).postDelayed(()->{
            if(active!=s||activity.isDestroyed()||!activity.hasWindowFocus())return;
            s.policy.settled();
        },1800);
    }
    /**
     * Does nothing unless connected with returnExternal on; starts of this app's own activities
     * are not tracked.
     */
    static void externalOpened(Context c,Intent requested){
        HomeOverrideService s=active;if(s==null||!UiSettings.prefs(c).getBoolean("returnExternal",false))return;
        try{ResolveInfo r=c.getPackageManager().resolveActivity(requested,0);
            if(r==null||r.activityInfo==null)return;
            String pkg=r.activityInfo.packageName;if(pkg.equals(c.getPackageName()))return;
            s.returnPackage=pkg;s.returnSeenTarget=false;s.backReturn.arm(pkg);s.configure();
        }catch(RuntimeException ignored){}
    }
    /**
     * Must run again whenever the home app or returnExternal may have changed; key filtering is
     * requested only while returnExternal is on, notificationTimeout throttles delivery to 120 ms
     * and null packageNames means every package.
     */
    private void configure(){
        target=home(this);AccessibilityServiceInfo info=getServiceInfo();if(info==null)info=new AccessibilityServiceInfo();
        info.eventTypes=AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;info.feedbackType=AccessibilityServiceInfo.FEEDBACK_GENERIC;info.notificationTimeout=120;boolean returnExternal=UiSettings.prefs(this).getBoolean("returnExternal",false);
        info.flags=returnExternal?AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS:0;
        info.packageNames=null;setServiceInfo(info);
    }

    @Override protected boolean onKeyEvent(KeyEvent e){
        // BackReturnPolicy decides from action, key code, repeat count and time; home is launched
        // only on the down action, so the matching up is consumed without a second launch.
        boolean handled=backReturn.key(UiSettings.prefs(this).getBoolean("returnExternal",false),e.getAction(),e.getKeyCode(),e.getRepeatCount(),e.getEventTime());
        if(handled&&e.getAction()==KeyEvent.ACTION_DOWN)launchHome();
        return handled;
    }

    @Override protected void onServiceConnected(){
        active=this;configure();registerReceiver(screenOff,new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent e){
        if(e==null||e.getEventType()!=AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)return;
        // Any new window event cancels a launch that is still waiting.
        cancelPendingHome();
        rememberWindow(e);
        String pkg=e.getPackageName()==null?null:e.getPackageName().toString();
        // Reports the package to the parental timer unless it is the current keyboard; system
        // packages count only when they have a launcher entry or are this app.
        if(pkg!=null)try{android.content.pm.ApplicationInfo ai=getPackageManager().getApplicationInfo(pkg,0);
            // The setting holds "package/class", hence the prefix check with a trailing slash.
            String ime=Settings.Secure.getString(getContentResolver(),Settings.Secure.DEFAULT_INPUT_METHOD);
            boolean launchable=getPackageManager().getLeanbackLaunchIntentForPackage(pkg)!=null||
                getPackageManager().getLaunchIntentForPackage(pkg)!=null,
                system=(ai.flags&android.content.pm.ApplicationInfo.FLAG_SYSTEM)!=0,
                managedIme=ime!=null&&ime.startsWith(pkg+"/");
            if(!managedIme&&(!system||launchable||pkg.equals(getPackageName())))ParentalTimer.window(this,pkg);
        }catch(PackageManager.NameNotFoundException ignored){}
        backReturn.window(String.valueOf(e.getPackageName()));
        if(!returnPackage.isEmpty()&&returnPackage.equals(String.valueOf(e.getPackageName())))returnSeenTarget=true;
        // A window of this app after the tracked app ends tracking: back handling is disarmed and
        // configure reapplies the settings.
        if(returnSeenTarget&&getPackageName().equals(String.valueOf(e.getPackageName()))){returnPackage="";returnSeenTarget=false;backReturn.disarm();configure();}
        if(target==null)return;
        final ComponentName expected=target;final String eventPackage=String.valueOf(e.getPackageName()),eventClass=String.valueOf(e.getClassName());
        // Only windows from the home app's package lead to a launch check.
        if(!expected.getPackageName().equals(eventPackage))return;

        // Launch only after this burst of window events has passed.
        pendingHome=()->{
            pendingHome=null;
            // Skipped when the service reconnected or the home app changed during the wait.
            if(active!=this||!expected.equals(target))return;
            boolean overrideHome=UiSettings.prefs(this).getBoolean("overrideHome",false);
            boolean launch=policy.shouldLaunch(overrideHome,getPackageName(),expected.getPackageName(),
                expected.getClassName(),eventPackage,eventClass,SystemClock.elapsedRealtime());
            // When the policy has paused itself while override is on, the preference is switched
            // off and a notice is shown in the UI language.
            if(policy.paused&&overrideHome){
                UiSettings.prefs(this).edit().putBoolean("overrideHome",false).apply();
                Toast.makeText(this,UiSettings.text(this,
                    "تم إيقاف تجاوز Home لتجنب التعارض مع Launcher آخر. راجع إعدادات الواجهة.",
                    "Home override paused to avoid a competing launcher loop. Review TV home settings."),
                    Toast.LENGTH_LONG).show();
            }
            if(launch)HomeOverrideService.this.launchHome();
        };
        // A later window event within 350 ms cancels this and queues a new check, so only the last
        // event of a burst is judged.
        homeHandler.postDelayed(pendingHome,350);
    }

    private void launchHome(){
        // NEW_TASK is required when starting from a service; the extras mark the start as an
        // override launch for TvActivity.
        try{startActivity(new Intent(this,TvActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME).putExtra("bootLaunch",true)
            .putExtra("homeOverrideLaunch",true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TOP));}
        catch(RuntimeException ignored){}
    }

    @Override public void onInterrupt(){}
    /**
     * Clears the static only if it still points here, so a newer connected instance is not
     * dropped.
     */
    @Override public void onDestroy(){cancelPendingHome();try{unregisterReceiver(screenOff);}catch(Exception ignored){}ParentalTimer.sleep();if(active==this)active=null;super.onDestroy();}
}
