package mono.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Looper;
import com.symbol.scanning.ScanDataCollection;
import com.symbol.scanning.StatusData;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerListener;
import ibox.pro.sdk.external.PaymentResultContext;
import java.lang.ref.WeakReference;
import java.util.List;
import md5d47bb8b02f8c58c90801af9bd70f29d3.IBoxPinpad_PaymentControllerListener;
import md5d47bb8b02f8c58c90801af9bd70f29d3.PluginPinpadConnection;
import md5d47bb8b02f8c58c90801af9bd70f29d3.SberbankSDKPluginConnection;
import md5de86277924267ab382fafe0ef7a54ae3.ZebraMC36Scanner;
import mono.com.symbol.scanning.Scanner_DataListenerImplementor;
import mono.com.symbol.scanning.Scanner_StatusListenerImplementor;
import mono.ibox.pro.sdk.external.PaymentControllerListenerImplementor;
import mono.ru.ibox.hardware.reader.ReaderListenerImplementor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.ibox.hardware.reader.ReaderListener;

/** The generated peers as their hosts call them, through the stand-in runtime (all under Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class ManagedPeersTest {
    @Before
    public void clear() {
        Runtime.calls.clear();
        Runtime.handler = null;
    }

    @After
    public void noHandler() {
        Runtime.handler = null;
    }

    /** Asserts the next recorded call, in order, and drops it. */
    private static void next(String type, String method, Object... args) {
        Runtime.Call call = Runtime.calls.remove(0);
        assertTrue(call.type, call.type.startsWith(type + ","));
        assertEquals(method, call.method);
        assertArrayEquals(args, call.args);
    }

    @Test
    public void g1AndroidBindsThePluginConnections() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceConnection connection : new ServiceConnection[] {new PluginPinpadConnection(), new SberbankSDKPluginConnection()}) {
            String type = "Cleverence.Warehouse.Compact.Pinpad." + connection.getClass().getSimpleName();
            assertEquals(type, TypeManager.activated.get(connection).split(",")[0]);
            ComponentName plugin = new ComponentName("ru.plugin.pinpad", "ru.plugin.pinpad.PinpadService");
            Binder binder = new Binder();
            Intent intent = new Intent().setComponent(plugin);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, plugin, binder);
            assertTrue(app.bindService(intent, connection, Context.BIND_AUTO_CREATE));
            shadowOf(Looper.getMainLooper()).idle();
            next(type, "n_onServiceConnected", plugin, binder);
            app.unbindService(connection);
            shadowOf(Looper.getMainLooper()).idle();
            next(type, "n_onServiceDisconnected", plugin);
            assertTrue(Runtime.calls.isEmpty());
        }
    }

    @Test
    public void g2PaymentListenerCallbacksAndAnswers() throws Throwable {
        for (PaymentControllerListener listener : new PaymentControllerListener[] {new IBoxPinpad_PaymentControllerListener(), new PaymentControllerListenerImplementor()}) {
            String type = TypeManager.activated.get(listener).split(",")[0];
            PaymentController.PaymentError error = new PaymentController.PaymentError();
            PaymentController.ReaderEvent event = new PaymentController.ReaderEvent();
            PaymentResultContext result = new PaymentResultContext();
            List<String> apps = List.of("VISA", "MIR");
            assertFalse(listener.onCancellationTimeout());
            assertEquals(0, listener.onSelectApplication(apps));
            Runtime.handler = call -> call.method.equals("n_onSelectApplication") ? 1 : call.method.equals("n_onConfirmSchedule");
            listener.onBatteryState(0.75);
            assertFalse(listener.onCancellationTimeout());
            assertTrue(listener.onConfirmSchedule(apps, 12.5));
            listener.onError(error, "declined");
            listener.onFinished(result);
            listener.onPinEntered();
            listener.onPinRequest();
            listener.onReaderEvent(event);
            assertFalse(listener.onScheduleCreationFailed(error, "no schedule"));
            assertEquals(1, listener.onSelectApplication(apps));
            listener.onTransactionStarted("tx-42");
            next(type, "n_onCancellationTimeout");
            next(type, "n_onSelectApplication", apps);
            next(type, "n_onBatteryState", 0.75);
            next(type, "n_onCancellationTimeout");
            next(type, "n_onConfirmSchedule", apps, 12.5);
            next(type, "n_onError", error, "declined");
            next(type, "n_onFinished", result);
            next(type, "n_onPinEntered");
            next(type, "n_onPinRequest");
            next(type, "n_onReaderEvent", event);
            next(type, "n_onScheduleCreationFailed", error, "no schedule");
            next(type, "n_onSelectApplication", apps);
            next(type, "n_onTransactionStarted", "tx-42");
            Runtime.handler = null;
        }
    }

    @Test
    public void g3ReaderListenerCallbacksAndAnswers() throws Throwable {
        ReaderListener listener = new ReaderListenerImplementor();
        String type = "RU.Ibox.Hardware.Reader.IReaderListenerImplementor";
        ReaderListener.TransactionResult result = new ReaderListener.TransactionResult();
        ReaderListener.ReaderEvent event = new ReaderListener.ReaderEvent();
        ReaderListener.PinPadKeyCode key = new ReaderListener.PinPadKeyCode();
        List<String> apps = List.of("A0000000031010", "A0000006581010");
        assertNull(listener.onProcessOnline("9F2608"));
        Runtime.handler = call -> call.method.equals("n_onProcessOnline") ? "8A023030" + call.args[0] : 1;
        listener.onAutoConfigError();
        listener.onAutoConfigFinished("profile", true);
        listener.onAutoConfigProgress(0.5);
        listener.onBatteryStatus(80);
        listener.onCardSwiped("4111");
        listener.onConnectionChanged(false);
        listener.onEMVFinished(result, "9F27");
        listener.onEMVInserted();
        listener.onError();
        listener.onEvent(event);
        listener.onNFCDetected();
        listener.onPinEntered("****");
        listener.onPinPadPressed(key);
        listener.onPinRequest();
        listener.onPinTimeout();
        assertEquals("8A0230309F2608", listener.onProcessOnline("9F2608"));
        assertEquals(1, listener.onSelectApplication(apps));
        listener.onStartInit();
        listener.onStopInit(true);
        listener.onWaitingForCard();
        listener.onWaitingForCardCanceled();
        next(type, "n_onProcessOnline", "9F2608");
        next(type, "n_onAutoConfigError");
        next(type, "n_onAutoConfigFinished", "profile", true);
        next(type, "n_onAutoConfigProgress", 0.5);
        next(type, "n_onBatteryStatus", 80);
        next(type, "n_onCardSwiped", "4111");
        next(type, "n_onConnectionChanged", false);
        next(type, "n_onEMVFinished", result, "9F27");
        next(type, "n_onEMVInserted");
        next(type, "n_onError");
        next(type, "n_onEvent", event);
        next(type, "n_onNFCDetected");
        next(type, "n_onPinEntered", "****");
        next(type, "n_onPinPadPressed", key);
        next(type, "n_onPinRequest");
        next(type, "n_onPinTimeout");
        next(type, "n_onProcessOnline", "9F2608");
        next(type, "n_onSelectApplication", apps);
        next(type, "n_onStartInit");
        next(type, "n_onStopInit", true);
        next(type, "n_onWaitingForCard");
        next(type, "n_onWaitingForCardCanceled");
    }

    @Test
    public void g4ScannerListenersAndZebraScanner() throws Throwable {
        ScanDataCollection data = new ScanDataCollection();
        StatusData status = new StatusData();
        new Scanner_DataListenerImplementor().onData(data);
        new Scanner_StatusListenerImplementor().onStatus(status);
        next("Com.Symbol.Scanning.Scanner+IDataListenerImplementor", "n_onData", data);
        next("Com.Symbol.Scanning.Scanner+IStatusListenerImplementor", "n_onStatus", status);

        ZebraMC36Scanner scanner = new ZebraMC36Scanner();
        assertTrue(TypeManager.activated.get(scanner).startsWith("Cleverence.Warehouse.Compact.ZebraMC36.ZebraMC36Scanner,"));
        WeakReference<Object> held = hold(scanner);
        collect();
        assertNotNull(held.get());
        scanner.monodroidClearReferences();
        collect();
        assertNull(held.get());
    }

    private static WeakReference<Object> hold(IGCUserPeer peer) {
        Object managed = new Object();
        peer.monodroidAddReference(managed);
        return new WeakReference<>(managed);
    }

    private static void collect() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            System.gc();
            Thread.sleep(10);
        }
    }
}
