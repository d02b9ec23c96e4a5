package com.adventnet.taskengine;

/**
 * Stands in for the maker's task engine: a task the scheduler runs on each firing of its schedule.
 */
public interface Task
{
    void executeTask(TaskContext context) throws Exception;
}
