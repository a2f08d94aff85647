// Stand-in for Instabug's retention provider: hands out the retention items of one source.
package com.instabug.library.internal.dataretention.core;

import java.util.Collection;

public interface RetentionProvider {

    Collection getItems();
}
