/*
 * Holds the outcome of a research login: a status, a session ID and a message, fixed at
 * construction and read through getters.
 */
package com.calmefen.investment.xml;

/**
 * XML Item data object
 * specific for research login
 *
 */
public class XMLResearchLoginItem extends XMLItem {

    protected String loginStatus      = null;
    protected String sessionId        = null;
    protected String loginMessage     = null;

    protected final static String NODE_LOGINSTATUS = "name";
    protected final static String NODE_MID         = "currentmid";
    protected final static String NODE_PRICE       = "currentprice";

    /**
     * Values are stored as given, null included, without checks.
     */
    public XMLResearchLoginItem(String inStatus, String inSessionId, String inMessage) {
        loginStatus     = inStatus;
        sessionId       = inSessionId;
        loginMessage    = inMessage;
    }

    public String getLoginStatus() {
        return loginStatus;
    }

    public String getSessionID() {
        return sessionId;
    }


    public String getLoginMessage() {
        return loginMessage;
    }
}
