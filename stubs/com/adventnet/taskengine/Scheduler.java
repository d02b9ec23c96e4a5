package com.adventnet.taskengine;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Stands in for the maker's task engine scheduler: runs each task class of the context parameter
 * "taskengine.schedules" (lines "scheduleId,taskClass,seconds") every N seconds, with a TaskContext
 * carrying the schedule id.
 */
public class Scheduler implements ServletContextListener
{
    private static Logger logger = Logger.getLogger(Scheduler.class.getName());
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

    @Override
    public void contextInitialized(ServletContextEvent event)
    {
        String schedules = event.getServletContext().getInitParameter("taskengine.schedules");
        for (String line : schedules == null ? new String[0] : schedules.trim().split("\\s*\n\\s*"))
        {
            String[] parts = line.split("\\s*,\\s*");
            schedule(Long.valueOf(parts[0]), parts[1], Long.parseLong(parts[2]));
        }
    }

    public void schedule(Long scheduleId, String taskClass, long seconds)
    {
        logger.log(Level.INFO, "Schedule {0}: {1} every {2} s", new Object[]{scheduleId, taskClass, seconds});
        executor.scheduleWithFixedDelay(() ->
        {
            try
            {
                ((Task) Class.forName(taskClass).getDeclaredConstructor().newInstance()).executeTask(new TaskContext(scheduleId));
            }
            catch (Throwable ex)
            {
                logger.log(Level.SEVERE, "Task " + taskClass + " failed", ex);
            }
        }, seconds, seconds, TimeUnit.SECONDS);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
        executor.shutdownNow();
    }
}
