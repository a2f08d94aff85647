// Stand-ins for Instabug's lifecycle listener contracts (only their no-op defaults exist here).
package com.instabug.library.internal.lifecycle

interface ActivityLifecycleListener

interface ComponentCallbacksListener
