// Stand-in for Instabug's set of collected retention items.
package com.instabug.library.internal.dataretention.core;

public interface RetentionItemSet {
}
