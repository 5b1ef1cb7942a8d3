// Stand-in for the MyConveyor library, which cannot be had here; written from MyLogUtil's calls.
package com.mycomm.MyConveyor.core;

public enum TaskType {
    TASK_LOG
}
