package org.norvevik.runtime.loader;

import dalvik.system.DexClassLoader;

/**
 * Lookup order: already loaded, then parent, then own dex, then fallbackLoader; it can return null
 * instead of throwing.
 */
public class FallbackDexClassLoader extends DexClassLoader {
    private boolean fallbackEnabled = true;
    private ClassLoader fallbackLoader;
    private ToggleState hookState;
    private boolean hookApplied;

    public FallbackDexClassLoader(String dexPath, String optimizedDirectory,
                                  String librarySearchPath, ClassLoader parent,
                                  ClassLoader fallbackLoader) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
        this.fallbackLoader = fallbackLoader;
        hookState = new ToggleState();
        // hookApplied starts equal to the flag, so the first fallback delegation is allowed.
        hookApplied = hookState.getFlag();
    }

    public void enableFallback() { fallbackEnabled = true; }

    public void disableFallback() { fallbackEnabled = false; }

    @Override
    protected Class<?> loadClass(String className, boolean resolve)
            throws ClassNotFoundException
    {
        Class<?> c = null;

        // try to find a previously loaded class
        c = findLoadedClass(className);
        if (c == null) {
            // try to load class using the parent
            try {
                // A parent ClassNotFoundException is swallowed so the lookup can continue locally.
                if (getParent() != null) {
                    c = getParent().loadClass(className);
                }
            } catch (ClassNotFoundException e) { /* ignored */ }
        }
        if (c != null) {
            return c;
        }
        try {
            // load class using own classloader
            c = findClass(className);
        } catch (ClassNotFoundException e) { /* ignored */ }
        // With fallback disabled, a class neither the parent nor the own dex can supply gives
        // null, not ClassNotFoundException.
        if (fallbackEnabled) {
            if (c == null) {
                if (fallbackLoader != null) {
                    // load class using outer classloader for fallback
                    synchronized (fallbackLoader) {
                        // The values differ only while a delegation is running; a nested call then
                        // returns null instead of recursing. Resyncing there means only the next
                        // nested call is skipped.
                        if (hookApplied == hookState.getFlag()) {
                            try {
                                // mark the delegation so that a re-entrant call skips it
                                hookState.toggle();
                                c = fallbackLoader.loadClass(className);
                            }
                            catch (Exception cnfe) {
                                // Any failure from the fallback, including runtime exceptions,
                                // becomes a ClassNotFoundException with no message or cause.
                                throw new ClassNotFoundException();
                            }
                            finally {
                                // Resyncs even when the fallback throws, so the next top-level
                                // delegation is allowed.
                                hookApplied = hookState.getFlag();
                            }
                        }
                        else {
                            // re-entrant call during delegation: skip it
                            hookApplied = hookState.getFlag();
                        }
                    }
                }
            }
        }
        return c;
    }

    private static class ToggleState {
        private boolean flag;
        public boolean getFlag() {
            return flag;
        }
        public void toggle() {
            flag = !flag;
        }
    }

}
