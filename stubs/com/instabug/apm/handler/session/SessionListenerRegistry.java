// Stand-in for Instabug's APM session listener registry contract.
package com.instabug.apm.handler.session;

import java.util.Collection;

public interface SessionListenerRegistry {

    Collection getListeners();

    void addListener(SessionListener listener);
}
