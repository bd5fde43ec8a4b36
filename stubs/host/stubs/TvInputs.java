package stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.ITvInputManagerCallback;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for Android's TV input service (system service "tv_input", behind TvInputManager), which
 * Robolectric lacks: the inputs the TV's input services report, each a hardware input with the id
 * the service gives it ("package/.Service/HW<device id>"), a label and a state, and the callbacks
 * TvInputManager registers to hear of new inputs. Installed by tests and starts, never by the apps'
 * code.
 */
public final class TvInputs extends ITvInputManager.Default {
    private final List<TvInputInfo> inputs = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> states = new ConcurrentHashMap<>();
    private final List<ITvInputManagerCallback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Calls not overridden fall through to ITvInputManager.Default, which does nothing and returns
     * null, 0 or false, so everything beyond inputs, states and callbacks has no effect in this
     * stub.
     */
    private TvInputs() {}

    /** Registers a new, empty service as "tv_input"; TvInputManagers made from now on ask it. */
    public static TvInputs install() {
        TvInputs service = new TvInputs();
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, service);
        return service;
    }

    /**
     * Adds a hardware input of service ("package/.Class"), type (TvInputInfo.TYPE_*), device id,
     * label, state (TvInputManager.INPUT_STATE_*) and parent id (or null); returns its id.
     */
    public String add(String service, int type, int device, String label, int state, String parentId) throws Exception {
        ComponentName component = ComponentName.unflattenFromString(service);
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = new ServiceInfo();
        resolve.serviceInfo.packageName = component.getPackageName();
        resolve.serviceInfo.name = component.getClassName();
        resolve.serviceInfo.applicationInfo = new ApplicationInfo();
        resolve.serviceInfo.applicationInfo.packageName = component.getPackageName();
        resolve.serviceInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        String id = component.flattenToShortString() + "/HW" + device;
        // The service builds its rows with this constructor (TvInputInfo.Builder, from the input
        // service's meta-data, which this stand-in has none of).
        Constructor<TvInputInfo> make = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class, String.class,
                int.class, boolean.class, CharSequence.class, int.class, Icon.class, Icon.class, Icon.class,
                String.class, boolean.class, boolean.class, int.class, HdmiDeviceInfo.class, boolean.class,
                int.class, String.class, Bundle.class);
        make.setAccessible(true);
        inputs.add(make.newInstance(resolve, id, type, true, label, 0, null, null, null, null, false, false,
                type == TvInputInfo.TYPE_TUNER ? 1 : 0, null, false, 0, parentId, null));
        states.put(id, state);
        for (ITvInputManagerCallback callback : callbacks) {
            callback.onInputAdded(id);
            callback.onInputStateChanged(id, state);
        }
        return id;
    }

    /**
     * userId is ignored here and in the other calls, so every user sees the same inputs and
     * callbacks, while Android's service keeps them per user.
     */
    @Override public List<TvInputInfo> getTvInputList(int userId) { return new ArrayList<>(inputs); }

    @Override public TvInputInfo getTvInputInfo(String inputId, int userId) {
        for (TvInputInfo input : inputs) if (input.getId().equals(inputId)) return input;
        return null;
    }

    @Override public int getTvInputState(String inputId, int userId) {
        return states.getOrDefault(inputId, TvInputManager.INPUT_STATE_DISCONNECTED);
    }

    @Override public void registerCallback(ITvInputManagerCallback callback, int userId) { callbacks.add(callback); }

    @Override public void unregisterCallback(ITvInputManagerCallback callback, int userId) { callbacks.remove(callback); }
}
