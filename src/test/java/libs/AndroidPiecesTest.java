/*
 * Runs two library classes under Robolectric with no app around them. ProgressActivity is checked
 * for its fullscreen flag, its spinner, its error dialog and its paired start and stop counts in
 * ActivityTracker. InstallReferrerServiceProxy is driven in-process against a fake Binder, so its
 * parcel use and recycling can be seen through Parcel's object pool.
 */
package libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;

import com.tapjoy.ProgressActivity;
import com.tapjoy.core.ActivityTracker;
import com.tapjoy.core.SdkSettings;

import install.referrer.InstallReferrerServiceProxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** ProgressActivity and the install-referrer proxy, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPiecesTest {
    /**
     * The interface token that the fake service enforces on every request; the proxy's request
     * parcel must start with the same token or enforceInterface throws a SecurityException.
     */
    private static final String DESCRIPTOR =
            "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

    @Test
    public void progressActivityShowsSpinnerAndErrorDialog() throws Exception {
        // Tracking is switched on so that starting the activity is counted, which the later stop
        // must balance.
        SdkSettings.instance.trackActivities = true;
        int started = ActivityTracker.startedActivities;
        ActivityController<ProgressActivity> controller = Robolectric.buildActivity(ProgressActivity.class).setup();
        ProgressActivity activity = controller.get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(started + 1, ActivityTracker.startedActivities);
        assertTrue(activity.progressBar.isShown());

        // setProgressVisible runs off the main thread. The main looper is then idled so that any
        // work the call posted runs before the visibility check.
        Thread worker = new Thread(() -> activity.setProgressVisible(false));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());

        // The error dialog's positive button closes it once the looper has run.
        activity.showError();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("An error occurred. Please try again later.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // The stop pairs with the earlier start even though tracking was switched off in between.
        SdkSettings.instance.trackActivities = false;
        try {
            // Tracking is restored in finally because SdkSettings.instance is static and shared
            // with other tests.
            controller.pause().stop();
        } finally {
            SdkSettings.instance.trackActivities = true;
        }
        assertEquals(started, ActivityTracker.startedActivities);
    }

    @Test
    public void referrerProxyTransactsAndRecyclesParcels() throws Exception {
        // A local Binder runs onTransact synchronously on the calling thread, so the reply can be
        // read as soon as the proxy call returns.
        FakeReferrerService service = new FakeReferrerService();
        Proxy proxy = new Proxy(service);
        assertSame(service, proxy.asBinder());

        Parcel reply = proxy.call();
        assertEquals(1, service.code);
        assertEquals("utm_source=test", reply.readString());
        // The pool hands parcels out last-in first-out, so the two obtain calls below prove which
        // parcels were recycled and in what order.
        reply.recycle();
        // The proxy recycled the request; the reply, recycled after it, comes out of the pool first.
        assertSame(reply, Parcel.obtain());
        assertSame(proxy.request, Parcel.obtain());

        service.failure = new IllegalStateException("denied");
        // The exception written into the reply comes back out of the proxy with the same type and
        // message.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, proxy::call);
        assertEquals("denied", thrown.getMessage());
        // Both parcels were recycled: the request last, so it comes out first.
        assertSame(proxy.request, Parcel.obtain());
    }

    /**
     * Exposes the proxy's request and transaction helpers and keeps the request parcel, so the
     * test can compare it with what Parcel.obtain returns.
     */
    private static final class Proxy extends InstallReferrerServiceProxy {
        Parcel request;

        Proxy(IBinder binder) {
            super(binder);
        }

        Parcel call() throws RemoteException {
            request = newRequestParcel();
            return transactAndRead(request);
        }
    }

    /** The remote referrer service: checks the interface token, then answers or fails. */
    private static final class FakeReferrerService extends Binder {
        int code;
        RuntimeException failure;

        /**
         * Records the transaction code, then rejects a request without the expected token before
         * answering. Returning true marks the transaction as handled.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            data.enforceInterface(DESCRIPTOR);
            if (failure != null) {
                reply.writeException(failure);
            } else {
                reply.writeNoException();
                reply.writeString("utm_source=test");
            }
            return true;
        }
    }
}
