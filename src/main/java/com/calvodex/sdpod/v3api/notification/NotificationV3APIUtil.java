package com.calvodex.sdpod.v3api.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Notifications of the v3 entities: the notification templates (table NotificationTemplate).
 */
public class NotificationV3APIUtil
{
    private static final NotificationV3APIUtil INSTANCE = new NotificationV3APIUtil(null);
    private static final Map<String, NotificationV3APIUtil> ENTITY_INSTANCES = new ConcurrentHashMap<String, NotificationV3APIUtil>();

    private final String entityName;

    private NotificationV3APIUtil(String entityName)
    {
        this.entityName = entityName;
    }

    public static NotificationV3APIUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * The instance working on the notifications of the named entity.
     */
    public static NotificationV3APIUtil getInstance(String entityName)
    {
        return ENTITY_INSTANCES.computeIfAbsent(entityName, NotificationV3APIUtil::new);
    }

    /**
     * The templates of the module and type, each {id, name, module, type, subject, description}.
     */
    public JSONObject[] getNotificationJSON(String module, String type)
    {
        Criteria criteria = new Criteria(Column.getColumn("NotificationTemplate", "MODULE"), module, 0)
                .and(new Criteria(Column.getColumn("NotificationTemplate", "TYPE"), type, 0));
        List<JSONObject> templates = new ArrayList<JSONObject>();
        for (Iterator<Row> rows = DataAccessUtil.getInstance().get("NotificationTemplate", criteria).getRows("NotificationTemplate"); rows.hasNext();)
        {
            templates.add(getTemplateJSON(rows.next()));
        }
        return templates.toArray(new JSONObject[0]);
    }

    public static JSONObject getTemplateJSON(Row row)
    {
        JSONObject json = new JSONObject().put("id", String.valueOf(row.get("TEMPLATEID"))).put("name", row.get("NAME"));
        return json.put("module", row.get("MODULE")).put("type", row.get("TYPE")).put("subject", row.get("SUBJECT")).put("description", row.get("DESCRIPTION"));
    }
}
