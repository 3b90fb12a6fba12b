// Stand-in for com.google.android.gms.common.AccountPicker of Google Play services, not the real library;
// Maven Central does not serve the real one. Called by google-api-client-android's
// GoogleAccountCredential.newChooseAccountIntent(). The intent is answered by whoever starts it for a
// result (under Robolectric: the test, with AccountManager.KEY_ACCOUNT_NAME in the result data).
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        // Unlike the real Play services method, this stub names no target package on the intent;
        // it only sets the action and the extras.
        Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
        intent.putExtra("selectedAccount", selectedAccount);
        intent.putExtra("allowableAccounts", allowableAccounts);
        intent.putExtra("allowableAccountTypes", allowableAccountTypes);
        intent.putExtra("alwaysPromptForAccount", alwaysPromptForAccount);
        intent.putExtra("descriptionTextOverride", descriptionOverrideText);
        intent.putExtra("authTokenType", addAccountAuthTokenType);
        intent.putExtra("addAccountRequiredFeatures", addAccountRequiredFeatures);
        intent.putExtra("addAccountOptions", addAccountOptions);
        return intent;
    }
}
