/*
 * Holds a process-wide immutable configuration snapshot: email client preference, SSL and
 * custom-auth flags, a custom user ID, a traffic rate limiter and a maximum file size. getInstance
 * reads the current snapshot from an AtomicReference, and applyEtpConf swaps in a new one built
 * from a bean. Readers therefore see either the whole old set or the whole new set, never a mix.
 */
package norravio.client.context;

import java.util.concurrent.atomic.AtomicReference;

import norravio.client.helper.NorravioRequestHelper;

import org.apache.log4j.Logger;

public class EtpConfig {
    private static final Logger logger_ = Logger.getLogger(EtpConfig.class);

    private static final AtomicReference<EtpConfig> holder_ =
            new AtomicReference<EtpConfig>(new EtpConfig());

    private final boolean preferNativeEmailClient_;
    private final boolean useSsl_;
    private final boolean useCustomAuth_;
    private final String customUid_;
    private final TrafficRateLimiter rateLimiter_;
    private final long maxFileSize_;

    private EtpConfig() {
        preferNativeEmailClient_ = false;
        useSsl_ = false;
        useCustomAuth_ = false;
        customUid_ = "";
        // This default snapshot applies until applyEtpConf is first called. It uses rate 0 and the
        // same maximum-size fallback as the bean constructor.
        rateLimiter_ = new TrafficRateLimiter(0L);
        maxFileSize_ = 5368709120L;
    }

    private EtpConfig(NorravioRequestHelper.EtpConfBean bean) {
        preferNativeEmailClient_ = bean.preferNativeEMailClient;
        TrafficRateLimiter rateLimiter;
        // Both branches build a limiter from the bean's value, because the else branch runs only
        // when that value is 0; the check only decides whether the limit is logged.
        if (bean.speedLimitInBytesPerSeconds != 0) {
            logger_.info(String.format("Set traffic rates limit to %d bytes per second",
                    bean.speedLimitInBytesPerSeconds));
            rateLimiter = new TrafficRateLimiter(bean.speedLimitInBytesPerSeconds);
        } else {
            rateLimiter = new TrafficRateLimiter(0L);
        }
        rateLimiter_ = rateLimiter;
        useSsl_ = bean.useSSL;
        useCustomAuth_ = bean.useCustomAuth;
        customUid_ = bean.customUid;
        // A zero or negative maxFileSize from the bean falls back to the default constant.
        maxFileSize_ = (bean.maxFileSize > 0) ? bean.maxFileSize : 5368709120L;
    }

    public static EtpConfig getInstance() {
        return holder_.get();
    }

    public boolean isPreferNativeEmailClient() {
        return preferNativeEmailClient_;
    }

    public boolean isUseSsl() {
        return useSsl_;
    }

    public boolean isUseCustomAuth() {
        return useCustomAuth_;
    }

    public TrafficRateLimiter getRateLimiter() {
        return rateLimiter_;
    }

    public String getCustomUid() {
        return customUid_;
    }

    public long getMaxFileSize() {
        return maxFileSize_;
    }

    public static void applyEtpConf(NorravioRequestHelper.EtpConfBean bean) {
        // Code that already holds the old instance keeps it, including its rate limiter; only
        // later getInstance calls see the new one.
        holder_.set(new EtpConfig(bean));
    }
}
