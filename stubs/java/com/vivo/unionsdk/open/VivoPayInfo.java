/*
 * Stand-in for the vivo union SDK (an outside service): a pay request. The stand-in keeps the
 * order number and amount, which its answer carries back.
 */
package com.vivo.unionsdk.open;

/**
 * Keeps only the order number and amount, the two values payV2 sends back; every other setter
 * returns the builder and drops its value, so a built request holds no signature, role or product
 * data.
 */
public class VivoPayInfo {
    final String cpOrderNo;
    final String orderAmount;

    private VivoPayInfo(Builder builder) {
        cpOrderNo = builder.cpOrderNo;
        orderAmount = builder.orderAmount;
    }

    public static class Builder {
        private String cpOrderNo;
        private String orderAmount;

        public Builder setCpOrderNo(String value) {
            cpOrderNo = value;
            return this;
        }

        public Builder setOrderAmount(String value) {
            orderAmount = value;
            return this;
        }

        public Builder setAppId(String value) {
            return this;
        }

        public Builder setExtInfo(String value) {
            return this;
        }

        public Builder setNotifyUrl(String value) {
            return this;
        }

        public Builder setProductDesc(String value) {
            return this;
        }

        public Builder setProductName(String value) {
            return this;
        }

        public Builder setBalance(String value) {
            return this;
        }

        public Builder setVipLevel(String value) {
            return this;
        }

        public Builder setRoleLevel(String value) {
            return this;
        }

        public Builder setParty(String value) {
            return this;
        }

        public Builder setRoleId(String value) {
            return this;
        }

        public Builder setRoleName(String value) {
            return this;
        }

        public Builder setServerName(String value) {
            return this;
        }

        public Builder setVivoSignature(String value) {
            return this;
        }

        public Builder setExpireTime(String value) {
            return this;
        }

        public Builder setExtUid(String value) {
            return this;
        }

        public VivoPayInfo build() {
            return new VivoPayInfo(this);
        }
    }
}
