/*
 * Single shared instance that strips path separators from a name: all slashes go, so "a/../b"
 * becomes "ab", and null passes through unchanged.
 */
package com.calvodex.servicedesk.security;

public class SecurityUtil
{
    private static final SecurityUtil INSTANCE = new SecurityUtil();

    public static SecurityUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * The name without "../", "..\", "/" and "\", so it cannot leave the folder it is saved in.
     */
    public String removeDirectoryTraversalChars(String name)
    {
        return name == null ? null : name.replace("../", "").replace("..\\", "").replace("/", "").replace("\\", "");
    }
}
