/*
 * A plain Struts form bean holding one solution's id, title, description, status name, topic name,
 * creator and owner ids. SolutionUtil.getSolutionDetails fills it, and the notification code reads
 * the status, creator and owners from it.
 */
package com.adventnet.servicedesk.kbase.form;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;

/**
 * A solution as read from the store, for the solution notifications.
 */
public class SolutionForm extends ActionForm
{
    private Long solutionId;
    private String title;
    private String description;
    private String statusName;
    private String topicName;
    private Long createdBy;
    /**
     * The owner list is created once and never replaced; getOwnerIds returns this live list, so
     * owners are added through it.
     */
    private final List<Long> ownerIds = new ArrayList<Long>();

    public Long getSolutionId()
    {
        return solutionId;
    }

    public void setSolutionId(Long solutionId)
    {
        this.solutionId = solutionId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getStatusName()
    {
        return statusName;
    }

    public void setStatusName(String statusName)
    {
        this.statusName = statusName;
    }

    public String getTopicName()
    {
        return topicName;
    }

    public void setTopicName(String topicName)
    {
        this.topicName = topicName;
    }

    public Long getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy)
    {
        this.createdBy = createdBy;
    }

    public List<Long> getOwnerIds()
    {
        return ownerIds;
    }
}
