/*
 * Builds the web addresses the client opens in a browser. Some are plain pages on the web server.
 * Others are browse, history and published-folder pages, which are wrapped in a signed auto-login
 * link. Host and scheme come from EndPointMgr on every call, and the server fixed by ConfigManager
 * is used unless a private server is configured. Page state travels in the URI fragment as
 * key=value pairs joined by "::". getAutoLoginUrl reduces a URL to its path and fragment, signs it
 * with HMAC-SHA1 keyed by the session token, and points it at the auto-login endpoint under the
 * web root with a two-hour expiry.
 */
package norravio.client.helper;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.ConfigManager;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.common.Platform;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.connection.EndPointMgr;
import norravio.client.context.RuntimeContext;

public class WebUrlHelper {

    /**
     * Read once when the class loads, and only returned by getWebServer when the server is not
     * private.
     */
    private static final String   DEFAULT_WEBSERVER      = ConfigManager.instance().getWebServer();

    /**
     * Keys written into the URI fragment through buildFragmentParam; each is followed by its
     * value.
     */
    private static final String   KEY_TAB                = "tab";
    private static final String   KEY_SANDBOX_ID         = "id";
    private static final String   KEY_SANDBOX_MAGIC      = "magic";
    private static final String   KEY_PATH               = "path";
    private static final String   KEY_HISTORY            = "history";
    public static final String    URL_HELPER_CENTER      = "http://help.app.example/";
    public static final String    URL_MULTI_SYNC_FOLDER_TIP = "http://help.app.example/?p=871";
    public static final String    URL_SERVICE_TERMS      = "http://help.app.example/?page_id=490";
    public static final String    URL_ENTERPRISE         = "http://app.example/s/enterprise";
    public static final String    URL_WHATS_NEW          = "http://help.app.example/?p=1419";
    public static final String    URL_CANNOT_RECEIVE_TEXT = "http://help.app.example/?p=2924";
    /**
     * Relative to the web root: getAutoLoginUrl puts it directly after getWebRoot() with no slash
     * in between, so the root must supply the separator.
     */
    private static final String   URL_AUTOLOGIN          = "d/openUrlFromClient";
    private static final String   HMACSHA1               = "HMacSHA1";
    /**
     * Lifetime of a signed auto-login link, added to the current Unix time as 7200 seconds.
     */
    private static final int      EXPIRED_HOURS          = 2;
    /**
     * Picked once at class load from the running OS: Linux first, then Windows, and every other
     * platform gets the third value.
     */
    public static final String    EMAIL_ADDRESS_FEEDBACK = Platform.isLinux() ? "linux.feedback@app.example"
                                                           : (Platform.isWindows()
                                                                   ? "windows.feedback@app.example"
                                                                   : "osx.feedback@app.example");

    /**
     * Values of the "tab" fragment key; getValue returns the lowercase string placed in the URL,
     * e.g. BROWSE_PUB gives "browsepub".
     */
    public static enum PageTab {

        START("start"), BROWSE("browse"), BROWSE_PUB("browsepub"), SANDBOX("sandbox"), REFERRAL(
                "referral");

        private final String value_;

        PageTab(String value) {
            this.value_ = value;
        }

        public String getValue() {
            return value_;
        }

    }

    /**
     * @return web站点使用的protocol, e.g. "http" or "https"
     */
    public static String getScheme() {
        return EndPointMgr.instance().getAppServer().getProtoScheme();
    }

    /**
     * 获取web站点的根地址
     * 
     * @return WebRoot地址
     */
    public static String getWebRoot() {
        return EndPointMgr.instance().getWebRootUrl();
    }

    /**
     * Returns host[:port] only, without a scheme, so it can be passed as the authority argument of
     * the URI constructors below.
     */
    public static String getWebServer() {
        if (!EndPointMgr.instance().isPrivateServer()) {
            return DEFAULT_WEBSERVER;
        }
        URI uri = null;
        try {
            // For a private server the authority is taken from the configured web root, e.g. a
            // root on host "host" with port 8443 yields "host:8443". A malformed root is treated
            // as fatal.
            uri = new URI(WebUrlHelper.getWebRoot());
        }
        catch (URISyntaxException e) {
            throw new FatalException(e);
        }
        return uri.getAuthority();
    }

    /**
     * 默认浏览文件页面浏览根目录
     * 
     * @return 云桥一下主页面的url
     */
    public static String getBrowseFileUrl() {
        // The whole web root goes through auto-login, and only its path survives, so the link
        // lands on the root page.
        String url = getWebRoot();
        return getAutoLoginUrl(url);
    }

    /**
     * 只适用于路径在同步文件夹的情况
     */
    public static String getBrowseFileUrl(NorravioPath parentPath) {
        // Splits the path into its sandbox id, magic and in-sandbox path string for the overload
        // below.
        NorravioPath nsPath = parentPath;
        return getBrowseFileUrl(nsPath.getSandbox().getId(), nsPath.getSandbox().getMagic(),
                nsPath.toNorravioPath());
    }

