/*
 * Plays the host side under Robolectric. A handler on Runtime answers every call that reaches the
 * managed side. A pinpad service is bound through PluginPinpadConnection, and the payment and
 * reader listener peers are then called directly, as their SDKs would call them. At the end the
 * test prints how many peers TypeManager activated and every call Runtime recorded, then clears
 * the handler.
 */
package mono.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import ibox.pro.sdk.external.PaymentController;
import java.util.List;
import md5d47bb8b02f8c58c90801af9bd70f29d3.IBoxPinpad_PaymentControllerListener;
import md5d47bb8b02f8c58c90801af9bd70f29d3.PluginPinpadConnection;
import mono.ru.ibox.hardware.reader.ReaderListenerImplementor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: Android binds the pinpad plug-in through a generated peer, then the payment SDK
 * and the card reader call their listener peers; the stand-in runtime prints what reached it.
 * Run: mvn -q test -Dtest=GlueExample
 */
@RunWith(RobolectricTestRunner.class)
public class GlueExample {
    @Test
    public void run() throws Throwable {
        // The managed side's answers: pick the second application, approve online, confirm schedules.
        Runtime.handler = call -> switch (call.method) {
            case "n_onSelectApplication" -> 1;
            case "n_onProcessOnline" -> "8A023030";
            default -> true;
        };

        Application app = RuntimeEnvironment.getApplication();
        ComponentName plugin = new ComponentName("ru.plugin.pinpad", "ru.plugin.pinpad.PinpadService");
        Intent intent = new Intent().setComponent(plugin);
        // Robolectric is told which component and binder answer this intent, so that bindService
        // has a service to connect to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, plugin, new Binder());
        app.bindService(intent, new PluginPinpadConnection(), Context.BIND_AUTO_CREATE);
        // Idling delivers the service connection to PluginPinpadConnection on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        IBoxPinpad_PaymentControllerListener payment = new IBoxPinpad_PaymentControllerListener();
        payment.onTransactionStarted("tx-1");
        System.out.println("onSelectApplication -> " + payment.onSelectApplication(List.of("VISA", "MIR")));
        System.out.println("onConfirmSchedule -> " + payment.onConfirmSchedule(List.of("2 x 50.00"), 100.0));
        payment.onError(new PaymentController.PaymentError(), "card removed");

        ReaderListenerImplementor reader = new ReaderListenerImplementor();
        reader.onCardSwiped("4111111111111111");
        System.out.println("onProcessOnline -> " + reader.onProcessOnline("9F2608"));

        System.out.println("activated: " + TypeManager.activated.size() + " peers");
        for (Runtime.Call call : Runtime.calls)
            System.out.println("managed side got " + call);
        // Runtime.handler is set on the class, so it is cleared here to keep it from reaching
        // other tests in the same JVM.
        Runtime.handler = null;
    }
}
