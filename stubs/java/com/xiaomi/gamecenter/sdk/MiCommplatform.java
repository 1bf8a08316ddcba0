/*
 * Stand-in for the channel's sign-in and billing SDK, which no registry serves. It keeps only what
 * ZenranexConnector calls. Sign-in makes one account for this install and a new session each time;
 * billing answers unpaid unless a test's own call sets it to pay; exit answers 10001 (confirmed).
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;

import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {
    public static final int EXIT_CONFIRMED = 10001;
    public static final int PAY_UNPAID = -18004;

    public interface LoginListener {
        void onLogin(int code, Account account);
    }

    public interface ResultListener {
        void onResult(int code);
    }

    public static class Account {
        private final String uid;
        private final String sessionId;

        Account(String uid, String sessionId) {
            this.uid = uid;
            this.sessionId = sessionId;
        }

        public String getUid() {
            return uid;
        }

        public String getSessionId() {
            return sessionId;
        }
    }

    private static MiCommplatform instance;
    private final String uid = String.valueOf(100000 + (UUID.randomUUID().hashCode() & 0xffffff));
    private int payCode = PAY_UNPAID;

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    public void onUserAgreed(Activity activity) {
    }

    /** Answers code 0 with this install's account and a new session. */
    public void miLogin(Activity activity, LoginListener listener) {
        listener.onLogin(0, new Account(uid, UUID.randomUUID().toString()));
    }

    /** Answers 0 (paid) only after a test has called setPayCode(0). */
    public void miUniPay(Activity activity, MiBuyInfo info, ResultListener listener) {
        if (info.cpOrderId == null || info.cpOrderId.isEmpty() || info.amount <= 0) {
            listener.onResult(-1);
            return;
        }
        listener.onResult(payCode);
    }

    public void miAppExit(Activity activity, ResultListener listener) {
        listener.onResult(EXIT_CONFIRMED);
    }

    /** For tests only: the answer that the billing stand-in gives. */
    public void setPayCode(int code) {
        payCode = code;
    }
}
