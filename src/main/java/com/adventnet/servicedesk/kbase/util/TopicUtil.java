/*
 * Collects every topic below a knowledge-base topic by walking the PARENTID links one level at a
 * time, with one store query per level through DBUtilities.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.ArrayList;

/**
 * Knowledge-base topics (table KB_Topics, PARENTID names the parent topic).
 */
public class TopicUtil
{
    private static final TopicUtil INSTANCE = new TopicUtil();

    public static TopicUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * The ids of every topic below the given one, at any depth.
     */
    public ArrayList<Long> getSubTopicIds(Long topicId)
    {
        ArrayList<Long> ids = new ArrayList<Long>();
        ArrayList<Long> parents = new ArrayList<Long>();
        parents.add(topicId);
        // Each round queries the topics whose PARENTID is in the current level and makes the new
        // ones the next level, e.g. topic 1 with child 2 and grandchild 3 gives [2] in round one,
        // [3] in round two, nothing in round three, and returns [2, 3].
        while (!parents.isEmpty())
        {
            ArrayList<Long> children = new ArrayList<Long>();
            for (Object id : DBUtilities.getInstance().getResultVector("KB_Topics", new Criteria(Column.getColumn("KB_Topics", "PARENTID"), parents.toArray(), 8), "TOPICID"))
            {
                // Skipping ids already collected, and the starting topic itself, stops a cycle in
                // the PARENTID links from looping forever.
                if (!ids.contains(id) && !id.equals(topicId))
                {
                    children.add((Long) id);
                }
            }
            ids.addAll(children);
            parents = children;
        }
        return ids;
    }
}
