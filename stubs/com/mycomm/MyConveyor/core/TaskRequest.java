// Stand-in for the MyConveyor library, which cannot be had here; written from MyLogUtil's calls.
package com.mycomm.MyConveyor.core;

/** a request fed to MyConveyor.execute */
public interface TaskRequest {
    TaskType getTaskType();

    Tasker getTask();
}