    public static String getBrowseFileUrl(long sandboxId, long sandboxMagic,
                                          String browsePath) {
        try {
            // Produces e.g. "tab=browse::id=1f::magic=a0::path=%2Fdocs%2Fa.txt::". Ids are written
            // in hex, and the path is form-encoded, so '/' becomes %2F and a space becomes '+'.
            String fragment = buildFragmentParam(KEY_TAB, PageTab.BROWSE.getValue(), KEY_SANDBOX_ID,
                    Long.toString(sandboxId, 16), KEY_SANDBOX_MAGIC,
                    Long.toString(sandboxMagic, 16), KEY_PATH, urlEncode(browsePath));
            // The URI constructor percent-quotes the fragment, including the '%' signs from
            // urlEncode. getAutoLoginUrl reads it back with getFragment, which decodes that layer
            // again.
            String url = new URI(getScheme(), getWebServer(), "/", null, fragment).toASCIIString();
            return getAutoLoginUrl(url);
        }
        catch (Exception e) {
            throw new FatalException(e);
        }
    }

    public static String getSyncFolderPubPageUrl(NSSandbox sandbox) {
        return getSyncFolderPubPageUrl(sandbox.getId(), sandbox.getMagic());
    }

    public static String getSyncFolderPubPageUrl(long sandboxId, long sandboxMagic) {
        try {
            // Public page path with both values in hex, e.g. id 255 and magic 16 give
            // "/c/sd/ff/10". Unlike the browse pages, this link is not wrapped for auto-login.
            String path = String.format("/c/sd/%s/%s", Long.toString(sandboxId, 16),
                    Long.toString(sandboxMagic, 16));
            return new URI(getScheme(), getWebServer(), path, null, null).toASCIIString();
        }
        catch (URISyntaxException e) {
            throw new FatalException(e);
        }
    }

    public static String getResetPasswordPage() {
        try {
            // Returned as is, without the auto-login wrapper.
            return new URI(getScheme(), getWebServer(), "/d/forget_pwd", null, null).toASCIIString();
        }
        catch (URISyntaxException e) {
            throw new FatalException(e);
        }
    }

    public static String getPricingPage() {
        try {
            return new URI(getScheme(), getWebServer(), "/s/pricing", null, null).toASCIIString();
        }
        catch (URISyntaxException e) {
            throw new FatalException(e);
        }
    }

    public static String getFileHistoryPage(NorravioPath nsPath) {
        NSSandbox sandbox = nsPath.getSandbox();
        // Same fragment as a browse link plus history=true. Long.toHexString prints the bits of
        // each id as unsigned hex.
        String fragment = buildFragmentParam(KEY_TAB, PageTab.BROWSE.getValue(), KEY_SANDBOX_ID,
                Long.toHexString(sandbox.getId()), KEY_SANDBOX_MAGIC,
                Long.toHexString(sandbox.getMagic()), KEY_PATH, urlEncode(nsPath.toNorravioPath()),
                KEY_HISTORY, Boolean.TRUE.toString());
        try {
            String url = new URI(getScheme(), getWebServer(), "/", null, fragment).toASCIIString();
            return getAutoLoginUrl(url);
        }
        catch (URISyntaxException e) {
            throw new FatalException(e);
        }
    }

    /**
     * Get a my-published url opening with the folder on it selected
     */
    public static String getMngMyPubUrl(NSSandbox sandbox) {
        // Opens the published-folder tab at the sandbox root; "/" is written literally rather than
        // passed through urlEncode.
        String fragment = buildFragmentParam(KEY_TAB, PageTab.BROWSE_PUB.getValue(), KEY_SANDBOX_ID,
                Long.toHexString(sandbox.getId()), KEY_SANDBOX_MAGIC,
                Long.toHexString(sandbox.getMagic()), KEY_PATH,
                "/");
        try {
            String url = new URI(getScheme(), getWebServer(), "/", null, fragment).toASCIIString();
            return getAutoLoginUrl(url);
        }
        catch (URISyntaxException e) {
            throw new FatalException(e);
        }
    }

    public static String urlPathEncode(String str) {
        try {
            // Passes str as the fragment of URI(scheme, ssp, fragment), so characters illegal in a
            // fragment are percent-quoted and non-ASCII characters become UTF-8 escapes.
            // substring(1) then drops the leading '#'. Example: "a b" gives "#a%20b", then
            // "a%20b".
            return new URI(null, null, str).toASCIIString().substring(1);
        }
        catch (URISyntaxException e) {
            throw new FatalException(e);
        }
    }

