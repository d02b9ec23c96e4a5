/*
 * Singleton file reader: readFile returns the whole file decoded as UTF-8 and ignores its boolean.
 * A missing file or undecodable bytes surface as IOException.
 */
package com.calvodex.servicedesk.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class CommonUtil
{
    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * The whole file as UTF-8 text. Every caller passes false for the flag, which asks for nothing.
     */
    public String readFile(String path, boolean flag) throws IOException
    {
        return Files.readString(Path.of(path));
    }
}
