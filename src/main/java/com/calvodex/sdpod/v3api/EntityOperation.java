/*
 * The four kinds of operation an API request can perform.
 */
package com.calvodex.sdpod.v3api;

public enum EntityOperation
{
    ADD, UPDATE, GET, DELETE
}
