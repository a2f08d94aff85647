// Stand-in for Instabug's guarded unit of work.
package com.instabug.library.internal.utils.stability.execution;

public interface Executable {

    void execute() throws Exception;
}
