package com.valrinia.android.potagerconnecte.veritable;

import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Main.MainActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Splash.SplashscreenActivity;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Managers.GardenManager;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.stubs.Host;
import com.valrinia.android.potagerconnecte.veritable.stubs.StandInGarden;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;

/** The app as a user starts it, between tests that share one class loader (and so its singletons). */
public class App {
    public static final String DEVICE_NAME = "VERITABLE00A1B2C3";
    public static final String ADDRESS = "C4:64:E3:00:A1:B2";

    /** The host of a new phone: nothing saved, permissions granted, Bluetooth on. */
    public static Host host() {
        reset(GardenManager.class, "instance", null);
        reset(DataManager2.class, "INSTANCE", newInstance(DataManager2.class));
        reset(DataManager.class, "INSTANCE", newInstance(DataManager.class));
        SplashscreenActivity.startModeRequested = SplashscreenActivity.START_MODE_AUTOMATIC;
        Global.directConnexionGarden = null;
        Global.statusLightModeAuto = Global.statusLightModeConfort = Global.statusWaterError = false;
        Global.statusLingotRecycle = Global.statusLightModeError = false;
        Host host = new Host();
        host.grantPermissions();
        return host;
    }

    public static StandInGarden garden() {
        return new StandInGarden(DEVICE_NAME, ADDRESS);
    }

    /** Saves a garden for the device, as an earlier connection leaves it. */
    public static VPGarden2 saveGarden(String name, String deviceName, String address) {
        VPGarden2 garden = new VPGarden2();
        garden.setName(name);
        garden.setDeviceName(deviceName);
        garden.setDeviceMac(address);
        DataManager2.getInstance().getGardens().add(garden);
        DataManager2.getInstance().saveGardens(RuntimeEnvironment.getApplication());
        return garden;
    }

    /** Starts the app with the garden saved and in range: the start connects to it and opens the main screen. */
    public static MainActivity connected(Host host, StandInGarden garden) {
        saveGarden("MON POTAGER", garden.name, garden.address);
        garden.inRange();
        host.launch(SplashscreenActivity.class, 9000);
        return host.top(MainActivity.class);
    }

    /** The date the given number of days ago, as day, month (1-12) and year. */
    public static int[] daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return new int[] {calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR)};
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void reset(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
