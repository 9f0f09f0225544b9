/*
 * Static registry that gives each operation a serial number and parks operations by serial until
 * they are taken back. issueId first logs the operation and files a severe crash report when two
 * operations are created less than 300 ms apart, then returns the next serial. addPending stores
 * an operation under its serial and takePending removes and returns it.
 */
package com.sollavex.filemanager.operation;

import android.os.SystemClock;

import com.socialnmobile.commons.reporter.CrashReporter;
import com.socialnmobile.commons.reporter.ErrorReport;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class CommandManager {
    private static final Logger LOG = Logger.getLogger("FileManager.CommandManager");

    /**
     * Starts at 0, so the first issued serial is 1.
     */
    private static AtomicLong idCounter = new AtomicLong(0);
    private static HashMap<Long, Operation> pendingCommands = new HashMap<Long, Operation>();
    private static String lastCommandName;
    private static long lastCommandTime;

    private static void logCommand(Operation command) {
        String commandName = command.getClass().getName();
        LOG.fine("command put : " + commandName);
        long now = SystemClock.uptimeMillis();
        // The very first command has no previous time and is never reported.
        if (lastCommandTime != 0) {
            long dt = now - lastCommandTime;
            if (dt < 300) {
                String msg = "FAST COMMAND GENERATION : " + commandName;
                LOG.fine(msg);
                // The delay is reported in 100 ms units, e.g. a 250 ms gap gives 2.
                long d = dt / 100;
                ErrorReport report = CrashReporter.newReport();
                report.markSevere();
                report.setMessage("!! FAST COMMAND GENERATION !!!!");
                report.attachStackTrace();
                report.setDetail("command:" + commandName + ",prevcommand:" + lastCommandName + ",delay:" + d);
                report.send();
            }
        }
        lastCommandTime = now;
        lastCommandName = commandName;
    }

    public static long issueId(Operation command) {
        logCommand(command);
        return idCounter.incrementAndGet();
    }

    /**
     * Removing means each pending operation can be taken once; an unknown serial returns null.
     */
    public static Operation takePending(long serial) {
        Operation command = pendingCommands.remove(serial);
        return command;
    }

    public static void addPending(Operation command) {
        // A second operation with the same serial replaces the first.
        pendingCommands.put(command.getSerial(), command);
    }
}
