/*
 * Stand-in for the vivo union SDK (an outside service): a query for an unfinished order. The
 * stand-in has no orders, so it keeps nothing of it.
 */
package com.vivo.unionsdk.open;

public class VivoQueryOrderInfo {

    public static class Builder {
        public Builder(String signature) {
        }

        public Builder appId(String value) {
            return this;
        }

        public Builder cpId(String value) {
            return this;
        }

        public Builder cpOrderNumber(String value) {
            return this;
        }

        public Builder orderNumber(String value) {
            return this;
        }

        public Builder orderAmount(String value) {
            return this;
        }

        public VivoQueryOrderInfo build() {
            return new VivoQueryOrderInfo();
        }
    }
}
