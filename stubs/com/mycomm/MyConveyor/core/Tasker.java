// Stand-in for the MyConveyor library, which cannot be had here; written from MyLogUtil's calls.
package com.mycomm.MyConveyor.core;

/** the work of one request, run on the conveyor's worker */
public interface Tasker {
    void onTask();
}
