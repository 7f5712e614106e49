package billing;

/**
 * Stand-in for the store's billing service, which this host cannot reach: it tells whether the
 * app's unlock has been purchased. It answers unpaid; only a test sets it paid, by its own call.
 */
public final class BillingStandIn {

    private static boolean purchased = false;

    private BillingStandIn() {
    }

    /** True when the unlock has been purchased. */
    public static boolean isPurchased() {
        return purchased;
    }

    /** For tests only: what the store answers from now on. */
    public static void setPurchasedForTest(boolean paid) {
        purchased = paid;
    }
}
