package com.instabug.terminations.cache;

import android.content.Context;

import com.instabug.terminations.model.Termination;

import java.util.List;

public interface TerminationCache {

    /**
     * Overloads named a differ only in whether a Context is passed, so callers pick one by its
     * argument list.
     */
    int a(Context context, Termination termination);

    void b(Context context);

    void insert(Context context, Termination termination);

    int a(Termination termination);

    /**
     * The return type is a raw List, so the element type is not checked at compile time.
     */
    List retrieve(Context context);

}
