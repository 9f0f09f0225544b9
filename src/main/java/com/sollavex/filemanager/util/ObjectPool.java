package com.sollavex.filemanager.util;

import com.sollavex.filemanager.error.FileException;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pool of reusable connections (e.g. SFTP channels of one session): acquire takes an idle one or
 * opens a new one, release gives it back, clear closes the idle ones.
 */
public abstract class ObjectPool<T> {
    private final Deque<T> idle = new ArrayDeque<>();

    protected abstract T createChannel() throws FileException;

    protected abstract void closeChannel(T object);

    public T acquire() throws FileException {
        T object;
        synchronized (idle) {
            object = idle.pollFirst();
        }
        return object != null ? object : createChannel();
    }

    public void release(T object) {
        if (object == null) {
            return;
        }
        synchronized (idle) {
            idle.addFirst(object);
        }
    }

    public void clear() {
        while (true) {
            T object;
            synchronized (idle) {
                object = idle.pollFirst();
            }
            if (object == null) {
                return;
            }
            closeChannel(object);
        }
    }
}
