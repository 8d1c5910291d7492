package stubs;

import android.content.AttributionSource;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.hardware.hdmi.HdmiDeviceInfo;
import android.hardware.hdmi.IHdmiControlService;
import android.media.tv.ITvInputClient;
import android.media.tv.ITvInputManager;
import android.media.tv.ITvInputManagerCallback;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the TV's own services that Robolectric leaves out: the TV input service with an
 * HDMI input on each of three ports, connected while a device is plugged in; the HDMI-CEC
 * service, whose report names the device on each port; and the network statistics, where Wi-Fi
 * moves 3 MB in each hour asked about. Start.tv() publishes them, with nothing plugged in.
 */
public final class Tv {

    private Tv() {
    }

    private static final int PORTS = 3;
    private static final long WIFI_PER_HOUR = 3L << 20;

    // Port -> the device plugged in there; the input service's listeners; the inputs tuned.
    private static final Map<Integer, String> PLUGGED = new ConcurrentHashMap<>();
    private static final List<ITvInputManagerCallback> WATCHERS = new CopyOnWriteArrayList<>();
    private static final List<String> TUNED = new CopyOnWriteArrayList<>();

    /** Publishes the three services in Robolectric's registry, with nothing plugged in. */
    static void start() {
        PLUGGED.clear();
        WATCHERS.clear();
        TUNED.clear();
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
                ReflectionHelpers.createDelegatingProxy(ITvInputManager.class, new Inputs()));
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                ReflectionHelpers.createDelegatingProxy(INetworkStatsService.class, new Stats()));
        ShadowServiceManager.addBinderService(Context.HDMI_CONTROL_SERVICE, IHdmiControlService.class,
                ReflectionHelpers.createNullProxy(IHdmiControlService.class));
        // The CEC report is the service's dump, which the registry's plain binder leaves empty.
        Map<String, ?> services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
        ReflectionHelpers.setField(services.get(Context.HDMI_CONTROL_SERVICE), "cachedBinder", new Cec());
    }

    /** A device is plugged into a port and switched on: its input connects, CEC learns its name. */
    public static void plug(int port, String device) throws RemoteException {
        PLUGGED.put(port, device);
        for (ITvInputManagerCallback w : WATCHERS)
            w.onInputStateChanged(id(port), TvInputManager.INPUT_STATE_CONNECTED);
    }

    /** The input id of an HDMI port, as the TV's HDMI input service names it. */
    public static String id(int port) {
        return "stubs.tv/.HdmiInput/HW" + port;
    }

    /** The inputs a session was asked for, in order. */
    public static List<String> tuned() {
        return new ArrayList<>(TUNED);
    }

    /** The input service's answers to what TvInputManager and TvView ask. */
    public static final class Inputs {
        public List<TvInputInfo> getTvInputList(int user) throws ReflectiveOperationException {
            List<TvInputInfo> out = new ArrayList<>();
            for (int port = 1; port <= PORTS; port++) out.add(info(port));
            return out;
        }

        public TvInputInfo getTvInputInfo(String id, int user) throws ReflectiveOperationException {
            for (int port = 1; port <= PORTS; port++) if (id(port).equals(id)) return info(port);
            return null;
        }

        public int getTvInputState(String id, int user) {
            return PLUGGED.containsKey(Integer.parseInt(id.substring(id.length() - 1)))
                    ? TvInputManager.INPUT_STATE_CONNECTED : TvInputManager.INPUT_STATE_DISCONNECTED;
        }

        public void registerCallback(ITvInputManagerCallback callback, int user) {
            WATCHERS.add(callback);
        }

        public void createSession(ITvInputClient client, String id, AttributionSource source,
                                  boolean recording, int seq, int user) {
            TUNED.add(id);
        }
    }

    /** An HDMI input labelled "HDMI n", built as the input service builds it. */
    private static TvInputInfo info(int port) throws ReflectiveOperationException {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "stubs.tv";
        service.serviceInfo.name = "stubs.tv.HdmiInput";
        Constructor<TvInputInfo> make = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class,
                String.class, int.class, boolean.class, CharSequence.class, int.class, Icon.class,
                Icon.class, Icon.class, String.class, boolean.class, boolean.class, int.class,
                HdmiDeviceInfo.class, boolean.class, int.class, String.class, Bundle.class);
        make.setAccessible(true);
        return make.newInstance(service, id(port), TvInputInfo.TYPE_HDMI, true, "HDMI " + port, 0,
                null, null, null, null, false, false, 0, null, false, 0, null, null);
    }

    /** The HDMI-CEC service's report: the TV itself, then each device plugged in. */
    private static final class Cec extends Binder {
        @Override public void dumpAsync(FileDescriptor fd, String[] args) {
            // Written before returning: the reader closes its end of the pipe at once.
            PrintWriter out = new PrintWriter(new FileOutputStream(fd));
            out.println("HdmiControlService:");
            out.println(device(0, "TV", 0));
            for (Map.Entry<Integer, String> d : PLUGGED.entrySet())
                out.println(device(3 + d.getKey(), d.getValue(), d.getKey()));
            out.flush();
        }

        private static String device(int address, String name, int port) {
            return String.format("  CEC: logical_address: 0x%02X device_type: 4 cec_version: 5 vendor_id: 0 "
                    + "display_name: %s power_status: 0 physical_address: 0x%X000 port_id: %d", address, name, port, port);
        }
    }

    /** The statistics service: a session per caller. */
    public static final class Stats {
        public INetworkStatsSession openSessionForUsageStats(int flags, String pkg) {
            return ReflectionHelpers.createDelegatingProxy(INetworkStatsSession.class, new Session());
        }
    }

    /** A session's device summary: Wi-Fi's bytes for the window asked about, none on Ethernet. */
    public static final class Session {
        public NetworkStats getDeviceSummaryForNetwork(NetworkTemplate t, long start, long end) {
            long rx = t.getMatchRule() == NetworkTemplate.MATCH_WIFI
                    ? Math.max(0, end - start) * WIFI_PER_HOUR / 3_600_000 : 0;
            return new NetworkStats(SystemClock.elapsedRealtime(), 1)
                    .insertEntry(rx > 0 ? "wlan0" : "eth0", rx, rx / 1500, 0, 0);
        }
    }
}
