// Stand-in for the authreal face check SDK's component factory: the steps (living check, compare) of a check.
package com.authreal.component;

public class AuthComponentFactory {
    public static Component getLivingComponent() {
        return new Component("living");
    }

    public static Component getVerifyCompareComponent() {
        return new Component("verify_compare");
    }

    public static class Component {
        // What a real check would send to the service
        private final String type;
        private boolean single = true;
        private CompareItemSession compareItem;
        private String name;
        private String number;

        Component(String type) {
            this.type = type;
        }

        public Component setSingle(boolean single) {
            this.single = single;
            return this;
        }

        public Component setCompareItem(CompareItemSession compareItem) {
            this.compareItem = compareItem;
            return this;
        }

        public Component setNameAndNumber(String name, String number) {
            this.name = name;
            this.number = number;
            return this;
        }
    }
}
