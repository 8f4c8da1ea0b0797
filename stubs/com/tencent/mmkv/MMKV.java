/*
 * Stand-in for Tencent's MMKV key-value store (com.tencent.mmkv.MMKV), whose native library does not load on a JVM.
 * Only the members the app calls. Each store id is one file in the folder given to initialize() (default
 * files/mmkv), rewritten on every change with Java serialization, so typed values last across restarts of the app.
 * A store opened earlier follows a later initialize() with another folder. The process mode is ignored (one JVM
 * process), and so is the crypt key: the files are not encrypted.
 */
package com.tencent.mmkv;

import android.content.Context;
import java.io.*;
import java.util.*;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;
    private static final Map<String, MMKV> instances = new HashMap<>();
    private static volatile File rootDir;

    private final String id;
    private File loadedFrom;
    private HashMap<String, Object> values; // insertion order, so key lists read back in the order written

    private MMKV(String id) { this.id = id; }

    public static String initialize(Context context) {
        return initialize(context, context.getFilesDir().getAbsolutePath() + "/mmkv");
    }

    public static String initialize(Context context, String rootDir) {
        File dir = new File(rootDir);
        dir.mkdirs();
        MMKV.rootDir = dir;
        return rootDir;
    }

    // The stand-in writes no log.
    public static void setLogLevel(MMKVLogLevel level) {}

    public static MMKV defaultMMKV() { return mmkvWithID("mmkv.default", SINGLE_PROCESS_MODE); }

    public static MMKV mmkvWithID(String mmapID, int mode) { return mmkvWithID(mmapID, mode, null); }

    public static synchronized MMKV mmkvWithID(String mmapID, int mode, String cryptKey) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        return instances.computeIfAbsent(mmapID, MMKV::new);
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Object> values() {
        File file = new File(rootDir, id);
        if (!file.equals(loadedFrom)) {
            loadedFrom = file;
            values = new LinkedHashMap<>();
            if (file.exists()) try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                values = (HashMap<String, Object>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return values;
    }

    private synchronized boolean put(String key, Object value) {
        if (value == null) values().remove(key); else values().put(key, value);
        return save();
    }

    private boolean save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(loadedFrom))) {
            out.writeObject(values);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values().get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public boolean encode(String key, boolean value) { return put(key, value); }
    public boolean encode(String key, int value) { return put(key, value); }
    public boolean encode(String key, long value) { return put(key, value); }
    public boolean encode(String key, float value) { return put(key, value); }
    public boolean encode(String key, double value) { return put(key, value); }
    public boolean encode(String key, String value) { return put(key, value); }
    public boolean encode(String key, Set<String> value) { return put(key, value == null ? null : new HashSet<>(value)); }

    public boolean decodeBool(String key) { return decodeBool(key, false); }
    public boolean decodeBool(String key, boolean defaultValue) { return get(key, Boolean.class, defaultValue); }
    public int decodeInt(String key) { return decodeInt(key, 0); }
    public int decodeInt(String key, int defaultValue) { return get(key, Integer.class, defaultValue); }
    public long decodeLong(String key, long defaultValue) { return get(key, Long.class, defaultValue); }
    public float decodeFloat(String key, float defaultValue) { return get(key, Float.class, defaultValue); }
    public double decodeDouble(String key, double defaultValue) { return get(key, Double.class, defaultValue); }
    public String decodeString(String key) { return get(key, String.class, null); }

    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Set<String> set = get(key, Set.class, null);
        return set == null ? defaultValue : new HashSet<>(set);
    }

    public synchronized String[] allKeys() { return values().keySet().toArray(new String[0]); }

    // Like the real store (a SharedPreferences.Editor), remove returns the store itself.
    public MMKV remove(String key) {
        put(key, null);
        return this;
    }

    public synchronized void clearAll() {
        values().clear();
        save();
    }
}
