package norravio.client.gui;

import norravio.client.context.RuntimeContext;
import norravio.client.helper.WebUrlHelper;
import norravio.client.nativeos.NativeOSHelper;

/**
 * Shows a native taskbar notification for each account or quota condition in MsgKind. Each kind
 * maps to a translated title and description, a pricing-page URL and an integer of 20 or 30 passed
 * to NativeOSHelper.asyncShowNotifier. RATE_EXHAUSTED is the only kind whose text depends on
 * state, namely whether the current user is a paid user.
 */
public class TaskbarNotifierMgr {

    /**
     * Every constant has its own case in asyncShowNotifier; a new constant shows nothing until a
     * case is added, since the switch has no default.
     */
    public enum MsgKind {
        RATE_NEARLY_EXHAUSTED,
        RATE_EXHAUSTED,
        STORAGE_EXHAUSTED,
        PRO_ACCOUNT_NEARLY_EXPIRED,
        PRO_ACCOUNT_EXPIRED,
    }

    /**
     * A null msgKind makes the switch throw NullPointerException; each non-null kind triggers
     * exactly one notification.
     */
    public static void asyncShowNotifier(MsgKind msgKind) {
        switch (msgKind) {
        case RATE_NEARLY_EXHAUSTED:
            NativeOSHelper.instance().asyncShowNotifier(
                    Translations.getString("TaskbarNotifier.title.rateNearlyExhausted"),
                    Translations.getString("TaskbarNotifier.desc.rateNearlyExhausted"),
                    null,
                    WebUrlHelper.getPricingPage(),
                    20);
            break;
        case RATE_EXHAUSTED:
            // Paid users get the pro-account wording, others the standard one; the URL and the
            // value 30 are the same in both branches.
            if (!RuntimeContext.getContext().isPaidUser()) {
                NativeOSHelper.instance()
                        .asyncShowNotifier(Translations
                                                   .getString("TaskbarNotifier.title.rateExhausted"),
                                           Translations
                                                   .getString("TaskbarNotifier.desc.rateExhausted"),
                                           null, WebUrlHelper.getPricingPage(), 30);
            } else {
                NativeOSHelper
                        .instance()
                        .asyncShowNotifier(
                                           Translations
                                                   .getString("TaskbarNotifier.title.proAccountRateExhausted"),
                                           Translations
                                                   .getString("TaskbarNotifier.desc.proAccountRateExhausted"),
                                           null, WebUrlHelper.getPricingPage(), 30);
            }
            break;
        case PRO_ACCOUNT_NEARLY_EXPIRED:
            NativeOSHelper
                    .instance()
                    .asyncShowNotifier(
                                       Translations
                                               .getString("TaskbarNotifier.title.proAccountNearlyExpired"),
                                       Translations
                                               .getString("TaskbarNotifier.desc.proAccountNearlyExpired"),
                                       null, WebUrlHelper.getPricingPage(), 20);
            break;
        case PRO_ACCOUNT_EXPIRED:
            NativeOSHelper.instance().asyncShowNotifier(
                    Translations.getString("TaskbarNotifier.title.proAccountExpired"),
                    Translations.getString("TaskbarNotifier.desc.proAccountExpired"),
                    null,
                    WebUrlHelper.getPricingPage(),
                    30);
            break;
        case STORAGE_EXHAUSTED:
            NativeOSHelper.instance().asyncShowNotifier(
                    Translations.getString("TaskbarNotifier.title.storageExhausted"),
                    Translations.getString("TaskbarNotifier.desc.storageExhausted"),
                    null,
                    WebUrlHelper.getPricingPage(),
                    30);
            break;
        }
    }

}
