package com.lanvilor.playback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The playback service's interface, in the form that AIDL gives. The service runs in the app's
 * own process, so Stub.asInterface hands out the service's own binder.
 */
public interface IMediaPlaybackService extends IInterface {
    /** Starts playing the stream at uri under the track name. */
    void openStream(String name, String uri) throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    /** Milliseconds, or -1 before the stream is prepared. */
    long duration() throws RemoteException;

    /** Milliseconds, or -1 before the stream is prepared. */
    long position() throws RemoteException;

    long seek(long position) throws RemoteException;

    /** How much of the stream is buffered, in percent. */
    int buffering() throws RemoteException;

    String getTrackName() throws RemoteException;

    abstract class Stub extends Binder implements IMediaPlaybackService {
        private static final String DESCRIPTOR = "com.lanvilor.playback.IMediaPlaybackService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaPlaybackService asInterface(IBinder binder) {
            return binder == null ? null : (IMediaPlaybackService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
