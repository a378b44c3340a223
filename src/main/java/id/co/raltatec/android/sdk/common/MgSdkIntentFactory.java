package id.co.raltatec.android.sdk.common;

import android.content.Intent;

import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SMember;

/**
 * This class will create an intent object from given parameters. The intent
 * object created by this class also acts as a container for a set of values,
 * such as the login result or the selected server.
 *
 */
public class MgSdkIntentFactory {
    /**
     * True if this is a registered user.
     */
    public static final String KMgIsRegister = "id.co.raltatec.android.sdk.member.is_register";

    /**
     * The member email.
     * 
     * @see #GetLoginResultIntent(long, String, String, String, boolean, String,
     *      boolean, String)
     * @see #GetLoginResultIntent(SMember)
     */
    public static final String KMgMemberEmail = "id.co.raltatec.android.sdk.member.email";

    /**
     * The member fullname.
     * 
     * @see #GetLoginResultIntent(long, String, String, String, boolean, String,
     *      boolean, String)
     * @see #GetLoginResultIntent(SMember)
     */
    public static final String KMgMemberFullname = "id.co.raltatec.android.sdk.member.fullname";

    /**
     * The member identifier in Mg Database.
     * 
     * @see #GetLoginResultIntent(long, String, String, String, boolean, String,
     *      boolean, String)
     * @see #GetLoginResultIntent(SMember)
     */
    public static final String KMgMemberId = "id.co.raltatec.android.sdk.member.id";

    /**
     * The member image url, if any.
     * 
     * @see #GetLoginResultIntent(long, String, String, String, boolean, String,
     *      boolean, String)
     * @see #GetLoginResultIntent(SMember)
     */
    public static final String KMgMemberImageUrl = "id.co.raltatec.android.sdk.member.image_url";

    /**
     * The member login source.
     * 
     * @see #GetLoginResultIntent(long, String, String, String, boolean, String,
     *      boolean, String)
     * @see #GetLoginResultIntent(SMember)
     */
    public static final String KMgMemberLoginSource = "id.co.raltatec.android.sdk.member.login_source";

    /**
     * The login token.
     * 
     * @see #GetLoginResultIntent(long, String, String, String, boolean, String,
     *      boolean, String)
     * @see #GetLoginResultIntent(SMember)
     */
    public static final String KMgMemberMgToken = "id.co.raltatec.android.sdk.member.mg_token";

    /**
     * The member register time in milliseconds.
     */
    public static final String KMgMemberRegisterTime = "id.co.raltatec.android.sdk.member.register_time";
    /**
     * True if this is a temporary guest.
     * 
     * @see #GetLoginResultIntent(long, String, String, String, boolean, String,
     *      boolean, String)
     * @see #GetLoginResultIntent(SMember)
     */
    public static final String KMgMemberTemporaryGuest = "id.co.raltatec.android.sdk.member.temporary_guest";
    /**
     * The member username.
     * 
     * @see #GetLoginResultIntent(long, String, String, String, boolean, String,
     *      boolean, String)
     * @see #GetLoginResultIntent(SMember)
     */
    public static final String KMgMemberUsername = "id.co.raltatec.android.sdk.member.username";
    /**
     * True if this user is a vip user.
     * 
     * @see #GetLoginResultIntent(long, String, String, String, boolean, String,
     *      boolean, String)
     * @see #GetLoginResultIntent(SMember)
     */
    public static final String KMgMemberVip = "id.co.raltatec.android.sdk.member.vip";
    /**
     * The selected server.
     * 
     * @see #GetServerSelectionResultIntent(SGameServer)
     */
    public static final String KMgServerSelected = "id.co.raltatec.android.sdk.server.selected";
    /**
     * The initial balance.
     */
    public static final String KMgWalletBalance = "id.co.raltatec.android.sdk.wallet.balance";

    /**
     * Only static factories are provided, so no instance is ever created.
     */
    @SuppressWarnings("unused")
    private MgSdkIntentFactory(){
    }

    /**
     * Get an {@link Intent} holding a login result, with the values given;
     * the wallet balance and the image URL are set to default values.
     * 
     * @param aId
     *            - {@link SMember#getId()}.
     * @param aUsername
     *            - {@link SMember#getUsername()}.
     * @param aFullname
     *            - the member fullname.
     * @param aMgToken
     *            - the login token.
     * @param aIsVip
     *            - whether the member is a vip user.
     * @param aEmail
     *            - the member email.
     * @param aIsTemporaryGuest
     *            - whether the member is a temporary guest.
     * @param aLoginSource
     *            - {@link SMember#getLoginSource()}.
     * @return A modifiable {@link Intent} object to be forwarded.
     */
    public static Intent GetLoginResultIntent(long aId, String aUsername, String aFullname,
            String aMgToken, boolean aIsVip, String aEmail, boolean aIsTemporaryGuest,
            String aLoginSource){

        // The wallet balance and the image URL are written as 0 and "", so readers find a default
        // value rather than a missing key.
        return new Intent().putExtra(KMgMemberId, aId).putExtra(KMgMemberUsername, aUsername)
                .putExtra(KMgMemberFullname, aFullname).putExtra(KMgMemberMgToken, aMgToken)
                .putExtra(KMgMemberVip, aIsVip).putExtra(KMgMemberEmail, aEmail)
                .putExtra(KMgMemberTemporaryGuest, aIsTemporaryGuest).putExtra(KMgMemberLoginSource, aLoginSource)
                .putExtra(KMgWalletBalance, 0).putExtra(KMgMemberImageUrl, "");
    }

    /**
     * Get an {@link Intent} holding a login result, with every value of the
     * member.
     * 
     * @param aMember
     *            The logged in user profile.
     * @return A modifiable {@link Intent} object to be forwarded.
     */
    public static Intent GetLoginResultIntent(SMember aMember){
        // aMember must be non-null.
        return new Intent().putExtra(KMgMemberId, aMember.getId())
                .putExtra(KMgMemberUsername, aMember.getUsername())
                .putExtra(KMgMemberFullname, aMember.getFullname()).putExtra(KMgMemberMgToken, aMember.getToken())
                .putExtra(KMgMemberVip, aMember.getIsVip()).putExtra(KMgMemberEmail, aMember.getEmail())
                .putExtra(KMgMemberTemporaryGuest, aMember.isTemporaryGuest())
                .putExtra(KMgMemberLoginSource, aMember.getLoginSource())
                .putExtra(KMgMemberRegisterTime, aMember.getRegisterTime()).putExtra(KMgIsRegister, aMember.getIsRegister())
                .putExtra(KMgWalletBalance, aMember.getWalletBalance()).putExtra(KMgMemberImageUrl, aMember.getImageUrl());
    }

    /**
     * Get an {@link Intent} holding the server selected by the user.
     * 
     * @param aSelectedServer
     *            - A {@link SGameServer} object selected by user.
     * @return A modifiable {@link Intent} object to be forwarded.
     */
    public static Intent GetServerSelectionResultIntent(SGameServer aSelectedServer){
        // Sets only KMgServerSelected and nothing else, so readers of this intent must not expect
        // any member extras.
        return new Intent().putExtra(KMgServerSelected, aSelectedServer);
    }
}
