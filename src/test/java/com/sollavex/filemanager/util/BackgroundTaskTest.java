/*
 * Checks the BackgroundTask contract with Recorder, a subclass that logs each callback and whether
 * it ran on the main looper. The first test expects onPreExecute to run during execute, the work
 * to run on another thread, and progress and the result to be delivered only when the main looper
 * is idled. It also expects a second execute to throw. The second test expects a cancel during the
 * work, and also an exception thrown by the work, to end in onCancelled(null) instead of
 * onPostExecute.
 */
package com.sollavex.filemanager.util;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The task contract every list, copy and load job leans on. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    /** Records where each step ran; doInBackground waits for the latch when given one. */
    static class Recorder extends BackgroundTask<String, Integer, String> {
        /**
         * Both the worker and the main looper append to this list while the test thread reads it,
         * hence the copy-on-write list.
         */
        final List<String> steps = new CopyOnWriteArrayList<>();
        /**
         * Counted down once the work begins, so a test can cancel only after the worker is
         * running.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * When null, doInBackground does not wait.
         */
        final CountDownLatch go;
        /**
         * Written on the worker thread and read by the test thread, hence volatile.
         */
        volatile Thread worker;

        Recorder(CountDownLatch go) {
            super(TaskPriority.HIGH);
            this.go = go;
        }

        /**
         * A worker thread has no looper or a different one, so only callbacks on the main looper
         * are logged as "main".
         */
        private String where() {
            return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
        }

        @Override
        protected void onPreExecute() {
            steps.add("pre:" + where());
        }

        @Override
        protected String doInBackground(String... params) {
            worker = Thread.currentThread();
            started.countDown();
            try {
                // The wait is capped at five seconds, so a latch that is never released still lets
                // the work end.
                if (go != null) go.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                steps.add("interrupted");
            }
            // Returns null once cancelled, which is the value onCancelled is expected to receive.
            if (isCancelled()) {
                steps.add("saw cancel");
                return null;
            }
            // The input "fail" throws out of the work; the second test expects that to end in
            // onCancelled with null.
            if ("fail".equals(params[0])) {
                throw new IllegalStateException("failed on purpose");
            }
            publishProgress(50);
            return params[0].toUpperCase();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            steps.add("progress " + values[0] + ":" + where());
        }

        @Override
        protected void onPostExecute(String result) {
            steps.add("post " + result + ":" + where());
        }

        @Override
        protected void onCancelled(String result) {
            steps.add("cancelled " + result + ":" + where());
        }
    }

    /**
     * Repeats up to 500 rounds of a 10 ms sleep followed by a main looper idle (about five
     * seconds). Callbacks posted to the main looper run only when it is idled, and the assert
     * fails if the task never reaches FINISHED.
     */
    private static void idleUntil(BackgroundTask<?, ?, ?> task) throws InterruptedException {
        for (int i = 0; i < 500 && task.getStatus() != BackgroundTask.TaskStatus.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(BackgroundTask.TaskStatus.FINISHED, task.getStatus());
    }

    @Test
    public void resultAndProgressArriveOnTheMainLooper() throws Exception {
        Recorder task = new Recorder(null);
        assertSame(BackgroundTask.TaskStatus.PENDING, task.getStatus());
        task.execute("done");
        // onPreExecute has already run on the calling main thread, synchronously inside execute.
        assertEquals(List.of("pre:main"), task.steps);
        // waitForResult blocks the test thread until the worker returns "DONE", the upper-cased
        // input.
        assertEquals("DONE", task.waitForResult());
        assertNotSame(Thread.currentThread(), task.worker);
        // nothing reaches the caller before the main looper runs
        assertEquals(List.of("pre:main"), task.steps);
        idleUntil(task);
        assertEquals(List.of("pre:main", "progress 50:main", "post DONE:main"), task.steps);
        try {
            // A task that has finished must refuse a second execute with IllegalStateException.
            task.execute("again");
            fail("a task ran twice");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void cancelStopsTheWorkAndCallsOnCancelledInstead() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        Recorder task = new Recorder(go);
        task.execute("work");
        assertTrue(task.started.await(5, TimeUnit.SECONDS));
        // The first cancel returns true and marks the task. Releasing the latch afterwards lets
        // the worker see the cancel.
        assertTrue(task.cancel());
        assertTrue(task.isCancelled());
        go.countDown();
        idleUntil(task);
        assertEquals(List.of("pre:main", "saw cancel", "cancelled null:main"), task.steps);
        // Once the task has finished, cancel returns false.
        assertFalse(task.cancel());

        Recorder failing = new Recorder(null);
        failing.execute("fail");
        idleUntil(failing);
        assertEquals(List.of("pre:main", "cancelled null:main"), failing.steps);
    }
}
