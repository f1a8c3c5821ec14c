package app.billing;

/**
 * A billing step as posted to the payment screen: the step code, the Play response code, a text
 * shown to the user and a detail line for the test-mode log.
 */
public class BillingState {

    public int code;

    public int subCode;

    public String text;

    public String detail;

    public BillingState() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingState state = new BillingState();

        public Builder code(int code) {
            state.code = code;
            return this;
        }

        public Builder subCode(int subCode) {
            state.subCode = subCode;
            return this;
        }

        public Builder text(String text) {
            state.text = text;
            return this;
        }

        public Builder detail(String detail) {
            state.detail = detail;
            return this;
        }

        public BillingState build() {
            return state;
        }
    }
}
