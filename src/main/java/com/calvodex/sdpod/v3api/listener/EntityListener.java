/*
 * Hooks around an entity's database write; only the after-write hook must be implemented.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Registered per entity in its metadata ("listeners"); created by the framework with the no-arg constructor.
 */
public interface EntityListener
{
    default void beforeDBEvent(EntityEvent event) throws Exception
    {
    }

    void afterDBEvent(EntityEvent event) throws Exception;
}