    /**
     * It accept an array of key value pair
     */
    private static String buildFragmentParam(String... keyValues) {
        // Needs a non-null, non-empty array of even length; otherwise Guava throws
        // NullPointerException or IllegalArgumentException.
        Preconditions.checkNotNull(keyValues);
        Preconditions.checkArgument(keyValues.length > 0);
        Preconditions.checkArgument((keyValues.length & 1) == 0,
                "The key values should be in pair");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (i != 0)
                sb.append("::");
            sb.append(keyValues[i]).append("=").append(keyValues[i + 1]);
        }
        // A trailing "::" is always appended, so ("tab","start") yields "tab=start::".
        sb.append("::");
        return sb.toString();
    }

    public static String getAutoLoginUrl(String url) {
        URI webURL;
        try {
            webURL = new URI(url);
        }
        catch (URISyntaxException e) {
            throw new FatalException(e);
        }
        // Scheme, host and query are dropped: only the path plus "#fragment" is signed and passed
        // on, so the host used to build the URL does not matter.
        String path = webURL.getPath();
        // An empty or absent fragment adds no '#'.
        if (!Strings.isNullOrEmpty(webURL.getFragment())) {
            path = path + "#" + webURL.getFragment();
        }
        String sessionToken = RuntimeContext.getContext().getSessionToken();
        // The two-step verification flag comes from the local property store and defaults to false
        // when unset. It is both signed and sent as sn.
        boolean enabledTwoStepsVerification = PropertyDAO.get(NorravioDb.instance(), "config",
                "enable_safe_guard", false);
        url = getAutoLoginUrl(path, sessionToken, enabledTwoStepsVerification);
        return url;
    }

    private static String getAutoLoginUrl(String url, String sessionToken,
                                          boolean enabledTwoStepsVerification) {
        String userAccount = RuntimeContext.getContext().getUserName();

        // Expiry in Unix seconds: if the clock reads 1,000,000 seconds, ep becomes 1,007,200.
        long expiredTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                + TimeUnit.HOURS.toSeconds(EXPIRED_HOURS);
        // The HMAC binds user, target path, expiry and flag to the session token, so changing any
        // of these query values makes sg no longer match.
        String hmac = calcHash(sessionToken, userAccount, url, expiredTime,
                enabledTwoStepsVerification);
        // Every free-text value is form-encoded, including the base64 signature, whose '+', '/'
        // and '=' would otherwise be read as query syntax. The expiry is a plain number and sn is
        // 1 or 0.
        String autoLoginUrl = String.format("%s%s?un=%s&du=%s&ep=%s&sg=%s&sn=%s",
                WebUrlHelper.getWebRoot(), WebUrlHelper.URL_AUTOLOGIN,
                WebUrlHelper.urlEncode(userAccount), WebUrlHelper.urlEncode(url), expiredTime,
                WebUrlHelper.urlEncode(hmac), enabledTwoStepsVerification ? 1 : 0);

        return autoLoginUrl;
    }

    public static String urlEncode(String url) {
        try {
            // Form encoding from URLEncoder: spaces become '+', and '/', '#' and '?' become %2F,
            // %23 and %3F.
            return URLEncoder.encode(url, "UTF-8");
        }
        catch (final UnsupportedEncodingException e) {
            throw new FatalException(e);
        }
    }

    /**
     * 基于sessionToken、用户名、网站路径、过期时间和双重认证的开关状态计算跳转登陆页的hmac
     * 
     * @see #getAutoLoginUrl(String)
     */
    private static String calcHash(String sessionToken, String userAccount, String url,
                                   long expiredTime, boolean enabledTwoStepsVerification) {
        // The key is the UTF-8 session token. The message is user name, path, expiry and flag, fed
        // in exactly that order, so reordering the update calls changes the digest.
        byte[] tokenByteArr = StringUtils.stringToUTF8Bytes(sessionToken);
        byte[] emailByteArr = StringUtils.stringToUTF8Bytes(userAccount);
        byte[] urlByteArr = StringUtils.stringToUTF8Bytes(url);
        // Guava writes the expiry as 8 big-endian bytes and the flag as 4, e.g. true gives 00 00
        // 00 01.
        byte[] timeoutByteArr = Longs.toByteArray(expiredTime);
        byte[] enabledTwoStepsVerificationByteArr = Ints
                .toByteArray(enabledTwoStepsVerification ? 1 : 0);
        SecretKeySpec signingKey = new SecretKeySpec(tokenByteArr, HMACSHA1);
        try {
            Mac mac = Mac.getInstance(HMACSHA1);
            mac.init(signingKey);
            mac.update(emailByteArr);
            mac.update(urlByteArr);
            mac.update(timeoutByteArr);
            mac.update(enabledTwoStepsVerificationByteArr);
            byte[] digest = mac.doFinal();
            // The 20-byte SHA-1 digest becomes base64 text, which is later form-encoded into sg.
            String hmac = StringUtils.bytesToBase64String(digest);
            return hmac;
        }
        catch (NoSuchAlgorithmException e) {
            throw new FatalException(e);
        }
        catch (InvalidKeyException e) {
            throw new FatalException(e);
        }

    }

}
