/*
 * Pulls older conversation history for one account from the server and stores it. canUpdate reads
 * a per-account has-older-messages flag. updateConversations uses the DAO's local id for the
 * account as the cursor and fetches one page through HistoryFetcher. It then saves the new flag
 * and merges the returned conversations through ConversationSyncer.
 */
package com.helpshift.conversation.loaders;

import com.helpshift.account.domainmodel.Account;
import com.helpshift.common.StringUtils;
import com.helpshift.common.domain.Domain;
import com.helpshift.common.exception.NetworkException;
import com.helpshift.common.exception.RootAPIException;
import com.helpshift.common.platform.Platform;
import com.helpshift.conversation.dao.ConversationDao;
import com.helpshift.conversation.dao.ConversationStatusDao;
import com.helpshift.conversation.domainmodel.ConversationSyncer;
import com.helpshift.conversation.domainmodel.HistoryFetcher;
import com.helpshift.conversation.dto.ConversationApiResponse;

public class ConversationUpdater {

    private Platform platform;
    private Domain domain;
    private Account account;
    private ConversationDao conversationDao;
    private ConversationStatusDao statusDao;
    private HistoryFetcher historyFetcher;
    private ConversationSyncer syncer;

    public ConversationUpdater(Platform platform, Domain domain, Account account) {
        this.platform = platform;
        this.domain = domain;
        this.account = account;
        this.conversationDao = platform.getConversationDao();
        this.statusDao = platform.getConversationStatusDao();
        this.historyFetcher = new HistoryFetcher(platform, domain, account);
        this.syncer = new ConversationSyncer(platform, domain, account);
    }

    public boolean canUpdate() {
        return statusDao.hasOlderMessages(account.getLocalId());
    }

    /**
     * Calls on the same instance run one at a time. It returns false without a network call when
     * there are no older messages or no cursor. True means a page was fetched and merged.
     */
    public synchronized boolean updateConversations() throws RootAPIException {
        if (!canUpdate()) {
            return false;
        }

        String cursor = conversationDao.getLocalId(account.getLocalId());
        if (StringUtils.isEmpty(cursor)) {
            return false;
        }

        ConversationApiResponse historyResponse;
        try {
            historyResponse = historyFetcher.fetchHistory(cursor);
        } catch (RootAPIException ex) {
            // Authentication failures are reported to the domain's handler before the exception is
            // rethrown, so the pager still receives it and calls onLoadError.
            if (ex.exceptionType == NetworkException.INVALID_AUTH_TOKEN || ex.exceptionType == NetworkException.AUTH_TOKEN_NOT_PROVIDED) {
                domain.getAuthFailureHandler().onAuthenticationFailure(account, ex.exceptionType);
            }
            throw ex;
        }
        // The flag is written before merging, so it is already updated if the merge fails.
        statusDao.setHasOlderMessages(account.getLocalId(), historyResponse.hasOlderMessages);
        syncer.mergeConversations(historyResponse.conversations);
        return true;
    }

}
