/*
 * Base for a client-side binder proxy to the install-referrer service. A subclass gets a parcel
 * from newRequestParcel, which already holds the interface token, writes its arguments, and passes
 * the parcel to transactAndRead. transactAndRead recycles the request in every case and returns
 * the reply on success, so the caller owns the returned Parcel and must recycle it.
 */
package install.referrer;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InstallReferrerServiceProxy
        implements IInterface
{
    private final IBinder binder;
    private final String descriptor;

    protected final Parcel newRequestParcel()
    {
        final Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    protected final Parcel transactAndRead(Parcel request)
            throws RemoteException
    {
        final Parcel reply = Parcel.obtain();

        try
        {
            // Uses transaction code FIRST_CALL_TRANSACTION with flags 0, which makes a synchronous
            // call that waits for the reply.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, request, reply, 0);
            // Rethrows an exception written by the remote side. A RuntimeException or
            // RemoteException recycles reply before escaping.
            reply.readException();
        }
        catch (final RuntimeException | RemoteException exception)
        {
            reply.recycle();
            throw exception;
        }
        finally
        {
            request.recycle();
        }

        return reply;
    }

    protected InstallReferrerServiceProxy(IBinder binder)
    {
        this.binder = binder;

        // newRequestParcel writes this descriptor as the interface token at the head of each
        // request.
        descriptor = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    }

    @Override
    public final IBinder asBinder()
    {
        return binder;
    }
}
