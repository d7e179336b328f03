package com.dralatec.profile.domain;

/**
 * A social network a user can sign in with.
 */
public interface IProvider {
    public enum Provider {
        /**
         * Each value is set explicitly, so reordering the constants does not change it.
         */
        FACEBOOK(0), TWITTER(1), GOOGLE(2);

        private int value;

        Provider(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
