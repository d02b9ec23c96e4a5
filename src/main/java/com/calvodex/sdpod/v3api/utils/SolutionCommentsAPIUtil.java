/*
 * Counts replies to a solution comment, either all of them or only the public ones. It fetches the
 * SolutionComments rows that name the comment as parent and takes their number.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Comments on solutions (table SolutionComments; a reply names its comment in PARENTCOMMENTID).
 */
public class SolutionCommentsAPIUtil
{
    private static final SolutionCommentsAPIUtil INSTANCE = new SolutionCommentsAPIUtil();

    public static SolutionCommentsAPIUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * The number of replies to the comment; 0 when it has none.
     */
    public Long getReplyCount(Long commentId)
    {
        return countReplies(commentId, null);
    }

    /**
     * The number of public replies to the comment.
     */
    public Long getPublicCommentCount(Long commentId)
    {
        return countReplies(commentId, new Criteria(Column.getColumn("SolutionComments", "ISPUBLIC"), Boolean.TRUE, 0));
    }

    private Long countReplies(Long commentId, Criteria extra)
    {
        if (commentId == null)
        {
            // A null comment id gives 0 without touching the database.
            return 0L;
        }
        Criteria criteria = new Criteria(Column.getColumn("SolutionComments", "PARENTCOMMENTID"), commentId, 0).and(extra);
        // The matching rows are loaded and then counted, so a comment with many replies reads all
        // of them.
        return (long) DataAccessUtil.getInstance().get("SolutionComments", criteria).size("SolutionComments");
    }
}
