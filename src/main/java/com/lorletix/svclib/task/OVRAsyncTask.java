package com.lorletix.svclib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.lorletix.aidl.OVRServiceInterface;
import com.lorletix.svclib.callback.OVRCallback;
import com.lorletix.svclib.util.OVRErrorCodes;
import com.lorletix.svclib.util.Util;

/**
 * This class provides basic functionality to execute any OVR asynchronous request
 * using a provided instance of a bound service.
 * It is designed to be subclassed and concrete subclasses should override {@link #doInBackground}
 * and {@link #onPostExecute}, which is posted to the handler given in the constructor.
 * Additionally subclasses need to provide compatible generic types to
 * {@link #doInBackground} {@link #onPostExecute}.
 *
 * <p>An asynchronous task is defined by a computation that runs using a bound
 * {@link OVRServiceInterface} and then the result is being delivered to threads provided by the
 * constructor of the concrete implementation.
 *
 * @param <T> The return type of the doInBackground method.
 */
public abstract class OVRAsyncTask<T> {

    /**
     * This tag is used only for logging remote call failures.
     */
    private static final String TAG = OVRAsyncTask.class.getSimpleName();
    protected final String mType;
    protected final Handler mResultsHandler;
    /**
     * The callback is raw-typed, so subclasses must hand onSuccess a value of the type their
     * callback expects.
     */
    protected final OVRCallback mCallback;

    /**
     * Create an asynchronous task.
     *
     * @param callback A callback for receiving results for this request.
     * @param resultsHandler Handler for posting results.
     * @param type The type of item that we are trying to retrieve
     */
    public OVRAsyncTask(OVRCallback callback, Handler resultsHandler, String type) {
        // Both the result path and the error path call mCallback, so it is checked here instead of
        // at each use.
        if (callback == null) {
            throw new IllegalArgumentException("The callback cannot be null.");
        }
        mCallback = callback;
        // resultsHandler is not checked, and a null value only fails later inside execute when
        // results are posted.
        mResultsHandler = resultsHandler;
        mType = type;
    }

    public OVRCallback getCallback() {
        return mCallback;
    }

    /**
     * Perform the request using a bound {@link OVRServiceInterface} and handle a result or
     * error accordingly.
     *
     * @param serviceInterface An instance of a bound {@link OVRServiceInterface}.
     */
    public final void execute(OVRServiceInterface serviceInterface) {
        // Validate the binder
        if (serviceInterface == null) {
            throw new IllegalArgumentException("The ServiceInterface must not be null");
        }

        // Handle the job
        try {
            // Every request carries the sdk_version argument that Util adds.
            Bundle args = Util.generateArgsBundle();
            // doInBackground runs on the thread that calls execute; only onPostExecute is moved to
            // the handler.
            final T result = doInBackground(serviceInterface, args);
            // The result is posted even when it is null or an error bundle, and onPostExecute
            // decides how to report it.
            mResultsHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        } catch (RemoteException ex) {
            // Only RemoteException is caught here; runtime exceptions from doInBackground reach
            // the caller of execute.
            Log.e(TAG, "Error calling doInBackground()",ex);
            // A binder failure is reported as UNKNOWN_ERROR, because the service's own code is not
            // available.
            mResultsHandler.post(createNewExceptionRunnable(OVRErrorCodes.UNKNOWN_ERROR));
        }
    }

    /**
     * Represents an asynchronous operation to be executed on a bound
     * {@link OVRServiceInterface} and returns {@code T} which result value will be used
     * as the argument for {@link #onPostExecute}.
     *
     * @param serviceInterface An instance of a bound {@link OVRServiceInterface}.
     * @return The result of the task in the form of a type {@code T}.
     * @throws RemoteException Represents an exception that is a result of a call through the
     * bound {@link OVRServiceInterface} that can't be handled by the caller.
     */
    abstract T doInBackground(OVRServiceInterface serviceInterface,
                              Bundle args) throws RemoteException;

    /**
     * Called when the task has finished being performed with a result as the argument and executes
     * in the thread that was provided in the constructor of the concrete implementation.
     *
     * @param result The result returned from {@link #doInBackground}.
     */
    abstract void onPostExecute(T result);

    /**
     * The Runnable calls onError on whichever thread runs it, so callers post it to
     * mResultsHandler.
     */
    protected Runnable createNewExceptionRunnable(final int errorCode) {
        return new Runnable() {
            @Override
            public void run() {
                mCallback.onError(errorCode);
            }
        };
    }
}
