package com.lorletix.svclib;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.svclib.callback.OVRCallback;
import com.lorletix.svclib.callback.OVREntitlementListCallback;
import com.lorletix.svclib.callback.OVROfferListCallback;
import com.lorletix.svclib.task.OVRAsyncTask;
import com.lorletix.svclib.task.OVREntitlementListTask;
import com.lorletix.svclib.task.OVRLaunchIAPCheckoutFlowTask;
import com.lorletix.svclib.task.OVROfferListTask;
import com.lorletix.svclib.util.OVRErrorCodes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * {@link OVRServiceManager} handles connecting to the OVR system service and running tasks on a
 * thread pool.
 */
public class OVRServiceManager {
    
    private static final String TAG = OVRServiceManager.class.getSimpleName();

    private static final int NUMBER_OF_THREADS_IN_POOL = 10;
    private static final long SERVICE_CONNECTION_TIMEOUT_MILLIS = 1000;

    /**
     * Private enum for tracking the state of the service connection.
     */
    private enum ConnectionStatus {
        CONNECTED,
        CONNECTING,
        NOT_CONNECTED,
    }

    private final Context mContext;
    private final Handler mMainThreadHandler;
    private ExecutorService mThreadPool;

    private ServiceConnection mServiceConnection;
    private OVRServiceInterface mServiceInterface;
    private ConnectionStatus mConnectionStatus = ConnectionStatus.NOT_CONNECTED;
    private final Object mLock = new Object();

    public OVRServiceManager(Context context) {
        // The application context is kept, so the binding does not hold on to a caller's activity.
        mContext = context.getApplicationContext();
        mMainThreadHandler = new Handler(context.getMainLooper());
        mThreadPool = Executors.newFixedThreadPool(NUMBER_OF_THREADS_IN_POOL);
    }

    private ConnectionStatus getConnectionStatus() {
        synchronized (mLock){
            return mConnectionStatus;
        }
    }

    private void setConnectionStatus(ConnectionStatus newConnectionStatus) {
        synchronized (mLock){
            mConnectionStatus = newConnectionStatus;

            // Only final states wake waiting tasks. CONNECTING is set under the same lock, so
            // waiters see it before they wait.
            if (newConnectionStatus == ConnectionStatus.CONNECTED || newConnectionStatus == ConnectionStatus.NOT_CONNECTED){
                mLock.notifyAll();
            }
        }
    }

    /**
     * Connects to the service without providing any callback.
     */
    public void connectInBackground() {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                connect(null);
            }
        });
    }

    /**
     * Connects to the service if we are not already connected.  Also attempts to verify the service's signature before connecting
     * @param nullableCallback An optional callback. If non-null and there's no connection established, returns an error code via that callback
     */
    private void connect(OVRCallback nullableCallback) {
        // The status check and the switch to CONNECTING happen under one lock, so concurrent tasks
        // start at most one bind.
        synchronized (mLock){
            final ConnectionStatus connectionStatus = getConnectionStatus();

            if (connectionStatus == ConnectionStatus.CONNECTING || connectionStatus == ConnectionStatus.CONNECTED) {
                return;
            }

            // Verify service signature. Abort if we fail
            OVR.ServiceState ret = OVR.getServiceAvailability(mContext.getPackageManager());
            if (ret != OVR.ServiceState.SIGNATURE_VERIFIED){
                Log.e(TAG, "Failed verifying service, connection aborted.");
                // The error is posted to the main thread, the same thread where task callbacks
                // report errors.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (nullableCallback != null){
                            nullableCallback.onError(OVRErrorCodes.STORE_INSTALLATION_ERROR);
                        }
                    }
                });

                return;
            }

            setConnectionStatus(ConnectionStatus.CONNECTING);
        }

        // The callbacks run on the main thread and publish mServiceInterface before CONNECTED, so
        // a woken task can read it.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "Service connected.");
                mServiceInterface = OVRServiceInterface.Stub.asInterface(service);
                setConnectionStatus(ConnectionStatus.CONNECTED);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.e(TAG, "Service disconnected.");
                mServiceInterface = null;
                setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
            }
        };

        boolean bound = mContext.bindService(OVR.getServiceIntent(),
                mServiceConnection,
                Context.BIND_AUTO_CREATE);

        // A failed bind returns the status to NOT_CONNECTED, so waiters wake and later tasks retry
        // connect().
        if (!bound) {
            Log.d(TAG, "Service connection failed.");
            mServiceConnection = null;
            setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
        }
    }

    /**
     * Disconnects the service and cleans up used resources.
     */
    public void disconnect() {
        // The field is cleared even if nothing was bound, so a second call does not unbind twice.
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
        mServiceConnection = null;
        // unbindService calls no onServiceDisconnected, so the next task binds again.
        mServiceInterface = null;
        setConnectionStatus(ConnectionStatus.NOT_CONNECTED);
        // The pool's threads end; the new pool starts threads only when a task comes.
        mThreadPool.shutdown();
        mThreadPool = Executors.newFixedThreadPool(NUMBER_OF_THREADS_IN_POOL);
    }

    public void getIAPOffers(
        String type,
        OVROfferListCallback callback)
    {
        startTask(new OVROfferListTask(mMainThreadHandler, type, callback));
    }

    public void getIAPEntitlements(
        String type,
        OVREntitlementListCallback callback)
    {
        startTask(new OVREntitlementListTask(mMainThreadHandler, type, callback));
    }
    
    public void launchIAPCheckoutFlow(
        String itemSKU, 
        OVREntitlementListCallback callback)
    {
        startTask(new OVRLaunchIAPCheckoutFlowTask(mContext, mMainThreadHandler, itemSKU, callback));
    }

    /**
     * Starts a task on a thread pool, connecting the service if necessary.
     * @param ovrAsyncTask The task to run
     */
    private void startTask(final OVRAsyncTask ovrAsyncTask) {
        // Every task first makes sure a connection exists, on a pool thread because the wait below
        // blocks. The task reports a failed connection itself below, so connect gets no callback.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                connect(null);

                synchronized(mLock){
                    // Waits at most SERVICE_CONNECTION_TIMEOUT_MILLIS (1000 ms). If the status is
                    // still CONNECTING after that, the task fails instead of running.
                    if (getConnectionStatus() == ConnectionStatus.CONNECTING){
                        try {
                            mLock.wait(SERVICE_CONNECTION_TIMEOUT_MILLIS);
                        }
                        catch (InterruptedException exception){
                            Log.e(TAG, "There was an error connecting to the service.", exception);
                        }
                    }
                }

                // Reread outside the lock. A disconnect after this point can still leave a null
                // interface for the task.
                if (getConnectionStatus() == ConnectionStatus.CONNECTED) {
                    ovrAsyncTask.execute(mServiceInterface);
                }
                else {
                    mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ovrAsyncTask.getCallback().onError(OVRErrorCodes.STORE_INSTALLATION_ERROR);
                        }
                    });
                }
            }
        });
    }
}
