// Stand-in for the terminations' reporting predicate singleton (R8-named): termination calibration events are reported while the SDK is enabled.
package com.instabug.terminations.diagnostics;

import com.instabug.library.Instabug;

import kotlin.jvm.functions.Function0;

final class a_2 implements Function0<Boolean> {

    static final a_2 a = new a_2();

    @Override
    public Boolean invoke() {
        return Instabug.isEnabled();
    }
}
