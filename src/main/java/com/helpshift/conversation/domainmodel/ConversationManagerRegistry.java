/*
 * Caches ConversationManager instances keyed by the account's local id and hands them out under
 * the registry's lock. getCurrentManager is the only method that writes to the map. It creates and
 * initializes a manager for the active account and clears every other entry, so at most one
 * manager is cached at a time. getManager and both refresh methods build a new, uninitialized
 * manager when none is cached, and they never store it.
 */
package com.helpshift.conversation.domainmodel;

import com.helpshift.account.domainmodel.Account;
import com.helpshift.account.domainmodel.AccountDomain;
import com.helpshift.common.ListUtils;
import com.helpshift.common.domain.Domain;
import com.helpshift.common.platform.Platform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maintains this: {@link Account} -> {@link ConversationManager}
 * Creates a {@link ConversationManager} for each new Account.
 */
public class ConversationManagerRegistry {
    private Map<Long, ConversationManager> managers = new HashMap<Long, ConversationManager>();
    private final Platform platform;
    private final Domain domain;
    private final AccountDomain accountDomain;

    public ConversationManagerRegistry(Platform platform, Domain domain, AccountDomain accountDomain) {
        this.platform = platform;
        this.domain = domain;
        this.accountDomain = accountDomain;
    }

    private ConversationManager createManager(Account account) {
        return new ConversationManager(platform, domain, account);
    }

    public synchronized ConversationManager getCurrentManager() {
        Account account = accountDomain.getActiveAccount();

        ConversationManager current = managers.get(account.getLocalId());

        if (current == null) {
            current = createManager(account);
            current.initialize();
            // The map is cleared after the new manager is built and before it is stored, which
            // drops managers of previously active accounts when the active account changes.
            managers.clear();
            managers.put(account.getLocalId(), current);
        }

        return current;
    }

    public synchronized ConversationManager getManager(Account account) {
        if (account == null) {
            return null;
        }
        ConversationManager manager = managers.get(account.getLocalId());
        if (manager == null) {
            // This manager is neither initialized nor cached, so each call for an uncached account
            // returns a new instance.
            manager = createManager(account);
        }
        return manager;
    }

    public synchronized void refreshManager(Account account) {
        ConversationManager manager = getManager(account);
        if (manager != null) {
            manager.refresh();
        }
    }

    /**
     * Passes the latest Account objects from the account manager to their managers. It returns
     * early when the account list is empty.
     */
    public void refreshAllManagers() {
        synchronized (this) {
            List<Account> allAccounts = domain.getAccountManager().getAllAccounts();
            if (ListUtils.isEmpty(allAccounts)) {
                return;
            }
            for (Account account : allAccounts) {
                ConversationManager conversationManager = getManager(account);
                if (conversationManager != null) {
                    conversationManager.updateAccount(account);
                }
            }
        }
    }
}
