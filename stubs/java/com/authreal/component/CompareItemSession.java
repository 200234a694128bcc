// Stand-in for the authreal face check SDK's compare item: which photo session a compare uses.
package com.authreal.component;

public class CompareItemSession {
    public enum SessionType {PHOTO_LIVING}

    final SessionType sessionType;

    CompareItemSession(SessionType sessionType) {
        this.sessionType = sessionType;
    }
}
