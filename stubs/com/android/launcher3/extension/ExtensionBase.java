// Stand-in for the launcher host's extension base: the result an extension hands back to the launcher.
package com.android.launcher3.extension;

public interface ExtensionBase {

    final class ExtensionResult<T> {
        public final boolean handled;
        public final T result;

        public ExtensionResult(boolean handled, T result) {
            this.handled = handled;
            this.result = result;
        }
    }
}
