/*
 * Keeps accounts in memory, keyed by name, creating, looking up, listing and removing them.
 */
package st.ata.mc.applimpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import st.ata.mc.appl.Account;
import st.ata.mc.appl.Accounts;
import st.ata.mc.appl.DocumentStoreDocuments;

class AccountsImpl implements Accounts {

    private final Map mAccts;
    private final DocumentStoreDocuments mDS;

    AccountsImpl(DocumentStoreDocuments ds) {
        mDS = ds;
        mAccts = new HashMap();
    }

    /**
     * Removing a name that is not present leaves the map unchanged.
     */
    public void deleteAccount(String accountName) {
        mAccts.remove(accountName);
    }

    public String[] getAllAccountNames(int type) {
        ArrayList list = new ArrayList();
        for (Iterator it = mAccts.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            // The type argument acts as a bit mask: for example, 6 matches accounts of type 2 or
            // 4, and 0 matches none.
            if ((getAccount(key).getType() & type) != 0)
                list.add(key);
        }

        return (String[]) list.toArray(new String[list.size()]);
    }

    public Account getAccount(String name) {
        // Returns null for an unknown name.
        return (Account) mAccts.get(name);
    }

    public Account newAccount(String name, int type) {
        Account account;
        // Types 1, 2 and 4 all produce an AccountImpl; any other type throws.
        switch (type) {
            case 1:
                account = new AccountImpl(type);
                break;

            case 2:
            case 4:
                account = new AccountImpl(type);
                break;
            default:
                throw new RuntimeException("Unknown account type " + type);
        }

        account.setName(name);
        // An existing account with the same name is replaced.
        mAccts.put(name, account);
        return account;
    }

    public void update(String name, Account account) {
    }

    public void save() {
    }

}
