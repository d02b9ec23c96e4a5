/*
 * Carries the state of one connection to the incoming mail server, from the code that opens it to
 * the code that reads from it. It has slots for three kinds of client: a JavaMail Session and
 * Store, an EWS ExchangeService and a Graph client. Both folders are typed as plain Object so that
 * each client can store its own folder type. The counts and results start at 0 rather than null,
 * so readers can unbox them before any setter has run.
 */
package com.calvodex.servicedesk.mail.fetcher;

import com.microsoft.graph.requests.GraphServiceClient;

import java.util.HashMap;

import javax.mail.Session;
import javax.mail.Store;

import microsoft.exchange.webservices.data.core.ExchangeService;

import okhttp3.Request;

/**
 * One connection to the incoming mail server, as MailUtilities built it: the client objects, the
 * inbox and error folders, their counts and the error-folder settings.
 */
public class FetcherConnectionMap
{
    private String mailServer;
    private Session sessionObject;
    private Store storeObject;
    private ExchangeService exchangeServiceObject;
    private GraphServiceClient<Request> graphClientObject;
    /**
     * The setters also accept null, and after that any caller that unboxes the getter's result
     * throws a NullPointerException.
     */
    private Long connectionResult = 0L;
    private Long pendingCount = 0L;
    /**
     * This is the only field without a setter. Callers fill the returned map in place, so everyone
     * holding this object sees the same properties.
     */
    private HashMap<String, Object> commonMailProperties = new HashMap<String, Object>();
    /**
     * These parallel connectionResult and pendingCount, but for the error folder instead of the
     * inbox.
     */
    private Long errorConnectionResult = 0L;
    private Long errorMailsCount = 0L;
    /**
     * A caller must cast this back to whatever type was stored, and a wrong cast fails only at run
     * time.
     */
    private Object defaultFolder;
    private Object errorFolder;
    /**
     * It defaults to false until setImapConnection(true) is called.
     */
    private boolean imapConnection;

    public String getMailServer()
    {
        return mailServer;
    }

    public void setMailServer(String mailServer)
    {
        this.mailServer = mailServer;
    }

    public Session getSessionObject()
    {
        return sessionObject;
    }

    public void setSessionObject(Session sessionObject)
    {
        this.sessionObject = sessionObject;
    }

    public Store getStoreObject()
    {
        return storeObject;
    }

    public void setStoreObject(Store storeObject)
    {
        this.storeObject = storeObject;
    }

    public ExchangeService getExchangeServiceObject()
    {
        return exchangeServiceObject;
    }

    public void setExchangeServiceObject(ExchangeService exchangeServiceObject)
    {
        this.exchangeServiceObject = exchangeServiceObject;
    }

    public GraphServiceClient<Request> getGraphClientObject()
    {
        return graphClientObject;
    }

    public void setGraphClientObject(GraphServiceClient<Request> graphClientObject)
    {
        this.graphClientObject = graphClientObject;
    }

    public Long getConnectionResult()
    {
        return connectionResult;
    }

    public void setConnectionResult(Long connectionResult)
    {
        this.connectionResult = connectionResult;
    }

    public Long getPendingCount()
    {
        return pendingCount;
    }

    public void setPendingCount(Long pendingCount)
    {
        this.pendingCount = pendingCount;
    }

    /**
     * This returns the live map, not a copy, so changes made through it affect this connection's
     * properties.
     */
    public HashMap<String, Object> getCommonMailProperties()
    {
        return commonMailProperties;
    }

    public Long getErrorConnectionResult()
    {
        return errorConnectionResult;
    }

    public void setErrorConnectionResult(Long errorConnectionResult)
    {
        this.errorConnectionResult = errorConnectionResult;
    }

    public Long getErrorMailsCount()
    {
        return errorMailsCount;
    }

    public void setErrorMailsCount(Long errorMailsCount)
    {
        this.errorMailsCount = errorMailsCount;
    }

    public Object getDefaultFolder()
    {
        return defaultFolder;
    }

    public void setDefaultFolder(Object defaultFolder)
    {
        this.defaultFolder = defaultFolder;
    }

    public Object getErrorFolder()
    {
        return errorFolder;
    }

    public void setErrorFolder(Object errorFolder)
    {
        this.errorFolder = errorFolder;
    }

    public boolean isImapConnection()
    {
        return imapConnection;
    }

    public void setImapConnection(boolean imapConnection)
    {
        this.imapConnection = imapConnection;
    }
}
