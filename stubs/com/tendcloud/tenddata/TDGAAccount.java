/* Stand-in for the TalkingData Game Analytics SDK (not served by Maven Central): the player account,
 * which keeps what the app sets on it and records each setting in TalkingDataGA.sCalls. */
package com.tendcloud.tenddata;

public class TDGAAccount {
    public enum AccountType { ANONYMOUS, REGISTERED }

    public enum Gender { UNKNOWN, MALE, FEMALE }

    private final String mAccountId;
    private String mAccountName;

    private TDGAAccount(String aAccountId) {
        mAccountId = aAccountId;
    }

    public static TDGAAccount setAccount(String aAccountId) {
        TalkingDataGA.record("setAccount " + aAccountId);
        return new TDGAAccount(aAccountId);
    }

    private void record(String aCall) {
        TalkingDataGA.record("account " + mAccountId + " " + aCall);
    }

    public void setAccountType(AccountType aType) {
        record("type " + aType);
    }

    public void setAccountName(String aName) {
        mAccountName = aName;
        record("name " + aName);
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAge(int aAge) {
        record("age " + aAge);
    }

    public void setGender(Gender aGender) {
        record("gender " + aGender);
    }

    public void setGameServer(String aServer) {
        record("server " + aServer);
    }

    public void setLevel(int aLevel) {
        record("level " + aLevel);
    }
}
