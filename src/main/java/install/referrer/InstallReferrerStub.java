/*
 * Binder that serves as its own IInterface, so asBinder returns this object.
 */
package install.referrer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class InstallReferrerStub extends Binder
        implements IInterface
{
    @Override
    public final IBinder asBinder()
    {
        return this;
    }
}
