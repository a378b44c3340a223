/*
 * Keeps a list of accounts and a list of per-product game settings as encrypted JSON files in a
 * platform-named folder on external storage. Each save loads the current list, removes any entry
 * with the same username or product id, appends the new entry, serializes the list with Gson,
 * encrypts it and rewrites the whole file; each load reads, decrypts and parses the file back.
 * getInstance must succeed first, since initL sets the context and folder name that every file
 * operation uses. Encryption is AES/CBC with PKCS5 padding, followed by a random 16-character
 * suffix and Base64.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.co.raltatec.android.common.NFileUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.core.model.SAccount;
import id.co.raltatec.android.sdk.core.model.SGameSetting;
import id.co.raltatec.android.sdk.core.model.SListAccount;
import id.co.raltatec.android.sdk.core.model.SListGameSetting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SharedSettingsManager
{
    private static final String KTag = "MGSDK.SharedSettings";
    /**
     * The single shared instance; it is set to null again when initL throws.
     */
    private static SharedSettingsManager mInstance = null;
    private Context mContext;

    private final String mGameSettingsFilename = "game_settings.json";

    private final String mSharedAccountFilename = "shared_acc.json";
    /**
     * The only key used for both files; its UTF-8 bytes form the AES key, so their count must be a
     * valid AES key length, or genCipher throws and encrypt and decrypt return null.
     */
    private final String mKey = "PLACEHOLDER_KEY_";
    private SupportedPlatforms.Platform mPlatform;
    /**
     * The relative folder "<platform name>_SDK" passed to NFileUtils for every read and write.
     */
    private String mBaseFolder;

    //---------------------------------------------------------------------
    // INITIALIZATION
    //---------------------------------------------------------------------

    private SharedSettingsManager()
    {
    }

    /**
     * Throws on a null context; passing the same context object again returns early, and any other
     * context recomputes the platform and folder.
     */
    private void initL(Context context)
    {
        if(context == null){
            NLog.d(KTag, "Null context passed to preference manager.");
            throw new NullPointerException("Context is not ready.");
        }

        // This is a reference comparison, so passing a different Context object triggers a full
        // re-initialization even if it belongs to the same app.
        if (context == mContext) {
            return;
        }

        mContext = context;
        mPlatform = ManifestData.getPlatform(mContext);

        // For a platform name of "X", files go under "X_SDK".
        mBaseFolder = String.format("%s_%s", SdkUtils.getPlatformName(mContext), "SDK");
    }

    //---------------------------------------------------------------------
    // STATIC MEMBER
    //---------------------------------------------------------------------

    public static SharedSettingsManager getInstance(final Context aContext)
    {
        // A null context returns null and leaves any existing instance untouched.
        if(aContext == null) return null;

        if (mInstance == null) {
            mInstance = new SharedSettingsManager();
        }
        try
        {
            mInstance.initL(aContext);
        }
        catch(Exception e)
        {
            NLog.e(KTag, "Failed to initialize shared settings manager.", e);
            // Clearing the instance makes the next getInstance build a new one instead of
            // returning a half-initialized manager.
            mInstance = null;
        }
        return mInstance;
    }

    // ======================================================================
    // Save and Load account for shared
    // ======================================================================

    private Cipher genCipher(int cipherMode, String key) throws Exception
    {
        // The IV is built the same way in both modes, which decrypt relies on to reverse encrypt.
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(cipherMode , new SecretKeySpec(key.getBytes("UTF-8"), "AES"), iv);
        return cipher;
    }

    /**
     * Produces Base64 of the cipher bytes followed by a random suffix, or null on any exception;
     * for example, 40 bytes of JSON pad to 48 cipher bytes, and with the 16 suffix bytes this
     * gives 64 bytes before Base64.
     */
    private String encrypt(String strToEncrypt, String aKey)
    {
        try
        {
            Cipher cipher = genCipher(Cipher.ENCRYPT_MODE, aKey);
            // ## ENC HERE ##
            byte[] encrypted = cipher.doFinal(strToEncrypt.getBytes("UTF-8"));

            // Create Output
            ByteArrayOutputStream outForEnc = new ByteArrayOutputStream();
            outForEnc.write(encrypted);

            // append a random 16-character suffix after the encrypted bytes
            String decKey = genRandomKey();
            // Every suffix character is ASCII, so its 16 characters become exactly 16 bytes, the
            // count that decrypt strips.
            outForEnc.write(decKey.getBytes("UTF-8"));
            byte[] outAll = outForEnc.toByteArray();

            // ## BASE 64 ENC
            byte[] enc64arr = Base64.encode(outAll, Base64.DEFAULT);
            // Base64 output is ASCII, so the platform default charset does not change the text.
            return new String(enc64arr);
        }
        catch (Exception e)
        {
            NLog.d(KTag, "Failed to encrypt string: " + e.toString());
        }
        return null;
    }

    /**
     * Reverses encrypt by decoding Base64, dropping the trailing mRandomSuffixLength bytes and
     * decrypting the rest with the same key and IV.
     */
    private String decrypt(String strToDecrypt, String aDecKey)
    {
        try
        {
            // ## BASE 64 DEC
            byte[] bytesForDec = strToDecrypt.getBytes("UTF-8");
            byte[] decoded = Base64.decode(bytesForDec, Base64.DEFAULT);

            // strip the 16-character random suffix
            byte[] encrypted = Arrays.copyOfRange(decoded, 0, decoded.length - mRandomSuffixLength);

            // If the decoded data is shorter than 16 bytes, copyOfRange has already thrown and the
            // method returns null from the catch.
            Cipher cipher = genCipher(Cipher.DECRYPT_MODE, aDecKey);

            // DEC
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, "UTF-8");
        }
        catch (Exception e)
        {
            // Every failure is logged and returns null, which the load methods hand to Gson.
            NLog.d(KTag, "Failed to decrypt string: " + e.toString());
        }
        return null;
    }

    /**
     * Accounts whose login source equals the checked literal are never written; for any other
     * account, the entry with the same username is replaced and the file rewritten.
     */
    public void saveSharedAccount(SAccount aAccount)
    {
        String accountSource = aAccount.getLoginSource();
        if (accountSource != null && accountSource.equals("line"))
            return;

        List<SAccount> accounts = loadSharedAccount(false);
        // A missing or unreadable file starts a fresh list, so that save replaces all earlier
        // content.
        if (accounts != null)
        {
            // remove any account with same username
            for (SAccount it : accounts)
            {
                // Only the first match is removed, and the break is needed because continuing a
                // for-each loop after remove would throw ConcurrentModificationException.
                if (it.getUsername().equals(aAccount.getUsername()))
                {
                    accounts.remove(it);
                    break;
                }
            }
        }
        else
            accounts = new ArrayList<SAccount>();

        // Add this
        accounts.add(aAccount);

        String json = null;
        SListAccount listAccount = new SListAccount(accounts);

        // save as json to device
        Gson gson = new Gson();
        try
        {
            json = gson.toJson(listAccount);
        }
        catch(JsonSyntaxException e)
        {
            NLog.d(KTag, "Failed to Create json from List Account");
            return;
        }

        try
        {
            // The same key encrypts both files, so the load methods can use one key for both.
            String encrypted = encrypt(json, mKey);
            NLog.d(KTag, "Write file to: " + mBaseFolder + "/"+mSharedAccountFilename);
            NFileUtils.SaveToExternalStorage(mBaseFolder, mSharedAccountFilename, encrypted, false);
            NLog.d(KTag, "Success Write file to: " + mBaseFolder + "/"+mSharedAccountFilename);
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Rewrites the file without the account whose username matches; if none matches, the unchanged
     * list is written back.
     */
    public void removeSharedAccount(SAccount aAccount)
    {
        NLog.d(KTag, "removeSharedAccount(): username: " + aAccount.getUsername());
        List<SAccount> accounts = loadSharedAccount(false);
        // if no accounts are stored, exit
        if (accounts == null)
            return;

        for(SAccount it : accounts)
        {
            // The break ends the loop right after remove, for the same reason as in
            // saveSharedAccount.
            if(it.getUsername().equals(aAccount.getUsername()))
            {
                accounts.remove(it);
                break;
            }
        }

        String json = null;
        SListAccount listAccount = new SListAccount(accounts);

        // save as json to device
        Gson gson = new Gson();
        try
        {
            json = gson.toJson(listAccount);
        }
        catch(JsonSyntaxException e)
        {
            NLog.d(KTag, "Failed to Create json from List Account");
            return;
        }

        try
        {
            String encrypted = encrypt(json, mKey);
            NLog.d(KTag, "Write file to: " + mBaseFolder + "/"+mSharedAccountFilename);
            NFileUtils.SaveToExternalStorage(mBaseFolder, mSharedAccountFilename, encrypted, false);
            NLog.d(KTag, "Success Write file to: " + mBaseFolder + "/"+mSharedAccountFilename);
        }
        catch(Exception e)
        {
            return;
        }

    }

    /**
     * Returns the first account whose username matches exactly, or null when none matches or the
     * file cannot be loaded.
     */
    public SAccount getAccountFromUsername(final String aUsername)
    {
        List<SAccount> accounts = loadSharedAccount(false);
        if(accounts == null)
            return null;

        for(SAccount it: accounts)
        {
            if(it.getUsername().equals(aUsername))
                return it;
        }

        return null;
    }

    /**
     * Returns the parsed list itself, which saveSharedAccount and removeSharedAccount change in
     * place. It returns null when there is no file, decryption fails or the JSON cannot be parsed.
     */
    public List<SAccount> loadSharedAccount(boolean aSortByTimestamp)
    {
        SListAccount listAccount = null;
        String fileContent = null;
        Gson gson = new Gson();

        NLog.d(KTag, "Read file from: " + mBaseFolder + "/"+mSharedAccountFilename);
        fileContent = NFileUtils.LoadFromExternalStorage(mBaseFolder, mSharedAccountFilename);
        if(fileContent != "")
        {
            // When decrypt returns null, Gson.fromJson returns null, so the method ends on the "No
            // Account yet" path.
            String json = decrypt(fileContent, mKey);

            try
            {
                listAccount = gson.fromJson(json, SListAccount.class);
            }
            catch(JsonSyntaxException e)
            {
                NLog.d(KTag, "Failed to Read json for List Account");
                return null;
            }
        }

        if(listAccount == null)
        {
            NLog.d(KTag, "No Account yet");
            return null;
        }

        if (aSortByTimestamp)
        {
            // newest first
            Collections.sort(listAccount.getAccounts(), new Comparator<SAccount>()
            {
                public int compare(SAccount o1, SAccount o2)
                {
                    // The operands are swapped so that larger timestamps sort first; timestamps 5
                    // and 9 end up in the order 9, 5.
                    long t1 = o2.getTimestamp();
                    long t2 = o1.getTimestamp();
                    if (t1 < t2)
                        return -1;
                    else if (t1 == t2)
                        return 0;

                    return 1;
                }
            });
        }

        // Each loaded username is logged before the list is returned.
        for(SAccount it : listAccount.getAccounts())
        {
            NLog.d(KTag, "     username: " + it.getUsername());
            NLog.d(KTag, "--------------");
        }

        NLog.d(KTag, "Success Read file from: " + mBaseFolder + "/"+mSharedAccountFilename);
        return listAccount.getAccounts();
    }

    /**
     * Replaces the setting whose product id equals the new one, or starts a new list, and then
     * rewrites the whole settings file the same way as the account file.
     */
    public void saveGameSetting(SGameSetting aGameSetting)
    {
        List<SGameSetting> settings = loadGameSettings();
        if (settings != null)
        {
            // remove any setting with same product id
            for (SGameSetting it : settings)
            {
                // The first setting whose product id is equal is removed, and the break keeps the
                // loop from going on after the removal.
                if (it.getProductId().equals(aGameSetting.getProductId()))
                {
                    settings.remove(it);
                    break;
                }
            }
        }
        else
            settings = new ArrayList<SGameSetting>();

        // Add this
        settings.add(aGameSetting);

        String json = null;
        SListGameSetting listSetting = new SListGameSetting(settings);

        // save as json to device
        Gson gson = new Gson();
        try
        {
            json = gson.toJson(listSetting);
        }
        catch(JsonSyntaxException e)
        {
            NLog.d(KTag, "Failed to Create json from List Account");
            return;
        }

        try
        {
            String encrypted = encrypt(json, mKey);
            NLog.d(KTag, "Write file to: " + mBaseFolder + "/"+mGameSettingsFilename);
            NFileUtils.SaveToExternalStorage(mBaseFolder, mGameSettingsFilename, encrypted, false);
            NLog.d(KTag, "Success Write file to: " + mBaseFolder + "/"+mGameSettingsFilename);
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Returns the first setting whose product id matches, or null if there is none or the file
     * cannot be loaded.
     */
    public SGameSetting getGameSettingFromProductId(Long aProductId)
    {
        List<SGameSetting> lSettings = loadGameSettings();
        if(lSettings == null)
            return null;

        for(SGameSetting it: lSettings)
        {
            // == alone compares boxed Long identity: two separate boxes of 1000 fail it, while
            // equals matches them; the == check still matches when both sides are null.
            if(it.getProductId() == aProductId || (aProductId != null && aProductId.equals(it.getProductId())))
                return it;
        }

        return null;
    }

    /**
     * Loads the settings file the same way as loadSharedAccount, with no sorting and no per-entry
     * logging.
     */
    public List<SGameSetting> loadGameSettings()
    {
        SListGameSetting listSetting = null;
        String fileContent = null;
        Gson gson = new Gson();

        NLog.d(KTag, "Read file from: " + mBaseFolder + "/"+mGameSettingsFilename);
        fileContent = NFileUtils.LoadFromExternalStorage(mBaseFolder, mGameSettingsFilename);
        if(fileContent != "")
        {
            // A null decrypt result also ends in a null return here, through the null Gson result.
            String json = decrypt(fileContent, mKey);

            try
            {
                listSetting = gson.fromJson(json, SListGameSetting.class);
            }
            catch(JsonSyntaxException e)
            {
                NLog.d(KTag, "Failed to Read json for List Account");
                return null;
            }
        }

        if(listSetting == null)
        {
            NLog.d(KTag, "No Account yet");
            return null;
        }

        NLog.d(KTag, "Success Read file from: " + mBaseFolder + "/"+mGameSettingsFilename);
        return listSetting.getGameSettings();
    }

    /**
     * Every character in this pool is ASCII, so each takes one byte in UTF-8.
     */
    private static final char[] KRandomSuffixCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@#$%^&*()_-=+<>,.:;|{}[]".toCharArray();//characters used for the random suffix
    /**
     * decrypt strips exactly this many bytes, so encrypt and decrypt must use the same value for
     * files to read back.
     */
    private final int mRandomSuffixLength = 16; //length of the random suffix

    private String genRandomKey()
    {
        // Seeded from the current time, so calls within the same millisecond produce the same
        // suffix; the suffix is dropped on read and never affects decryption.
        Random rand = new Random(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        int numChar = KRandomSuffixCharacters.length;
        for (int i = 0; i < mRandomSuffixLength; i++)
        {
            int randIdx = Math.abs(rand.nextInt()) % numChar; // pick a random index in the defined characters array

            sb.append(KRandomSuffixCharacters[randIdx]);
        }
        return sb.toString();
    }

}
