// Stand-in for the authreal face check SDK's compare item factory.
package com.authreal.component;

public class CompareItemFactory {
    public static CompareItemSession getCompareItemBySessionId(CompareItemSession.SessionType type) {
        return new CompareItemSession(type);
    }
}
