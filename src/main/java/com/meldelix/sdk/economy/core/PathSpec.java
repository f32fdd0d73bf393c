/*
 * Describes a file location as a relative path under one of four app storage roots, picked by a
 * storage type (internal or external) and a directory kind (files or cache), and resolves it to an
 * absolute File on demand. Instances are immutable and compared by value, so they can serve as map
 * keys. getAbsolutePath asks getStorageDirectory for the root. That method checks availability
 * first and caches each root in static fields shared by every instance, so the Context passed in
 * matters only until that root is first found.
 */
package com.meldelix.sdk.economy.core;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class PathSpec {

    public enum StorageType {
        INTERNAL, EXTERNAL;

        /**
         * Internal storage always counts as available. External storage counts as available when
         * mounted either read-write or read-only, and every other state yields false.
         */
        public boolean isAvailable() {
            boolean result = false;

            if (this == StorageType.INTERNAL) {
                result = true;
            } else {
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    /* Available and mounted reading and writing */
                    result = true;
                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    /* Available and mounted read only */
                    result = true;
                }
            }

            return result;
        }

        /**
         * Stricter than isAvailable: external storage mounted read-only is available but not
         * writable, so callers about to write should check this instead.
         */
        public boolean isWritable() {
            boolean result = false;

            if (this == StorageType.INTERNAL) {
                result = true;
            } else {
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    /* Available and mounted reading and writing */
                    result = true;
                }
            }

            return result;
        }
    }

    public enum StorageDirectory {
        CACHE, FILES;
    }

    private final StorageType mStorageType;
    private final StorageDirectory mStorageDirectory;
    private final String mRelativePath;
    /**
     * Roots cached across all instances by getStorageDirectory. Each stays null until its Context
     * lookup returns a non-null directory, so a failed lookup is tried again on the next call.
     */
    private static File mInternalFilesDir = null;
    private static File mInternalCacheDir = null;
    private static File mExternalFilesDir = null;
    private static File mExternalCacheDir = null;

    /**
     * The shorter constructors fill any part not given with EXTERNAL and FILES.
     */
    public PathSpec(String relativePath) {
        this(relativePath, StorageType.EXTERNAL, StorageDirectory.FILES);
    }

    public PathSpec(String relativePath, StorageType storageType) {
        this(relativePath, storageType, StorageDirectory.FILES);
    }

    public PathSpec(String relativePath, StorageDirectory storageDirectory) {
        this(relativePath, StorageType.EXTERNAL, storageDirectory);
    }

    public PathSpec(String relativePath, StorageType storageType, StorageDirectory storageDirectory) {
        // A null or empty path raises IllegalArgumentException and null enums raise
        // NullPointerException, so every field is non-null afterwards and equals and hashCode need
        // no null checks.
        if (TextUtils.isEmpty(relativePath)) {
            throw new IllegalArgumentException("relativePath == null or empty");
        }

        if (storageType == null) {
            throw new NullPointerException("storageType == null");
        }

        if (storageDirectory == null) {
            throw new NullPointerException("storageDirectory == null");
        }

        this.mStorageType = storageType;
        this.mStorageDirectory = storageDirectory;
        this.mRelativePath = relativePath;
    }

    public StorageType getStorageType() {
        return this.mStorageType;
    }

    public StorageDirectory getStorageDirectory() {
        return this.mStorageDirectory;
    }

    public String getRelativePath() {
        return this.mRelativePath;
    }

    public boolean isStorageTypeAvailable() {
        return this.mStorageType.isAvailable();
    }

    public boolean isStorageTypeWritable() {
        return this.mStorageType.isWritable();
    }

    /**
     * Returns null whenever the root can't be resolved. Otherwise it joins root and relative path;
     * for example, INTERNAL/FILES with "saves/a.dat" gives "saves/a.dat" under
     * context.getFilesDir().
     */
    public File getAbsolutePath(Context context) {

        File result = null;
        File storageDirectory = getStorageDirectory(context);
        if (null != storageDirectory) {
            result = new File(storageDirectory, this.mRelativePath);
        }

        return result;
    }

    protected File getStorageDirectory(Context context) {
        File result = null;
        // Availability is rechecked on every call, even when a root is cached, so unavailable
        // external storage returns null without clearing the cache. Read-only external media still
        // yields a root, because writability is not checked here.
        if (this.mStorageType.isAvailable()) {
            if (this.mStorageType == StorageType.INTERNAL) {
                if (this.mStorageDirectory == StorageDirectory.FILES) {
                    // Once a root is cached it is returned and the context argument is ignored, so
                    // context must be non-null only while the cache is empty.
                    if (mInternalFilesDir == null) {
                        result = context.getFilesDir();
                        mInternalFilesDir = result;
                    } else {
                        result = mInternalFilesDir;
                    }
                } else {
                    if (mInternalCacheDir == null) {
                        result = context.getCacheDir();
                        mInternalCacheDir = result;
                    } else {
                        result = mInternalCacheDir;
                    }
                }
            } else {
                if (this.mStorageDirectory == StorageDirectory.FILES) {
                    if (mExternalFilesDir == null) {
                        result = context.getExternalFilesDir(null);
                        mExternalFilesDir = result;
                    } else {
                        result = mExternalFilesDir;
                    }
                } else {
                    if (mExternalCacheDir == null) {
                        result = context.getExternalCacheDir();
                        mExternalCacheDir = result;
                    } else {
                        result = mExternalCacheDir;
                    }

                }
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;

        if (obj != this) {
            if (obj == null) {
                result = false;
            } else if (!(obj instanceof PathSpec)) {
                result = false;
            } else {
                PathSpec other = (PathSpec)obj;

                // Paths are compared as exact strings, so "a/b" and "a//b" are different specs
                // even if they name the same file.
                if (other.mStorageType != this.mStorageType
                        || other.mStorageDirectory != this.mStorageDirectory
                        || !other.mRelativePath.equals(this.mRelativePath)) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Sums the same three fields that equals compares, so equal specs always get equal hashes.
        return this.mStorageType.hashCode() + this.mStorageDirectory.hashCode() + this.mRelativePath.hashCode();
    }

}
