/*
 * Unchecked exception carrying a response code with an error text, joined into the message as
 * code, space, dash, space, text, so code 400 with error Bad request reads "400 - Bad request".
 * The package-private constructor and Builder keep creation inside this package, while
 * getResponseCode exposes the code to callers.
 */
package com.miveto.api.testrail;

import com.google.common.base.Preconditions;

public class TestRailException extends RuntimeException {

    private static final long serialVersionUID = -2131644110724458502L;

    private final int responseCode;

    TestRailException(int responseCode, String error) {
        super(responseCode + " - " + error);
        this.responseCode = responseCode;
    }

    static class Builder {

        private int responseCode;

        private String error;

        public TestRailException build() {
            Preconditions.checkNotNull(responseCode);
            Preconditions.checkNotNull(error);

            return new TestRailException(responseCode, error);
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setError(String error) {
            this.error = error;
            return this;
        }

    }

    public int getResponseCode() {
        return responseCode;
    }

}
