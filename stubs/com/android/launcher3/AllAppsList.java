// Stand-in for the launcher host's all-apps list (Launcher3-style); model tasks receive it, nothing here reads it.
package com.android.launcher3;

public class AllAppsList {
}
