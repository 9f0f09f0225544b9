/*
 * Provides a per-install device id that stays the same across launches by keeping it in a
 * .deviceinfo file under the app's files directory. getDeviceId caches the value in a static
 * field. On a miss, the synchronized loadOrCreateId reads the file, or else derives an id from
 * ANDROID_ID or a random UUID and writes it back.
 */
package com.sollavex.filemanager.user;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceIdentifier {

    private static String deviceId;

    public static String getDeviceId(Context context) {
        // After the first lookup the id comes from memory, so later calls touch neither the file
        // nor Settings.
        if (deviceId != null) {
            return deviceId;
        }

        File file = new File(context.getFilesDir(), ".deviceinfo");
        deviceId = loadOrCreateId(context, file);
        return deviceId;
    }


    /**
     * Synchronized so that two first calls run one after the other, letting the second read the
     * file the first one wrote.
     */
    synchronized static String loadOrCreateId(Context context, File file) {
        String udid;
        try {
            if (file.exists()) {
                udid = readFile(file);
            } else {
                udid = null;
            }

            if (udid == null) {
                String id;
                try {
                    id = Settings.Secure.getString(
                            context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if (id != null) {
                        // Name-based UUID: the same ANDROID_ID always maps to the same UUID
                        // string, so the id can be rebuilt if the file is lost.
                        id = UUID.nameUUIDFromBytes(id.getBytes()).toString();
                    } else {
                        id = null;
                    }
                } catch (Exception e) {
                    id = null;
                }
                if (id != null) {
                    udid = id;
                    writeFile(file, udid);
                } else {
                    // Used when ANDROID_ID is missing or its lookup throws. Unlike the derived id,
                    // it cannot be rebuilt once the file is gone.
                    udid = UUID.randomUUID().toString();
                    writeFile(file, udid);
                }
            }

            return udid;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String readFile(File file) {
        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            f.close();
            // Decodes with the default charset, matching getBytes in writeFile.
            return new String(bytes);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    static void writeFile(File file, String data) {
        try {
            FileOutputStream o = new FileOutputStream(file);
            o.write(data.getBytes());
            o.close();
        } catch (IOException e) {
            // Write failures are only printed, so the id is still returned but is not stored for
            // later launches.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

}
