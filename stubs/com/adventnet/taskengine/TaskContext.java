package com.adventnet.taskengine;

/**
 * Stands in for the maker's task engine context: tells a running task which schedule started it.
 */
public class TaskContext
{
    private final Long scheduleId;

    public TaskContext(Long scheduleId)
    {
        this.scheduleId = scheduleId;
    }

    public Long getScheduleID()
    {
        return scheduleId;
    }
}
