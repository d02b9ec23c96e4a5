// Stands in for the AI service: records each reported suggestion (and logs it) instead of calling the service.
package com.calvodex.servicedesk.sdpai.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class AIUtil
{
    private static Logger logger = Logger.getLogger(AIUtil.class.getName());
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public static void recommendAISuggestion(Long woId, Long suggestionId, String kind, Long historyId)
    {
        String call = "request " + woId + " " + kind + " " + suggestionId + " history " + historyId;
        logger.info("AI suggestion used: " + call);
        CALLS.add(call);
    }
}
