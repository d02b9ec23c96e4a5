/*
 * Carries state for one mail fetch: the fetcher connection, the message ids already handled, the
 * mail currently being processed and a flat map of connection details. Construction reads once
 * whether EWS mails are processed through MIME. Setting the connection map fills the details map
 * from whichever JavaMail, EWS or Graph connection the map names.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.microsoft.graph.requests.GraphServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import microsoft.exchange.webservices.data.core.ExchangeService;

import okhttp3.Request;

public class MailScheduleBean {

    private FetcherConnectionMap connectionMap = null;
    /**
     * Appended to by addToProcessedMessageIds with no duplicate check.
     */
    private ArrayList<String> processedMessageIds = new ArrayList<String>();
    private IncomingMail incomingMail = null;
    /**
     * Only added to or overwritten, never cleared, so keys from an earlier connection map remain
     * after a new one is set.
     */
    private HashMap<String, String> connectionProperties = new HashMap<String, String>();

    private boolean processEWSUsingMime = false;

    public MailScheduleBean() {
        this.initDBProps();
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so a missing or different
     * value turns MIME processing off.
     */
    private void initDBProps(){
        // Reads whether EWS fetched mails are processed using Javamail's MimeMessage
        processEWSUsingMime = Boolean.parseBoolean(MailUtilities.getInstance().getMailConfigValue("EMAIL_PROCESSING", "PROCESS_EWS_USING_MIME"));
    }

    public boolean canProcessUsingMime(){
        return processEWSUsingMime;
    }

    public FetcherConnectionMap getConnectionMap() {
        return connectionMap;
    }

    public void setConnectionMap(FetcherConnectionMap connectionMap) {
        this.connectionMap = connectionMap;
        // The details are rebuilt from the new connection map on every call.
        this.populateConnectionProperties();
    }

    public ArrayList<String> getProcessedMessageIds() {
        return processedMessageIds;
    }

    public void addToProcessedMessageIds(String messageId) {
        this.processedMessageIds.add(messageId);
    }

    public void setIncomingMail(IncomingMail incomingMailBean){
        this.incomingMail = incomingMailBean;
    }

    public IncomingMail getIncomingMail(){
        return this.incomingMail;
    }

    private void populateConnectionProperties(){
        String mailserver = this.connectionMap.getMailServer();
        // Any other non-null server value records only the "mailserver" entry.
        if (mailserver != null){
            this.connectionProperties.put("mailserver", mailserver);
            if ("javamail".equals(mailserver)){
                Session session = this.connectionMap.getSessionObject();
                Properties properties = session.getProperties();
                // Copies every JavaMail session property as a string pair.
                properties.forEach((key, value) -> {
                    connectionProperties.put(key.toString(), value.toString());
                });
                Store store = this.connectionMap.getStoreObject();
                // Host and protocol come from the store's URL.
                URLName  urlName = store.getURLName();
                connectionProperties.put("host", urlName.getHost());
                connectionProperties.put("protocol", urlName.getProtocol());
            }
            else if("ews".equals(mailserver)){
                ExchangeService exchangeService = this.connectionMap.getExchangeServiceObject();
                // For EWS, only the service URL is recorded.
                connectionProperties.put("Connection URL", exchangeService.getUrl().toString());
            }
            else if("graph".equals(mailserver)){
                GraphServiceClient<Request> graphServiceClient = this.connectionMap.getGraphClientObject();
                // For Graph, only the service root endpoint is recorded.
                connectionProperties.put("Graph Endpoint",graphServiceClient.getServiceRoot());
            }
        }
    }

    public HashMap<String, String> getConnectionProperties(){
        return this.connectionProperties;
    }
}
