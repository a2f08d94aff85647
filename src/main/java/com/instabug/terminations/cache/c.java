package com.instabug.terminations.cache;

import android.content.Context;

import com.instabug.terminations.model.b_2;

import java.util.List;

public interface c {

    /**
     * Overloads named a and b differ only in whether a Context is passed, so callers pick one by
     * its argument list.
     */
    int a(Context context, b_2 termination);

    void b(Context context);

    void b(Context context, b_2 termination);

    int a(b_2 termination);

    List a(Context context);

}
