/*
 * Fetches one page of conversation history for an account from the history endpoint. A layered
 * network chain is built for each call. The cursor is added to the account's user request data,
 * and the raw response string goes to the platform's response parser, which returns the
 * conversations and the has-older-messages flag.
 */
package com.helpshift.conversation.domainmodel;

import com.helpshift.account.domainmodel.Account;
import com.helpshift.common.domain.Domain;
import com.helpshift.common.domain.network.EndpointNetwork;
import com.helpshift.common.domain.network.GuardNetwork;
import com.helpshift.common.domain.network.Network;
import com.helpshift.common.domain.network.NetworkDataUtil;
import com.helpshift.common.domain.network.PlatformNetwork;
import com.helpshift.common.domain.network.ResponseCheckNetwork;
import com.helpshift.common.domain.network.SafeNetwork;
import com.helpshift.common.exception.RootAPIException;
import com.helpshift.common.platform.Platform;
import com.helpshift.common.platform.network.RequestData;
import com.helpshift.common.platform.network.Response;
import com.helpshift.conversation.dto.ConversationApiResponse;

import java.util.HashMap;

public class HistoryFetcher {
    private Platform platform;
    private Domain domain;
    private Account account;

    public HistoryFetcher(Platform platform, Domain domain, Account account) {
        this.platform = platform;
        this.domain = domain;
        this.account = account;
    }

    private Network buildHistoryRequest() {
        // Each wrapper decorates the one built before it, so SafeNetwork is outermost and the
        // endpoint call is innermost. Changing the order changes which layer handles a request or
        // response first.
        Network request = new EndpointNetwork("/conversations/history/", domain, platform);
        request = new GuardNetwork(request);
        request = new ResponseCheckNetwork(request);
        request = new PlatformNetwork(request, platform);
        return new SafeNetwork(request);
    }

    private RequestData buildCursorRequest(String cursor) {
        HashMap<String, String> cursorData = NetworkDataUtil.getUserRequestData(account);
        // The cursor is put after the user data is built, so it replaces any cursor key that data
        // already has.
        cursorData.put("cursor", cursor);
        return new RequestData(cursorData);
    }

    /**
     * A new network chain is built on every call. Failures reach the caller as RootAPIException.
     */
    public ConversationApiResponse fetchHistory(String cursor) throws RootAPIException {
        Network request = buildHistoryRequest();
        RequestData cursorRequest = buildCursorRequest(cursor);
        Response response = request.makeRequest(cursorRequest);
        return platform.getResponseParser().parseConversationHistory(response.responseString);
    }
}
